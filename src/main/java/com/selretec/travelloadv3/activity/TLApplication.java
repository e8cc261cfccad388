/*
 * Holds process-wide services and helpers that the rest of the app reaches through static methods
 * once the Android runtime has created this Application and run onCreate. onCreate stores the
 * application context, checks a start-failure flag, and initializes the Google Analytics tracker
 * and Facebook event logger. Most static helpers (database, version, display size, preferences)
 * read that stored context, so none of them should be called before onCreate has run. Screen
 * tracking maps fragment classes, layout ids, enum values or plain strings to common screen names,
 * then reports the name to both analytics services.
 */
package com.selretec.travelloadv3.activity;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.db.TLDatabase;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.preference.MoreFragment;
import com.selretec.travelloadv3.preference.PreferenceFragment;
import com.selretec.travelloadv3.preference.PushFragment;
import com.selretec.travelloadv3.preference.PushManager;
import com.selretec.travelloadv3.preference.RegisterFragment;
import com.selretec.travelloadv3.views.DatePickerFragment;
import com.selretec.travelloadv3.views.Item;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Use this for application global functions rather than static helper classes.
 */
public class TLApplication extends Application {

	/**
	 * Used as the log tag for every message written here.
	 */
	private static final String TAG = TLApplication.class.getSimpleName();
	/**
	 * Lazily created by getDB and shared by all callers; guarded by the class lock through the
	 * synchronized getDB.
	 */
	private static TLDatabase db;
	/**
	 * Set in onCreate; stays null before then, so any static helper that reads it would fail if
	 * called earlier.
	 */
	private static Context applicationContext;
	/**
	 * Created once by getTracker and reused for every hit, so the screen name set in googleTrack
	 * persists on this shared instance.
	 */
	private static Tracker googleTracker;
	/**
	 * Public and assigned in onCreate; track checks it for null because it may be used before it
	 * is set.
	 */
	public static AppEventsLogger facebookLogger;
	/**
	 * Snapshot of every registered screen name, copied once the registration block below has
	 * filled the map.
	 */
	private static List<String> notYetTracked;

