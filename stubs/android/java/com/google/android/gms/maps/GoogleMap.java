// Stand-in for the Google Maps SDK renderer (com.google.android.gms.maps): nothing is drawn;
// markers, camera, map type, layers, listeners and the info window are kept as plain objects
// that tests can read; a polyline is kept as an empty object, without its points. The my-location layer takes its fixes from the
// platform LocationManager.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map of a {@link SupportMapFragment}, handed out through {@link OnMapReadyCallback}.
 */
public final class GoogleMap {

	private static final String TAG = GoogleMap.class.getSimpleName();

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	/** Called when a marker is tapped; true means the tap was handled. */
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	/** Renders info windows; getInfoContents is asked only when getInfoWindow gives null. */
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final View view;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM, 0f, 0f);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean trafficEnabled;
	private boolean myLocationEnabled;
	private OnMarkerClickListener onMarkerClickListener;
	private OnMapClickListener onMapClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMyLocationChangeListener onMyLocationChangeListener;
	private InfoWindowAdapter infoWindowAdapter;
	private Marker infoWindowMarker;
	private View infoWindow;

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (myLocationEnabled && onMyLocationChangeListener != null) {
				onMyLocationChangeListener.onMyLocationChange(location);
			}
		}
	};

	/** Made by SupportMapFragment for its view. */
	public GoogleMap(View view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline();
		polylines.add(polyline);
		return polyline;
	}

	/** Removes all markers and lines and closes the info window. */
	public void clear() {
		markers.clear();
		polylines.clear();
		showInfoWindow(null);
	}

	public void moveCamera(CameraUpdate update) {
		Context ctx = view.getContext();
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
		int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
		camera = update.apply(camera, width, height, metrics.density);
	}

	/** Moves the camera at once: there are no frames to animate. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	public boolean isTrafficEnabled() {
		return trafficEnabled;
	}

	/**
	 * While enabled, fixes of the enabled location providers go to the OnMyLocationChangeListener;
	 * the last known fix follows shortly after enabling.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		if (enabled == myLocationEnabled) {
			return;
		}
		myLocationEnabled = enabled;
		final LocationManager manager = (LocationManager) view.getContext().getSystemService(
				Context.LOCATION_SERVICE);
		try {
			if (!enabled) {
				manager.removeUpdates(locationListener);
				return;
			}
			Location last = null;
			for (String provider : manager.getProviders(true)) {
				manager.requestLocationUpdates(provider, 1000L, 0f, locationListener, Looper.getMainLooper());
				Location known = manager.getLastKnownLocation(provider);
				if (known != null && (last == null || known.getTime() > last.getTime())) {
					last = known;
				}
			}
			if (last != null) {
				final Location fix = last;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						locationListener.onLocationChanged(fix);
					}
				});
			}
		} catch (SecurityException e) {
			Log.w(TAG, "no location permission", e);
		}
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		onMyLocationChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/**
	 * A tap on a marker: the listener first; unless it handles the tap, the camera centres on the
	 * marker and its info window opens.
	 */
	public void performMarkerClick(Marker marker) {
		if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
			animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
			marker.showInfoWindow();
		}
	}

	/** A tap on the open info window. */
	public void performInfoWindowClick() {
		if (infoWindowMarker != null && onInfoWindowClickListener != null) {
			onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
		}
	}

	/** Opens the info window of marker (null closes it), rendered by the adapter. Used by Marker. */
	public void showInfoWindow(Marker marker) {
		infoWindowMarker = marker != null && markers.contains(marker) ? marker : null;
		infoWindow = null;
		if (infoWindowMarker != null && infoWindowAdapter != null) {
			infoWindow = infoWindowAdapter.getInfoWindow(infoWindowMarker);
			if (infoWindow == null) {
				infoWindow = infoWindowAdapter.getInfoContents(infoWindowMarker);
			}
		}
	}

	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	public List<Polyline> getPolylines() {
		return Collections.unmodifiableList(polylines);
	}

	/** The view the adapter rendered for the open info window, or null. */
	public View getInfoWindow() {
		return infoWindow;
	}

	public OnMapClickListener getOnMapClickListener() {
		return onMapClickListener;
	}
}
