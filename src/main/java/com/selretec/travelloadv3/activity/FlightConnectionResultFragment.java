/*
 * Shows one flight connection: an itinerary-style list of its days, a polyline through its
 * airports on a single-pane map, and an add button. newInstance stores the connection, the event
 * being edited and the notes in the arguments, and onCreate and onCreateView read them back.
 * updateView builds the list and the button, and setupMapIfNeed adds a child map fragment whose
 * ready callback draws the route. The add button posts the connection as a trip batch. After a
 * successful post, the callback either replaces the edited event or asks for an itinerary refresh.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.map.MapHelper;
import com.selretec.travelloadv3.map.TLMapFragment;
import com.selretec.travelloadv3.model.Airport;
import com.selretec.travelloadv3.model.FlightConnection;
import com.selretec.travelloadv3.model.FlightLeg;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.parser.AddTripCmdBatchPost;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.JSONTripEditUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.EventAddable;
import com.selretec.travelloadv3.views.ItineraryListAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlightConnectionResultFragment extends Fragment implements EventAddable {

    public static final String ARG_FLIGHT = "connection";
    public static final String ARG_EVENT_NOTES = "event_notes";
    private static final String TAG = FlightConnectionResultFragment.class.getSimpleName();

    /**
     * Set by newInstance, or taken from the host activity in onCreate when the fragment was
     * rebuilt.
     */
    private FragmentCallback callback;
    /**
     * When non-null, a successful add reports a replacement of this event instead of a plain
     * itinerary update.
     */
    private TLEvent editEvent;

    private FlightConnection connection;

    public AlertDialog progressDialog;
    private TLMapFragment mapFrag;
    private MapHelper mapHelper;
    private GoogleMap map;
    private FrameLayout mapContainer;


    public FlightConnectionResultFragment() {
    }

    /**
     * The connection and the edited event go into the arguments bundle as Serializable; the
     * callback is only kept in a field.
     */
    public static FlightConnectionResultFragment newInstance(FlightConnection connection, String event_notes, FragmentCallback callback, TLEvent eventToEdit) {
        FlightConnectionResultFragment fragment = new FlightConnectionResultFragment();
        fragment.callback = callback;
        Bundle args = new Bundle();
        args.putSerializable(ARG_FLIGHT, connection);
        args.putSerializable("edit_event", eventToEdit);
        args.putString(ARG_EVENT_NOTES, event_notes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment rebuilt after a recreation did not pass through newInstance: its host is the callback.
        if (callback == null) {
            callback = (FragmentCallback) getActivity();
        }

        // Without this argument, connection stays null and updateView draws nothing.
        if (getArguments().containsKey(ARG_FLIGHT)) {
            connection = (FlightConnection) getArguments().getSerializable(ARG_FLIGHT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getArguments() != null) {
            editEvent = (TLEvent) getArguments().getSerializable("edit_event");
        }

        View view = inflater.inflate(R.layout.fragment_flightconnection_result, container, false);
        // This runs before the map exists, so the polyline is drawn by onMapReady; the map != null
        // branch only matters when updateView is called again later.
        updateView(connection, getArguments().getString(ARG_EVENT_NOTES), view);

        mapContainer = (FrameLayout) view.findViewById(R.id.map_container);
        setupMapIfNeed();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        TLApplication.track("Plan_Flight_Details");
    }

    public void updateView(final FlightConnection connection, final String eventNotes, final View view) {
        if (connection != null) {

            ListView listView = (ListView) view.findViewById(android.R.id.list);
            // The days come from the connection; the cast requires the host to be MainActivity.
            ItineraryListAdapter listAdapter = new ItineraryListAdapter(null, (MainActivity) getActivity(), connection.getDays(getActivity()));
            listView.setAdapter(listAdapter);
            listAdapter.setAbsListView(listView);

            if (!Utils.isDualPane() && map != null) {
                mapHelper.showPolyline(new ArrayList<>(connection.getAirports(getActivity())), -0.3f);
            }

            view.findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TLApplication.track("Add_Flight");
                    // Each click starts a new task with the connection and notes captured when the
                    // view was set up.
                    new AddFlightConnectionTask(connection, eventNotes).execute();
                }
            });
        }
    }

    /**
     * One row per leg: departure and arrival times, airline and flight number, terminals, and the
     * airport city and name when the IATA code is known, otherwise blank.
     */
    private class LegsListAdapter extends BaseAdapter {
        private final Context context;
        private final LayoutInflater inflater;
        private final FlightConnection connection;

        public LegsListAdapter(Context context, FlightConnection connection) {
            this.context = context;
            this.connection = connection;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return connection.legs.size();
        }

        @Override
        public Object getItem(int position) {
            return connection.legs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = inflater.inflate(R.layout.tl_event_list_item, parent, false);
            }
            TextView start_time = (TextView) view.findViewById(R.id.start_time);
            TextView end_time = (TextView) view.findViewById(R.id.end_time);
            TextView desc1 = (TextView) view.findViewById(R.id.line1);
            TextView desc2 = (TextView) view.findViewById(R.id.line2);
            TextView desc3 = (TextView) view.findViewById(R.id.line3);
            TextView term1 = (TextView) view.findViewById(R.id.textView6);
            TextView term2 = (TextView) view.findViewById(R.id.textView7);
            ImageView type = (ImageView) view.findViewById(R.id.event_icon);

            FlightLeg leg = (FlightLeg) getItem(position);

            start_time.setText(DateUtils.getTimeFromDate(leg.getDepartureDate()));
            end_time.setText(DateUtils.getTimeFromDate(leg.getArrivalDate()));

            type.setImageResource(R.drawable.flight_small);

            desc1.setText(leg.airline + " " + leg.flightNumber);

            Airport departureAirport = Airport.getAirportByIata(leg.departureAirportIata);
            if (departureAirport != null) {
                desc2.setText(departureAirport.city + ", " + departureAirport.name);
            } else {
                desc2.setText("");
            }

            Airport arrivalAirport = Airport.getAirportByIata(leg.arrivalAirportIata);
            if (arrivalAirport != null) {
                desc3.setText(arrivalAirport.city + ", " + arrivalAirport.name);
            } else {
                desc3.setText("");
            }

            term1.setText(leg.departureTerminal);
            term2.setText(leg.arrivalTerminal);

            return view;
        }
    }

    private class AddFlightConnectionTask extends SimpleAsyncTask<Object, Void, Boolean> {
        private FlightConnection flight;
        private String eventNotes;

        public AddFlightConnectionTask(FlightConnection connection, String eventNotes) {
            super(FlightConnectionResultFragment.this, true);
            this.flight = connection;
            this.eventNotes = eventNotes;
        }

        @Override
        protected Boolean doInBackground() throws Exception {
            AddTripCmdBatchPost parser = new AddTripCmdBatchPost();
            // The connection is turned into a JSON array of events and sent under the
            // "flightConnection" key in one batch.
            JSONArray flight = JSONTripEditUtils.getJsonEventsFlightConnection(this.flight, eventNotes, getActivity());
            JSONObject trips = new JSONObject();
            trips.put("flightConnection", flight);
            return parser.addTrips(trips).isOk();
        }

        @Override
        protected void onPostExecute(Boolean result, Fragment fragment, Activity activity) {
            // The null check guards the unboxing of the task result.
            if (result != null && result) {
                if (callback != null) {
                    if (editEvent != null) {
                        callback.replaceEvent(editEvent);
                    } else {
                        callback.onItineraryRequestUpdate(true);
                    }
                }
            }
        }
    }

    private void setupMapIfNeed() {
        if (mapContainer != null) {
            // The map is only built in single-pane layouts; in dual pane the container is hidden.
            if (!Utils.isDualPane()) {
                try {
                    mapFrag = TLMapFragment.newInstance(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            map = googleMap;
                            // mapHelper exists only once the map is ready; updateView checks map
                            // before using it.
                            mapHelper = new MapHelper(getActivity(), FlightConnectionResultFragment.this, mapContainer, map, mapFrag.getView(), ((MainActivity) getActivity()).getMapMenu(), false);
                            if (connection != null) {
                                mapHelper.showPolyline(new ArrayList<>(connection.getAirports(getActivity())), -0.3f);
                            }

                        }
                    });

                    getChildFragmentManager().beginTransaction().replace(R.id.map_container, mapFrag).commit();
                } catch (Exception e) {
                    // If the map fragment cannot be set up, the error is logged and the back stack
                    // is popped to the event list entry, leaving this screen.
                    Log.e(TAG, "setupMapIfNeeded", e);
                    getFragmentManager().popBackStack(MainActivity.STACK_EVENT_LIST, 0);
                }
            } else {
                mapContainer.setVisibility(View.GONE);
            }
        }
    }
}