	/**
	 * Keys are mixed types: fragment classes, layout ids (autoboxed Integers), enum constants, or
	 * strings; a name registered without a key is keyed by the name itself.
	 */
	private static final Map<Object, String> screenNames = new HashMap<Object, String>();
	{
		addScreenName("Helpscreen", HelpFragment.class);
		addScreenName("Itineraries", ItineraryListFragment.class);
		addScreenName("Profile", PreferenceFragment.class);
		addScreenName("Change_Account", R.layout.dialog_login);
		addScreenName("Lost_Password");
		addScreenName("Register_Now_View", RegisterFragment.class);
		addScreenName("Calendar_Export");
		addScreenName("Register_Now_Event");
		addScreenName("Push_Messages_Set-up", R.layout.dialog_push_service);
		addScreenName("Reminder_Set-up", PushFragment.class);
		addScreenName("Reminder_Flight", PushManager.ReminderType.FLIGHT);
		addScreenName("Reminder_Railway",PushManager.ReminderType.RAIL);
		addScreenName("Reminder_Car_ride",PushManager.ReminderType.DRIVE);
		addScreenName("Push_Email", PushEmailFragment.class);
		addScreenName("Push_Email_Add_User");
		addScreenName("Push_Email_Selected_Flights_Only");
		addScreenName("Assistant", InviteAssistantFragment.class);
		addScreenName("Assistant_Add_User");
		addScreenName("Premium", PremiumFragment.class);
		addScreenName("Blacklist", HotelBannerBlacklistFragment.class);
		addScreenName("Itinerary_Event_Longpress");
		addScreenName("Plan_Named_Ranges", NewNamedItineraryFragment.class);
		addScreenName("Add_Named_Ranges");
		addScreenName("Plan_Generic_Event", GenericAddFragment.class);
		addScreenName("Add_Generic_Event");
		// Here the key is a different string from the name, so tracking with "Add_DRIVE" reports
		// "Add_Route".
		addScreenName("Add_Route", "Add_DRIVE");
		addScreenName("Add_walk", "Add_WALK");
		addScreenName("Add_Public_Transport", "Add_RAIL");
		addScreenName("Plan_Flight_Number");
		addScreenName("Plan_Flight_Details");
		addScreenName("Add_Flight");
		addScreenName("Plan_Flight_Connection", FlightConnectionTimeTableFragment.class);
		addScreenName("Plan_Flight_Manual");
		addScreenName("Plan_Hotel_Booking");
		addScreenName("Plan_Hotel_List");
		addScreenName("Search_Hotel_Search_Mask");
		addScreenName("Search_Hotel_Results");
		addScreenName("Add_Hotel");
		addScreenName("Add_Rental_Car");
		addScreenName("Add_Restaurant");
		addScreenName("Help_Email", HelpForwardMailFragment.class);
		addScreenName("Named_Ranges_All", AllItinerariesListFragment.class);
		addScreenName("Named_Ranges_Show");
		addScreenName("My_Places");
		addScreenName("My_Places_Favourites");
		addScreenName("My_Places_Map");
		addScreenName("My_Places_Itinerary");
		addScreenName("My_Places_Countries");
		addScreenName("My_Places_Contacts");
		addScreenName("My_Places_Calendar");
		addScreenName("My_Places_Select");
		addScreenName("My_Places_Add");
		addScreenName("My_Places_Delete");
		addScreenName("My_Places_Share");
		addScreenName("My_Places_Use");
		addScreenName("My_Places_Rename");
		addScreenName("My_Places_Home");
		addScreenName("Map_All_Itineraries", MapFragment.class);
		addScreenName("Weather", WeatherFragment.class);
		addScreenName("Weather_Forecast_Search_Result", R.layout.fragment_weather_list);
		addScreenName("Weather_Forecast_View");
		addScreenName("WikiTravel", WikivoyageFragment.class);
		addScreenName("WikiTravel_Details");
		addScreenName("SOS_Map", MyLocationFragment.class);
		addScreenName("SOS_Send");
		addScreenName("Rezension");
		addScreenName("FAQ");
		addScreenName("Feedback");
		addScreenName("Event_Change");
		addScreenName("Change_Notes");
		addScreenName("Change_Notes_Event");
		addScreenName("Event_Delete");
		addScreenName("Event_Share");
		addScreenName("Event_StreetView");
		addScreenName("Event_Navigation");
		addScreenName("Event_Export_Calendar");
		addScreenName("Event_Call");
		addScreenName("Event_Map");
		addScreenName("Message_Center", MessageListFragment.class);
		addScreenName("Message_Content", Item.ItemType.MESSAGE);
		addScreenName("Currency_Converter", CurrencyFragment.class);
		addScreenName("Currency_Base_currency");
		addScreenName("More", MoreFragment.class);
		addScreenName("Recommend_Mail");
		addScreenName("Share_itinerary_mail");
		addScreenName("Terms_and_Conditions");
		addScreenName("Privacy");
		addScreenName("About", AboutFragment.class);
		addScreenName("Legal_Notice", DisclaimerFragment.class);
		addScreenName("Add_trip_all");
		addScreenName("Plan_Route_Search_Mask", DirectionSearchFragment.Mode.DRIVE);
		addScreenName("Plan_Route_Calendar");
		addScreenName("Starting_Place_Search");
		addScreenName("Starting_Place_List");
		addScreenName("Starting_Place_Contacts");
		addScreenName("Starting_Place_Calendar");
		addScreenName("Starting_Place_Favourites");
		addScreenName("Destination_Search");
		addScreenName("Destination_List");
		addScreenName("Destination_Contacts");
		addScreenName("Destination_Calendar");
		addScreenName("Destination_Favourite");
		addScreenName("Plan_Route_Map");
		addScreenName("Plan_Route_List");
		addScreenName("Calendar_View", DatePickerFragment.class);
		addScreenName("Plan_Public_Transport_Search_Mask", DirectionSearchFragment.Mode.TRANSIT);
		addScreenName("Plan_Public_Transport_Map");
		addScreenName("Plan_Public_Transport_List");
		addScreenName("Plan_Walk_Search", DirectionSearchFragment.Mode.WALK);
		addScreenName("Plan_Walk_Map");
		addScreenName("Plan_Walk_List");
		addScreenName("Add_flight_Map", FlightNumberResultFragment.class);
		addScreenName("Flight_Connection_Search_Mask");
		addScreenName("Flight_Connection_Map", FlightConnectionResultFragment.class);
		addScreenName("Add_Rental_Car_Search_Mask", CarRentalSearchFragment.class);
		addScreenName("Add_Rental_Car_Choose_location");
		addScreenName("Search_Restaurant_Search_Mask", RestaurantSearchFragment.class);
		addScreenName("Search_Restaurant_Results");
		// Plain type strings such as "FLIGHT" are separate keys from the enum constants registered
		// above, since a String never equals an enum value.
		addScreenName("Itinerary_flight_details", "FLIGHT");
		addScreenName("Itinerary_flight_details_check-in");
		addScreenName("Itinerary_flight_details_ticket");
		addScreenName("Itinerary_hotel_details", "HOTEL");
		addScreenName("Itinerary_restaurant_details", "RESTAURANT");
		addScreenName("Itinerary_rental_car_details", "CAR");
		addScreenName("Itinerary_Route_details", "DRIVE");
		addScreenName("Itinerary_Walk_details", "WALK");
		addScreenName("Itinerary_Generic_details", "EVENT");
		addScreenName("Itinerary_train_map");
		addScreenName("Itinerary_flight_map");
		addScreenName("Itinerary_hotel_map");
		addScreenName("Itinerary_rental_car_map");
		addScreenName("Itinerary_Route_maps");
		addScreenName("Itinerary_train_details", "RAIL");
		addScreenName("Itinerary_flight_status", FlightStatsFragment.class);
		addScreenName("Itinerary_flight_status_Web");
		addScreenName("Itinerary_flight_status_codeshare");
		addScreenName("Itinerary_traffic_status");
		addScreenName("Itinerary_train_status", RailStatsFragment.class);
		addScreenName("Share_Event_Single");
		addScreenName("Share_Event_Multi");
		addScreenName("Share_Range");
		addScreenName("Share_App_Open");
		addScreenName("Share_Import");

		// Copies the values after all registrations, so it holds one entry per stored key.
		notYetTracked = new ArrayList<String>(screenNames.values());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		applicationContext = getApplicationContext();
		// The flag defaults to true, so a first launch never clears caches; it reads false only if
		// a previous start set it false and nothing set it back to true afterwards.
		if (!User.getPreference("pref_did_start_succeed", true)) {
			Log.e(TAG, "Last start failed. Deleting caches.");
			TLItinerary.clearItineraryCaches(true);
		}
		// Marks this start as not yet successful; if it is still false on the next launch, the
		// branch above deletes the itinerary caches.
		User.setPreference("pref_did_start_succeed", false);
		// Must come after applicationContext is assigned, because getTracker builds the tracker
		// from getAppContext.
		getTracker(); // initializes Google Analytics

		// The SDK is initialized before the logger is created from this Application.
		FacebookSdk.sdkInitialize(applicationContext);
		facebookLogger = AppEventsLogger.newLogger(this);
	}

