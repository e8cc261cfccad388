package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.utils.ExceptionAsyncTask;

/**
 * The launcher. On a fresh install (or after an update) it creates the virtual user through the
 * backend when none is stored and loads the first itinerary; then, and at once on later starts,
 * it hands the intent it was started with on to {@link MainActivity}.
 */
public class SplashActivity extends Activity {
	private static final String TAG = SplashActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (User.isAvailable() && !TLApplication.isAppUpdatedOrFreshInstall()) {
			startMain();
			return;
		}
		setContentView(R.layout.activity_splash);
		if (User.isAvailable()) {
			new InitialItineraryTask().execute();
			return;
		}
		new User.CreateVirtualUserTask() {
			@Override
			protected void onError(Exception e) {
				Log.e(TAG, "creating the virtual user failed", e);
				Toast.makeText(SplashActivity.this, R.string.http_err, Toast.LENGTH_LONG).show();
				finish();
			}

			@Override
			protected void onPostExecute(Exception exception, String result) {
				super.onPostExecute(exception, result);
				if (exception == null) {
					new InitialItineraryTask().execute();
				}
			}
		}.execute();
	}

	private void startMain() {
		Intent intent = new Intent(getIntent());
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	/** Loads the first itinerary; MainActivity loads it again when this fails. */
	private class InitialItineraryTask extends ExceptionAsyncTask<Void, Void, TLItinerary> {
		@Override
		protected TLItinerary doInBackground() throws Exception {
			return TLItinerary.getFutureItineraryInitial();
		}

		@Override
		protected void onPostExecute(Exception exception, TLItinerary itinerary) {
			if (exception == null) {
				TLApplication.setAppUpdateComplete();
			} else {
				Log.e(TAG, "loading the first itinerary failed", exception);
			}
			startMain();
		}
	}
}
