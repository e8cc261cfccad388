/*
 * Shows live status for one flight in three tabs: departure and arrival details, a web page for
 * the event's status URL, and a list of code-share entries. The flight and its event come in
 * through the arguments set by newInstance and are read in onCreate. onCreateView builds the tabs
 * and calls refresh, which fills all three tabs and dims the disabled tab titles. The reload menu
 * item starts a FlightStatsTask whose result returns to onFlightStatsReceived, which stores the
 * flights in the database, swaps in the matching one and calls refresh again. Tab switches send
 * tracking events through onTabChanged.
 */
package com.selretec.travelloadv3.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.model.Flight;
import com.selretec.travelloadv3.model.TLComponent;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.Tracking;
import com.selretec.travelloadv3.views.WebFragment;
import com.selretec.travelloadv3.views.tasks.FlightStatsTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FlightStatsFragment extends Fragment implements FlightStatsTask.FlightStatsCallback, TabHost.OnTabChangeListener {

    private final static String TAG = "travelloadV3.FlighStatsFragment";

    /**
     * Argument keys; the copy array is not read by this fragment itself and is only handed on to
     * the WebFragment in setupTab2.
     */
    private final static String ARG_FLIGHT = "flight";
    private final static String ARG_EVENT = "event";
    private final static String ARG_COPY = "copy";

    /**
     * Stays null when no flight argument was given, which refresh checks before dimming tab
     * titles.
     */
    private TabHost tabHost;
    /**
     * Replaced in onFlightStatsReceived after a reload, so later refreshes draw the reloaded data.
     */
    private Flight flight;
    private TLEvent event;

    /**
     * Every value goes into the argument bundle as a Serializable, so it survives the framework
     * recreating the fragment.
     */
    public static FlightStatsFragment newInstance(Flight flight, TLEvent event, String[][] copy) {
        final FlightStatsFragment f = new FlightStatsFragment();
        final Bundle args = new Bundle();
        args.putSerializable(ARG_FLIGHT, flight);
        args.putSerializable(ARG_EVENT, event);
        args.putSerializable(ARG_COPY, copy);
        f.setArguments(args);
        return f;
    }

    /**
     * Kept public and empty because the framework recreates fragments through it; all state comes
     * from the arguments.
     */
    public FlightStatsFragment() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracking.track(Tracking.TRACK_KEYS.FLIGHTSTATS);

        // getArguments must not be null, so the fragment has to be built through newInstance.
        // Flight and event are read only when the flight key exists; without it both stay null and
        // onCreateView returns the bare layout with no tabs.
        if (getArguments().containsKey(ARG_FLIGHT)) {
            flight = (Flight) getArguments().getSerializable(ARG_FLIGHT);
            event = (TLEvent) getArguments().getSerializable(ARG_EVENT);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_flightstats, container, false);
        if (flight != null) {
            // setup() must run before addTab when the TabHost is found by id instead of being
            // hosted by a TabActivity.
            tabHost = (TabHost) root.findViewById(android.R.id.tabhost);
            tabHost.setup();
            // The tags tag1, tag2 and tag3 must match the ids checked in onTabChanged.
            TabHost.TabSpec spec = tabHost.newTabSpec("tag1").setContent(R.id.tab1).setIndicator(flight.getFlightName());
            tabHost.addTab(spec);

            TLComponent comp = event.getComponent();
            spec = tabHost.newTabSpec("tag2").setContent(R.id.tab2).setIndicator("Web");
            tabHost.addTab(spec);
            // Tabs are children of the tab widget in the order they were added, so index 1 is the
            // Web tab and index 2 below is the code-share tab; refresh later greys the title of
            // any disabled tab.
            if (comp.statusURL == null) {
                tabHost.getTabWidget().getChildAt(1).setEnabled(false);
            }

            spec = tabHost.newTabSpec("tag3").setContent(android.R.id.list).setIndicator(getString(R.string.flightstats_codeshare_title));
            tabHost.addTab(spec);
            if (flight.codeShares.isEmpty()) {
                tabHost.getTabWidget().getChildAt(2).setEnabled(false);
            }
            tabHost.setOnTabChangedListener(this);

            // The root is passed in directly because getView() is still null until onCreateView
            // returns.
            refresh(root);
        }

        return root;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_reload:
                // The task reloads status for the current event and answers through
                // onFlightStatsReceived; the item is still passed to the superclass, whose result
                // is returned.
                new FlightStatsTask(getActivity(), this).execute(new TLEvent[]{event});
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFlightStatsReceived(ArrayList<Flight> flights) {
        // The task result can arrive after the fragment was detached; in that case it is dropped,
        // because there is no view left to refresh.
        if (this.isAdded()) {
            // A null list means the request failed and shows an alert; an empty list changes
            // nothing and shows nothing.
            if (flights != null) {
                if (flights.size() > 0) {
                    // Every returned flight is deleted first, and only then are all of them saved,
                    // so the database ends up holding the fresh copies.
                    for (Flight f : flights) {
                        TLApplication.getDB().deleteFlight(f);
                    }
                    for (Flight f : flights) {
                        TLApplication.getDB().persistFlight(f);
                    }

                    // The shown flight is matched by departure airport code. If several match, the
                    // last one wins; if none match, the old flight stays on screen even though the
                    // database holds the new data. For example, if the shown flight departs ZRH
                    // and the list has a ZRH leg and a JFK leg, the ZRH leg replaces it.
                    for (Flight f : flights) {
                        if (f.departure.airportCode.equals(flight.departure.airportCode)) {
                            flight = f;
                        }
                    }

                    refresh(getView());
                }
            } else {
                ErrorUtils.showAlert(getFragmentManager(), R.string.flightstats_err_message);
            }
        }
    }

    /**
     * Fills the three tabs from the current flight, then colours every tab title black when
     * enabled and with the grey-out colour when disabled. It runs from onCreateView and after each
     * non-empty reload.
     */
    private void refresh(View root) {
        if (flight != null) {
            setupTab1(root);

            TLComponent comp = event.getComponent();
            // Without a status URL the Web tab stays empty; it was already disabled in
            // onCreateView.
            if (comp.statusURL != null) {
                setupTab2(root, comp.statusURL.url);
            }
            setupTab3(root);
        }

        //dim the disabled tabs
        try {
            if (tabHost != null) {
                for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
                    View widget = tabHost.getTabWidget().getChildAt(i);
                    // A tab whose title view is not a TextView ends in the ClassCastException
                    // catch, which stops colouring the remaining tabs without any error.
                    TextView tv = (TextView) widget.findViewById(android.R.id.title);
                    if (tv != null) {
                        tv.setTextColor(getResources().getColor(widget.isEnabled() ? R.color.black : R.color.main_grayout_font));
                    }
                }
            }
        } catch (ClassCastException e) {
            //do nothing
        }
    }

    /**
     * Copies the departure and arrival blocks into the layout. Each block field (scheduled,
     * actual, terminal, gate) is a string map: head and hStyle give the heading text and colour,
     * time or value give the main text, tStyle or vStyle give its colour, and delay with dStyle
     * drives the delay badge.
     */
    private void setupTab1(View root) {
        if (flight != null) {
            TextView depArpt, depScheduledHeading, depActualHeading, depTerminalHeading, depGateHeading, depIata;
            TextView depScheduledTime, depActualTime, depTerminalValue, depGateValue;
            TextView depScheduledDelay, depActualDelay;
            depIata = (TextView) root.findViewById(R.id.fs_depIATA);
            depArpt = (TextView) root.findViewById(R.id.fs_depAirport);
            depScheduledHeading = (TextView) root.findViewById(R.id.fs_depScheduledHeading);
            depScheduledTime = (TextView) root.findViewById(R.id.fs_depScheduledTime);
            depScheduledDelay = (TextView) root.findViewById(R.id.fs_depScheduledDelay);
            depActualHeading = (TextView) root.findViewById(R.id.fs_depActualHeading);
            depActualTime = (TextView) root.findViewById(R.id.fs_depActualTime);
            depActualDelay = (TextView) root.findViewById(R.id.fs_depActualDelay);
            depTerminalHeading = (TextView) root.findViewById(R.id.fs_depTerminalHeading);
            depTerminalValue = (TextView) root.findViewById(R.id.fs_depTerminalValue);
            depGateHeading = (TextView) root.findViewById(R.id.fs_depGateHeading);
            depGateValue = (TextView) root.findViewById(R.id.fs_depGateValue);

            depIata.setText(flight.departure.airportCode);
            depArpt.setText(flight.departure.airportName);

            depScheduledHeading.setText(getFlightString(flight.departure.scheduled.get("head")));
            depScheduledHeading.setTextColor(getFlightColor(flight.departure.scheduled.get("hStyle")));
            depScheduledTime.setText(flight.departure.scheduled.get("time"));
            depScheduledTime.setTextColor(getFlightColor(flight.departure.scheduled.get("tStyle")));
            // The badge is made visible only for a dStyle of green or red, ignoring case. Any
            // other style leaves its visibility as the layout set it, while the delay text below
            // is written in every case.
            String style = flight.departure.scheduled.get("dStyle");
            if (style.equalsIgnoreCase("green")) {
                depScheduledDelay.setVisibility(View.VISIBLE);
                depScheduledDelay.setBackgroundResource(R.drawable.box_green);

            } else if (style.equalsIgnoreCase("red")) {
                depScheduledDelay.setVisibility(View.VISIBLE);
                depScheduledDelay.setBackgroundResource(R.drawable.box_red);
            }
            depScheduledDelay.setText(flight.departure.scheduled.get("delay"));

            depActualHeading.setText(getFlightString(flight.departure.actual.get("head")));
            depActualHeading.setTextColor(getFlightColor(flight.departure.actual.get("hStyle")));
            depActualTime.setText(flight.departure.actual.get("time"));
            depActualTime.setTextColor(getFlightColor(flight.departure.actual.get("tStyle")));
            style = flight.departure.actual.get("dStyle");
            if (style.equalsIgnoreCase("green")) {
                depActualDelay.setVisibility(View.VISIBLE);
                depActualDelay.setBackgroundResource(R.drawable.box_green);

            } else if (style.equalsIgnoreCase("red")) {
                depActualDelay.setVisibility(View.VISIBLE);
                depActualDelay.setBackgroundResource(R.drawable.box_red);
            }
            depActualDelay.setText(flight.departure.actual.get("delay"));

            depTerminalHeading.setText(getFlightString(flight.departure.terminal.get("head")));
            depTerminalHeading.setTextColor(getFlightColor(flight.departure.terminal.get("hStyle")));
            depTerminalValue.setText(flight.departure.terminal.get("value"));
            depTerminalValue.setTextColor(getFlightColor(flight.departure.terminal.get("vStyle")));

            depGateHeading.setText(getFlightString(flight.departure.gate.get("head")));
            depGateHeading.setTextColor(getFlightColor(flight.departure.gate.get("hStyle")));
            depGateValue.setText(flight.departure.gate.get("value"));
            depGateValue.setTextColor(getFlightColor(flight.departure.gate.get("vStyle")));

            ///ARRIVAL
            TextView arrArpt, arrScheduledHeading, arrActualHeading, arrTerminalHeading, arrGateHeading, arrIata;
            TextView arrScheduledTime, arrActualTime, arrTerminalValue, arrGateValue;
            TextView arrScheduledDelay, arrActualDelay;
            // Arrival views use the same map keys and the same badge rule as departure.
            arrIata = (TextView) root.findViewById(R.id.fs_arrIATA);
            arrArpt = (TextView) root.findViewById(R.id.fs_arrAirport);
            arrScheduledHeading = (TextView) root.findViewById(R.id.fs_arrScheduledHeading);
            arrScheduledTime = (TextView) root.findViewById(R.id.fs_arrScheduledTime);
            arrScheduledDelay = (TextView) root.findViewById(R.id.fs_arrScheduledDelay);
            arrActualHeading = (TextView) root.findViewById(R.id.fs_arrActualHeading);
            arrActualTime = (TextView) root.findViewById(R.id.fs_arrActualTime);
            arrActualDelay = (TextView) root.findViewById(R.id.fs_arrActualDelay);
            arrTerminalHeading = (TextView) root.findViewById(R.id.fs_arrTerminalHeading);
            arrTerminalValue = (TextView) root.findViewById(R.id.fs_arrTerminalValue);
            arrGateHeading = (TextView) root.findViewById(R.id.fs_arrGateHeading);
            arrGateValue = (TextView) root.findViewById(R.id.fs_arrGateValue);

            arrIata.setText(flight.arrival.airportCode);
            arrArpt.setText(flight.arrival.airportName);

            arrScheduledHeading.setText(getFlightString(flight.arrival.scheduled.get("head")));
            arrScheduledHeading.setTextColor(getFlightColor(flight.arrival.scheduled.get("hStyle")));
            arrScheduledTime.setText(flight.arrival.scheduled.get("time"));
            arrScheduledTime.setTextColor(getFlightColor(flight.arrival.scheduled.get("tStyle")));
            style = flight.arrival.scheduled.get("dStyle");
            if (style.equalsIgnoreCase("green")) {
                arrScheduledDelay.setVisibility(View.VISIBLE);
                arrScheduledDelay.setBackgroundResource(R.drawable.box_green);

            } else if (style.equalsIgnoreCase("red")) {
                arrScheduledDelay.setVisibility(View.VISIBLE);
                arrScheduledDelay.setBackgroundResource(R.drawable.box_red);
            }
            arrScheduledDelay.setText(flight.arrival.scheduled.get("delay"));

            arrActualHeading.setText(getFlightString(flight.arrival.actual.get("head")));
            arrActualHeading.setTextColor(getFlightColor(flight.arrival.actual.get("hStyle")));
            arrActualTime.setText(flight.arrival.actual.get("time"));
            arrActualTime.setTextColor(getFlightColor(flight.arrival.actual.get("tStyle")));
            style = flight.arrival.actual.get("dStyle");
            if (style.equalsIgnoreCase("green")) {
                arrActualDelay.setVisibility(View.VISIBLE);
                arrActualDelay.setBackgroundResource(R.drawable.box_green);

            } else if (style.equalsIgnoreCase("red")) {
                arrActualDelay.setVisibility(View.VISIBLE);
                arrActualDelay.setBackgroundResource(R.drawable.box_red);
            }
            arrActualDelay.setText(flight.arrival.actual.get("delay"));

            arrTerminalHeading.setText(getFlightString(flight.arrival.terminal.get("head")));
            arrTerminalHeading.setTextColor(getFlightColor(flight.arrival.terminal.get("hStyle")));
            arrTerminalValue.setText(flight.arrival.terminal.get("value"));
            arrTerminalValue.setTextColor(getFlightColor(flight.arrival.terminal.get("vStyle")));

            arrGateHeading.setText(getFlightString(flight.arrival.gate.get("head")));
            arrGateHeading.setTextColor(getFlightColor(flight.arrival.gate.get("hStyle")));
            arrGateValue.setText(flight.arrival.gate.get("value"));
            arrGateValue.setTextColor(getFlightColor(flight.arrival.gate.get("vStyle")));

            // The footer shows the flight's own timestamp, not the time of this refresh.
            setLastupdate(flight.timeStamp, root);
        }

    }

    /**
     * Colours the footer red when DateUtils.equalDays says the stamp is not from today, and white
     * otherwise, then fills the stats_date format string with the formatted stamp.
     */
    private void setLastupdate(Date date, View root) {
        TextView lastUpdate = (TextView) root.findViewById(R.id.lastUpdate);
        if (!DateUtils.equalDays(date, new Date())) {
            lastUpdate.setTextColor(getResources().getColor(R.color.red));
        } else {
            lastUpdate.setTextColor(getResources().getColor(R.color.white));
        }

        // Uses the default locale and time zone, two-digit day and month, and a 24-hour clock; for
        // example, 9:05 in the evening prints as 21:05.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        lastUpdate.setText(String.format(getString(R.string.stats_date), sdf.format(date)));
    }

    /**
     * Looks up heading text by resource name, so a key abc reads the string resource
     * flightstats_abc. Unlike getFlightColor there is no fallback: an unknown key makes
     * getIdentifier return 0, and getString then throws Resources.NotFoundException.
     */
    private String getFlightString(String key) {
        Context context = TLApplication.getAppContext();
        return context.getString(context.getResources().getIdentifier("flightstats_" + key, "string", context.getPackageName()));
    }

    /**
     * Performs the same name lookup for colours (flightstats_ plus the key, with a null key giving
     * flightstats_null). Any failure, including a missing colour, is logged and falls back to
     * R.color.gray.
     */
    private int getFlightColor(String key) {
        int color;
        try {
            color = getResources().getColor(getResources().getIdentifier("flightstats_" + key, "color", TLApplication.getAppContext().getPackageName()));
        } catch (Exception e) {
            Log.e(TAG, "getFlightColor: " + key, e);
            color = getResources().getColor(R.color.gray);
        }

        return color;
    }

    /**
     * Puts a WebFragment for the status URL into the Web tab container. replace swaps out the
     * fragment from an earlier refresh instead of stacking another. commitAllowingStateLoss lets
     * this run from the reload callback even after state was saved, where commit would throw.
     */
    private void setupTab2(View root, String url) {
        Log.v(TAG, url);
        final WebFragment fragment = WebFragment.newInstance(url, getArguments().getSerializable(ARG_COPY));
        getChildFragmentManager().beginTransaction().replace(R.id.tab2, fragment).commitAllowingStateLoss();
    }

    /**
     * Binds the code-share strings to the list in the third tab; an empty list gives an empty
     * adapter, and that tab was disabled in onCreateView.
     */
    private void setupTab3(View root) {
        ListView listView = (ListView) root.findViewById(android.R.id.list);
        String[] cs = flight.codeShares.toArray(new String[flight.codeShares.size()]);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, cs));
    }

    /**
     * Reports one tracking event per tab: the fragment itself for the details tab and fixed names
     * for the other two.
     */
    @Override
    public void onTabChanged(String tabId) {
        if ("tag1".equals(tabId)) {
            TLApplication.track(this);
        }
        if ("tag2".equals(tabId)) {
            TLApplication.track("Itinerary_flight_status_Web");
        }
        if ("tag3".equals(tabId)) {
            TLApplication.track("Itinerary_flight_status_codeshare");
        }
    }
}
