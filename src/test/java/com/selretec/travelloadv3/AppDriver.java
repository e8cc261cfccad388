package com.selretec.travelloadv3;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.activity.SplashActivity;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.localserver.LocalServer;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.favourite.FavouriteLocationList;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.utils.Config;
import com.selretec.travelloadv3.utils.Encrypt;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowGeocoder;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Supplier;

/**
 * Test and start helper: runs the local replacement backend, points the app at it and starts the
 * app the way the host does (launcher activity, then MainActivity with the intent handed on).
 */
public final class AppDriver {

	private AppDriver() {
	}

	/**
	 * Starts the local backend and points the backend base and the Google base at it. The host keeps
	 * static fields between tests, so what a process start would clear is cleared first: the
	 * User singleton, the open database, the favourites and the parsed itineraries.
	 */
	public static LocalServer startServer() throws IOException {
		clearStatic(User.class, "singleton");
		clearStatic(TLApplication.class, "db");
		clearStatic(FavouriteLocationList.class, "instance");
		TLItinerary.clearItineraryCaches(true);
		// Robolectric's geocoder answers no lookup by name: the app's fallback, the Google
		// geocoding service, is used instead.
		ShadowGeocoder.setIsPresent(false);
		LocalServer server = new LocalServer();
		server.start();
		TLApplication.setPreference(Config.PREF_SERVER_BASE, server.baseUrl());
		TLApplication.setPreference(Config.PREF_GOOGLE_BASE, server.googleBaseUrl());
		return server;
	}

	private static void clearStatic(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Stores a real user under the keys User keeps it in, as a login leaves it. */
	public static void storeUser(String email, String password) {
		clearStatic(User.class, "singleton");
		User.getPrefs().edit().putString("TL.email", email).putBoolean("TL.vuser", false)
				.putString("TL.pwd", Encrypt.encryptString(Encrypt.md5(password))).commit();
	}

	/**
	 * Lets the app's background tasks end, then stops the server: a task cut off by the stop would
	 * post its error toast into the next test.
	 */
	public static void stopServer(LocalServer server) {
		waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		server.stop();
	}

	/** Launches the launcher activity with the given intent and returns the MainActivity it starts. */
	public static MainActivity start(Intent launch) {
		return startController(launch).get();
	}

	/** Launches as start does, and returns the controller of the MainActivity, which can recreate it. */
	public static ActivityController<MainActivity> startController(Intent launch) {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, handOn(launch)).setup();
		idle();
		return main;
	}

	/** The intent that the launcher activity, launched with the given one, hands on to MainActivity. */
	public static Intent handOn(Intent launch) {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		return waitFor(() -> shadowOf(splash).peekNextStartedActivity());
	}

	/** Runs the main looper until the condition gives a value other than null or false (10 s at most). */
	public static <T> T waitFor(Supplier<T> condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.get();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		throw new AssertionError("timed out waiting");
	}

	/** Lets background tasks finish and their results reach the screen. */
	public static void idle() {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the shown text views under root, in layout order. */
	public static List<String> visibleTexts(View root) {
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	public static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
	}
}
