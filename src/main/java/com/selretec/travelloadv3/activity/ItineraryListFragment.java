/*
 * Shows the day-by-day event list of one of three sources: the future itinerary, the future
 * itinerary filtered by a trip id, or a named itinerary range. loadData picks the calendar from
 * the TLItinerary caches and builds a fresh ItineraryListAdapter, and reloadItineraryList installs
 * it. parseItinerary refreshes those caches in a background ParseItineraryTask. When that task
 * ends, ptrComplete reloads the list and the host activity is told about the update. onStart
 * inserts a new pull-to-refresh layout and onStop removes it again and saves the list state, which
 * onResume restores. A modal multi-select action mode works on the checked events, and static
 * helpers delete named ranges and warm other caches in the background.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.selretec.travelload.NotificationService;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.events.TLEventManager;
import com.selretec.travelloadv3.model.AddEventData;
import com.selretec.travelloadv3.model.TLCalendar;
import com.selretec.travelloadv3.model.TLDay;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.TLMessageList;
import com.selretec.travelloadv3.model.TLTripNamedRange;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.model.favourite.FavouriteLocationList;
import com.selretec.travelloadv3.parser.TLErrorException;
import com.selretec.travelloadv3.task.ShareTripdataTask;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.ExceptionAsyncTask;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.Tracking;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.ItineraryListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.xml.sax.SAXException;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * A list fragment representing an itinerary. List items can be given an 'activated' state upon selection.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callback} interface.
 */
