/*
 * Finds the device position for an emergency message and hands it on together with the address
 * found for it. A tap on yes calls locate, which checks the location permission and takes the
 * newest last known position of the enabled providers. If that fix is younger than MAX_AGE_MILLIS
 * it is used at once; otherwise locate listens to every enabled provider and arms the timeout
 * runnable. The first fresh fix or the timeout ends the wait, and stopUpdates cancels both, so
 * whichever comes first stops the other. onLocationChanged geocodes the fix in a background task,
 * then send passes the result on.
 */
package com.selretec.travelloadv3.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.utils.GeocoderHelperTask;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;

import java.util.List;

/**
 * SOS: asks whether to send the own position, locates the device and hands a help message with
 * the position to a messaging app. With the extra "show_info" (tablets, instead of
 * {@link MyLocationFragment}) it first explains the position function and offers its button.
 */
public class CrisisActivity extends Activity implements LocationListener, ActivityCompat.OnRequestPermissionsResultCallback {

	private static final String TAG = CrisisActivity.class.getSimpleName();
	public static final String EXTRA_SHOW_INFO = "show_info";
	/** A last known position younger than this is used at once. */
	private static final long MAX_AGE_MILLIS = 5 * 60 * 1000;
	/** How long to wait for a new position before falling back to an older one. */
	private static final long TIMEOUT_MILLIS = 30 * 1000;

	private TextView messageText;
	private TextView locationStatusText;
	private TextView sendStatusText;
	private LocationManager locationManager;
	/**
	 * The newest last known position that locate found. When no fresh fix arrives, the timeout
	 * sends it however old it is.
	 */
	private Location lastKnown;
	private final Handler handler = new Handler();
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			// Listening ends first, so a fix that arrives after the timeout cannot start a second
			// send.
			stopUpdates();
			if (lastKnown != null) {
				onLocationChanged(lastKnown);
			} else {
				locationStatusText.setText(R.string.crisis_err_location);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crisis);
		messageText = (TextView) findViewById(R.id.locate1TextView);
		locationStatusText = (TextView) findViewById(R.id.locate2TextView);
		sendStatusText = (TextView) findViewById(R.id.locate3TextView);
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		// final because the click listener below reads it.
		final boolean showInfo = getIntent().getBooleanExtra(EXTRA_SHOW_INFO, false);
		setTitle(showInfo ? R.string.position_title : R.string.crisis_title);
		messageText.setText(showInfo ? R.string.position_description_text : R.string.crisis_message);
		Button yes = (Button) findViewById(R.id.crisis_yes);
		// In info mode yes is the only button left, labelled as the position function.
		if (showInfo) {
			yes.setText(R.string.position_btn);
			findViewById(R.id.crisis_no).setVisibility(View.GONE);
			findViewById(R.id.crisis_later).setVisibility(View.GONE);
		}
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// MyLocationFragment tracks this before it starts the activity.
				if (showInfo) {
					TLApplication.track("SOS_Send");
				}
				findViewById(R.id.linearLayoutCrisis).setVisibility(View.GONE);
				locate();
			}
		});
		View.OnClickListener close = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		findViewById(R.id.crisis_no).setOnClickListener(close);
		findViewById(R.id.crisis_later).setOnClickListener(close);
	}

	private void locate() {
		// Either fine or coarse location is enough. Only when both are missing are both requested,
		// with request code 1; onRequestPermissionsResult then calls locate again.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
			return;
		}
		locationStatusText.setText(R.string.crisis_locate1);
		try {
			// true restricts the list to providers that are currently enabled.
			List<String> providers = locationManager.getProviders(true);
			for (String provider : providers) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
					lastKnown = location;
				}
			}
			// A fix that is four minutes old is used at once. A six-minute-old fix starts
			// listening, and it is sent only if nothing newer comes within TIMEOUT_MILLIS.
			if (lastKnown != null && System.currentTimeMillis() - lastKnown.getTime() < MAX_AGE_MILLIS) {
				onLocationChanged(lastKnown);
			} else if (providers.isEmpty()) {
				// With no enabled provider there is nothing to wait for, so the timeout runs at
				// once. It sends lastKnown if one was found, otherwise it shows the error text.
				timeout.run();
			} else {
				for (String provider : providers) {
					// minTime and minDistance of 0 ask for updates as soon as possible; the first
					// fix from any provider is used.
					locationManager.requestLocationUpdates(provider, 0, 0, this);
				}
				handler.postDelayed(timeout, TIMEOUT_MILLIS);
			}
		} catch (SecurityException e) {
			Log.w(TAG, "locate", e);
			locationStatusText.setText(R.string.crisis_err_location);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// One granted result is enough, which matches the fine-or-coarse check in locate. If the
		// request is cancelled and grantResults is empty, the error text is shown.
		for (int result : grantResults) {
			if (result == PackageManager.PERMISSION_GRANTED) {
				locate();
				return;
			}
		}
		locationStatusText.setText(R.string.crisis_err_location);
	}

	/**
	 * The first position found: shown, then sent with the address it belongs to (if the geocoder
	 * knows it).
	 */
	@Override
	public void onLocationChanged(Location location) {
		// This comes first so that later fixes and the pending timeout cannot call this method
		// again.
		stopUpdates();
		final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		locationStatusText.setText(getString(R.string.crisis_locate2, latLng.latitude + ", " + latLng.longitude));
		sendStatusText.setText(R.string.crisis_wait);
		new SimpleAsyncTask<Void, Void, Address>(this, false) {
			@Override
			protected Address doInBackground() throws Exception {
				List<Address> list = GeocoderHelperTask.getFromLocation(latLng.latitude, latLng.longitude, 1);
				// Only one address is asked for; an empty or null list means the position is sent
				// without an address.
				return list == null || list.isEmpty() ? null : list.get(0);
			}

			@Override
			protected void onPostExecute(Address address, Fragment fragment, Activity activity) {
				send(address, latLng);
			}

			@Override
			protected boolean onException(Exception e, Fragment fragment, Activity activity) {
				// A geocoder failure still sends the message, with the coordinates only.
				send(null, latLng);
				return true;
			}
		}.execute();
	}

	private void send(Address address, LatLng latLng) {
		// getMaxAddressLineIndex returns -1 for an address without lines, and then the line stays
		// "".
		String line = address != null && address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "";
		try {
			LocationButtonsViewHolder.actionSendLocation(this, address == null ? null : address.getLocality(),
					address == null ? null : address.getCountryName(), line, latLng, true);
			sendStatusText.setText(R.string.crisis_sent);
		} catch (Exception e) {
			Log.w(TAG, "send", e);
			sendStatusText.setText(getString(R.string.crisis_failed) + "\n" + getString(R.string.crisis_err_message));
		}
	}

	private void stopUpdates() {
		// Also callable when nothing is pending: removing a runnable that was never posted does
		// nothing.
		handler.removeCallbacks(timeout);
		try {
			locationManager.removeUpdates(this);
		} catch (SecurityException e) {
			Log.w(TAG, "removeUpdates", e);
		}
	}

	@Override
	protected void onDestroy() {
		// Closing the screen while it waits stops the location updates and the timeout.
		stopUpdates();
		super.onDestroy();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
