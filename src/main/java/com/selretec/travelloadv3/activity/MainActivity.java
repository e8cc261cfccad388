/*
 * Runs the app's single-activity navigation. It has a master fragment container whose back stack
 * is named by string tags, a left navigation sliding menu, and, when the layout holds a map
 * fragment, a Google map with a right-hand map menu. Most screens open through
 * commitFragmentToMaster, which stores a title and an OptionsMenuState under the stack tag before
 * replacing the master fragment. onBackStackChanged then reads the top entry's name back to set
 * the action bar title and rebuild the options menu in onPrepareOptionsMenu. onStart handles each
 * launch intent once (shared-trip link, JSON import, notification) and then reloads a stale
 * calendar or asks the server whether it changed. Results from onActivityResult are held until
 * onPostResume hands them to the fragment that asked for them.
 */
package com.selretec.travelloadv3.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManagerHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.selretec.travelload.GCMIntentService;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.event.Reminder;
import com.selretec.travelloadv3.event.TLNotificationManager;
import com.selretec.travelloadv3.map.JSONRoute;
import com.selretec.travelloadv3.map.MapHelper;
import com.selretec.travelloadv3.map.MapHelper.MapMarker;
import com.selretec.travelloadv3.map.MapSlidingMenuCallbackImpl;
import com.selretec.travelloadv3.menu.SlidingMapMenuFragment;
import com.selretec.travelloadv3.menu.SlidingMenuCallback;
import com.selretec.travelloadv3.menu.SlidingMenuFragment;
import com.selretec.travelloadv3.menu.SlidingNavigationMenuFragment;
import com.selretec.travelloadv3.menu.items.CalendarItem;
import com.selretec.travelloadv3.menu.items.Item;
import com.selretec.travelloadv3.model.AddEventData;
import com.selretec.travelloadv3.model.Airport;
import com.selretec.travelloadv3.model.CityWeather;
import com.selretec.travelloadv3.model.Flight;
import com.selretec.travelloadv3.model.FlightConnection;
import com.selretec.travelloadv3.model.RailStats;
import com.selretec.travelloadv3.model.TLBannerLocation;
import com.selretec.travelloadv3.model.TLCalendar;
import com.selretec.travelloadv3.model.TLCityData;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.TLTripNamedRange;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.preference.MoreFragment;
import com.selretec.travelloadv3.preference.PreferenceFragment;
import com.selretec.travelloadv3.preference.PushFragment;
import com.selretec.travelloadv3.preference.PushManager;
import com.selretec.travelloadv3.preference.TextFragment;
import com.selretec.travelloadv3.task.ImportSharedTripTask;
import com.selretec.travelloadv3.task.ShareTripdataTask;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.ExceptionAsyncTask;
import com.selretec.travelloadv3.utils.GeocoderHelperTask;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.TLImportHandler;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.AlertDialogFragment;
import com.selretec.travelloadv3.views.DatePickerFragment;
import com.selretec.travelloadv3.views.WebFragment;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * Besides being the sliding-menu host, the activity is the callback target for the itinerary list,
 * the flight timetable, the preference screens, the map helper and its own fragment manager's
 * back-stack changes. Those fragments therefore drive navigation by calling back into the open and
 * show methods below instead of committing transactions themselves.
 */