public class ItineraryListFragment extends ListFragment
    implements AdapterView.OnItemClickListener, OnBackPressedListener {

    /**
     * Contract the host activity must fulfil; onAttach throws if it does not, and after onDetach
     * the calls go to the do-nothing implementation instead.
     */
    public interface Callback {

        public void onItineryUpdated();

        public void showAddEditFlightOptionsDialog(AddEventData addEventData,
            TLEvent event);

        public void onAddEventItemSelected(int resId, AddEventData data);
    }

    /**
     * Argument keys. The filter id key disables pull-to-refresh in onStart and selects the
     * filtered calendar in loadData; the named itinerary key takes priority over it in loadData.
     */
    private static final String ARG_MESSAGE_TRIP_FILTER_ID = "messagetripId";
    private static final String ARG_HIDE_EMPTY_TODAY_HINT = "hideEmptyHint";
    private static final String ARG_NAMED_ITINERARY = "named_itinerary";
    private static final String ARG_FORCE_ITIN_UPDATE = "force_itin_update";

    /** A dummy implementation of the {@link Callback} interface that does nothing. Used only when this fragment is not attached to an activity. */
    private static Callback sDummyCallbacks = new Callback() {
        @Override
        public void showAddEditFlightOptionsDialog(AddEventData addEventData, TLEvent event) {}
        @Override
        public void onItineryUpdated() {}

        @Override
        public void onAddEventItemSelected(int resId, AddEventData data) { }
    };
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    private static final String TAG = ItineraryListFragment.class.getSimpleName();
    /**
     * The list found in the ListFragment's default view; it is used for choice mode, adapter
     * wiring and the fade-in on each reload.
     */
    private ListView listView;
    private PullToRefreshLayout mPullToRefreshLayout;
    /**
     * Starts as the do-nothing callbacks so calls made before onAttach or after onDetach are
     * harmless.
     */
    private Callback mCallbacks = sDummyCallbacks;
    /** The current activated item position. */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    /**
     * Null means the future itinerary is shown. Read from the arguments in onViewCreated, it
     * decides the loadData branch, the cache checked in isUpdateNeeded, the menu items visible and
     * the current itinerary recorded in onMasterFragmentStart.
     */
    private TLTripNamedRange namedItinerary;

    /**
     * Calendar last loaded; loadData rewrites it on every reload, so the value set in
     * ParseItineraryTask.onPostExecute is replaced right after by ptrComplete's reload.
     */
    private TLCalendar cal;

    /**
     * List scroll state captured in onStop; it is restored in onResume and, when requested, after
     * a background parse.
     */
    private Parcelable state;
    /**
     * Kept so onStop can close a contextual action mode that is still open.
     */
    private MultiChoiceModeListenerImplementation multiChoice;
    /**
     * Null until the first initial parse in onViewCreated. It then stays set for the life of this
     * instance, so later onViewCreated calls on the same instance do not parse again.
     */
    private Boolean forceUpdate;

    /**
     * Arguments are only attached when the filter id is non-empty. With null or "" the fragment
     * has no arguments, so hideEmptyToday returns false (the hideEmptyDayHint value is not stored)
     * and loadData shows the whole future calendar.
     */
    public static ItineraryListFragment newInstance(String tripFilterId, boolean hideEmptyDayHint) {
        ItineraryListFragment f = new ItineraryListFragment();
        if(tripFilterId != null && tripFilterId.length() > 0) {
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE_TRIP_FILTER_ID, tripFilterId);
            args.putBoolean(ARG_HIDE_EMPTY_TODAY_HINT, hideEmptyDayHint);
            f.setArguments(args);
        }
        return f;
    }

    /**
     * Always stores false for the empty-day hint flag, so loadData adds the empty-day event for
     * named ranges. The force flag is read once, in onViewCreated.
     */
    public static ItineraryListFragment newInstance(TLTripNamedRange namedItinerary, boolean forceItineraryUpdate) {
        ItineraryListFragment f = new ItineraryListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_NAMED_ITINERARY, namedItinerary);
        args.putBoolean(ARG_HIDE_EMPTY_TODAY_HINT, false);
        args.putBoolean(ARG_FORCE_ITIN_UPDATE, forceItineraryUpdate);
        f.setArguments(args);
        return f;
    }

    /**
     * Named itineraries go through the range overload. Otherwise no range is stored, so the
     * fragment shows the future itinerary with the empty-day hint enabled.
     */
    public static ItineraryListFragment newInstance(TLItinerary itinerary,
        boolean forceItineraryUpdate) {
        ItineraryListFragment detailFragment;
        if (itinerary.isNamedItinerary()) {
            detailFragment = newInstance(itinerary.refNamedRange, forceItineraryUpdate);
        } else {
            detailFragment = new ItineraryListFragment();
            Bundle args = new Bundle();
            args.putBoolean(ARG_HIDE_EMPTY_TODAY_HINT, false);
            args.putBoolean(ARG_FORCE_ITIN_UPDATE, forceItineraryUpdate);
            detailFragment.setArguments(args);
        }
        return detailFragment;
    }

    public ItineraryListFragment() {
        // Empty constructor for the system to construct the fragment instances when necessary.
    }

    /**
     * Builds on ListFragment's default view rather than a custom layout. setHasOptionsMenu makes
     * onPrepareOptionsMenu and onOptionsItemSelected receive this fragment's menu.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // report page view to Tracking. Important: Don't remove it (track event)!!
        Tracking.track(Tracking.TRACK_KEYS.TRIPS);

        View view = super.onCreateView(inflater, container, savedInstanceState);

        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setDivider(getResources().getDrawable(R.color.transparent));
        // Modal multiple choice starts the contextual action mode handled by multiChoice when an
        // item is long-pressed or checked.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        multiChoice = new MultiChoiceModeListenerImplementation();
        listView.setMultiChoiceModeListener(multiChoice);
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * The activated position is restored before any adapter is set, using the list's checked
     * state.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restore the previously selected activated item position.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
        Bundle args = getArguments();
        if (args != null) {
            namedItinerary = (TLTripNamedRange) args.getSerializable(ARG_NAMED_ITINERARY);
        }
        // The forceUpdate == null guard limits this to the first view creation of this instance.
        // The future itinerary is not parsed here; for it, onResume only shows the cached data.
        if (namedItinerary != null && args != null && forceUpdate == null) {
            // do initial parse on fragment creation
            forceUpdate = args.getBoolean(ARG_FORCE_ITIN_UPDATE, false);
            // With forceUpdate false the parse runs only if isUpdateNeeded reports an empty or
            // stale cache. Scroll restoring is requested because the list may already show cached
            // data.
            parseItinerary(forceUpdate, true);
        }

    }

    /**
     * Each start wraps the list and empty view in a new pull-to-refresh layout. It then records
     * the current itinerary through onMasterFragmentStart, and finally notifies the host with 0 as
     * the menu id, after onMasterFragmentStart has sent the real one.
     */
    @Override
    public void onStart() {
        final ViewGroup viewGroup = (ViewGroup) getView();

        mPullToRefreshLayout = new PullToRefreshLayout(viewGroup.getContext());
        mPullToRefreshLayout.setId(R.id.ptr_layout);
        // Filtered lists never refresh by pulling; the layout is still inserted so onStop can
        // remove it uniformly.
        if (getArguments() != null && getArguments().containsKey(ARG_MESSAGE_TRIP_FILTER_ID)) {
            mPullToRefreshLayout.setEnabled(false); //Disable pull to refresh for Filtered lists
        }

        ActionBarPullToRefresh.from(getActivity())
            .insertLayoutInto(((ViewGroup) getView()))
            .theseChildrenArePullable(android.R.id.list, android.R.id.empty)
            .listener(new OnRefreshListener() {
                @Override
                public void onRefreshStarted(View view) {
                    // Switching to CHOICE_MODE_NONE and back clears the checked items and closes
                    // any open action mode before the list is rebuilt.
                    getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
                    getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                    // A pull always forces a network parse and does not restore the old scroll
                    // position.
                    parseItinerary(true, false);
                }
            })
            .setup(mPullToRefreshLayout);

        onMasterFragmentStart();
        ((FragmentCallback) getActivity()).onMasterFragmentStart(0);
        super.onStart();
    }

    /**
     * Called from onStart and after every background parse. It records which itinerary is current
     * in TLItinerary and passes the matching menu id to the host (the "all" calendar entry for a
     * named range, the plain calendar entry otherwise). It then asks MainActivity to reset to the
     * map and to handle the itinerary update.
     */
    public void onMasterFragmentStart() {

        if (namedItinerary != null) {
            // update current itinerary in cache for widget access
            TLItinerary.setCurrentItineraryNamed(namedItinerary.tid);
            ((FragmentCallback) getActivity()).onMasterFragmentStart(R.id.menu_calendar_all);
        } else {
            // update current itinerary in cache for widget access
            TLItinerary.setCurrentItineraryFuture();
            ((FragmentCallback) getActivity()).onMasterFragmentStart(R.id.menu_calendar);
        }

        ((MainActivity) getActivity()).resetToMap();
        ((MainActivity) getActivity()).onItineryUpdated();
    }

    /**
     * Rebuilds the adapter from cached data only, with no network call, then reapplies the scroll
     * state saved in onStop.
     */
    @Override
    public void onResume() {
        super.onResume();
        reloadItineraryList();
        if (state != null) {
            getListView().onRestoreInstanceState(state);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The preference is set only once the future itinerary cache holds data.
        if (TLItinerary.getFutureCache().isCached()) {
            User.setPreference("pref_did_start_succeed", true);
        }
    }

    @Override
    public void onStop() {
        // onStart builds a new PullToRefreshLayout each time, so the old attacher and layout are
        // released here.
        mPullToRefreshLayout.setPullToRefreshAttacher(null);
        Utils.removeInsertedLayout((ViewGroup) getView(), mPullToRefreshLayout);
        // The mode is finished before the list state is saved, so the saved state does not carry
        // an open selection.
        if (multiChoice != null && multiChoice.mode != null) {
            multiChoice.mode.finish();
        }
        state = getListView().onSaveInstanceState();
        super.onStop();
    }

    /**
     * Picks the calendar in priority order: named range by tid, then the future itinerary filtered
     * by the trip id, then the whole future itinerary. Example: arguments with both a named range
     * and a filter id use the named range. A new adapter is returned on each call.
     */
    private ItineraryListAdapter loadData() {
        if (namedItinerary != null) {
            TLItinerary itinerary = TLItinerary.getNamedItinerary(namedItinerary.tid);
            cal = itinerary.cal;
        } else if (getArguments() != null && getArguments().containsKey(ARG_MESSAGE_TRIP_FILTER_ID)) {
            cal = TLItinerary.getFutureItinerary().getCalendarFilteredByCid(getArguments().getString(ARG_MESSAGE_TRIP_FILTER_ID));
        } else {
            cal = TLItinerary.getFutureItinerary().cal;
        }
        List<TLDay> days = cal.itinerary.getItineraryDays(true);
        // Unless hidden, an empty-day hint event is inserted into the day list, relative to the
        // itinerary start date; onItemClick and select-all skip it.
        if (!hideEmptyToday()) {
            TLCalendar.addEmptyDayEvent(getActivity(), days, cal.itinerary.getStartDate());
        }
        return new ItineraryListAdapter(this, (MainActivity) this.getActivity(), days);
    }

    /**
     * False when there are no arguments or the flag is absent.
     */
    private boolean hideEmptyToday() {
        return getArguments() != null && getArguments().getBoolean(ARG_HIDE_EMPTY_TODAY_HINT);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callback)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    /**
     * Only forwards to ListFragment. reloadItineraryList sets this fragment as the list's item
     * click listener, so taps arrive at onItemClick.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is stored while no item is activated, so onViewCreated restores only real
        // positions.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * An INVALID_POSITION clears the check on the previously activated row; any other value checks
     * that row. Either way the field then holds the new value.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    /**
     * True when the relevant cache is missing or stale: the named cache keyed by the range's tid
     * if a range is set, the future cache otherwise. Example: a cached named range that is not
     * marked for update gives false, so a non-forced parse is skipped.
     */
    private static boolean isUpdateNeeded(TLTripNamedRange namedItinerary) {
        return (namedItinerary != null && (!TLItinerary.getNamedCache().isCached(namedItinerary.tid)
                                           || TLItinerary.getNamedCache().isUpdateNeeded(namedItinerary.tid)))
            || (namedItinerary == null && (!TLItinerary.getFutureCache().isCached()
            || TLItinerary.getFutureCache().isUpdateNeeded()));
    }

    /**
     * Must run on the UI thread with the view created, since it replaces the adapter, hands the
     * list to the adapter, rebinds the click listener and plays a fade-in each time.
     */
    public void reloadItineraryList() {
        ItineraryListAdapter listAdapter = loadData();
        setListAdapter(listAdapter);
        listAdapter.setAbsListView(listView);
        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        listView.setOnItemClickListener(this);
        listView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
    }

    public void parseItinerary(final boolean force, final boolean restoreScrollPosition) {
        // A forced call always parses; otherwise the parse runs only when isUpdateNeeded says the
        // cache is missing or stale.
        if (force || isUpdateNeeded(namedItinerary)) {
            // post to the handler and do the parsing in background
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    new ParseItineraryTask(force, restoreScrollPosition).execute();
                }
            });
        }
    }

    /**
     * Refreshes the itinerary data off the UI thread and returns the calendar to show. The
     * selected events, if any, are sent along with the future itinerary request.
     */
    class ParseItineraryTask extends SimpleAsyncTask<Void, Void, TLCalendar> {
        private boolean force;
        private Set<TLEvent> selectedEvents;
        private boolean restoreScrollPosition;

        /**
         * Shows progress and sends no selected events.
         */
        public ParseItineraryTask(boolean force, boolean restoreScrollPosition) {
            this(null, true, force, restoreScrollPosition);
            this.restoreScrollPosition = restoreScrollPosition;
        }

        /**
         * Takes an explicit event set and progress flag; the public constructor passes null and
         * true.
         */
        ParseItineraryTask(Set<TLEvent> selectedEvents, boolean showProgress, boolean force, boolean restoreScrollPosition) {
            super(ItineraryListFragment.this, showProgress);
            this.selectedEvents = selectedEvents;
            this.force = force;
            this.restoreScrollPosition = restoreScrollPosition;
        }

        @Override
        public TLCalendar doInBackground() throws Exception {
            // When events were handed in, the future itinerary is first requested with force true
            // and those events.
            if (selectedEvents != null && !selectedEvents.isEmpty()) {
                TLItinerary.getFutureItinerary(true, selectedEvents);
            }

            TLCalendar cal;
            if (namedItinerary != null) {
                // A forced refresh of a named range also refreshes the future itinerary first,
                // through the helper below.
                if (force) {
                    parseItinerary(); // update future with force = true
                }
                String url = URLUtils.getDetailsForNamedItinerary(namedItinerary);
                // The named range is fetched from its details URL, reusing the cache unless force
                // is set.
                TLItinerary itinerary = TLItinerary.getNamedItinerary(namedItinerary.tid, url, force);
                cal = itinerary.cal;
            } else {
                cal = parseItinerary();
                // Cleared once the future itinerary has been requested with these events.
                selectedEvents = null; // done!
            }

            return cal;
        }

        /**
         * Fetches the future itinerary, then syncs the device calendar and starts the reminder
         * service. An IOException only shows a network error toast on the UI thread (if an
         * activity is still attached), while TLErrorException and SAXException reach onException.
         */
        private TLCalendar parseItinerary() throws TLErrorException, SAXException {

            try {
                TLItinerary.getFutureItinerary(force, selectedEvents);
                exportCalendar();
                initReminder();
            } catch (final IOException e) {
                FragmentActivity activity = ItineraryListFragment.this.getActivity();
                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           Toast.makeText(ItineraryListFragment.this.getActivity(), R.string.http_err, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            // Returns whatever the future itinerary holds after the attempt, so a network failure
            // still yields the previously cached calendar.
            return TLItinerary.getFutureItinerary().cal;
        }

        /**
         * Stops the refresh indicator and reloads the list from the cache before the default error
         * handling decides whether the exception is consumed.
         */
        @Override
        protected boolean onException(Exception exception, Fragment context, Activity activity) {
            ptrComplete(false);
            return super.onException(exception, context, activity);
        }

        /**
         * startService returns null when no matching service is found, which is only logged; any
         * exception is logged too, so reminders never fail the parse.
         */
        private void initReminder() {
            try {
                Intent notificationService = new Intent(TLApplication.getAppContext(), NotificationService.class);
                ComponentName name = TLApplication.getAppContext().startService(notificationService);
                if(name == null) {
                    Log.e(TAG, "Error while starting notification service");
                }
            } catch (Exception e) {
                Log.e(TAG, "Starting notification service", e);
            }
        }

        private void exportCalendar() {
            try {
                // Runs only when the user has enabled calendar sync. synchronize is posted to the
                // UI thread, and failures are logged only, so they do not abort the refresh.
                if(User.getInstance().isSyncCal()) {
                    ItineraryListFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TLEventManager.synchronize();
                        }
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "Synchroniszing itinerary into calendar", e);
            }
        }

        /**
         * A null result is logged but processing continues. The indicator is stopped, the list
         * reloaded, the host informed, the current itinerary recorded, and the scroll restored if
         * requested. Any exception here is logged instead of propagating.
         */
        @Override
        public void onPostExecute(TLCalendar result, Fragment context, Activity activity) {
            if(result == null) {
                Log.w(TAG, "TLCalendar is null");
            }
            try {
                cal = result;
                ptrComplete(result != null);
                mCallbacks.onItineryUpdated();
                onMasterFragmentStart();
                if (state != null && restoreScrollPosition) {
                    getListView().onRestoreInstanceState(state);
                }
                // Precaching starts only after a successful forced refresh of the future
                // itinerary. It runs on the thread pool so it does not queue behind other serial
                // AsyncTasks.
                if (result != null && force) {
                    if (namedItinerary == null) {
                        // we executed this from main itinerary with force update, so let's precache messages, favourites, named itineraries and assistants
                        new BackgroundPrecacheTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new Void[0]);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }

        /**
         * Stops the pull-to-refresh animation only while the layout exists and the context is
         * valid. An IllegalStateException (for example with the app in the background) is reported
         * silently. The list is always reloaded afterwards.
         */
        public void ptrComplete(boolean success) {
            try {
                if(mPullToRefreshLayout != null && isContextValid()) {
                    mPullToRefreshLayout.setRefreshComplete();
                }
            } catch(IllegalStateException ill) {
                ErrorUtils.handleExceptionsSilent("App in Background?", ill);
            }
            reloadItineraryList(); // finally reload itinerary
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows without a ViewHolder tag or without an event do nothing, and the empty-day hint row
        // never opens details.
        ItineraryListAdapter.ViewHolder holder = (ItineraryListAdapter.ViewHolder)view.getTag();
        if(holder != null) {
            TLEvent e = holder.event;
            if(e != null && !e.isNoContentTodayHint()) {
                ((MainActivity) getActivity()).openEventDetails(e, false);
            }
        }
    }

    /**
     * Share runs for both list types, with the range being null for the future itinerary. Delete
     * does something only for a named range, though it is reported as handled either way. Other
     * ids return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_share:
                new ShareTripdataTask(this, new ShareTripdataTask.ShareParams(namedItinerary)).execute();
                handled = true;
                break;
            case R.id.action_delete:
                if (namedItinerary != null) {
                    showDeleteNamedItineraryDialog(this, namedItinerary, true);
                }
                handled = true;
                break;
            case R.id.action_edit:
                ((MainActivity) getActivity()).openAddNamedItineraryFragment(namedItinerary);
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * When exactly one row is checked, its event becomes the anchor for the new event; with zero
     * or several it is null. type == R.id.addBefore marks insertion before the anchor. The choice
     * mode toggle then clears the selection and closes the action mode.
     */
    public boolean onOptionsItemSelected(final MenuItem item,
        final int type) {
        TLEvent firstevent = null;
        SparseBooleanArray cb = ((ItineraryListAdapter) getListAdapter()).getCurrentCheckedPosition();

        if (cb.size() == 1) {
            firstevent = ((ItineraryListAdapter.EventItem) listView.getAdapter()
                .getItem(cb.keyAt(0))).getEvent();
        }
        ((MainActivity) getActivity()).onAddOptionsItemSelected(item,
            new AddEventData(firstevent, type == R.id.addBefore));
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        return true;
    }

    /**
     * Wraps a single range in a one-element list and passes no completion callback.
     */
    public static void showDeleteNamedItineraryDialog(final Fragment fragment,
        final TLTripNamedRange namedRange, final boolean popBackStack) {
        List<TLTripNamedRange> namedRanges = new ArrayList<TLTripNamedRange>(1);
        namedRanges.add(namedRange);
        showDeleteNamedItineraryDialog(fragment, namedRanges, popBackStack, null);
    }

    /**
     * In demo mode only a toast appears. Otherwise the dialog offers a checkbox that is read when
     * "yes" is pressed, so the delete URL carries its state at that moment.
     */
    public static void showDeleteNamedItineraryDialog(final Fragment fragment,
        final List<TLTripNamedRange> namedRanges, final boolean popBackStack, final Runnable onPostExecute) {
        if(User.getInstance().isDemoMode()) {
            Toast.makeText(fragment.getActivity(), R.string.demo_message,
                Toast.LENGTH_SHORT).show();
        }else {
        final CheckBox deleteEventsCheckBox = new CheckBox(fragment.getActivity());
        deleteEventsCheckBox.setText(R.string.itin_named_delete_warning_checkbox);

        new AlertDialog.Builder(fragment.getActivity())
            .setTitle(R.string.attention)
            .setMessage(R.string.itin_named_delete_warning)
            .setView(deleteEventsCheckBox)
            .setPositiveButton(R.string.yes,
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new HttpUtils.XmlHttpAccessTask(fragment, true,
                        URLUtils.getDeleteNamedItineraryUrl(namedRanges, deleteEventsCheckBox.isChecked())) {

                        // After the delete request, the future itinerary is refetched with force
                        // true in the same background call, so the lists shown next reflect the
                        // removal.
                        @Override
                        public String doInBackground() throws IOException,
                            TLErrorException, SAXException {
                            String result = super.doInBackground();
                            TLItinerary.getFutureItinerary(true, null);
                            return result;
                        }

                        @Override
                        protected void onPostExecute(String s, Fragment context, Activity activity) {
                            // The named itinerary list cache is cleaned up first; then the back
                            // stack is popped if requested, and the caller's runnable runs last.
                            AllItinerariesListFragment.getNamedItineraryListCache().cleanup();
                            if (popBackStack) {
                                context.getFragmentManager().popBackStack();
                            }
                            if (onPostExecute != null) {
                                onPostExecute.run();
                            }
                        }

                        @Override
                        protected boolean onException(Exception ex, Fragment context, Activity activity) {
                            boolean consumed;
                            // A "no such named range" error means the range is already gone, so it
                            // is consumed by requesting a future itinerary update instead of
                            // showing an error.
                            if (ex instanceof TLErrorException
                                && ((TLErrorException) ex).getMessage().contains("no such named range")) {
                                ((MainActivity) activity).onFutureItineraryRequestUpdate(true, false);
                                consumed = true;
                            } else {
                                consumed = super.onException(ex, context, activity);
                            }
                            return consumed;
                        }

                    }.execute();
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
     * Delete and share appear only for a named range, and each is checked for null in case the
     * current menu lacks it.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem del = menu.findItem(R.id.action_delete);
        if (del != null) {
            del.setVisible(namedItinerary != null);
        }
        MenuItem share = menu.findItem(R.id.action_share);
        if (share != null) {
            share.setVisible(namedItinerary != null);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Only when the back stack holds exactly three entries is the current itinerary switched
        // back to the future one and the host notified. The method always returns false.
        if (getFragmentManager().getBackStackEntryCount() == 3) {
            TLItinerary.setCurrentItineraryFuture();
            ((MainActivity) getActivity()).onItineryUpdated();
        }
        return false;
    }

    /**
     * Tracks the open ActionMode and its menu so selection changes can refresh the menu and onStop
     * can finish the mode.
     */
    protected class MultiChoiceModeListenerImplementation implements
        AbsListView.MultiChoiceModeListener {
        private ActionMode mode;
        private Menu menu;

        /**
         * Also called by hand from onItemCheckedStateChanged with the stored menu. With exactly
         * one checked position the adapter's add button shows and edit is enabled; with any other
         * count both are off and the edit icon is grayed.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            this.mode = mode;
            ItineraryListAdapter adapt = (ItineraryListAdapter)getListAdapter();
            SparseBooleanArray cb = adapt.getCurrentCheckedPosition();
            MenuItem menuEdit = menu.findItem(R.id.menu_edit);
            if (cb.size() == 1) {
                adapt.setShowAddbutton(true);
                adapt.notifyDataSetChanged();
                menuEdit.setEnabled(true);
                menuEdit.setIcon(R.drawable.menu_edit);

            } else {
                adapt.setShowAddbutton(false);
                adapt.notifyDataSetChanged();
                menuEdit.setEnabled(false);
                menuEdit.setIcon(Utils.convertDrawableToGrayScale(getResources().getDrawable(R.drawable.menu_edit)));

            }
            return true;
        }

        /**
         * Clears the adapter's own selection and hides the add button whenever the mode ends,
         * whether by an action, a choice mode reset or onStop.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            ItineraryListAdapter adapt = (ItineraryListAdapter)getListAdapter();
            adapt.clearSelection();
            adapt.setShowAddbutton(false);
            adapt.notifyDataSetChanged();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            this.mode = mode;
            ItineraryListAdapter listAdapter = (ItineraryListAdapter)getListAdapter();
            ItineraryListAdapter adapt = (ItineraryListAdapter)getListAdapter();
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_itinerary_contextual, menu);
            // Stored because onItemCheckedStateChanged passes it to onPrepareActionMode.
            this.menu = menu;

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The events are gathered from the adapter's checked positions before the action is
            // chosen, so each action works on the same list.
            ItineraryListAdapter adapt = (ItineraryListAdapter)getListAdapter();
            SparseBooleanArray cb = adapt.getCurrentCheckedPosition();
            TLEvent event;
            List<TLEvent> events = new LinkedList<TLEvent>();
            for (int i = 0; i < cb.size(); i++) {
                event = ((ItineraryListAdapter.EventItem)
                    adapt.getItem(cb.keyAt(i))).getEvent();
                events.add(event);
            }
            switch (item.getItemId()) {
                case R.id.action_share:
                    MainActivity.shareEvents(getActivity(), events);
                    mode.finish();
                    return true;

                // Editing uses only the first event; the menu enables edit only when exactly one
                // is checked.
                case R.id.menu_edit:
                    if (!events.isEmpty()) {
                        ((MainActivity) getActivity()).editEvent(events.get(0));
                    }
                    mode.finish();
                    return true;
                case R.id.action_delete:
                    ((MainActivity) getActivity()).onDelete(
                        new HashSet<TLEvent>(events), true);
                    mode.finish();
                    return true;
                case R.id.action_calendar:
                    // Export runs on a background AsyncTask; the mode is finished right away
                    // without waiting for the result.
                    ExportToCalendarTask task = new ExportToCalendarTask(events);
                    task.execute();
                    mode.finish();

                    return true;
                // Checks every event row except the empty-day hint; headers are skipped. Each
                // check triggers onItemCheckedStateChanged, and the action mode stays open because
                // this case falls through to return false.
                case R.id.action_select_all:
                    for (int i = 0; i < adapt.getCount(); i++) {
                        // only select events and no itinerary hints or headers
                        if (adapt.getItem(i) instanceof ItineraryListAdapter.EventItem) {
                            ItineraryListAdapter.EventItem item2 = ((ItineraryListAdapter.EventItem) adapt.getItem(i));
                            if (!item2.getEvent().isNoContentTodayHint())
                            getListView().setItemChecked(i, true);
                        }
                    }

            }
            return false;
        }

        /**
         * Only event rows update the title and the adapter's selection; the prepare call still
         * runs for every change so the edit state matches the count.
         */
        @Override
        public void onItemCheckedStateChanged(ActionMode mode,
            int position, long id, boolean checked) {
            ItineraryListAdapter adapt = (ItineraryListAdapter)getListAdapter();
            Object item = adapt.getItem(position);
            if (item instanceof ItineraryListAdapter.EventItem) {
                updateTitle(mode);
                ItineraryListAdapter adapter = (ItineraryListAdapter)getListAdapter();
                if (checked) {
                    adapter.setNewSelection(position, checked);
                } else {
                    adapter.removeSelection(position);
                }
            }
            onPrepareActionMode(mode, menu);
        }

        /**
         * Uses the list's checked count. Example: with 3 checked, the title is "3 " followed by
         * the event count text; with 0 it is empty.
         */
        public void updateTitle(ActionMode mode) {
            int numChecked = getListView().getCheckedItemCount();
            if (numChecked == 0) {
                mode.setTitle("");
            } else {
                mode.setTitle(numChecked + " " + getString(R.string.event_number_of));
            }
        }
    }

    /**
     * Adds each event to the device calendar in the background and counts the ones addSingleEvent
     * reports as added. A failing event is only printed, so the rest continue. Example: with 5
     * events, one throwing and one returning false, the count is 3.
     */
    class ExportToCalendarTask extends AsyncTask<Void, Void, Integer> {
        private Collection<TLEvent> events;

        public ExportToCalendarTask(Collection<TLEvent> events) {
            this.events = events;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int result = 0;
            for(TLEvent event : events) {
                try {
                    if(TLEventManager.addSingleEvent(event))
                    result++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The toast is shown only while the fragment is still added, because getActivity is
            // needed for the string and the toast.
            if(isAdded()) {
                String msg = String.format(getActivity()
                    .getString(R.string.cal_exported), result);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                super.onPostExecute(result);
            }
        }
    }

    /**
     * Warms caches after a forced refresh: messages and favourites, any named range that ends
     * after now and is not yet cached, and the assistants list. Its onPostExecute does nothing, so
     * precaching has no visible outcome.
     */
    public static class BackgroundPrecacheTask extends ExceptionAsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Without a WLAN connection the task cancels itself before starting; the isCancelled
            // check in doInBackground then skips the sync.
            if(!Utils.isWlanConnected()) {
                cancel(false);
            }
        }

        @Override
        protected Void doInBackground() throws Exception {
            if(!isCancelled()) {
                sync();
            }
            return null;
        }

        /**
         * Static so it can run without a task. Messages and favourites are fetched with force
         * true, and named ranges with force false.
         */
        public static void sync() throws Exception, TLErrorException, IOException {
            TLMessageList.getMessages(true);
            FavouriteLocationList.GetFavouriteTask.getFavourites(true);
            Date today = new Date();
            for (TLTripNamedRange namedItinerary1 : TLItinerary.getFutureItinerary().tns) {
                // Only ranges still ending in the future and missing from the named cache are
                // fetched, with 100 ms between requests.
                if (namedItinerary1.getEndDate().after(today) && !TLItinerary.getNamedCache().isCached(namedItinerary1.tid)) {
                    TLItinerary.getNamedItinerary(namedItinerary1.tid,
                        URLUtils.getDetailsForNamedItinerary(namedItinerary1), false);
                    Thread.sleep(100); // wait 100 ms between each named range
                }
            }
            // The cache's load result is closed immediately, as only the caching matters here.
            InviteAssistantFragment.getCache().load(URLUtils.getAssistantsUrl(), false).close();
        }

        @Override
        protected void onPostExecute(Exception exception, Void aVoid) {

        }
    }
}