    /**
     * Creates tracker for Google Analytics
     */
	synchronized public static Tracker getTracker() {
		// Lazy creation under the class lock, so concurrent first calls still produce a single
		// tracker built from the tracker_config XML.
		if (googleTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(getAppContext());
			googleTracker = analytics.newTracker(R.xml.tracker_config);
		}
		return googleTracker;
	}

	/**
	 * Returns an instance of the database. Creates and opens it if required.
	 * 
	 * @return db
	 */
	synchronized public static TLDatabase getDB() {
		// The instance is created once and reused; a closed instance is reopened rather than
		// replaced, so callers always receive an open database.
		if (db == null)
			db = new TLDatabase(applicationContext);
		if (!db.isOpen()) {
			db.open();
		}
		return db;
	}

	/**
     * Returns the application context
     */
	public static Context getAppContext() {
		return applicationContext;
	}

	/**
     * Returns the application version from the manifest file.
     * 
     * @return version or 0.1 if unsuccessful
     */
	public static String getAppVersion() {
		// Any failure of the package lookup is swallowed, leaving this default.
		String ret = "0.1";
		try {
			PackageInfo pi = applicationContext.getPackageManager()
					.getPackageInfo(applicationContext.getPackageName(), 0);
			ret = pi.versionName;
		} catch (Exception ex) {
		}
		return ret;
	}

