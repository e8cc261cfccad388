package com.selretec.travelloadv3.map;

import android.app.Activity;
import android.location.Address;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.activity.LocationButtonsViewHolder;
import com.selretec.travelloadv3.menu.SlidingMapMenuFragment;
import com.selretec.travelloadv3.menu.SlidingMapMenuFragment.MapMenuPreferences;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.favourite.FavouriteLocationList;
import com.selretec.travelloadv3.model.transit.JSONStep;
import com.selretec.travelloadv3.model.transit.JSONTransit;
import com.selretec.travelloadv3.model.transit.JSONTransitStep;
import com.selretec.travelloadv3.utils.GeocoderHelperTask;
import com.selretec.travelloadv3.utils.TLEventGeoCoderTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Draws markers, routes and flight arcs on a map and fits the camera to them. A marker tap opens
 * its info window; on the full map it also shows the location context buttons below the map, and
 * a tap on an event's info window is handed to the {@link OnMapInfoClickListener}.
 */
public class MapHelper implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener,
		LocationButtonsViewHolder.FavouriteLocationListener {

	/** Zoom for a single place. */
	private static final float PLACE_ZOOM = 14f;
	/** Below this zoom the traffic layer shows nothing worth seeing. */
	private static final float TRAFFIC_ZOOM = 10f;
	/** Free margin around fitted markers and lines, in dp. */
	private static final int PADDING_DP = 40;
	private static final float LINE_WIDTH_DP = 4f;
	private static final int ROUTE_COLOR = 0xcc2a6ad5;
	private static final int WALK_COLOR = 0xcc4a9a3a;
	private static final int ALTERNATIVE_COLOR = 0x88808080;
	/** Points per curved line segment. */
	private static final int CURVE_POINTS = 32;

	/** Something shown as a marker; the helper hands it the marker it made. */
	public interface MapMarker {
		String getTitle();

		String getSnippet();

		String getAddressString();

		int getDrawableResId();

		double getLat();

		double getLon();

		void setMarker(Marker marker);

		Marker getMarker();
	}

	public interface OnMapInfoClickListener {
		/** The info window of an event's marker was tapped. */
		void onMapInfoClick(TLEvent event);

		/** A marker was tapped; event is null for markers of no event. */
		void onMarkerClick(Marker marker, MapMarker mapMarker, TLEvent event);
	}

	/** What a new helper of the same screen takes over from the old one: the camera. */
	public static class RestoreMap {
		final CameraPosition camera;

		RestoreMap(CameraPosition camera) {
			this.camera = camera;
		}
	}

	private final Activity activity;
	private final Fragment fragment;
	private final View container;
	private final GoogleMap map;
	private final SlidingMapMenuFragment mapMenu;
	private final boolean fullMap;
	private final TLMapInfoWindowAdapter infoWindowAdapter;
	/** The markers shown, each with the MapMarker it was made for. */
	private final Map<Marker, MapMarker> shownMarkers = new HashMap<Marker, MapMarker>();
	private boolean animate = true;
	/** True while the overview of all itinerary markers is shown. */
	private boolean itineraryShown;
	private RestoreMap restoreMap;
	private OnMapInfoClickListener onMapInfoClickListener;
	private View contextButtons;

	/**
	 * @param container
	 *            the view around the map: the screen's root for the full map, else the map's frame
	 * @param mapView
	 *            the map fragment's view
	 * @param fullMap
	 *            true for the full map, which has the location context buttons and traffic button
	 */
	public MapHelper(Activity activity, Fragment fragment, View container, GoogleMap map, View mapView,
			SlidingMapMenuFragment mapMenu, boolean fullMap) {
		this.activity = activity;
		this.fragment = fragment;
		this.container = container;
		this.map = map;
		this.mapMenu = mapMenu;
		this.fullMap = fullMap;
		infoWindowAdapter = new TLMapInfoWindowAdapter(activity, fragment);
		map.setInfoWindowAdapter(infoWindowAdapter);
		map.setOnMarkerClickListener(this);
		map.setOnInfoWindowClickListener(this);
		map.setMapType(MapMenuPreferences.getMapType(activity));
		if (fullMap) {
			map.setTrafficEnabled(MapMenuPreferences.isTrafficEnabled(activity));
			View jam = container.findViewById(R.id.map_jam);
			if (jam != null) {
				jam.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleTraffic();
					}
				});
			}
			hideLocationContextButtons(container);
		}
	}

	public void setOnMapInfoClickListener(OnMapInfoClickListener listener) {
		onMapInfoClickListener = listener;
	}

	/** Whether camera moves are animated. */
	public void setAnimate(boolean animate) {
		this.animate = animate;
	}

	public RestoreMap getRestoreMap() {
		return new RestoreMap(map.getCameraPosition());
	}

	/** The next camera fit goes to the restored camera instead; null restores nothing. */
	public void setRestoreMap(RestoreMap restoreMap) {
		this.restoreMap = restoreMap;
	}

	/** A marker of no event. */
	public static MapMarker newMapMarker(String title, String snippet, String address, int drawableResId,
			double lat, double lon) {
		return new SimpleMapMarker(null, title, snippet, address, drawableResId, lat, lon);
	}

	/** A marker of event at position, with its summary and icon. */
	static MapMarker newEventMapMarker(TLEvent event, String address, LatLng position) {
		return new SimpleMapMarker(event, event.getSummary(), address, address, event.getMapIcon(),
				position.latitude, position.longitude);
	}

	/**
	 * Geocodes address (network: not on the UI thread) and stores the position for event.
	 *
	 * @return the position, or null if the address is not found
	 */
	public static LatLng getGeopointFromAdress(final String address, final TLEvent event) {
		List<Address> found = GeocoderHelperTask.getFromLocationName(address, 1, true);
		if (found == null || found.isEmpty() || !found.get(0).hasLatitude()) {
			return null;
		}
		// The geocoder task stores it as the event's departure or arrival location; it finds the
		// address in the geocoder's cache.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new TLEventGeoCoderTask(address, event, address.equals(event.getDepartureAddressString()))
						.execute();
			}
		});
		return new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude());
	}

	/** Centres the camera on position at place zoom; a null position is ignored. */
	public void moveCamera(LatLng position, boolean animate) {
		if (position == null) {
			return;
		}
		CameraUpdate update = CameraUpdateFactory.newLatLngZoom(position, PLACE_ZOOM);
		if (animate) {
			map.animateCamera(update);
		} else {
			map.moveCamera(update);
		}
	}

	/** Removes everything drawn and takes the marker taps back from a search screen. */
	public void resetMap() {
		clear();
		map.setOnMarkerClickListener(this);
	}

	/**
	 * Shows the markers of all events of the current itinerary whose type the map menu shows,
	 * and the favourite places if shown.
	 */
	public void showAllItineraryMarkers() {
		// The overview is the helper's own: a search screen may have taken the marker taps.
		map.setOnMarkerClickListener(this);
		List<MapMarker> markers = new ArrayList<MapMarker>();
		Set<String> seen = new HashSet<String>();
		for (TLEvent event : TLItinerary.getItinerary().getCalendar().getAllEvents()) {
			String type = getMenuType(event.ctp);
			if (type == null || !MapMenuPreferences.isTypeVisible(activity, type)) {
				continue;
			}
			for (MapMarker marker : event.getMapMarkers()) {
				// an event at one place gives two markers there, and a stay its open and close event
				if (seen.add(marker.getLat() + "," + marker.getLon() + "," + marker.getTitle())) {
					markers.add(marker);
				}
			}
		}
		if (MapMenuPreferences.isTypeVisible(activity, MapMenuPreferences.TYPE_FAVOURITE)) {
			for (FavouriteLocationList.FavouriteLocation favourite : FavouriteLocationList.getInstance().favourites) {
				LatLng position = favourite.getLatLng();
				markers.add(newMapMarker(favourite.nam, favourite.adr, favourite.adr, R.drawable.map_favourite,
						position.latitude, position.longitude));
			}
		}
		showMarkers(markers, false);
		itineraryShown = true;
	}

	/**
	 * Shows the markers and fits the camera to all markers shown.
	 *
	 * @param keep
	 *            true adds them to what is shown, false replaces it
	 */
	public void showMarkers(Collection<? extends MapMarker> mapMarkers, boolean keep) {
		if (!keep) {
			clear();
		}
		itineraryShown = false;
		addMarkers(mapMarkers);
		List<LatLng> points = new ArrayList<LatLng>();
		for (Marker marker : shownMarkers.keySet()) {
			points.add(marker.getPosition());
		}
		fitCamera(points);
	}

	/** Shows this one marker alone. */
	public void showMarker(MapMarker mapMarker) {
		showMarkers(Arrays.asList(mapMarker), false);
	}

	/** Shows a route with its markers. */
	public void showPolyline(JSONRoute route, Collection<? extends MapMarker> mapMarkers) {
		showPolyline(Arrays.asList(route), mapMarkers);
	}

	/** Shows the first route highlighted and the others as alternatives, with the markers. */
	public void showPolyline(List<JSONRoute> routes, Collection<? extends MapMarker> mapMarkers) {
		clear();
		List<LatLng> points = new ArrayList<LatLng>();
		for (int i = routes.size() - 1; i >= 0; i--) {
			List<LatLng> line = getRoutePoints(routes.get(i));
			addLine(line, i == 0 ? ROUTE_COLOR : ALTERNATIVE_COLOR, i == 0);
			if (i == 0) {
				points.addAll(line);
			}
		}
		points.addAll(addMarkers(mapMarkers));
		fitCamera(points);
	}

	/** Shows a line between two markers, bent by curvature (0 is straight). */
	public void showPolyline(MapMarker from, MapMarker to, float curvature) {
		showPolyline(Arrays.asList(from, to), curvature);
	}

	/**
	 * Shows the markers joined in order by lines, each bent by curvature (0 is straight; flights
	 * are drawn as arcs).
	 */
	public void showPolyline(List<? extends MapMarker> mapMarkers, float curvature) {
		clear();
		List<LatLng> points = new ArrayList<LatLng>();
		for (int i = 0; i + 1 < mapMarkers.size(); i++) {
			points.addAll(curve(position(mapMarkers.get(i)), position(mapMarkers.get(i + 1)), curvature));
		}
		addLine(points, ROUTE_COLOR, true);
		points.addAll(addMarkers(mapMarkers));
		fitCamera(points);
	}

	/**
	 * Shows the first transit connection, its rides and walks and a marker with the vehicle's icon
	 * at each boarding stop; the others as alternatives.
	 */
	public void showDirectionPolyline(ArrayList<JSONTransit> transits) {
		clear();
		List<LatLng> points = new ArrayList<LatLng>();
		List<MapMarker> markers = new ArrayList<MapMarker>();
		for (int i = transits.size() - 1; i >= 0; i--) {
			for (JSONStep step : transits.get(i).getSteps()) {
				List<LatLng> line = JSONRouteUtils.convert(JSONRouteUtils.decodePoints(step.polyline, 0));
				boolean ride = step instanceof JSONTransitStep;
				addLine(line, i != 0 ? ALTERNATIVE_COLOR : ride ? ROUTE_COLOR : WALK_COLOR, i == 0);
				if (i == 0) {
					points.addAll(line);
					if (ride) {
						JSONTransitStep transitStep = (JSONTransitStep) step;
						markers.add(newMapMarker(transitStep.vehicle.getName(), transitStep.departure,
								transitStep.departure, transitStep.vehicle.getMapIcon(),
								step.departureLocation.latitude, step.departureLocation.longitude));
					}
				}
			}
		}
		if (!transits.isEmpty()) {
			JSONTransit transit = transits.get(0);
			markers.add(0, newMapMarker(transit.departure, transit.startAddress, transit.startAddress,
					R.drawable.pin_default, transit.departureLocation.latitude, transit.departureLocation.longitude));
			markers.add(newMapMarker(transit.arrival, transit.endAddress, transit.endAddress,
					R.drawable.pin_default, transit.arrivalLocation.latitude, transit.arrivalLocation.longitude));
		}
		points.addAll(addMarkers(markers));
		fitCamera(points);
	}

	/** Hides the location context buttons below the map in root. */
	public void hideLocationContextButtons(View root) {
		View slide = root == null ? null : root.findViewById(R.id.map_location_bottom_slide);
		if (slide != null) {
			slide.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		MapMarker mapMarker = shownMarkers.get(marker);
		infoWindowAdapter.resId = mapMarker == null ? 0 : mapMarker.getDrawableResId();
		if (mapMarker != null) {
			if (fullMap) {
				showLocationContextButtons(mapMarker);
			}
			if (onMapInfoClickListener != null) {
				onMapInfoClickListener.onMarkerClick(marker, mapMarker, getEvent(mapMarker));
			}
		}
		// not handled: the map centres on the marker and opens its info window
		return false;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		TLEvent event = getEvent(shownMarkers.get(marker));
		if (event != null && onMapInfoClickListener != null) {
			onMapInfoClickListener.onMapInfoClick(event);
		}
	}

	@Override
	public void onFavouriteLocationListChanged(FavouriteLocationList list) {
		if (itineraryShown) {
			showAllItineraryMarkers();
		}
	}

	private void clear() {
		map.clear();
		shownMarkers.clear();
		itineraryShown = false;
		if (fullMap) {
			hideLocationContextButtons(container);
		}
	}

	/**
	 * Adds a marker for each MapMarker and hands it the marker; returns their positions. A null
	 * entry (the "next page" row of a search result list) gets none.
	 */
	private List<LatLng> addMarkers(Collection<? extends MapMarker> mapMarkers) {
		List<LatLng> points = new ArrayList<LatLng>();
		for (MapMarker mapMarker : mapMarkers) {
			if (mapMarker == null) {
				continue;
			}
			int icon = mapMarker.getDrawableResId() != 0 ? mapMarker.getDrawableResId() : R.drawable.pin_default;
			Marker marker = map.addMarker(new MarkerOptions().position(position(mapMarker))
					.title(mapMarker.getTitle()).snippet(mapMarker.getSnippet())
					.icon(BitmapDescriptorFactory.fromResource(icon)));
			mapMarker.setMarker(marker);
			shownMarkers.put(marker, mapMarker);
			points.add(marker.getPosition());
			// the badge of info windows opened without a tap (a search list selects a place)
			infoWindowAdapter.resId = mapMarker.getDrawableResId();
		}
		return points;
	}

	private void addLine(List<LatLng> points, int color, boolean onTop) {
		if (points.size() > 1) {
			map.addPolyline(new PolylineOptions().addAll(points).color(color)
					.width(LINE_WIDTH_DP * activity.getResources().getDisplayMetrics().density)
					.zIndex(onTop ? 1f : 0f));
		}
	}

	/** Moves the camera to show all points: a single place at place zoom. */
	private void fitCamera(List<LatLng> points) {
		CameraUpdate update;
		if (restoreMap != null) {
			update = CameraUpdateFactory.newCameraPosition(restoreMap.camera);
			restoreMap = null;
		} else if (points.isEmpty()) {
			return;
		} else {
			LatLngBounds.Builder builder = LatLngBounds.builder();
			for (LatLng point : points) {
				builder.include(point);
			}
			LatLngBounds bounds = builder.build();
			if (bounds.southwest.equals(bounds.northeast)) {
				update = CameraUpdateFactory.newLatLngZoom(bounds.southwest, PLACE_ZOOM);
			} else {
				update = CameraUpdateFactory.newLatLngBounds(bounds,
						(int) (PADDING_DP * activity.getResources().getDisplayMetrics().density));
			}
		}
		if (animate) {
			map.animateCamera(update);
		} else {
			map.moveCamera(update);
		}
	}

	/** The location context buttons below the full map, for the tapped marker's place. */
	private void showLocationContextButtons(MapMarker mapMarker) {
		ViewGroup slide = (ViewGroup) container.findViewById(R.id.map_location_bottom_slide);
		if (slide == null || !fragment.isAdded()) {
			return;
		}
		String address = mapMarker.getAddressString();
		LatLng position = position(mapMarker);
		TextView text = (TextView) slide.findViewById(R.id.map_location_bottom_text);
		if (text != null) {
			text.setText(address);
		}
		// new buttons each time, as setupButtons hides the favourite buttons of a non-favourite
		if (contextButtons != null) {
			slide.removeView(contextButtons);
		}
		contextButtons = LayoutInflater.from(activity).inflate(R.layout.view_map_location_buttons, slide, false);
		slide.addView(contextButtons);
		LocationButtonsViewHolder holder = new LocationButtonsViewHolder(fragment, contextButtons, this);
		holder.setupButtons(position, address, null, null, null,
				FavouriteLocationList.getInstance().getByAddressString(address));
		holder.setupFavouriteButton(mapMarker.getTitle(), address, position);
		slide.setVisibility(View.VISIBLE);
	}

	private void toggleTraffic() {
		boolean enabled = !map.isTrafficEnabled();
		map.setTrafficEnabled(enabled);
		MapMenuPreferences.setTrafficEnabled(activity, enabled);
		if (mapMenu != null) {
			mapMenu.setItemChecked(R.id.menu_map_traffic, enabled);
		}
		if (!enabled) {
			Toast.makeText(activity, R.string.map_traffic_toast_off, Toast.LENGTH_SHORT).show();
		} else if (map.getCameraPosition().zoom < TRAFFIC_ZOOM) {
			Toast.makeText(activity, R.string.map_traffic_toast_zoom, Toast.LENGTH_SHORT).show();
		}
	}

	/** The map menu's type of an event's component type, or null for types it does not list. */
	private static String getMenuType(String ctp) {
		if (TLEvent.CTP_HOTEL.equals(ctp)) {
			return MapMenuPreferences.TYPE_HOTEL;
		} else if (TLEvent.CTP_RESTAURANT.equals(ctp)) {
			return MapMenuPreferences.TYPE_RESTAURANT;
		} else if (TLEvent.CTP_GENERIC.equals(ctp)) {
			return MapMenuPreferences.TYPE_GENERIC;
		} else if (TLEvent.CTP_CAR.equals(ctp)) {
			return MapMenuPreferences.TYPE_RENTAL_CAR;
		} else if (TLEvent.CTP_FLIGHT.equals(ctp) || TLEvent.CTP_RAILANDFLY.equals(ctp)) {
			return MapMenuPreferences.TYPE_FLIGHT;
		} else if (TLEvent.CTP_DRIVE.equals(ctp) || TLEvent.CTP_WALK.equals(ctp)) {
			return MapMenuPreferences.TYPE_DRIVE;
		} else if (TLEvent.CTP_RAIL.equals(ctp) || TLEvent.CTP_RAILBUS.equals(ctp)
				|| TLEvent.CTP_RAILSHIP.equals(ctp) || TLEvent.CTP_RAILWALK.equals(ctp)) {
			return MapMenuPreferences.TYPE_RAIL;
		}
		return null;
	}

	private static TLEvent getEvent(MapMarker mapMarker) {
		return mapMarker instanceof TLEvent.TLEventMapMarker ? ((TLEvent.TLEventMapMarker) mapMarker).getEvent() : null;
	}

	/** The route's points; a route read back without them is decoded from its encoded lines. */
	private static List<LatLng> getRoutePoints(JSONRoute route) {
		List<LatLng> points = JSONRouteUtils.convert(route.points);
		if (points.isEmpty() && route.encodedRoute != null) {
			for (String encoded : route.encodedRoute) {
				points.addAll(JSONRouteUtils.convert(JSONRouteUtils.decodePoints(encoded, 0)));
			}
		}
		return points;
	}

	private static LatLng position(MapMarker mapMarker) {
		return new LatLng(mapMarker.getLat(), mapMarker.getLon());
	}

	/**
	 * A quadratic curve from one point to another whose middle lies aside of the straight line
	 * by curvature times half its length.
	 */
	private static List<LatLng> curve(LatLng from, LatLng to, float curvature) {
		if (curvature == 0) {
			return Arrays.asList(from, to);
		}
		double bend = curvature / 2.0;
		double controlLat = (from.latitude + to.latitude) / 2 - (to.longitude - from.longitude) * bend;
		double controlLon = (from.longitude + to.longitude) / 2 + (to.latitude - from.latitude) * bend;
		List<LatLng> points = new ArrayList<LatLng>(CURVE_POINTS + 1);
		for (int i = 0; i <= CURVE_POINTS; i++) {
			double t = (double) i / CURVE_POINTS;
			double u = 1 - t;
			points.add(new LatLng(u * u * from.latitude + 2 * u * t * controlLat + t * t * to.latitude,
					u * u * from.longitude + 2 * u * t * controlLon + t * t * to.longitude));
		}
		return points;
	}

	/** A MapMarker made by the helper; the event is null for markers of no event. */
	private static class SimpleMapMarker implements TLEvent.TLEventMapMarker {
		private final TLEvent event;
		private final String title;
		private final String snippet;
		private final String address;
		private final int drawableResId;
		private final double lat;
		private final double lon;
		private Marker marker;

		SimpleMapMarker(TLEvent event, String title, String snippet, String address, int drawableResId,
				double lat, double lon) {
			this.event = event;
			this.title = title;
			this.snippet = snippet;
			this.address = address;
			this.drawableResId = drawableResId;
			this.lat = lat;
			this.lon = lon;
		}

		@Override
		public TLEvent getEvent() {
			return event;
		}

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public String getSnippet() {
			return snippet;
		}

		@Override
		public String getAddressString() {
			return address;
		}

		@Override
		public int getDrawableResId() {
			return drawableResId;
		}

		@Override
		public double getLat() {
			return lat;
		}

		@Override
		public double getLon() {
			return lon;
		}

		@Override
		public void setMarker(Marker marker) {
			this.marker = marker;
		}

		@Override
		public Marker getMarker() {
			return marker;
		}
	}
}
