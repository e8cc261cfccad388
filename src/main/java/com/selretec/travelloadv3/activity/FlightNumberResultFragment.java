/*
 * Shows the flights found by a flight-number search in a list, draws the tapped flight on a map,
 * and posts the chosen flights to the server as trip events. FlightSearch runs the lookup off the
 * UI thread and, when it finds flights, builds this fragment through newInstance and pushes it
 * into MainActivity's master pane. onCreateView reads the flight list and any event being edited
 * back from the arguments, then updateViews wires up the map, the list adapter and the add button.
 * The adapter sorts the shared flights list in place and stores checkbox state by row position,
 * which the add button reads to choose what AddFlightTask sends.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.map.MapHelper;
import com.selretec.travelloadv3.map.TLMapFragment;
import com.selretec.travelloadv3.model.Airport;
import com.selretec.travelloadv3.model.FlightObject;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.parser.AddTripCmdBatchPost;
import com.selretec.travelloadv3.parser.FlightSearchParser;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.JSONTripEditUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.EventAddable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlightNumberResultFragment extends Fragment implements EventAddable {

    /**
     * Background lookup of one flight number on one date. Its result decides whether the user sees
     * an error alert or a new FlightNumberResultFragment.
     */
    public static class FlightSearch extends SimpleAsyncTask<Void, Void, ArrayList<FlightObject>>{
        private String iata;
        private String flightNumber;
        private Date date;
        private String eventNotes;
        private TLEvent editEvent;

        public FlightSearch(Fragment frag, String iata, String flightNumber, Date date, String eventNotes, TLEvent event) {
            super(frag, true);
            this.iata = iata;
            this.flightNumber = flightNumber;
            this.date = date;
            this.eventNotes = eventNotes;
            this.editEvent = event;
        }

        @Override
        protected ArrayList<FlightObject> doInBackground() throws Exception {
            // The date is turned into a string for the URL, and the parser fetches and parses the
            // response into FlightObject entries.
            FlightSearchParser parser = new FlightSearchParser(URLUtils.getSearchFlight(iata, flightNumber, DateUtils.getStringFromDate(date)));
            return parser.parseFlightObject();
        }

        @Override
        protected void onPostExecute(final ArrayList<FlightObject> result, final Fragment frag, final Activity activity) {
            // A null result shows nothing here. An empty list shows the no-result alert. A
            // non-empty list opens the result screen, so newInstance is only reached with at least
            // one flight from this path.
            if (result != null){
                if (result.isEmpty()){
                    ErrorUtils.showAlert(frag.getFragmentManager(),R.string.http_err_no_result);
                }else{
                    // The notes and the edited event travel with the fragment, so AddFlightTask
                    // can later attach the notes and replace the edited event.
                    FlightNumberResultFragment resultFragment = FlightNumberResultFragment.newInstance(result, eventNotes, editEvent);
                    ((MainActivity)activity).commitFragmentToMaster(0, resultFragment, R.string.itin_add_flight1, MainActivity.OptionsMenuState.SHOW_NOTHING, MainActivity.STACK_FLIGHT_NUMBER_RESULT);
                }
            }
        }
    }

    private static final String TAG = "travelloadV3.FlightNumberSearchFragment";
    private static final String ARG_FLIGHT_OBJECTS = "arg_flight_objects";

    private static final String ARG_EVENT_NOTES = "arg_event_notes";

    private AlertDialog progressDialog = null;
    private ArrayList<FlightObject> flights;
    private GoogleMap map;
    private MapHelper mapHelper;
    private TLMapFragment mapFrag;
    private TLEvent editEvent;


    /**
     * Arguments are only set when result is non-null. onCreateView reads all three keys back, so
     * callers are expected to pass a list.
     */
    public static FlightNumberResultFragment newInstance(final ArrayList<FlightObject> result, final String eventNotes, final TLEvent event) {
        FlightNumberResultFragment fragment = new FlightNumberResultFragment();
        if (result != null) {// Supply source as an argument.
            Bundle args = new Bundle();
            args.putSerializable(ARG_FLIGHT_OBJECTS, result);
            // The literal key here must stay equal to the one read in onCreateView.
            args.putSerializable("edit_event", event);
            args.putString(ARG_EVENT_NOTES,eventNotes);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flightnumber_result, null);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Both fields must be filled before updateViews, because the map setup and the adapter
        // read flights and the add task reads editEvent.
        flights = (ArrayList<FlightObject>) getArguments().getSerializable(ARG_FLIGHT_OBJECTS);
        editEvent = (TLEvent) getArguments().getSerializable("edit_event");
        updateViews(view);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast at attach time, so a host without the callbacks is caught before any view is
        // built.
        if (!(activity instanceof FragmentCallback)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        TLApplication.track("Plan_Flight_Details");

    }

    /**
     * With a map container and a single pane, a child TLMapFragment is created for this screen. In
     * dual pane the container is hidden and the activity's shared map and helper are reused. With
     * no container, map stays null and addFlightToMap does nothing.
     */
    private void setupMapIfNeed(final View rootView){
        final ViewGroup mapContainer = (ViewGroup) rootView.findViewById(R.id.map_container);
        if (mapContainer != null){
            if (!Utils.isDualPane()){
                mapFrag = TLMapFragment.newInstance(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(final GoogleMap googleMap) {
                        // The map is requested again through getMapAsync, and only inside that
                        // callback are map and mapHelper assigned and the first flight drawn.
                        // flights is the same list the adapter sorts in place, so index 0 is the
                        // first row once sorting has run.
                        mapFrag.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                map = googleMap;
                                mapHelper = new MapHelper(getActivity(), FlightNumberResultFragment.this, mapContainer, map, mapFrag.getView(), ((MainActivity)getActivity()).getMapMenu(), false);
                                addFlightToMap(flights.get(0));
                            }
                        });
                    }
                });
                // The child transaction is skipped when the fragment is detached.
                // commitAllowingStateLoss lets it proceed even after state has been saved.
                if (isAdded()){
                    getChildFragmentManager().beginTransaction().replace(R.id.map_container, mapFrag).commitAllowingStateLoss();
                }

            }else{
                mapContainer.setVisibility(View.GONE);
                map = ((MainActivity)getActivity()).getMap();
                mapHelper = ((MainActivity)getActivity()).getMapHelper();
            }
        }
    }

    /**
     * Both airports known draws a line between them, passing -0.3f to showPolyline. If only one
     * airport resolves, a marker is shown for it. With neither airport, or before the map is
     * ready, nothing is drawn.
     */
    private void addFlightToMap(FlightObject flight){
        if (map != null){
            Airport depAirport = Airport.getAirportByIata(flight.departureAirportCode);
            Airport arrAirport = Airport.getAirportByIata(flight.arrivalAirportCode);
            if (depAirport != null && arrAirport != null){
                mapHelper.showPolyline(depAirport, arrAirport, -0.3f);
            }else if (depAirport != null){
                mapHelper.showMarker(depAirport);
            }else if (arrAirport != null){
                mapHelper.showMarker(arrAirport);
            }
        }
    }

    private void updateViews(final View view) {
        ((MainActivity)getActivity()).setOptionsMenuState(MainActivity.STACK_FLIGHT_NUMBER_RESULT, MainActivity.OptionsMenuState.SHOW_NOTHING);
        setupMapIfNeed(view);
        final ListView listView = (ListView) view.findViewById(R.id.listView1);
        listView.setAdapter(new FlightListAdapter(getActivity(), flights));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The row view can be null when the click is simulated before the row exists.
                if (view != null){
                    view.setSelected(true);
                }
                final FlightListAdapter adapter = (FlightListAdapter) listView.getAdapter();
                final FlightObject flight = (FlightObject) adapter.getItem(position);
                addFlightToMap(flight);
            }
        });
        // Posting defers the simulated click until the list has laid out its rows. Run directly,
        // getChildAt(0) would not yet have a row. The effect is that row 0 is selected and its
        // flight drawn on first show.
        Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run() {
                listView.performItemClick(listView.getChildAt(0), 0, listView.getAdapter().getItemId(0));
            }
        });
        view.findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single flight is added without any checkbox, since the checkbox is hidden for
                // one row. With several flights only the checked rows are sent. For example, with
                // three flights and rows 0 and 2 checked, two flights are posted. With none
                // checked, nothing happens.
                if (flights.size() == 1){
                    //we only have one flight to add
                    new AddFlightTask(flights).execute();
                }else if (flights.size() > 1){
                    //user has made a selection
                    final FlightListAdapter adapter = (FlightListAdapter) listView.getAdapter();
                    ArrayList<FlightObject> checked = new ArrayList<FlightObject>(flights.size());
                    SparseBooleanArray checkedArray = adapter.getCheckedItems();
                    // Checked positions refer to the adapter's sorted order, so getItem(i) is the
                    // flight shown in row i.
                    for (int i = 0; i < adapter.getCount(); i++){
                        if (checkedArray.get(i)){
                            checked.add((FlightObject)adapter.getItem(i));
                        }
                    }
                    if (checked.size() > 0){
                        new AddFlightTask(checked).execute();
                    }
                }
            }
        });
    }

    /**
     * Converts the chosen flights plus the stored notes into a JSON array under the "flights" key
     * and posts it. The task succeeds when the response reports isOk.
     */
    private class AddFlightTask extends SimpleAsyncTask<Object, Void, Boolean> {
        private final ArrayList<FlightObject> flights;

        public AddFlightTask(final ArrayList<FlightObject> flights) {
            super(FlightNumberResultFragment.this, true);
            this.flights = flights;
            // Tracking fires when the task is constructed, before the request runs.
            TLApplication.track("Add_Flight");
        }

        @Override
        protected Boolean doInBackground() throws Exception {
            AddTripCmdBatchPost t = new AddTripCmdBatchPost();

            JSONArray trip = JSONTripEditUtils.getJsonEventsFlightObjects(this.flights, getArguments().getString(ARG_EVENT_NOTES), getActivity());
            JSONObject json = new JSONObject();
            json.put("flights", trip);

            return t.addTrips(json).isOk();
        }

        @Override
        protected void onPostExecute(final Boolean result, final Fragment frag, final Activity activity) {
            // Only a non-null true counts as success. When editing, the old event is handed to
            // replaceEvent; otherwise the whole itinerary is refreshed.
            if (result != null && result) {
                MainActivity mainActivity = ((MainActivity) getActivity());
                if (editEvent != null){
                    mainActivity.replaceEvent(editEvent);
                }else{
                    mainActivity.onItineraryRequestUpdate(true);
                }
            }
        }
    }

    private class FlightListAdapter extends BaseAdapter{

        private final ArrayList<FlightObject> list;
        private final LayoutInflater inflater;
        private final Context context;
        private SparseBooleanArray checked;


        public FlightListAdapter(final Context context, final ArrayList<FlightObject> flights) {
            this.list = flights;
            // Sorts the caller's list itself, not a copy. This reorders the fragment's flights
            // field, which is the same reference, and relies on FlightObject being comparable.
            Collections.sort(list);
            this.inflater = LayoutInflater.from(context);
            this.context = context;
            // Check state is keyed by row position. A position never set reads as false.
            this.checked = new SparseBooleanArray(flights.size());
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setChecked(final int pos, final boolean check){
            this.checked.put(pos, check);
            notifyDataSetChanged();
        }

        public void clearSelection(){
            // Replaces the array rather than clearing it, so a reference obtained earlier from
            // getCheckedItems keeps the old state.
            this.checked = new SparseBooleanArray(list.size());
            notifyDataSetChanged();
        }

        public SparseBooleanArray getCheckedItems(){
            return this.checked;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null){
                convertView = inflater.inflate(R.layout.item_flight_list, parent, false);
                holder = new ViewHolder(context, convertView);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            final FlightObject flight = (FlightObject) getItem(position);
            // The checkbox appears only with more than one row, matching the add button's
            // single-flight path.
            holder.setCheckBoxVisibiliyt(getCount() > 1);
            holder.populate(flight, checked.get(position));

            // The listener is rebound on every call because a recycled row may now show a
            // different position. Each tap toggles that position and redraws the list.
            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setChecked(position, !checked.get(position));
                }
            });
            return convertView;
        }

        /**
         * Caches the row's child views so findViewById runs once per inflated row, not once per
         * bind.
         */
        private class ViewHolder{

            private final Context ctx;
            private final TextView depTime;
            private final TextView arrTime;
            private final TextView line1;
            private final TextView line2;
            private final TextView line3;
            private final TextView term1;
            private final TextView term2;
            private final ImageView img;
            final CheckBox check;

            public ViewHolder(final Context ctx, final View row) {
                this.ctx = ctx;
                this.depTime = (TextView) row.findViewById(R.id.textView3);
                this.arrTime = (TextView) row.findViewById(R.id.textView4);
                this.line1 = (TextView) row.findViewById(R.id.textView1);
                this.line2 = (TextView) row.findViewById(R.id.textView2);
                this.line3 = (TextView) row.findViewById(R.id.textView5);
                this.term1 = (TextView) row.findViewById(R.id.textView6);
                this.term2 = (TextView) row.findViewById(R.id.textView7);
                this.img = (ImageView) row.findViewById(R.id.imageView2);
                this.check = (CheckBox) row.findViewById(R.id.checkBox);
            }

            public void setCheckBoxVisibiliyt(final boolean visible){
                check.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

            /**
             * Writes every field on every bind, including the check state, so a recycled row never
             * shows the previous flight's values or tick.
             */
            public void populate(final FlightObject flight, final boolean checked){
                depTime.setText(DateUtils.getTimeFromDate(flight.departureDate));
                arrTime.setText(DateUtils.getTimeFromDate(flight.arrivalDate));
                img.setImageResource(R.drawable.flight_small);
                line1.setText(flight.airlineName + " " + flight.flightNumber);
                line2.setText(flight.departureAirportName);
                line3.setText(flight.arrivalAirportName);
                term1.setText(flight.departureTerminal);
                term2.setText(flight.arrivalTerminal);
                this.check.setChecked(checked);
            }
        }

    }

}