    /**
     * Returns the application version code from the manifest file.
     *
     * @return version code or 0 if unsuccessful
     */
    public static int getAppVersionCode() {
        // Returns the same value as getBuildVersion: the manifest versionCode, or 0 when the
        // lookup throws.
        int ret = 0;
        try {
            PackageInfo pi = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
            ret = pi.versionCode;
        } catch (Exception ex) {
        }
        return ret;
    }

	/**
     * Returns the package name for this app
     */
	public static String getAppPackageName() {
		return applicationContext.getPackageName();
	}

	/**
     * Returns the language that is used for this app
     */
	public static String getAppLanguage() {
		return getAppContext().getString(R.string.language_code);
	}

    /**
     * Returns the device's display width * percentage
     * @param percentage normalized value between 0 and 1
     * @return dimension in pixel
     */
    public static int getDisplayWidth(float percentage) {
        // The two checks clamp the factor into 0..1, so 1.5 on a 1080-pixel-wide display gives
        // 1080 and -0.2 gives 0.
        if (percentage>1.0f) {
            percentage=1.0f;
        }
        if (percentage<0.0f) {
            percentage=0.0f;
        }
        WindowManager wm = (WindowManager) getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // getSize reports the default display's current size in pixels, so the result changes with
        // orientation.
        int width = size.x;
        Log.v(TAG,"DisplayWidth: "+width);
        // The cast truncates toward zero: 0.333 of 1080 is 359.64, returned as 359.
        return (int) (width*percentage);
    }

    /**
     * Returns the device's display height * percentage
     * @param percentage normalized values between 0 and 1
     * @return dimension in pixel
     */
    public static int getDisplayHeight(float percentage) {
        if (percentage>1.0f) {
            percentage=1.0f;
        }
        if (percentage<0.0f) {
            percentage=0.0f;
        }
        WindowManager wm = (WindowManager) getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height= size.y;
        Log.v(TAG, "DisplayHeight: " + height);
        // Same clamping and truncation as getDisplayWidth, applied to the height: 0.5 of 1920
        // gives 960.
        return (int) (height*percentage);
    }

    /**
     * Returns the manifest versionCode, or 0 when the package lookup throws.
     */
    public static int getBuildVersion() {
		int ret = 0;
		try {
			PackageInfo pi = applicationContext.getPackageManager()
					.getPackageInfo(applicationContext.getPackageName(), 0);
			ret = pi.versionCode;
		} catch (Exception ex) {
		}
		return ret;
	}