public class MainActivity extends SlidingFragmentActivity implements ItineraryListFragment.Callback,
        FlightConnectionTimeTableFragment.Callback, FragmentCallback, SlidingMenuCallback,
        FragmentManager.OnBackStackChangedListener, PreferenceFragment.PreferenceCallback,
        MapHelper.OnMapInfoClickListener {
    /**
     * Each constant picks the menu resource that onPrepareOptionsMenu inflates. SHOW_NOTHING,
     * SHOW_MYLOCATION and SHOW_ADD_EVENT have no case there, so they leave the menu empty apart
     * from the items added in dual-pane mode.
     */
    public enum OptionsMenuState {
        SHOW_ALL,
        SHOW_DETAILS, SHOW_NAMED_TRIP, SHOW_FLIGHT_STATS, SHOW_RAIL_STATS, SHOW_CURRENCY, SHOW_MYLOCATION,
        SHOW_MY_PLACES_LOCATION_CHOOSER, SHOW_MESSAGES, SHOW_MAP, SHOW_REMINDER,
        SHOW_TICKET, SHOW_WEATHER, SHOW_NOTHING, SHOW_DATE_PICKER, SHOW_DIRECTIONS_RESULT, SHOW_ADD_EVENT,
        SHOW_ALL_NAMED_RANGES
    }

    /**
     * These tags serve as back-stack entry names, fragment tags and keys into titleMap and
     * optionsMenuMap at once. A screen must use the same tag in all three places, or
     * onBackStackChanged will find no title (empty text) and no menu state (SHOW_NOTHING) for it.
     */
    public static final String STACK_EVENT_LIST = "event_list";
    public static final String STACK_MAP = "map";
    public static final String STACK_PROFIL = "profil";
    public static final String STACK_CITY_LIST = "city_list";
    public static final String STACK_DESTINATIONS_LIST = "destination_list";
    public static final String STACK_HOTEL_SEARCH = "hotel_search";
    public static final String STACK_FLIGHT_STATS = "flight_stats";
    public static final String STACK_RAIL_STATS = "rail_stats";
    public static final String STACK_WEB = "web";
    public static final String STACK_MESSAGES = "messages";
    public static final String STACK_MESSAGE_TRIP = "message_trip";
    public static final String STACK_MYLOCATION = "mylocation";
    public static final String STACK_WEATHER = "weather";
    public static final String STACK_TERMS = "terms";
    public static final String STACK_PRIVACY = "privacy";
    public static final String STACK_CURRENCY = "currency";
    public static final String STACK_MORE = "more";
    public static final String STACK_NAMED_TRIP = "named_trip";
    public static final String STACK_NAMED_TRIP_ADD = "named_trip_add";
    public static final String STACK_ALL_TRIPS = "all_trips";
    public static final String STACK_ADD_EVENT = "add_event";
    public static final String STACK_FLIGHT_SEARCH = "flight_search";
    public static final String STACK_FLIGHT_NUMBER_RESULT = "flight_number_result";
    public static final String STACK_FLIGHT_CONNECTION_TABLE = "flight_connection_table";
    public static final String STACK_FLIGHT_CONNECTION_RESULT = "flight_connection_result";
    public static final String STACK_CAR_RENTAL_SEARCH = "car_rental_search";
    public static final String STACK_RESTAURANT_SEARCH = "restaurant_search";
    public static final String STACK_DIRECTIONS_SEARCH = "directions_search";
    public static final String STACK_LOCATION_CHOOSER = "location_chooser";
    public static final String STACK_EVENT_DETAILS = "event_details";
    public static final String STACK_GENERIC_ADD = "generic_add";
    public static final String STACK_GALLERY = "image_gallery";
    public static final String STACK_HELP = "help";
    public static final String STACK_ABOUT = "about";
    public static final String STACK_DATE_PICKER = "calendar";
    public static final String STACK_PREMIUM = "premium";
    /**
     * Unlike the STACK_ tags, ARG_CID and ARG_TEXT are intent extra keys that onStart reads when
     * the app is opened from a notification. They are removed from the intent once read.
     */
    public static final String ARG_CID = "arg_cid";
    public static final String ARG_TEXT = "arg_text";
    public static final String STACK_REMINDER = "reminder";
    public static final String STACK_DISCLAIMER = "disclaimer";
    public static final String STACK_WEATHER_LIST = "weather_list";
    public static final String STACK_WIKIVOYAGE_LIST = "wikivoyage_list";

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Window in milliseconds during which a second back press on the root screen finishes the
     * activity (see onBackPressedExit).
     */
    private static final int CLOSE_WAIT_TIME = 4000;

    private SlidingNavigationMenuFragment menu;
    private SlidingMapMenuFragment menuRight;
    private Toast toast;

    /**
     * Set false in onCreate and true in onDestroy. commitFragmentToMaster checks it so that no
     * transaction is started on a destroyed activity.
     */
    private boolean isDestroyed;

    private FragmentManager fragManager;

    /**
     * onActivityResult only records these four values. onPostResume consumes them once fragments
     * are resumed and clears activityResult so the same result is not delivered twice.
     */
    private boolean activityResult = false;
    private Intent activityResultData = null;
    private int activityResultRequestCode = 0;
    private int activityResultResultCode = 0;

    /**
     * Last seen back-stack size. onBackStackChanged compares it with the new size to tell a push
     * from a pop.
     */
    private int backStackEntryCount = 0;

    private GoogleMap map;
    private MapHelper mapHelper;

    /**
     * Starts at 0, so the first back press on the root screen always falls outside CLOSE_WAIT_TIME
     * and only shows the toast.
     */
    private long lastBackPressTime = 0L;

    /**
     * Both maps are keyed by stack tag. optionsMenuMap is written into the saved-state bundle and
     * read back; titleMap is not. After recreation a title exists only if something adds it again,
     * and setActionBarTitle shows empty text for a missing one.
     */
    private HashMap<String, String> titleMap = new HashMap<String, String>();
    private HashMap<String, OptionsMenuState> optionsMenuMap = new HashMap<String, OptionsMenuState>();
    /**
     * Menu state currently applied. onPrepareOptionsMenu switches on it, and updateOptionsMenu
     * sets it from optionsMenuMap.
     */
    private OptionsMenuState optionsMenuState = OptionsMenuState.SHOW_ALL;
    private TLCalendar cal;
    private TLEvent currentEvent;
    /**
     * Together these drive checkStateLoss. isInstanceSaved is set in onSaveInstanceState and
     * cleared in onResume; isRunning is true between onStart and onStop.
     */
    private boolean isInstanceSaved;
    private boolean isRunning;

    private static final String KEY_OPTIONS_MENU_MAP = "key_options_menu_map";
    /**
     * Bundle key for consumedIntent. The flag makes onStart act on a launch intent only once, even
     * when the activity is recreated. onNewIntent clears it so the next intent is handled.
     */
    private static final String CONSUMED_INTENT = "CONSUMED_INTENT";
    private boolean consumedIntent;

    /**
     * Created the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout and sliding menus are set up here, and the first master fragment is added
        // only on a fresh start.
        super.onCreate(savedInstanceState);

        isDestroyed = false;

        fragManager = getSupportFragmentManager();
        // Registered before the first transaction so that committing the event list also fires
        // onBackStackChanged, which sets the title and menu for STACK_EVENT_LIST.
        fragManager.addOnBackStackChangedListener(this);
        // The layout chosen here decides which containers exist. setupMapIfNeed looks up R.id.map
        // in it and only logs a warning when that fragment is absent.
        if (Utils.isDualPane()) {
            setContentView(R.layout.activity_main_dualpane);
        } else {
            setContentView(R.layout.activity_main);
        }

        // Must follow setContentView because it sets the behind view. It also creates menuRight,
        // which setupMapIfNeed passes to the MapHelper through getMapMenu.
        setupSlidingMenuLeft();

        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayUseLogoEnabled(true);
        getActionBar().setLogo(R.drawable.menu_menue);
        // The title is stored before the fragment is committed so the back-stack listener finds it
        // when the entry appears. Demo mode gets its own title string.
        addTitle(STACK_EVENT_LIST, User.getInstance().isDemoMode() ? R.string.menu_demo : R.string.app_name);
        // Only on a fresh start: after recreation the fragment manager restores the back stack
        // itself, and adding the list again would duplicate it. The launching intent's extras
        // become the list fragment's arguments.
        if (savedInstanceState == null) {
            ItineraryListFragment itineraryListFragment = new ItineraryListFragment();
            itineraryListFragment.setArguments(getIntent().getExtras());
            fragManager
                    .beginTransaction()
                    .add(R.id.master_fragment_container, itineraryListFragment)
                    .addToBackStack(STACK_EVENT_LIST)
                    .commit();
            setOptionsMenuState(STACK_EVENT_LIST, OptionsMenuState.SHOW_ALL);
        }

        // Restoring the flag stops a recreated activity from replaying an intent it already
        // handled, such as a share link or notification.
        if (savedInstanceState != null) {
            consumedIntent = savedInstanceState.getBoolean(CONSUMED_INTENT);
        }

        GCMIntentService.updateRegistration(this);

        setupMapIfNeed();

        // Phones are locked to portrait and dual-pane layouts to landscape, so the layout chosen
        // above never has to change with rotation.
        if (!Utils.isDualPane()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Resume activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // After resume, fragment transactions are allowed again, so checkStateLoss must stop
        // reporting a saved state.
        isInstanceSaved = false;
        AppEventsLogger.activateApp(this);

        // A real (non-virtual) user is marked as having dismissed help, so help only auto-opens
        // for a virtual user who has not dismissed it. The check runs again inside the posted
        // Runnable because the user state may change before it runs, and posting delays openHelp
        // until resume has finished.
        User u = User.getInstance();
        if (!u.isVirtualUser()) {
            u.setHelpScreenDismissed();
        }
        if (!u.didDismissHelpScreen()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    User u = User.getInstance();
                    if (!u.isVirtualUser()) {
                        u.setHelpScreenDismissed();
                    }
                    if (!u.didDismissHelpScreen()) {
                        openHelp(false);
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arrive before onResume, when fragments may not yet be able to handle them. They
        // are only stored here and forwarded in onPostResume.
        Log.d(TAG, "onActivityResult: " + requestCode + ", " + resultCode + ", " + data);
        activityResult = true;
        activityResultRequestCode = requestCode;
        activityResultData = data;
        activityResultResultCode = resultCode;
    }

    @Override
    protected void onStart() {
        // Order matters here: cal is read before the intent is handled because
        // onStartByNotification looks events up in it. Most handled intents end the method early
        // so the reload check below does not also run.
        super.onStart();
        isRunning = true;

        // ACRA
        TLApplication.acraTrackBreadcrumb("- MainActivity onStart()");

        // Test for Google Play Services
        testForPlayService();

        // current calendar
        cal = TLItinerary.getItinerary().cal;

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // An intent replayed from the recent-apps list carries
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY. Such a launch is not acted on, so an old share link
        // or notification is not processed again.
        boolean launchedFromHistory;
        if (intent != null) {
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                launchedFromHistory = true;
            } else {
                launchedFromHistory = false;
            }
        } else {
            launchedFromHistory = false;
        }
        if (!consumedIntent && !launchedFromHistory) {
            consumedIntent = true;
            // A VIEW intent is a shared-trip link. The shareid query parameter is read from its
            // data URI and a confirmation dialog is shown. The early return skips the calendar
            // reload and the change check.
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                String shareId = intent.getData().getQueryParameter("shareid");
                showImportSharedTripDialog(shareId);
                TLApplication.track("Share_App_Open");
                return;
            } else if (Intent.ACTION_SEND.equals(action) && type != null) {
                if (TLImportHandler.MIME_TYPE_JSON.equals(type)) {
                    TLImportHandler handler = new TLImportHandler(this, new TLImportHandler.Callback() {

                        @Override
                        public void onError(String message) {
                            ErrorUtils.showAlert(fragManager, message);
                        }
                    });
                    handler.handleData(intent);
                }
            } else if (intent.getExtras() != null && intent.getExtras().containsKey(ARG_CID)) {
                String cid = intent.getExtras().getString(ARG_CID);
                String text = intent.getExtras().getString(ARG_TEXT, null);
                TLNotificationManager.cancelNotification(cid == null ? "" : cid);
                getIntent().removeExtra(ARG_CID);
                getIntent().removeExtra(ARG_TEXT);
                if (onStartByNotification(cid, text)) {
                    return;
                }
            }
        }

        // A full reparse is needed when there is no calendar, no last-update time, or a last
        // update more than one calendar year before now. Otherwise only the cheap server check in
        // CheckChangesTask runs.
        Calendar oneYearAgo = Calendar.getInstance();
        oneYearAgo.add(Calendar.YEAR, -1);
        boolean reloadOneYear = cal == null || cal.getLastUpdate() == null || cal.getLastUpdate().before(oneYearAgo.getTime());
        if (reloadOneYear) {
            // The reparse is forced only when the master container holds an ItineraryListFragment.
            // On any other screen nothing is reloaded here.
            if (fragManager.findFragmentById(R.id.master_fragment_container) instanceof ItineraryListFragment) {
                ((ItineraryListFragment) fragManager.findFragmentById(R.id.master_fragment_container)).parseItinerary(
                        true, false);
            }
        } else {
            new CheckChangesTask().execute();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent and clears consumedIntent so the following onStart processes it
        // like a launch intent.
        super.onNewIntent(intent);
        setIntent(intent);
        consumedIntent = false;
    }

    /**
     * Called when the app is started by notification.
     *
     * @param cid The calendar id of the event to start with
     * @return true, if we attempt to load the associated event
     */
    public boolean onStartByNotification(final String cid, final String text) {
        // Needs cal, which onStart sets first. If the event is already known, details open at once
        // and false is returned so onStart continues. Otherwise a background fetch of the future
        // itinerary is posted and true is returned.
        boolean started = false;
        final TLEvent event = cal.getEvent(cid);
        if (event != null) {
            openEventDetails(event, false);
            if (text != null) {
                ErrorUtils.showInfo(getSupportFragmentManager(), text);
            }
        } else {
            // Posted so the background task starts after onStart returns instead of during it.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // if event is not in calendar, reload or show
                    // all future events
                    new SimpleAsyncTask<Void, Void, TLItinerary>(MainActivity.this, true) {
                        @Override
                        protected TLItinerary doInBackground() throws Exception {
                            // update calendar
                            return TLItinerary.getFutureItinerary(true, null);
                        }

                        @Override
                        protected void onPostExecute(TLItinerary result, Fragment fragment, Activity activity) {
                            // The freshly fetched calendar replaces cal, so later back/forward
                            // navigation in details uses the updated events.
                            cal = result.cal;
                            TLEvent e = cal.getEvent(cid);
                            if (e != null) {
                                // true asks the details screen for flight stats; openEventDetails
                                // honours it only for events of type "FLIGHT".
                                openEventDetails(e, true);
                            } else {
                                // If the event is still not found, the app falls back to the event
                                // list. An IllegalStateException from the fragment manager, which
                                // can happen once the activity has saved its state, is logged
                                // instead of crashing the callback.
                                try {
                                    openItinerayList();
                                } catch (IllegalStateException e1) {
                                    Log.e(TAG, "", e1);
                                }
                            }
                            if (text != null) {
                                ErrorUtils.showInfo(getSupportFragmentManager(), text);
                            }
                        }
                    }.execute();
                }
            });
            started = true;
        }

        return started;
    }

    /**
     * Post Resume the activity
     */

    @Override
    protected void onPostResume() {
        // Fragments are resumed by now, so the result stored in onActivityResult can be routed.
        // Each branch finds its target by tag or container, and null data is dropped for the two
        // tagged targets.
        super.onPostResume();
        if (activityResult) {
            activityResult = false;
            switch (activityResultRequestCode) {
                // Request code 10001 goes only to the fragment tagged STACK_PREMIUM. If that
                // fragment is gone, the result is logged and discarded.
                case 10001:
                    if (activityResultData != null) {
                        PremiumFragment fragment = (PremiumFragment) fragManager.findFragmentByTag(STACK_PREMIUM);
                        if (fragment != null) {
                            fragment.onActivityResult(activityResultRequestCode, activityResultResultCode,
                                    activityResultData);
                        } else {
                            Log.w(TAG, "Premiumfragment not active!!");
                        }
                    }
                    break;

                case EventDetailsFragment.REQUEST_PICK_BOARD_CARD:
                    if (activityResultData != null) {
                        EventDetailsFragment detailsFragment = (EventDetailsFragment) fragManager
                                .findFragmentByTag(STACK_EVENT_DETAILS);
                        if (detailsFragment != null) {
                            detailsFragment.onActivityResult(activityResultRequestCode, activityResultResultCode,
                                    activityResultData);
                        } else {
                            Log.w(TAG, "EventDetailFragment not active!!");
                        }
                    }
                    break;

                // Any other request code goes to whatever fragment is in the master container,
                // with its data passed through even when null.
                default:
                    // ItineraryListFragment
                    Fragment fragment = fragManager.findFragmentById(R.id.master_fragment_container);
                    fragment.onActivityResult(activityResultRequestCode, activityResultResultCode, activityResultData);
                    break;

            }

        }
    }

    /**
     * 
     * Pause the activity
     */
    @Override
    public void onPause() {
        super.onPause();
        // Records a preference flag whenever the future itinerary is cached by the time the
        // activity pauses.
        if (TLItinerary.getFutureCache().isCached()) {
            User.setPreference("pref_did_start_succeed", true);
        }
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        isRunning = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // isInstanceSaved is set before anything else so checkStateLoss already reports true from
        // this point on. The enum is stored by name and the HashMap as a Serializable.
        isInstanceSaved = true;

        outState.putString(OptionsMenuState.class.getSimpleName(), optionsMenuState.name());
        outState.putSerializable(KEY_OPTIONS_MENU_MAP, optionsMenuMap);
        outState.putBoolean(CONSUMED_INTENT, consumedIntent);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reverses onSaveInstanceState: the enum is rebuilt with valueOf from the stored name and
        // the menu map is cast back from its serialized form.
        optionsMenuState = OptionsMenuState.valueOf(savedInstanceState.getString(OptionsMenuState.class.getSimpleName()));
        optionsMenuMap = (HashMap<String, OptionsMenuState>) savedInstanceState.getSerializable(KEY_OPTIONS_MENU_MAP);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Internal click handler for back button
     */
    @Override
    public void onBackPressed() {
        // The master fragment can consume the press through OnBackPressedListener. Otherwise a
        // normal pop happens while more than one entry exists. The bottom entry (the event list
        // added in onCreate) is never popped by back; the exit handler runs instead.
        Log.d(TAG, "backstack: " + backStackEntryCount);

        Fragment fragment = fragManager.findFragmentById(R.id.master_fragment_container);
        if (fragment != null && fragment instanceof OnBackPressedListener) {
            if (((OnBackPressedListener) fragment).onBackPressed()) {
                return;
            }
        }

        if ((fragManager.getBackStackEntryCount() > 1)) {
            super.onBackPressed();

            // Skip the named trip editor, unless we come back from its date picker
            Fragment newTopFragment = fragManager.findFragmentById(R.id.master_fragment_container);
            if (newTopFragment instanceof NewNamedItineraryFragment && !(fragment instanceof DatePickerFragment)) {
                fragManager.popBackStackImmediate();
            }
        } else {
            onBackPressedExit();
        }
    }

    /**
     * Back button press exit handler
     */
    public void onBackPressedExit() {
        // Example with CLOSE_WAIT_TIME 4000: first press, lastBackPressTime 0 is before now-4000,
        // so the toast shows and the time is stored. A second press 2000 ms later fails the test,
        // so the toast is cancelled and the activity finishes. A press 5000 ms later shows the
        // toast again. toast is set whenever the else branch can run.
        if (lastBackPressTime < System.currentTimeMillis() - CLOSE_WAIT_TIME) {
            toast = Toast.makeText(this, R.string.app_close, Toast.LENGTH_LONG);
            toast.show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            toast.cancel();
            finish();
        }
    }

    /**
     * Create the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only reports that a menu exists. Its contents are rebuilt from optionsMenuState in
        // onPrepareOptionsMenu each time the menu is invalidated.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Prepare the options menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // switch options menu based on the operation state of the app

        menu.clear();
        // Cleared first because this method runs on every invalidate; without it, items from the
        // previous state would pile up.
        MenuInflater inflater = getMenuInflater();
        switch (optionsMenuState) {
            // Phones drop the map item from the itinerary menu. In dual-pane mode, once the map
            // and helper exist, the right map menu is recreated each time with a
            // MapSlidingMenuCallbackImpl, which replaces the callback set by openMap or
            // setupSlidingMenuLeft.
            case SHOW_ALL:
                inflater.inflate(R.menu.menu_itineray, menu);
                if (!Utils.isDualPane()) {
                    MenuItem menuItem = menu.findItem(R.id.menu_map);
                    if (menuItem != null) {
                        // remove for phones
                        menu.removeItem(R.id.menu_map);
                    }

                } else {
                    if (map != null && mapHelper != null) {
                        MapSlidingMenuCallbackImpl slidingMenuCallbackImpl = new MapSlidingMenuCallbackImpl(this, map,
                                mapHelper, this);
                        setupMapMenu(slidingMenuCallbackImpl, true);
                    }
                }
                break;

            // menu_details must contain menu_overflow with a submenu. Dual pane keeps the
            // top-level back/forward actions and drops their overflow copies; phones drop the map
            // item and the top-level back item.
            case SHOW_DETAILS:
                inflater.inflate(R.menu.menu_details, menu);
                SubMenu detailsSub = menu.findItem(R.id.menu_overflow).getSubMenu();

                if (Utils.isDualPane()) {
                    detailsSub.removeItem(R.id.details_back_sub);
                    detailsSub.removeItem(R.id.details_forward_sub);
                } else {
                    menu.removeItem(R.id.menu_map);
                    menu.removeItem(R.id.details_back);
                }
                break;

            case SHOW_NAMED_TRIP:
                inflater.inflate(R.menu.menu_named_itinerary, menu);
                break;

            case SHOW_FLIGHT_STATS:
                inflater.inflate(R.menu.menu_flightstats, menu);
                break;

            case SHOW_RAIL_STATS:
                inflater.inflate(R.menu.menu_railstats, menu);
                break;

            // On dual pane this state adds no items of its own; only the add and map items below
            // can appear.
            case SHOW_MY_PLACES_LOCATION_CHOOSER:
                if (!Utils.isDualPane()) {
                    inflater.inflate(R.menu.menu_my_places_location_chooser, menu);
                }
                break;

            case SHOW_MESSAGES:
                inflater.inflate(R.menu.menu_messages, menu);
                break;

            case SHOW_CURRENCY:
                inflater.inflate(R.menu.menu_currency, menu);
                break;

            case SHOW_MAP:
                inflater.inflate(R.menu.menu_map, menu);
                break;

            case SHOW_REMINDER:
                inflater.inflate(R.menu.menu_reminder, menu);
                break;

            case SHOW_TICKET:
                inflater.inflate(R.menu.menu_ticket, menu);
                break;

            // Weather screens reuse the messages menu resource.
            case SHOW_WEATHER:
                inflater.inflate(R.menu.menu_messages, menu);
                break;

            case SHOW_DATE_PICKER:
                inflater.inflate(R.menu.menu_date_picker, menu);
                break;

            // This state is shared by the directions search and the flight connection table. On
            // phones, when the direction search is visible, a single switch item appears: a list
            // icon while its map shows, a map icon otherwise. When instead the timetable is
            // visible, its result menu is inflated.
            case SHOW_DIRECTIONS_RESULT:
                DirectionSearchFragment directionSearchFragment = (DirectionSearchFragment) fragManager
                        .findFragmentByTag(STACK_DIRECTIONS_SEARCH);
                Fragment flightTable = fragManager.findFragmentByTag(STACK_FLIGHT_CONNECTION_TABLE);
                if (directionSearchFragment != null && directionSearchFragment.isVisible() && !Utils.isDualPane()) {
                    if (directionSearchFragment.mapVisible) {
                        menu.add(0, R.id.menu_switch, 0, R.string.menu_switch).setIcon(R.drawable.menu_list)
                                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    } else{
                        menu.add(0, R.id.menu_switch, 0, R.string.menu_switch).setIcon(R.drawable.menu_map)
                                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                } else if (flightTable != null && flightTable.isVisible()) {
                    // the flight timetable's direct / one-stop switch
                    inflater.inflate(R.menu.menu_directions_result, menu);
                }
                break;
            case SHOW_ALL_NAMED_RANGES:
                inflater.inflate(R.menu.menu_all_named_ranges, menu);
                break;

        }

        // Dual pane
        if (Utils.isDualPane()) {
            if (menu.findItem(R.id.itin_add) == null) {
                SubMenu plus = menu.addSubMenu(0, R.id.menu_add, 0, R.string.itin_add).setIcon(R.drawable.menu_add);
                plus.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                inflater.inflate(R.menu.menu_add_events, plus);
            }

            if (menu.findItem(R.id.menu_map) == null && getSlidingMenu().getMode() == SlidingMenu.LEFT_RIGHT) {
                menu.add(0, R.id.menu_map, 0, R.string.menu_map).setIcon(R.drawable.menu_layer)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }

        // On API 21 and later every submenu item icon is tinted black with MULTIPLY. mutate()
        // stops the tint from spreading to other users of the same drawable.
        if (Build.VERSION.SDK_INT >= 21) {
            for (int i = 0; i < menu.size(); i++) {
                SubMenu menuItem = menu.getItem(i).getSubMenu();
                if (menuItem != null) {
                    for (int h = 0; h < menuItem.size(); h++) {
                        MenuItem sub = menuItem.getItem(h);
                        sub.getIcon().mutate()
                                .setColorFilter(Utils.getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the state of the options menu.
     * 
     * @param tag
     *            The stack tag of the fragment for which to set the state.
     * @param state
     *            The state of the options menu
     */
    public void setOptionsMenuState(String tag, OptionsMenuState state) {
        // Stores and applies the state at once. addOptionsMenuState only stores it, so it takes
        // effect when onBackStackChanged later finds that tag on top.
        addOptionsMenuState(tag, state);
        updateOptionsMenu(tag);
    }

    public void addOptionsMenuState(String tag, OptionsMenuState state) {
        optionsMenuMap.put(tag, state);
    }

    private void updateOptionsMenu(String tag) {
        // A tag with no stored state (for example after titles and states were lost) falls back to
        // SHOW_NOTHING with a warning instead of leaving optionsMenuState null, which the switch
        // in onPrepareOptionsMenu would not accept.
        optionsMenuState = optionsMenuMap.get(tag);
        Log.d(TAG, "updating options menu for tag: " + tag);
        if (optionsMenuState == null) {
            Log.w(TAG, "No valid optionsMenuState found for tag: " + tag);
            optionsMenuState = OptionsMenuState.SHOW_NOTHING;
        }

        invalidateOptionsMenu();
    }

    /**
     * Tests the Google Play Service for acceptable version
     */
    private void testForPlayService() {
        // Only the four listed result codes show the platform error dialog. Any other failure
        // leaves the app running with no dialog.
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (resultCode == ConnectionResult.SERVICE_MISSING
                    || resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                    || resultCode == ConnectionResult.SERVICE_DISABLED
                    || resultCode == ConnectionResult.SERVICE_INVALID) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 1);
                dialog.show();
            }
        }
    }

    /**
     * Lazy initialization of map if needed.
     */
    private void setupMapIfNeed() {
        // The map arrives asynchronously, so map and mapHelper stay null until onMapReady. That is
        // why other methods check map before using the helper. With no map fragment in the layout,
        // they stay null for good.
        if (fragManager.findFragmentById(R.id.map) != null) {
            SupportMapFragment mapFragment = (SupportMapFragment) fragManager.findFragmentById(R.id.map);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // map is assigned before mapHelper is built in the same callback, so code that
                    // checks map != null and then uses mapHelper runs after both are set.
                    map = googleMap;
                    map.setMyLocationEnabled(true);
                    Fragment fragment = fragManager.findFragmentById(R.id.map);
                    mapHelper = new MapHelper(MainActivity.this, fragment, fragment.getView().getRootView(),
                            map, fragment.getView(), getMapMenu(), true);
                    // Showing the markers is posted so it runs after onMapReady returns and the
                    // helper has its info-click listener.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            mapHelper.showAllItineraryMarkers();
                        }
                    });
                    mapHelper.setOnMapInfoClickListener(MainActivity.this);
                }
            });
        } else {
            Log.w(TAG, "No map fragment");
        }
    }

    @Override
    public void onMapInfoClick(TLEvent event) {
        openEventDetails(event, false);
    }

    /**
     * Marker clicks do nothing here; only info-window clicks (onMapInfoClick) open event details.
     */
    @Override
    public void onMarkerClick(Marker marker, MapMarker mapMarker, TLEvent event) {
    }

    public GoogleMap getMap() {
        return map;
    }

    public MapHelper getMapHelper() {
        return mapHelper;
    }

    /**
     * Adds a title
     * 
     * @param tag
     * @param resId
     */
    private void addTitle(String tag, @StringRes int resId) {
        // Resolves the string resource and stores it under the tag; the action bar changes only
        // when setActionBarTitle runs.
        addTitle(tag, getString(resId));
    }

    /**
     * Adds a title
     * 
     * @param tag
     * @param text
     */
    private void addTitle(String tag, String text) {
        titleMap.put(tag, text);
    }

    /**
     * Sets the ActionBar title according to the tag
     * 
     * @param tag
     */
    public void setActionBarTitle(String tag) {
        // Passes null so nothing is stored and the title already kept under the tag is shown.
        setActionBarTitle(tag, null);
    }

    /**
     * Sets the ActionBar title according to the tag
     * 
     * @param tag
     * @param stringResId
     */
    public void setActionBarTitle(String tag, @StringRes int stringResId) {
        setActionBarTitle(tag, getString(stringResId));
    }

    /**
     * A new title view is inflated on each call. When the stored text equals the app_name string,
     * the text is hidden and the logo shown instead. Example: STACK_EVENT_LIST outside demo mode
     * stores app_name, so the root screen shows the logo, while demo mode shows the menu_demo
     * text. A tag with no title shows empty text.
     */
    public void setActionBarTitle(String tag, String actionBarTitle) {
        if (actionBarTitle != null) {
            addTitle(tag, actionBarTitle);
        }
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        View container = LayoutInflater.from(this).inflate(R.layout.actionbar_title, null);
        TextView title = (TextView) container.findViewById(R.id.title);
        ImageView logo = (ImageView) container.findViewById(R.id.logo);

        String text = titleMap.get(tag);
        if (text == null) {
            text = "";
        }
        if (text.equals(getString(R.string.app_name))) {
            title.setVisibility(View.GONE);
            logo.setVisibility(View.VISIBLE);
        } else {
            title.setText(text);
            title.setVisibility(View.VISIBLE);
            logo.setVisibility(View.GONE);
        }

        getActionBar().setCustomView(container);
    }

    /**
     * setup left sliding menu
     */
    private void setupSlidingMenuLeft() {
        // set the Above View
        setBehindContentView(R.layout.sliding_menu_frame);

        // start the navigation menu fragment
        android.app.FragmentTransaction t = this.getFragmentManager().beginTransaction();
        menu = SlidingNavigationMenuFragment.newInstance();
        menu.setCallback(this);
        t.replace(R.id.menu_frame, menu);
        t.commit();

        // customize the SlidingMenu
        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        // The width is given in dp and converted to pixels. setupMapMenu sets the same 200 dp
        // width again when it enables the right menu.
        sm.setBehindWidth((int) Utils.dipToPx(200));
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        sm.setMode(SlidingMenu.LEFT);
        sm.setSelectorDrawable(R.drawable.arrowright);

        // The activity is the first callback of the right map menu, so the sliding menu starts in
        // LEFT_RIGHT mode before any map exists.
        setupMapMenu(this, true);
    }

    /**
     * Sets up the right sliding menu with options for the vector map
     */
    private void setupMapMenu(SlidingMenuCallback callback, boolean enable) {
        // Touch mode NONE means neither menu opens by swiping; they open only through toggle,
        // showMenu or showSecondaryMenu. Enabling replaces the right menu fragment, allowing state
        // loss, with the given callback (null from openMap). Disabling only switches to LEFT and
        // keeps the old menuRight.
        SlidingMenu sm = getSlidingMenu();
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        if (enable) {
            sm.setMode(SlidingMenu.LEFT_RIGHT);
            sm.setBehindWidth((int) Utils.dipToPx(200));
            sm.setSecondaryMenu(R.layout.sliding_menu_frame_right);
            menuRight = SlidingMapMenuFragment.newInstance(false);
            menuRight.setCallback(callback);
            getFragmentManager().beginTransaction().replace(R.id.menu_frame_right, menuRight)
                    .commitAllowingStateLoss();
        } else {
            getSlidingMenu().setMode(SlidingMenu.LEFT);
        }
    }

    public SlidingMapMenuFragment getMapMenu() {
        return menuRight;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Dispatch order: home toggles the left menu, menu_map opens the right one. Any other item
        // goes first to the flight timetable, found by tag even when it sits in the dual-pane
        // detail container, then to the add-item handler, and finally to the master fragment. Only
        // in that last case can false be returned.
        if (item.getItemId() == android.R.id.home) {
            toggle();
        } else if (item.getItemId() == R.id.menu_map) {
            showSecondaryMenu();
        } else {
            Fragment flightConTableFragment = fragManager.findFragmentByTag(STACK_FLIGHT_CONNECTION_TABLE);
            if (flightConTableFragment == null || !flightConTableFragment.onOptionsItemSelected(item)) {
                if (!onAddOptionsItemSelected(item, null)) {
                    Fragment fragment = fragManager.findFragmentById(R.id.master_fragment_container);
                    if (fragment != null) {
                        return fragment.onOptionsItemSelected(item);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Handles Options Menu selections for Add Fragments.
     * 
     * @param item
     * @param data
     * @return true if the item was handled
     */
    public boolean onAddOptionsItemSelected(MenuItem item, AddEventData data) {
        // Returns true for the add-event ids, the flight id and the help forward item, false for
        // anything else. Flights go through a choice dialog instead of straight to a search.
        boolean itemFound = false;
        switch (item.getItemId()) {
            case R.id.menu_generic:
            case R.id.menu_drive:
            case R.id.menu_transit:
            case R.id.menu_hotel:
            case R.id.menu_car:
            case R.id.menu_restaurant:
            case R.id.menu_named_range_new:
                onAddEventItemSelected(item.getItemId(), data);
                itemFound = true;
                break;

            case R.id.menu_flight:
                showAddEditFlightOptionsDialog(data, null);
                itemFound = true;
                break;

            case R.id.menu_help_forward_mail:
                Fragment fragment = new HelpForwardMailFragment();
                // Opened with item id 0, so no navigation item is checked. The tag becomes
                // "help_forward", so it does not clash with STACK_HELP.
                commitFragmentToMaster(0, fragment, R.string.menu_help_forward_mail, OptionsMenuState.SHOW_NOTHING,
                        MainActivity.STACK_HELP + "_forward");
                itemFound = true;
                break;
        }
        return itemFound;
    }

    /**
     * Show options dialog for manual flight entry, flight code and flight connection
     */
    @Override
    public void showAddEditFlightOptionsDialog(final AddEventData data, final TLEvent editEvent) {
        // The same dialog serves adding and editing. Item index 0 is flight number, 1 is
        // connection and 2 is manual entry, matching R.id.item1 to item3 in
        // onAddEventItemSelected. The cancel button's which value matches none of 0 to 2, so the
        // default branch dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (editEvent != null) {
            builder.setTitle(R.string.newEvent_edit);
        } else {
            builder.setTitle(R.string.itin_add_flight);
        }
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // isAddBefore is set only for the flight-number choice, and only when add
                        // data was given.
                        if (data != null) {
                            data.isAddBefore = true;
                        }
                        // When editing, the search opens directly with the event; openFlightSearch
                        // itself shows the demo toast in demo mode.
                        if (editEvent != null) {
                            openFlightSearch(data, editEvent, null, "arg_add_flight_number");
                        } else {
                            onAddEventItemSelected(R.id.item1, data);
                        }
                        break;
                    case 1:
                        if (editEvent != null) {
                            openFlightSearch(data, editEvent, null, "arg_add_flight_connection");
                        } else {
                            onAddEventItemSelected(R.id.item2, data);
                        }
                        break;
                    case 2:
                        if (editEvent != null) {
                            openFlightSearch(data, editEvent, null, "arg_add_flight_manual");
                        } else {
                            onAddEventItemSelected(R.id.item3, data);
                        }
                        break;

                    default:
                        dialog.dismiss();
                        break;
                }
            }
        };
        String[] items = new String[] { getString(R.string.itin_add_flight1_text),
                getString(R.string.itin_add_flight2_text), getString(R.string.itin_add_flight3_text) };
        builder.setItems(items, onClick);
        builder.setNegativeButton(getString(R.string.cancel), onClick);
        builder.create().show();
    }

    /**
     * Sliding menu delegate method. Called when a menu item is clicked.
     * 
     * @param menuItem
     */
    @Override
    public void onSlidingMenuItemClick(SlidingMenuFragment menu, Item menuItem) {
        // Reacts only to items from the left navigation menu. An item whose tag is a
        // TLTripNamedRange opens that named trip, and its resid is still run through the switch.
        // Most targets first pop back to the current itinerary so the new screen sits just above
        // the event list or named trip instead of on a deep stack.
        if (this.menu == menu) {
            if (menuItem.tag instanceof TLTripNamedRange) {
                popBackToCurrentItinerary();
                final TLTripNamedRange namedItinerary = (TLTripNamedRange) menuItem.tag;
                onNamedItineraryRequestUpdate(namedItinerary, false);
            }
            switch (menuItem.resid) {
                case R.id.menu_named_range_new:
                    popBackToCurrentItinerary();
                    openAddNamedItineraryFragment(null);
                    break;

                case R.id.menu_calendar:
                    popBackToCurrentItinerary();
                    openItinerayList();
                    break;

                case R.id.menu_weather:
                    popBackToCurrentItinerary();
                    showWeatherRawList();
                    break;

                case R.id.menu_currency:
                    popBackToCurrentItinerary();
                    openCurrency();
                    break;

                case R.id.menu_wikivoyage:
                    popBackToCurrentItinerary();
                    showWikivoyage(null);
                    break;

                case R.id.menu_help:
                    popBackToCurrentItinerary();
                    openHelp(true);
                    break;

                // The menu is closed with toggle and the map opens 400 ms later, not in the same
                // pass. My location below follows the same pattern.
                case R.id.menu_map:
                    popBackToCurrentItinerary();
                    toggle();
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            openMap(null, null, false, false);
                        }

                    }, 400);
                    break;

                case R.id.menu_account:
                    popBackToCurrentItinerary();
                    openPreferences();
                    break;

                // Demo mode is toggled without popping the stack; toggleDemoMode reopens the event
                // list itself.
                case R.id.menu_demo:
                    toggleDemoMode();
                    break;

                case R.id.menu_calendar_all:
                    popBackToCurrentItinerary();
                    openAllItinerariesFragment();
                    break;

                case R.id.menu_message:
                    popBackToCurrentItinerary();
                    openMessages();
                    break;

                case R.id.menu_places:
                    popBackToCurrentItinerary();
                    showDestinations();
                    break;

                case R.id.menu_mylocation:
                    popBackToCurrentItinerary();
                    toggle();
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            openMyLocation();
                        }

                    }, 400);
                    break;

                case R.id.menu_more:
                    popBackToCurrentItinerary();
                    Fragment fragment = new MoreFragment();
                    commitFragmentToMaster(R.id.menu_more, fragment, R.string.menu_more, OptionsMenuState.SHOW_NOTHING,
                            MainActivity.STACK_MORE);
                    break;

                // FAQ neither pops the stack nor checks an item. The web page is pushed on top of
                // the current screen and the menu is closed with showContent.
                case R.id.menu_faq:
                    TLApplication.track("FAQ");
                    showWebFragment(URLUtils.getFaqUrl(), getString(R.string.menu_faq), null);
                    showContent();
                    break;

                // Terms and privacy are delegated to MoreFragment's static helpers, with the
                // master fragment left after the pop as their host.
                case R.id.menu_agb:
                    popBackToCurrentItinerary();
                    Fragment termsHost = fragManager.findFragmentById(R.id.master_fragment_container);
                    MoreFragment.showTerms(termsHost);
                    break;

                case R.id.menu_privacy:
                    popBackToCurrentItinerary();
                    Fragment privacyHost = fragManager.findFragmentById(R.id.master_fragment_container);
                    MoreFragment.showPrivacy(privacyHost);
                    break;

                case R.id.menu_disclaimer:
                    popBackToCurrentItinerary();
                    Fragment disclaimerFragment = new DisclaimerFragment();
                    commitFragmentToMaster(R.id.menu_disclaimer, disclaimerFragment, R.string.pref_disc,
                            OptionsMenuState.SHOW_NOTHING, MainActivity.STACK_DISCLAIMER);
                    break;

            }
        }
    }

    /**
     * Pop back backstack to current named itinerary or event list
     */
    public void popBackToCurrentItinerary() {
        // Pending transactions run first so the count and top name include commits still queued.
        // If the top is already a named trip or the event list, nothing changes. Otherwise the
        // stack pops to the nearest named_trip entry, keeping it (flag 0), or, if there is none,
        // to event_list. Example: event_list, named_trip, weather pops only weather; event_list,
        // currency, web pops both.
        FragmentManager fm = getSupportFragmentManager();
        fm.executePendingTransactions();
        if (fm.getBackStackEntryCount() > 0) {
            String name = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            if (name.equals(STACK_NAMED_TRIP) || name.equals(STACK_EVENT_LIST)) {
                return;
            }
        }
        if (!fm.popBackStackImmediate(STACK_NAMED_TRIP, 0)) {
            fm.popBackStackImmediate(STACK_EVENT_LIST, 0);
        }
    }

    /**
     * Called when a master fragment is started.
     * 
     * @param id
     *            The sliding menu item id of the fragment
     */
    @Override
    public void onMasterFragmentStart(int id) {
        // Checks the matching navigation item and, if the menu is open, closes it 100 ms later.
        menu.updateCheckedItems(id);
        if (getSlidingMenu().isMenuShowing()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showContent();
                }
            }, 100);
        }
    }

    /**
     * Opens the map for the given event and route.
     * 
     * @param event
     *            The event to show or null
     * @param route
     *            The route to show or null
     * @param traffic
     *            true to show traffic
     * @param showFavourite
     *            true to show favourites
     */
    public void openMap(final TLEvent event, final JSONRoute route, boolean traffic, boolean showFavourite) {
        // The title is the event's component type name, or the generic map title when no event is
        // given.
        String title = getString(R.string.menu_map);

        if (event == null) {
            title = getString(R.string.menu_map);
        } else {
            title = event.getComponentTypeName();
        }

        MapFragment fragment = MapFragment.newInstance(event, route, traffic, showFavourite);
        commitFragmentToMaster(R.id.menu_map, fragment, title, OptionsMenuState.SHOW_MAP, STACK_MAP);

        // The right map menu is enabled with a null callback. In SHOW_MAP state
        // onPrepareOptionsMenu does not replace it, unlike in SHOW_ALL.
        setupMapMenu(null, true);

    }

    /**
     * Opens the help fragment
     */
    void openHelp(boolean hideCloseButton) {
        // hideCloseButton goes to HelpFragment as the "extra_hideclose" argument: true from the
        // navigation menu, false when onResume opens help on its own. The help screen keeps the
        // full itinerary menu (SHOW_ALL).
        Bundle args = new Bundle();
        args.putBoolean("extra_hideclose", hideCloseButton);
        Fragment fragment = new HelpFragment();
        fragment.setArguments(args);
        commitFragmentToMaster(R.id.menu_help, fragment, R.string.menu_help, OptionsMenuState.SHOW_ALL, STACK_HELP);
        showContent();
    }

    /**
     * Inform fragments that the calendar item has been clicked and that they must reload their datasets.
     */
    @Override
    public void onCalendarItemClicked(CalendarItem item) {
        // Only a date picker in the master container reloads, and only an existing flight
        // timetable (by tag, in either container) refreshes its calendar events by clearing and
        // re-adding them.
        Fragment datePicker = fragManager.findFragmentById(R.id.master_fragment_container);
        if (datePicker instanceof DatePickerFragment) {
            ((DatePickerFragment) datePicker).reloadData();
        }

        FlightConnectionTimeTableFragment flightConnection = (FlightConnectionTimeTableFragment) fragManager
                .findFragmentByTag(STACK_FLIGHT_CONNECTION_TABLE);
        if (flightConnection != null) {
            flightConnection.clearCalendarEvents();
            flightConnection.addCalendarEvents();
        }
    }

    /**
     * FragmentManager Callback. Used to update the action bar title and the options menu.
     */
    @Override
    public void onBackStackChanged() {
        // diff is positive after a push and zero or negative otherwise. Title and menu come from
        // the top entry's name, so entries added in the dual-pane detail container (terms,
        // privacy, web) also set the title. An unnamed entry gives empty text and SHOW_NOTHING.
        int diff = fragManager.getBackStackEntryCount() - backStackEntryCount;
        backStackEntryCount = fragManager.getBackStackEntryCount();
        if (backStackEntryCount > 0) {
            String tag = fragManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
            Log.v(TAG, "current tag: " + tag);
            setActionBarTitle(tag);
            updateOptionsMenu(tag);
        }
        if (diff > 0) {
            // added
            Log.d(TAG, "onBackStackChanged +1");
        } else {
            // removed
            Log.d(TAG, "onBackStackChanged -1");
        }

        // tracking
        Fragment fragment = fragManager.findFragmentById(R.id.master_fragment_container);
        // Each change reports the master fragment to tracking and then calls
        // FragmentManagerHelper.clearActiveFragments on the manager.
        TLApplication.track(fragment);
        FragmentManagerHelper.clearActiveFragments(fragManager);
    }

    /**
     * Called when the login has finished.
     */
    @Override
    public void onLoginFinish(boolean loginSucceed) {
        // loginSucceed is not read: the event list opens, the navigation menu refreshes, and the
        // push question is shown 1000 ms later in every case.
        openItinerayList();
        menu.onItineraryUpdated();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showPushQuestionDialog();
            }
        }, 1000);
    }

    /**
     * Shows the push question dialog. Only is shown if no push notification is enabled.
     */
    private void showPushQuestionDialog() {
        // Only premium users without push enabled are asked; "yes" opens the push settings screen.
        if (User.getInstance().isPremium() && !PushManager.isPushEnabled()) {
            new AlertDialog.Builder(this).setTitle(R.string.login_login).setMessage(R.string.push_question)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showPushPreferences();
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    /**
     * Show a dialog which asks the user for confirmation of shared Trip import.
     * 
     * @param shareId
     */
    private void showImportSharedTripDialog(final String shareId) {
        // The trip is downloaded only after the user confirms; "no" just closes the dialog.
        new AlertDialog.Builder(this).setTitle(R.string.share_trip_import_dialog_title)
                .setMessage(R.string.share_trip_import_dialog_text)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Download
                        new ImportSharedTripTask(MainActivity.this, shareId).execute();
                        TLApplication.track("Share_Import");
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Open Preferences fragment.
     */
    public void openPreferences() {
        PreferenceFragment fragment = PreferenceFragment.newInstance();
        commitFragmentToMaster(R.id.menu_account, fragment, R.string.menu_profil, OptionsMenuState.SHOW_NOTHING,
                STACK_PROFIL);
    }

    /**
     * Opens the {@link EventDetailsFragment} for the given {@link TLEvent}.
     * 
     * @param event
     *            The event to show details for
     * @param showFlightStats
     *            If true, a dialog with flight info for the event is opened.
     */
    public void openEventDetails(TLEvent event, boolean showFlightStats) {
        // cal is refreshed from the current itinerary so the details back/forward actions walk the
        // same calendar. currentEvent is set even for a null event, but only a non-null event
        // opens a screen. Flight stats are requested only when the caller asks and the event type
        // is "FLIGHT".
        cal = TLItinerary.getItinerary().cal;

        currentEvent = event;
        if (event != null) {
            Fragment detailsFragment = EventDetailsFragment.newInstance(event, showFlightStats
                    && "FLIGHT".equals(event.ctp));
            commitFragmentToMaster(0, detailsFragment, event.getComponentTypeName(), OptionsMenuState.SHOW_DETAILS,
                    STACK_EVENT_DETAILS);
        }
    }

    /**
     * Opens the {@link NewNamedItineraryFragment} for the given named itinerary.
     * 
     * @param namedItinerary
     *            The named itinerary to edit, or null to add a new one
     */
    public void openAddNamedItineraryFragment(TLTripNamedRange namedItinerary) {
        // In demo mode only editing an existing named range is blocked; creating a new one (null)
        // still opens the editor. The edit title formats itin_edit with the range's name.
        if (namedItinerary != null && User.getInstance().isDemoMode()) {
            Toast.makeText(this, R.string.demo_message, Toast.LENGTH_SHORT).show();
        } else {
            NewNamedItineraryFragment fragment = NewNamedItineraryFragment.newInstance(namedItinerary);
            commitFragmentToMaster(R.id.menu_named_range_new, fragment,
                    namedItinerary == null ? getString(R.string.itin_named_add) : getString(R.string.itin_edit,
                            namedItinerary.nam), OptionsMenuState.SHOW_ADD_EVENT, STACK_NAMED_TRIP_ADD);
        }
    }

    public void openAllItinerariesFragment() {
        AllItinerariesListFragment fragment = AllItinerariesListFragment.newInstance();
        commitFragmentToMaster(R.id.menu_calendar_all, fragment, R.string.menu_calendar_all,
                OptionsMenuState.SHOW_ALL_NAMED_RANGES, STACK_ALL_TRIPS);

    }

    /**
     * Opens the {@link MessageListFragment}
     */
    private void openMessages() {
        MessageListFragment messageFragment = MessageListFragment.newInstance();
        commitFragmentToMaster(R.id.menu_message, messageFragment, R.string.menu_message,
                OptionsMenuState.SHOW_MESSAGES, STACK_MESSAGES);
    }

    /**
     * Opens the {@link ItineraryListFragment}.
     */
    @Nullable
    public ItineraryListFragment openItinerayList() {
        // Returns null without touching the stack when the activity is stopped after saving state,
        // because popping then would throw. Title and menu state are set before the pop, and the
        // right map menu is turned off. When the pop changes nothing (the list is already on top),
        // the back-stack listener does not fire, so onMasterFragmentStart is called directly.
        if (checkStateLoss()) {
            return null;
        }
        if (User.getInstance().isDemoMode()) {
            setActionBarTitle(STACK_EVENT_LIST, R.string.menu_demo);
        } else {
            setActionBarTitle(STACK_EVENT_LIST, R.string.app_name);
        }
        setOptionsMenuState(STACK_EVENT_LIST, OptionsMenuState.SHOW_ALL);
        setupMapMenu(null, false);
        boolean changed = fragManager.popBackStackImmediate(STACK_EVENT_LIST, 0);
        resetToMap();

        if (!changed) {
            onMasterFragmentStart(R.id.menu_calendar);
        }
        Fragment fragment = fragManager.findFragmentById(R.id.master_fragment_container);
        // Fallback when no event_list entry could be popped to: the stack is logged and a new list
        // fragment is committed. That commit is queued, and fragment still holds the earlier
        // lookup, so in this case the method returns null and callers such as
        // onFutureItineraryRequestUpdate skip parsing.
        if (!(fragment instanceof ItineraryListFragment)) {
            String log = "Fragment stack:\n";
            for (int i = 0; i < fragManager.getBackStackEntryCount(); i++) {
                log += fragManager.getBackStackEntryAt(i).getName() + "\n";
            }
            Log.e(TAG, log, new RuntimeException("Could not pop back to ItineraryListFragment"));

            // Workaround, if no item is to be found in the backstack.
            ItineraryListFragment itineraryListFragment = new ItineraryListFragment();
            commitFragmentToMaster(R.id.menu_calendar, itineraryListFragment, R.string.app_name,
                    OptionsMenuState.SHOW_ALL, STACK_EVENT_LIST);
        }
        if (fragment == null || !(fragment instanceof ItineraryListFragment)) {
            Log.e(TAG, "", new RuntimeException("Emergency Action also failed."));
            return null;
        } else {
            ((ItineraryListFragment) fragment).reloadItineraryList();
            return (ItineraryListFragment) fragment;
        }
    }

    /**
     * Opens the flight search view.
     * 
     * @param data
     *            The data of the event to add, or null
     * @param editEvent
     *            The event to edit, or null
     * @param prefill
     *            An instance of FlightSearchFragment.DataModel for prefill data or null.
     * @param argAddFlight
     *            One of "arg_add_flight_manual", "arg_add_flight_number" or "arg_add_flight_connection"
     */
    public void openFlightSearch(AddEventData data, TLEvent editEvent, FlightSearchFragment.DataModel prefill,
            String argAddFlight) {
        // In demo mode only editing is blocked; adding a flight still opens the search.
        // argAddFlight picks which of the three entry modes the fragment starts in.
        User user = User.getInstance();
        if (editEvent != null && user.isDemoMode()) {
            Toast.makeText(this, R.string.demo_message, Toast.LENGTH_SHORT).show();
        } else {
            FlightSearchFragment fragment = FlightSearchFragment.newInstance(data, editEvent, prefill, argAddFlight);
            commitFragmentToMaster(0, fragment, editEvent == null ? getString(R.string.itin_add_flight)
                    : getString(R.string.itin_edit, editEvent.getComponentTypeName()), OptionsMenuState.SHOW_ADD_EVENT,
                    STACK_FLIGHT_SEARCH);
        }
    }

    /**
     * Opens the {@link FlightConnectionTimeTableFragment} with the given connection result.
     * 
     * @param result
     *            the connection result
     * @param isArrival
     *            if result times are arrivals
     */
    public void openFlightConnectionTimeTable(ArrayList<FlightConnection> result, boolean isArrival, TLEvent editEvent,
            String eventNotes) {
        // result must hold at least one connection. On dual pane the timetable replaces the detail
        // container without a back-stack entry, and the first and last airport of the first
        // connection are shown as map markers. On phones it is pushed on the master stack under
        // its own tag.
        if (Utils.isDualPane()) {
            findViewById(R.id.slave_details_fragment_container).setVisibility(View.VISIBLE);
            FlightConnectionTimeTableFragment fragment = FlightConnectionTimeTableFragment.newInstance(result,
                    isArrival, editEvent, eventNotes);
            fragManager.beginTransaction()
                    .replace(R.id.slave_details_fragment_container, fragment, STACK_FLIGHT_CONNECTION_TABLE)
                    .commitAllowingStateLoss();
            List<Airport> airports = result.get(0).getAirports(this);
            List<MapMarker> mapMarkers = new ArrayList<MapHelper.MapMarker>(2);
            mapMarkers.add(airports.get(0));
            mapMarkers.add(airports.get(airports.size() - 1));

            showMarkersOnMap(mapMarkers);
            TLApplication.track(fragment);
        } else {
            // Example: a first connection with legs FRA to MUC and MUC to JFK gives the title "FRA
            // - JFK". The menu state is only stored and is applied when onBackStackChanged sees
            // the tag.
            addTitle(STACK_FLIGHT_CONNECTION_TABLE, result.get(0).legs.get(0).departureAirportIata + " - "
                    + result.get(0).legs.get(result.get(0).legs.size() - 1).arrivalAirportIata);
            addOptionsMenuState(STACK_FLIGHT_CONNECTION_TABLE, OptionsMenuState.SHOW_DIRECTIONS_RESULT);
            FlightConnectionTimeTableFragment fragment = FlightConnectionTimeTableFragment.newInstance(result,
                    isArrival, editEvent, eventNotes);
            fragManager.beginTransaction()
                    .replace(R.id.master_fragment_container, fragment, STACK_FLIGHT_CONNECTION_TABLE)
                    .addToBackStack(STACK_FLIGHT_CONNECTION_TABLE).commitAllowingStateLoss();
        }
    }

    /**
     * Opens the {@link FlightConnectionResultFragment} for the given connection result.
     * 
     * @param connection
     *            the flight connection
     * @param editEvent
     *            if we are in edit mode
     */
    public void openFlightConnectionResult(FlightConnection connection, TLEvent editEvent, String eventNotes) {
        FlightConnectionResultFragment resultFrag = (FlightConnectionResultFragment) fragManager
                .findFragmentByTag(STACK_FLIGHT_CONNECTION_RESULT);
        // An existing result fragment with a live view is updated in place, so choosing another
        // connection does not push a second result screen.
        if (resultFrag != null && resultFrag.getView() != null) {
            resultFrag.updateView(connection, eventNotes, resultFrag.getView());
        } else {
            resultFrag = FlightConnectionResultFragment.newInstance(connection, eventNotes, this, editEvent);
            // The title comes from the first leg's departure code and the last leg's arrival code,
            // as in the timetable.
            String title = connection.legs.get(0).departureAirportIata + " - "
                    + connection.legs.get(connection.legs.size() - 1).arrivalAirportIata;
            commitFragmentToMaster(0, resultFrag, title, OptionsMenuState.SHOW_NOTHING, STACK_FLIGHT_CONNECTION_RESULT);
        }
    }

    /**
     * Opens the hotel search.
     * 
     * @param data
     *            the data of the event to add, or null
     * @param editEvent
     *            the event to edit, or null
     */
    public void openHotelSearch(AddEventData data, TLEvent editEvent) {
        // Add and edit share one fragment: a null editEvent gives the add title, otherwise
        // itin_edit formatted with the event's type name. The car, directions, restaurant and
        // generic openers below use the same pattern.
        HotelSearchFragment fragment = HotelSearchFragment.newInstance(data, editEvent);
        commitFragmentToMaster(0, fragment, editEvent == null ? getString(R.string.itin_add_hotel)
                : getString(R.string.itin_edit, editEvent.getComponentTypeName()), OptionsMenuState.SHOW_ADD_EVENT,
                STACK_HOTEL_SEARCH);
    }

    public void openHotelSearchFromBannerLocation(TLBannerLocation bannerLocation) {
        // Opens the hotel search prefilled from a banner location instead of from add data or an
        // event, under the same hotel stack tag.
        HotelSearchFragment fragment = HotelSearchFragment.newInstance(bannerLocation);
        commitFragmentToMaster(0, fragment, R.string.itin_add_hotel, OptionsMenuState.SHOW_ADD_EVENT,
                STACK_HOTEL_SEARCH);
    }

    /**
     * Opens the car rental search.
     * 
     * @param data
     *            the data of the event to add, or null
     * @param editEvent
     *            the event to edit, or null
     */
    public void openCarRentalSearch(AddEventData data, TLEvent editEvent) {
        CarRentalSearchFragment fragment = CarRentalSearchFragment.newInstance(data, editEvent);
        commitFragmentToMaster(0, fragment, editEvent == null ? getString(R.string.itin_add_car)
                : getString(R.string.itin_edit, editEvent.getComponentTypeName()), OptionsMenuState.SHOW_ADD_EVENT,
                STACK_CAR_RENTAL_SEARCH);
    }

    /**
     * Opens the Directions Search view.
     * 
     * @param data
     *            the data of the event to add, or null
     * @param walk
     *            if true, walking mode is prefilled.
     * @param transit
     *            if true, train mode is prefilled.
     * @param editEvent
     *            the event to edit, or null
     */
    private void openDirectionsSearch(AddEventData data, boolean walk, boolean transit, TLEvent editEvent) {
        DirectionSearchFragment fragment = DirectionSearchFragment.newInstance(data, walk, transit, editEvent);
        commitFragmentToMaster(0, fragment, editEvent == null ? getString(R.string.itin_add_route)
                : getString(R.string.itin_edit, editEvent.getComponentTypeName()), OptionsMenuState.SHOW_ADD_EVENT,
                STACK_DIRECTIONS_SEARCH);
    }

    /**
     * Opens the restaurant search.
     * 
     * @param data
     *            the data of the event to add, or null
     * @param editEvent
     *            the event to edit, or null
     */
    public void openRestaurantSearch(AddEventData data, TLEvent editEvent) {
        RestaurantSearchFragment fragment = RestaurantSearchFragment.newInstance(data, editEvent);
        commitFragmentToMaster(0, fragment, editEvent == null ? getString(R.string.itin_add_restaurant)
                : getString(R.string.itin_edit, editEvent.getComponentTypeName()), OptionsMenuState.SHOW_ADD_EVENT,
                STACK_RESTAURANT_SEARCH);
    }

    /**
     * Opens a generic fragment
     * 
     * @param data
     *            the data of the event to add, or null
     * @param editEvent
     *            the event to edit, or null
     */
    public void openNewGeneric(AddEventData data, TLEvent editEvent) {
        GenericAddFragment fragment = GenericAddFragment.newInstance(data, editEvent);
        commitFragmentToMaster(0, fragment, editEvent == null ? getString(R.string.generic_add)
                : getString(R.string.itin_edit, editEvent.getComponentTypeName()), OptionsMenuState.SHOW_ADD_EVENT,
                STACK_GENERIC_ADD);
    }

    /**
     * Opens the location chooser with the given request id and search string.
     * 
     * @param chooserRequestId
     *            100 (start), 101 (end), 102 (general location) or 103 (places)
     * @param searchString
     *            the search string or null
     * @param callback
     *            the chooser callback or null
     */
    public void openLocationChooser(int chooserRequestId, String searchString,
            LocationChooserFragment.LocationChooserCallback callback) {
        // Each supported request id maps to a title. Id 102 is compared as a literal, and any
        // other id throws RuntimeException before a fragment is created. The callback is set on
        // the fragment directly, not passed through its arguments.
        int resid;
        if (chooserRequestId == LocationChooserFragment.REQUEST_START) {
            resid = R.string.itin_add_location_start;
        } else if (chooserRequestId == LocationChooserFragment.REQUEST_END) {
            resid = R.string.itin_add_location_end;
        } else if (chooserRequestId == 102) {
            resid = R.string.itin_add_location_general;
        } else if (chooserRequestId == LocationChooserFragment.REQUEST_PLACES) {
            resid = R.string.tools_places;
        } else {
            throw new RuntimeException("No such chooser request id: " + chooserRequestId);
        }

        LocationChooserFragment fragment = LocationChooserFragment.newInstance(chooserRequestId, searchString);
        fragment.setCallback(callback);
        commitFragmentToMaster(0, fragment, resid, OptionsMenuState.SHOW_MY_PLACES_LOCATION_CHOOSER,
                STACK_LOCATION_CHOOSER);
    }

    /**
     * Open currency search
     */
    public void openCurrency() {
        CurrencyFragment fragment = new CurrencyFragment();
        commitFragmentToMaster(R.id.menu_currency, fragment, R.string.curr_title, OptionsMenuState.SHOW_CURRENCY,
                STACK_CURRENCY);
    }

    /**
     * Opens the MyLocation fragment
     */
    public void openMyLocation() {
        // Dual pane starts CrisisActivity with EXTRA_SHOW_INFO set instead of pushing a fragment,
        // so no back-stack entry or navigation check happens there.
        if (Utils.isDualPane()) {
            Intent intent = new Intent(this, CrisisActivity.class);
            intent.putExtra(CrisisActivity.EXTRA_SHOW_INFO, true);
            startActivity(intent);
        } else {
            Fragment fragment = new MyLocationFragment();
            commitFragmentToMaster(R.id.menu_mylocation, fragment, R.string.position_title,
                    OptionsMenuState.SHOW_MYLOCATION, STACK_MYLOCATION);
        }
    }

    public void resetToMap() {
        // Only when the map is ready: all itinerary markers are shown again and the dual-pane
        // detail container is emptied and hidden, undoing what openFlightConnectionTimeTable set
        // up. The views are removed directly, not through a fragment transaction.
        if (map != null) {
            mapHelper.showAllItineraryMarkers();
            ViewGroup resultContainer = (ViewGroup) findViewById(R.id.slave_details_fragment_container);
            resultContainer.removeAllViews();
            resultContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Master fragments call this delegate method to notify that an add event item was selected.
     * 
     * @param itemId
     *            the id of the selected item
     */

    @Override
    public void onAddEventItemSelected(int itemId, AddEventData data) {
        // Demo mode blocks every add. Flight ids map as item1 to number, item2 to connection and
        // item3 to manual entry. Drive opens directions with no prefilled mode and transit with
        // train mode. Ids not listed are ignored after tracking.
        if (User.getInstance().isDemoMode()) {
            Toast.makeText(this, R.string.demo_message, Toast.LENGTH_SHORT).show();
        } else {
            TLApplication.track("Add_trip_all");
            final AddEventData optionsTmp = data;
            switch (itemId) {
                case R.id.item3:
                    openFlightSearch(optionsTmp, null, null, "arg_add_flight_manual");
                    break;
                case R.id.item1:
                    openFlightSearch(optionsTmp, null, null, "arg_add_flight_number");
                    break;
                case R.id.item2:
                    openFlightSearch(optionsTmp, null, null, "arg_add_flight_connection");
                    break;
                case R.id.menu_generic:
                    openNewGeneric(optionsTmp, null);
                    break;
                case R.id.menu_drive:
                    openDirectionsSearch(optionsTmp, false, false, null);
                    break;
                case R.id.menu_transit:
                    openDirectionsSearch(optionsTmp, false, true, null);
                    break;
                case R.id.menu_hotel:
                    openHotelSearch(optionsTmp, null);
                    break;
                case R.id.menu_car:
                    openCarRentalSearch(optionsTmp, null);
                    break;
                case R.id.menu_restaurant:
                    openRestaurantSearch(optionsTmp, null);
                    break;

                case R.id.menu_named_range_new:
                    openAddNamedItineraryFragment(null);
                    break;
            }
        }
    }

    /**
     * Called when the ItineraryListFragment requests an update of the current itinerary.
     * 
     * @param force
     */
    @Override
    public void onItineraryRequestUpdate(boolean force) {
        // The two checks are independent; the current itinerary decides whether the future list or
        // the named range is reloaded.
        TLItinerary itinerary = TLItinerary.getItinerary();
        if (itinerary.isFutureItinerary()) {
            onFutureItineraryRequestUpdate(force, true);
        }
        if (itinerary.isNamedItinerary()) {
            onNamedItineraryRequestUpdate(itinerary.refNamedRange, force);
        }
    }

    /**
     * Called, when the parent activity should update the current future itinerary.
     */
    public void onFutureItineraryRequestUpdate(boolean force, final boolean restoreScrollPosition) {
        // Help is marked dismissed before the list opens. The parse is skipped when
        // openItinerayList returns null.
        User.getInstance().setHelpScreenDismissed();
        ItineraryListFragment itineraryListFragment = openItinerayList();
        if (itineraryListFragment != null) {
            itineraryListFragment.parseItinerary(force, restoreScrollPosition);
        }
    }

    /**
     * Called, when the itinerary was parsed.
     */
    @Override
    public void onItineryUpdated() {
        menu.onItineraryUpdated();
    }

    /**
     * Called, when the parent activity should update the given named itinerary.
     * 
     * @param namedItinerary
     * @param force
     */
    public void onNamedItineraryRequestUpdate(final TLTripNamedRange namedItinerary, final boolean force) {
        // The Runnable commits a new named-trip list each time it runs; the navigation item to
        // check is looked up by the range's tid.
        Runnable postRunnable = new Runnable() {
            @Override
            public void run() {
                User.getInstance().setHelpScreenDismissed();
                ItineraryListFragment fragment = ItineraryListFragment.newInstance(namedItinerary, force);
                final String stackTag = MainActivity.STACK_NAMED_TRIP;
                commitFragmentToMaster(menu.getNamedItineraryItem(namedItinerary.tid), fragment, namedItinerary.nam,
                        OptionsMenuState.SHOW_NAMED_TRIP, stackTag);
            }
        };

        // warn about long loading for trips longer than 90 days
        boolean large = (DateUtils.julianDay(namedItinerary.getEndDate()) - DateUtils.julianDay(namedItinerary
                .getStartDate())) > 90;

        boolean cached = TLItinerary.getNamedCache().isCached(namedItinerary.tid);
        boolean needsUpdate = TLItinerary.getNamedCache().isUpdateNeeded(namedItinerary.tid);

        // The warning appears only for a large range that will actually load, meaning it is not
        // cached or its cache needs an update. Otherwise the commit is simply posted to run after
        // the current call.
        if (large && (!cached || needsUpdate)) {

            showLargeNamedRangeWarningDialog(postRunnable);
        } else {
            new Handler().post(postRunnable);
        }

    }

    /**
     * Commit a fragment to Master. This should only be called, when there is real value in the fragment. Never add a
     * Fragment just for one-line informations!! A View is fine, too.
     * 
     * @param itemId
     * @param fragment
     * @param stackTag
     */
    public void commitFragmentToMaster(int itemId, Fragment fragment, @StringRes int titleResid,
            OptionsMenuState menuState, String stackTag) {
        commitFragmentToMaster(itemId, fragment, getString(titleResid), menuState, stackTag);
    }

    /**
     * Commit a fragment to Master. This should only be called, when there is real value in the fragment. Never add a
     * Fragment just for one-line informations!! A View is fine, too.
     * 
     * @param itemId
     * @param fragment
     * @param stackTag
     */
    public void commitFragmentToMaster(int itemId, Fragment fragment, String title, OptionsMenuState menuState,
            String stackTag) {
        // The title and menu state are stored before the checks, so they are recorded even when
        // the commit is skipped because the activity is finishing or destroyed.
        addTitle(stackTag, title);
        addOptionsMenuState(stackTag, menuState);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        if (!isFinishing() && !isDestroyed && fragmentManager != null) { // isDestroyed()
                                                                         // is
                                                                         // API
                                                                         // 17
            if (mapHelper != null) {
                // The shared map is reset before every master replacement so markers from the
                // previous screen do not stay.
                mapHelper.resetMap();
            }

            // Allowing state loss lets this run after onSaveInstanceState without throwing; the
            // transaction may then be lost on restore. The fade transition applies to every master
            // screen opened this way.
            int id = fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.master_fragment_container, fragment, stackTag).addToBackStack(stackTag)
                    .commitAllowingStateLoss();

            // Item id 0 is passed by screens that match no navigation entry.
            menu.updateCheckedItems(itemId);

            // if commit was called before
            if (id < 0) {
                onMasterFragmentStart(itemId);
            }
        }
    }

    /**
     * OK posts the given Runnable so the load starts after the dialog callback returns; cancel
     * closes the dialog and loads nothing.
     */
    public void showLargeNamedRangeWarningDialog(final Runnable postRunnable) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.attention);
        alert.setMessage(R.string.itin_load_duration_warning);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                new Handler().post(postRunnable);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).create().show();
    }

    @Override
    public void showMarkersOnMap(Collection<? extends MapMarker> mapMarkers) {
        // Does nothing until the map is ready.
        if (map != null) {
            mapHelper.showMarkers(mapMarkers, false);
        }
    }

    @Override
    public void showFlightsOnMap(Collection<? extends MapMarker> mapMarkers) {
        if (map != null) {
            // The collection is copied into a list for the helper; the float is passed through
            // unchanged.
            mapHelper.showPolyline(new ArrayList<MapMarker>(mapMarkers), -0.3f);
        }
    }

    /**
     * Opens the flight stats view for the given flight.
     * 
     * @param flight
     *            the flight
     */
    public void showFlightStats(Flight flight, TLEvent event, String[][] markersInfo) {
        // A null flight opens nothing. The calendar navigation item stays checked. Rail stats
        // below follow the same rule and take the train name as title.
        if (flight != null) {
            FlightStatsFragment fragment = FlightStatsFragment.newInstance(flight, event, markersInfo);
            commitFragmentToMaster(R.id.menu_calendar, fragment, R.string.flightstats_title,
                    OptionsMenuState.SHOW_FLIGHT_STATS, STACK_FLIGHT_STATS);
        }
    }

    /**
     * Opens the rail stats view for the given event
     * 
     * @param event
     *            the rail event
     */
    public void showRailStats(RailStats railStats, TLEvent event) {
        if (railStats != null) {
            RailStatsFragment fragment = RailStatsFragment.newInstance(railStats, event);
            commitFragmentToMaster(R.id.menu_calendar, fragment, railStats.trainName, OptionsMenuState.SHOW_RAIL_STATS,
                    STACK_RAIL_STATS);
        }
    }

    /**
     * Show terms and condition
     */
    public void showTerms(String terms) {
        // On dual pane the text goes into the map container instead of the master one, but it is
        // still pushed on the back stack with its tag, so back removes it and the title comes from
        // titleMap. showPrivacy below works the same way.
        TextFragment fragment = TextFragment.newInstance(terms);
        addTitle(STACK_TERMS, getString(R.string.pref_agb));
        setOptionsMenuState(STACK_TERMS, OptionsMenuState.SHOW_NOTHING);
        fragManager.beginTransaction()
                .replace(Utils.isDualPane() ? R.id.slave_map_fragment_container : R.id.master_fragment_container,
                        fragment, STACK_TERMS).addToBackStack(STACK_TERMS).commitAllowingStateLoss();
        TLApplication.track("Terms_and_Conditions");
    }

    /**
     * Show Privacy Policy
     */
    public void showPrivacy(String privacy) {
        TextFragment fragment = TextFragment.newInstance(privacy);
        addTitle(STACK_PRIVACY, getString(R.string.pref_privacy));
        setOptionsMenuState(STACK_PRIVACY, OptionsMenuState.SHOW_NOTHING);
        fragManager.beginTransaction()
                .replace(Utils.isDualPane() ? R.id.slave_map_fragment_container : R.id.master_fragment_container,
                        fragment, STACK_PRIVACY).addToBackStack(STACK_PRIVACY).commitAllowingStateLoss();
        TLApplication.track("Privacy");
    }

    /**
     * Shows a web fragment in master
     */
    public void showWebFragment(String url, String title, String[][] additionalHeaders) {
        WebFragment fragment = WebFragment.newInstance(url, additionalHeaders);

        addTitle(STACK_WEB, title);
        setOptionsMenuState(STACK_WEB, OptionsMenuState.SHOW_NOTHING);
        // Uses plain commit, unlike the commitAllowingStateLoss calls elsewhere, so it must run
        // before the activity saves its state. showPremium below has the same requirement.
        fragManager
                .beginTransaction()
                .replace(Utils.isDualPane() ? R.id.slave_map_fragment_container : R.id.master_fragment_container,
                        fragment, STACK_WEB).addToBackStack(STACK_WEB).commit();
    }

    /**
     * Opens a push fragment
     */
    public void showPushPreferences() {
        // The tags "push" and "push_email" are literals, not STACK_ constants; title and menu
        // still resolve because commitFragmentToMaster stores them under those tags.
        PushFragment fragment = PushFragment.newInstance();
        commitFragmentToMaster(R.id.menu_account, fragment, R.string.push_service, OptionsMenuState.SHOW_NOTHING,
                "push");
    }

    /**
     * Opens a push fragment for push email service options
     */
    public void showPushEmailPreferences() {
        // Users who are not premium get a login/premium prompt instead of the screen.
        if (!User.getInstance().isPremium()) {
            ErrorUtils.showLoginPremiumInfo((Activity) this, getSupportFragmentManager());
        } else {
            PushEmailFragment fragment = PushEmailFragment.newInstance();
            commitFragmentToMaster(R.id.menu_account, fragment, R.string.push_email_notify_label,
                    OptionsMenuState.SHOW_NOTHING, "push_email");
        }
    }

    /**
     * Show destination list fragment
     */
    public void showDestinations() {
        // My places reuse the location chooser with the places request, no search text and no
        // callback.
        openLocationChooser(LocationChooserFragment.REQUEST_PLACES, null, null);
    }

    /**
     * Shows a fragment with cities and related wikivoyage articles.
     * 
     * @param event if not null, filters by the related city of the event for the wikivoyage articles.
     */
    public void showWikivoyage(TLEvent event) {
        // Without an event the screen needs at least one city in the current itinerary; with an
        // event it always opens.
        if (event == null && TLItinerary.getItinerary().cty.datas.isEmpty()) {
            ErrorUtils.showInfo(getSupportFragmentManager(), R.string.itin_has_no_entries_use_my_places);
        } else {
            WikivoyageFragment fragment = WikivoyageFragment.newInstance(event);

            commitFragmentToMaster(R.id.menu_wikivoyage, fragment, R.string.tools_wikivoyage,
                    OptionsMenuState.SHOW_NOTHING, STACK_WIKIVOYAGE_LIST);
        }
    }

    /**
     * Show the weather city list of the current itinerary.
     */
    public void showWeatherRawList() {
        // Needs at least one city in the current itinerary; otherwise an info hint suggests using
        // my places.
        if (TLItinerary.getItinerary().cty.datas.isEmpty()) {
            ErrorUtils.showInfo(getSupportFragmentManager(), R.string.itin_has_no_entries_use_my_places);
        } else {
            Fragment fragment = WeatherFragment.newInstance();
            commitFragmentToMaster(R.id.menu_weather, fragment, R.string.menu_weather, OptionsMenuState.SHOW_NOTHING,
                    STACK_CITY_LIST);
        }
    }

    public void showWeatherRawList(ArrayList<TLCityData> cities) {
        // Zero cities shows a toast and one city skips the list and shows its weather directly.
        // Two or more open the list.
        if (cities.isEmpty()) {
            Toast.makeText(this, R.string.location_not_found, Toast.LENGTH_SHORT).show();
        } else if (cities.size() == 1) {
            showWeatherValidCities(cities.get(0));
        } else {
            WeatherFragment fragment = WeatherFragment.newInstance(cities);
            commitFragmentToMaster(R.id.menu_weather, fragment, R.string.menu_weather, OptionsMenuState.SHOW_NOTHING,
                    STACK_CITY_LIST);
        }
    }

    /**
     * Show the weather for the given city, natively if a cached forecast exists.
     */
    public void showWeatherValidCities(TLCityData city) {
        // Native weather, check for cached forecast
        if (User.getInstance().showNativeWeather()) {
            // The native forecast is used only when the preference is on and the database has a
            // cached forecast for the city. city.cid must parse as a decimal int here. Otherwise
            // the lookup by city name and country runs instead.
            CityWeather cw = TLApplication.getDB().loadWeather(Integer.parseInt(city.cid));
            if (cw != null) {
                showWeatherForecastNativeView(cw);
                return;
            }
        }
        showWeatherValidCities(city.getSimpleName(), city.ctr);
    }

    public void showWeatherValidCitiesFromAddress(final Fragment fragment, final String addressString) {
        new SimpleAsyncTask<Void, Void, Address>(fragment, true) {
            @Override
            public Address doInBackground() throws Exception {

                Address address = null;

                // Asks for one match for the whole string. If none is found, it retries with the
                // second comma-separated part. Example: "A, B, C" retries with " B"; split does
                // not trim the leading space. A string with no comma gives up and returns null.
                List<Address> list = GeocoderHelperTask.getFromLocationName(addressString, 1, false);
                if (list != null && !list.isEmpty()) {
                    address = list.get(0);
                } else {
                    // Fall back to the second part of the address
                    String[] split = addressString.split(",");
                    if (split.length >= 2) {
                        list = GeocoderHelperTask.getFromLocationName(split[1], 1, false);
                        if (list != null && !list.isEmpty()) {
                            address = list.get(0);
                        }
                    }
                }
                return address;
            }

            @Override
            public void onPostExecute(Address address, Fragment fragment, Activity activity) {
                // Weather can be looked up only when the match has both a locality and a country
                // code; anything less shows the city-not-found toast.
                if (address != null && address.getLocality() != null && address.getCountryCode() != null) {
                    showWeatherValidCities(address.getLocality(), address.getCountryCode());
                } else {
                    Toast.makeText(activity, R.string.city_not_found, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();

    }

    public void showWeatherValidCities(String cityName, String countryCode) {
            // The city lookup runs as a WeatherFragment.CityTask with this activity as context;
            // what it shows next is decided inside that task.
            new WeatherFragment.CityTask(this, cityName, countryCode, 0).execute();

    }

    public void showWeatherValidCities(String countryId, String countryName, HashMap<String, String> cities, int cid) {
        // Opens the weather list for one country under its own tag, so it does not replace the
        // STACK_CITY_LIST entry.
        WeatherFragment fragment = WeatherFragment.newInstance(countryId, countryName, cities, cid);
        commitFragmentToMaster(R.id.menu_weather, fragment, R.string.menu_weather, OptionsMenuState.SHOW_NOTHING,
            STACK_WEATHER_LIST);
    }

    /**
     * Load the weather forecast with the WebView view.
     */
    public void showWeatherForecastWebView(String url) {
        TLApplication.track("Weather_Forecast_View");
        // Dual pane opens the forecast URL in an external browser through ACTION_VIEW; phones show
        // it in a WebFragment on the master stack.
        if (Utils.isDualPane()) {
            Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        } else {
            WebFragment fragment = WebFragment.newInstance(url, null);
            commitFragmentToMaster(R.id.menu_weather, fragment, R.string.menu_weather, OptionsMenuState.SHOW_NOTHING,
                    STACK_WEATHER);
        }
    }

    /**
     * Load the forecast with the native view.
     */
    public void showWeatherForecastNativeView(CityWeather data) {
        TLApplication.track("Weather_Forecast_View");
        // Tracking always happens, but the screen opens only while the native-weather preference
        // is on; otherwise the call changes nothing.
        if (User.getInstance().showNativeWeather()) {
            WeatherForcastFragment fragment = WeatherForcastFragment.newInstance(data);
            commitFragmentToMaster(R.id.menu_weather, fragment, R.string.menu_weather, OptionsMenuState.SHOW_NOTHING,
                    STACK_WEATHER);
        }
    }

    /**
     * Show the premium view.
     */
    public void showPremium() {
        // The fragment is tagged STACK_PREMIUM, which onPostResume uses to find it when a purchase
        // result arrives.
        addTitle(STACK_PREMIUM, R.string.premium_title);
        setOptionsMenuState(STACK_PREMIUM, OptionsMenuState.SHOW_NOTHING);
        PremiumFragment fragment = PremiumFragment.newInstance();

        fragManager.beginTransaction().replace(R.id.master_fragment_container, fragment, STACK_PREMIUM)
                .addToBackStack(STACK_PREMIUM).commit();
    }

    /**
     * Show the DatePickerFragment.
     */
    public void showDatePicker(Calendar calendar, DatePickerFragment.OnDateChangeListener listener) {
        // On phones the right map menu is turned off while picking a date; dual pane keeps it.
        if (!Utils.isDualPane()) {
            setupMapMenu(null, false);
        }

        DatePickerFragment fragment = DatePickerFragment.newInstance(null, calendar, listener);
        commitFragmentToMaster(0, fragment, R.string.menu_cal, OptionsMenuState.SHOW_DATE_PICKER, STACK_DATE_PICKER);
    }

    /**
     * Scrolls to the previous event of the current event.
     * 
     * @param item
     *            the item from the options menu
     */
    public void onClickDetailsBack(MenuItem item) {
        // The master fragment must be the EventDetailsFragment, which holds whenever the
        // SHOW_DETAILS menu offers this action. The previous event is taken relative to
        // currentEvent in cal. The stored title, the action bar and the menu are all updated,
        // because no back-stack change happens to trigger them.
        EventDetailsFragment detailsFragment = (EventDetailsFragment) fragManager
                .findFragmentById(R.id.master_fragment_container);
        TLEvent showEvent = cal.getPreviousEvent(currentEvent);
        if (showEvent == null) {
            Toast.makeText(this, R.string.event_first, Toast.LENGTH_SHORT).show();
        } else {
            addTitle(STACK_EVENT_DETAILS, showEvent.getComponentTypeName());
            setActionBarTitle(STACK_EVENT_DETAILS);
            currentEvent = showEvent;
            detailsFragment.showEvent(showEvent);
            invalidateOptionsMenu();
        }
    }

    /**
     * Scrolls to the next event of the current event.
     * 
     * @param item
     *            the item from the options menu
     */
    public void onClickDetailsForward(MenuItem item) {
        // Same as onClickDetailsBack, but moves to the next event and shows the last-event toast
        // at the end.
        EventDetailsFragment detailsFragment = (EventDetailsFragment) fragManager
                .findFragmentById(R.id.master_fragment_container);
        TLEvent showEvent = cal.getNextEvent(currentEvent);
        if (showEvent == null) {
            Toast.makeText(this, R.string.event_last, Toast.LENGTH_SHORT).show();
        } else {
            addTitle(STACK_EVENT_DETAILS, showEvent.getComponentTypeName());
            setActionBarTitle(STACK_EVENT_DETAILS);
            currentEvent = showEvent;
            detailsFragment.showEvent(showEvent);
            invalidateOptionsMenu();
        }
    }

    /**
     * Deletes the current event.
     * 
     * @param item
     *            the item from the options menu
     */
    public void onClickDetailsDelete(MenuItem item) {
        // Deletes only currentEvent and always asks for confirmation first.
        if (User.getInstance().isDemoMode()) {
            Toast.makeText(this, R.string.demo_message, Toast.LENGTH_SHORT).show();
        } else {
            TLApplication.track("Event_Delete");
            Set<TLEvent> set = new HashSet<TLEvent>();
            set.add(currentEvent);
            onDelete(set, true);
        }
    }

    /**
     * Delete the events. Optionally shows an alert dialog.
     * 
     * @param items
     *            A set of TLEvents.
     */
    public void onDelete(Set<TLEvent> items, boolean showDialog) {
        // An empty set does nothing. With showDialog the DeleteHandler is handed to an
        // AlertDialogFragment. Without it, message 0 is sent straight to a new handler and runs on
        // a later pass of the calling thread's message loop, not inside this call.
        if (User.getInstance().isDemoMode()) {
            Toast.makeText(this, R.string.demo_message, Toast.LENGTH_SHORT).show();
        } else {
            if (items.size() > 0) {
                if (showDialog) {
                    AlertDialogFragment dlg = AlertDialogFragment.newInstance(new DeleteHandler(items), true);
                    dlg.setMessage(R.string.delete_message);
                    dlg.setTitle(R.string.attention);
                    dlg.show(getSupportFragmentManager(), "delete");
                } else {
                    Message.obtain(new DeleteHandler(items), 0).sendToTarget();
                }
            }
        }
    }

    /**
     * Shares the current event.
     */
    public void onClickDetailsShare() {
        TLApplication.track("Event_Share");

        // Shares only the event shown in details, through the same path as multi-selection.
        ArrayList<TLEvent> list = new ArrayList<TLEvent>();

        list.add(currentEvent);

        shareEvents(this, list);
    }

    /**
     * Shares the given {@link TLEvent}s.
     * 
     * @param activity
     *            The parent activity: used as a context and for showing alerts
     * @param selectedEvents
     *            The calendar entries to share
     */
    public static void shareEvents(Activity activity, List<TLEvent> selectedEvents) {
        // Only the calendar ids are sent, collected in a set, so duplicate events collapse into
        // one id.
        HashSet<String> cids = new HashSet<String>();
        for (TLEvent e : selectedEvents) {
            cids.add(e.cid);
        }

        new ShareTripdataTask(activity, new ShareTripdataTask.ShareParams(cids)).execute();
    }

    /**
     * Show images with {@link ImageGalleryFragment}
     * 
     * @param paths
     *            The images paths of the images to show
     * @param cid
     *            The id of the entity.
     */
    public void showImages(ArrayList<String> paths, String cid) {
        ImageGalleryFragment fragment = ImageGalleryFragment.newInstance(paths, cid);
        // Image galleries open under the ticket title and menu, with no navigation item checked.
        commitFragmentToMaster(0, fragment, R.string.menu_ticket, OptionsMenuState.SHOW_TICKET, STACK_GALLERY);
    }

    /**
     * Opens the EventList fragment with only contains events matching the tripFilterId.
     * 
     * @param tripFilterId
     *            The tripFilterId
     * @param title
     *            The fragment title
     * @param showNoEventTodayHint
     *            A hint on the local time, if no event is found for today
     */
    public void openFilteredTripList(String tripFilterId, String title, boolean showNoEventTodayHint) {
        // The messages navigation item stays checked while the filtered list is shown.
        ItineraryListFragment fragment = ItineraryListFragment.newInstance(tripFilterId, showNoEventTodayHint);
        commitFragmentToMaster(R.id.menu_message, fragment, title, OptionsMenuState.SHOW_NOTHING, STACK_MESSAGE_TRIP);
    }

    /**
     * Update event in edit fragment.
     * 
     * @param event
     *            The event to edit
     */
    public void editEvent(TLEvent event) {
        if (User.getInstance().isDemoMode()) {
            Toast.makeText(this, R.string.demo_message, Toast.LENGTH_SHORT).show();
        } else {
            TLApplication.track("Event_Change");
            // Dispatch depends on event.ctp, which must be non-null. Flights go through the
            // add/edit choice dialog. Any type not listed, such as route types, opens the
            // directions search with train mode prefilled.
            if (event.ctp.equals("FLIGHT")) {
                showAddEditFlightOptionsDialog(null, event);
            } else if (event.ctp.equals("HOTEL")) {
                openHotelSearch(null, event);
            } else if (event.ctp.equals("CAR")) {
                openCarRentalSearch(null, event);
            } else if (event.ctp.equals("RESTAURANT")) {
                openRestaurantSearch(null, event);
            } else if (event.ctp.equals("EVENT")) {
                openNewGeneric(null, event);
            } else {
                openDirectionsSearch(null, false, true, event);
            }
        }
    }

    /**
     * Replace an event by the same one with other location
     */
    @Override
    public void replaceEvent(TLEvent oldEvent) {
        // The old event is deleted without confirmation; the deletion also pops back and reparses
        // the list.
        Set<TLEvent> set = new HashSet<TLEvent>();
        set.add(oldEvent);
        onDelete(set, false);
    }

    /**
     * Called when memory is low.
     */
    @Override
    public void onTrimMemory(int level) {
        // Only the RUNNING_LOW and MODERATE levels clear the cache; false keeps the future
        // itinerary, as the existing comment says.
        if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_MODERATE) {
            // Dump all cached itineraries
            // However, always keep the current, future itinerary.
            Log.w(TAG, "onTrimMemory: clearing memory cache, except future itinerary.");
            TLItinerary.clearMemoryCache(false);
        }
        super.onTrimMemory(level);
    }

    @SuppressLint("HandlerLeak")
    private class DeleteHandler extends Handler {
        /**
         * Message 0 is the only one handled. Reminders are removed first for every non-null event.
         * The stack is then popped, so the master container holds an event list or named-trip
         * list; both are ItineraryListFragment instances, which the cast needs. Finally that list
         * reparses with the deleted events.
         */
        private final Set<TLEvent> events;

        public DeleteHandler(Set<TLEvent> items) {
            events = items;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case 0: {

                    // remove reminder if needed
                    for (TLEvent event : events) {
                        if (event != null) {
                            Reminder.delete(event.cid, event.ctp);
                        } else {
                            Log.w(TAG, "Tried to delete null event in set " + events);
                        }
                    }

                    popBackToCurrentItinerary(); // Close event details fragment.
                    ItineraryListFragment listFragment = (ItineraryListFragment) fragManager
                            .findFragmentById(R.id.master_fragment_container);

                    listFragment.new ParseItineraryTask(events, true, true, true).execute();
                    break;
                }
            }
        }
    }

    /**
     * Hides the pull to refresh progess.
     */
    public void hidePullToRefreshProgress() {
        // The refresh spinner is stopped only when the master fragment's view contains ptr_layout;
        // other screens are left as they are.
        Fragment fragment = fragManager.findFragmentById(R.id.master_fragment_container);
        if (fragment != null && fragment.getView() != null) {
            PullToRefreshLayout ptr = (PullToRefreshLayout) fragment.getView().findViewById(R.id.ptr_layout);
            if (ptr != null) {
                ptr.setRefreshComplete();
            }
        }
    }

    /**
     * Frees ressources.
     */
    public static void destroyPullToRefresh(FragmentManager fragManager) {
        // Detaches the pull-to-refresh attacher from the master fragment's ptr_layout, if any.
        // Static so it can be called with just a fragment manager.
        Fragment fragment = fragManager.findFragmentById(R.id.master_fragment_container);
        if (fragment != null && fragment.getView() != null) {
            PullToRefreshLayout ptr = (PullToRefreshLayout) fragment.getView().findViewById(R.id.ptr_layout);
            if (ptr != null) {
                ptr.setPullToRefreshAttacher(null);
            }
        }
    }

    @Override
    public void toggle() {
        // Any running refresh indicator is stopped before the menu slides, both when toggling and
        // when opening the menu.
        hidePullToRefreshProgress();
        super.toggle();
    }

    @Override
    public void showMenu() {
        hidePullToRefreshProgress();
        super.showMenu();
    }

    public void toggleDemoMode() {
        // After the mode flips, the future itinerary is reloaded by force without restoring the
        // scroll position, and the event list gets the matching title.
        User.getInstance().toggleDemoMode();
        onFutureItineraryRequestUpdate(true, false);
    }

    /**
     * Asks the server whether the calendar changed since cal.lastUpdate and offers a reload if so.
     * It is started from onStart only when the calendar is less than a year old.
     */
    class CheckChangesTask extends ExceptionAsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground() throws Exception {
            // check for changes

            boolean changed = false;

            // The request is made only with a non-empty last-update value and a non-virtual user;
            // otherwise the task cancels itself and returns false. A true result needs the
            // response body to contain "<yes/>".
            if (cal != null && cal.lastUpdate != null && !"".equals(cal.lastUpdate)) {
                if (User.getInstance().isVirtualUser()) {
                    cancel(false);
                } else {
                    String changes = HttpUtils.doHttpGet(URLUtils.getCheckChangesUrl(cal.lastUpdate));
                    if (changes != null && changes.contains("<yes/>")) {
                        return true;
                    }
                }
            } else {
                Log.i(TAG, "did not ping server for changes: no calendar last update found");
                cancel(false);
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Exception e, Boolean result) {
            // The dialog appears only if the activity is still started and not finishing when the
            // check completes; errors are only logged.
            if (!isFinishing() && isRunning) {
                if (e != null) {
                    Log.w(TAG, "", e);
                } else if (result) {
                    // changes in calendar!
                    showUpdateDialog();
                }
            }
        }

        /**
         * "Yes" forces a reload of the future itinerary and reopens the event list; "no" keeps the
         * current data.
         */
        void showUpdateDialog() {
            new AlertDialog.Builder(MainActivity.this).setMessage(R.string.itin_changed)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            onFutureItineraryRequestUpdate(true, false);
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    /**
     * True only when the activity is stopped after saving its state. Example: onSaveInstanceState
     * then onStop gives true; a later onStart sets isRunning and gives false, and onResume clears
     * isInstanceSaved.
     */
    public boolean checkStateLoss() {
        return !isRunning && isInstanceSaved;
    }

}