	/** Returns the timestamp of classes.dex in the installed APK, or the current date if unavailable. */
	public static Date getBuildDate() {
		ZipFile zf = null;
		try {
			ApplicationInfo ai = applicationContext.getPackageManager()
					.getApplicationInfo(applicationContext.getPackageName(), 0);
			// Opens the installed APK file itself as a zip archive.
			zf = new ZipFile(ai.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			// If the archive has no classes.dex entry, ze is null and the resulting exception
			// falls through to the current-date fallback below.
			long time = ze.getTime();
			return new Date(time);
		} catch (Exception ex) {
		} finally {
			// Runs on both the early return and the exception path, so the zip file is closed
			// either way; a close failure is ignored.
			try {
				if (zf != null)
					zf.close();
			} catch (IOException e) {
			}
		}
		// Reached only when the lookup or zip read threw, so callers cannot tell the fallback from
		// a real build date.
		return new Date();
	}

	/**
	 * Builds a multi-line text block of OS release and SDK level, manufacturer and model, and app
	 * version, build number and build date, framed by dashed lines.
	 */
	public static String getDeviceInformation() {
		StringBuilder details = new StringBuilder(
				"----------Device Information----------");
		details.append("\nSystem Version: Android ").append(Build.VERSION.RELEASE)
				.append(" (").append(Build.VERSION.SDK_INT).append(")");
		details.append("\nModel: ").append(Build.MANUFACTURER).append(" ")
				.append(Build.MODEL);
		details.append("\nApp Version: ").append(TLApplication.getAppVersion());
		details.append("\nApp BuildNo: ").append(TLApplication.getBuildVersion());
		details.append("\nApp BuildDate: ").append(TLApplication.getBuildDate().toString());
		details.append("\n--------------------");
		return details.toString();
	}

	/**
	 * Registers a screen whose tracking key is its own name, so track must be called with that
	 * exact string.
	 */
	private static final void addScreenName(String screenName) {
		addScreenName(screenName, screenName);
	}
	/** Map the used Fragment or View layout Id to screen name to a common naming and flag duplicates. Not all screens have IDs. */
	private static final void addScreenName(String screenName, Object layout) {
		// Both checks only log; the put below still runs, replacing any earlier name for the same
		// key.
		if (screenNames.containsKey(layout))
			Log.e(TAG, "", new IllegalArgumentException("Duplicate screen key: "+layout));
		if (screenNames.containsValue(screenName))
			Log.e(TAG, "", new IllegalArgumentException("Duplicate screen name: "+screenName));
		screenNames.put(layout, screenName);
	}

	/** Tracks the fragment or its layout to Facebook and Google Analytics */
	public static void track(Object keyFragmentOrLayout) {
		// Fragment instances are reduced to their class so they match the class keys; all other
		// keys are looked up as given, so an int layout id matches because it is autoboxed to an
		// equal Integer.
		if (keyFragmentOrLayout instanceof Fragment) keyFragmentOrLayout = keyFragmentOrLayout.getClass();
		final String name = screenNames.get(keyFragmentOrLayout);
		// An unregistered key is only logged and nothing is sent to either analytics service.
		if (name == null) {
			Log.w(TAG, "No common tracking screen name for: "+keyFragmentOrLayout);
		} else {
            if (facebookLogger!=null) {
                facebookLogger.logEvent(name);
            }
			googleTrack(name);
		}
		// Class keys always leave a breadcrumb, using the simple class name even when
		// unregistered; other keys leave one only when a name was found.
		if (keyFragmentOrLayout instanceof Class<?>) {
			TLApplication.acraTrackBreadcrumb("tracked "+((Class<?>) keyFragmentOrLayout).getSimpleName());
		} else if (name != null) {
			TLApplication.acraTrackBreadcrumb("tracked "+name);
		}
	}

	/** Tracking code for Google Analytics. */
	private static void googleTrack(final String name) {
		// The screen name is set on the shared tracker before sending, so later hits from the same
		// tracker carry it too.
		final Tracker tracker = getTracker();
		tracker.setScreenName(name);
		final User user = User.getInstance();
		// Custom dimension 1 marks the user as "virtual" when either isVirtualUser or isDemoMode
		// is true, otherwise "registered".
		tracker.send(new HitBuilders.AppViewBuilder()
				.setCustomDimension(1, user.isVirtualUser() || user.isDemoMode()? "virtual" : "registered")
				.build());
		Log.i(TAG, "Tracked: " + name);
	}

	public static void acraTrackBreadcrumb(String breadcrumb) {
	}

	public static SharedPreferences getPrefs() {
		// Every preference helper below reads and writes this single file, opened with mode 0,
		// which is private to the app.
		return getAppContext().getSharedPreferences("application", 0);
	}

	public static void setPreference(String key, int value) {
		// commit writes synchronously on the calling thread; its success result is discarded by
		// the setters.
		getPrefs().edit().putInt(key, value).commit();
	}

	public static int getPreference(String key, int valueIfNull) {
		return getPrefs().getInt(key, valueIfNull);
	}

	public static void setPreference(String key, String value) {
		getPrefs().edit().putString(key, value).commit();
	}

	public static String getPreference(String key, String valueIfNull) {
		return getPrefs().getString(key, valueIfNull);
	}

	public static void setPreference(String key, boolean value) {
		getPrefs().edit().putBoolean(key, value).commit();
	}

	public static boolean getPreference(String key, boolean valueIfNull) {
		return getPrefs().getBoolean(key, valueIfNull);
	}

	public static boolean removePreference(String key) {
		// Returns whether the commit of the removal succeeded.
		return getPrefs().edit().remove(key).commit();
	}


	public static boolean isAppUpdatedOrFreshInstall() {
		// A fresh install has no stored code, so the default 0 makes any positive versionCode
		// count as updated; if the version lookup fails and returns 0, the result is false.
		return getAppVersionCode() > getPreference("installed_app_code", 0);
	}
	public static void setAppUpdateComplete() {
		// After this stores, say, 42, the check above stays false until a build with a higher
		// versionCode is installed.
		setPreference("installed_app_code", getAppVersionCode());
	}
}
