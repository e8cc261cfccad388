/*
 * Lets the user add a flight to an itinerary in one of three modes: a route search between two
 * airports, a lookup by airline code and flight number, or manual entry of airports, times and an
 * optional airline and number. Arguments from newInstance preset the mode, the search time and the
 * airports, taken from a neighbouring event, a geocoded address or an event being edited. The
 * nested ViewHolder builds and refreshes every widget from the shared DataModel. Airport and
 * airline fields autocomplete from two local SQLite databases opened in onStart. The search button
 * starts the task for the checked mode, and results go back to MainActivity.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.model.AddEventData;
import com.selretec.travelloadv3.model.Airline;
import com.selretec.travelloadv3.model.Airport;
import com.selretec.travelloadv3.model.FlightConnection;
import com.selretec.travelloadv3.model.TLData;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.parser.AddTripCmdBatchPost;
import com.selretec.travelloadv3.parser.FlightSearchParser;
import com.selretec.travelloadv3.parser.TLErrorException;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.GeocoderHelperTask;
import com.selretec.travelloadv3.utils.JSONTripEditUtils;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.UiAsyncTask;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.ClearableEditText;
import com.selretec.travelloadv3.views.DatePickerFragment;
import com.selretec.travelloadv3.views.EventAddable;
import com.selretec.travelloadv3.views.TimePickerDialogFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps its state in model, which survives view re-creation because initArguments only fills it
 * while it is null. The hosting activity must implement FragmentCallback, and it is cast to
 * MainActivity for navigation and pickers.
 */
public class FlightSearchFragment extends Fragment implements EventAddable, OnBackPressedListener {

    /**
     * Values for the argAddFlightBy argument of newInstance. initArguments checks only for the
     * number and manual values, so any other string, including ARG_ADD_FLIGHT_CONNECTION, opens
     * the route search.
     */
    public static final String ARG_ADD_FLIGHT_CONNECTION = "arg_add_flight_connection";
    public static final String ARG_ADD_FLIGHT_NUMBER = "arg_add_flight_number";
    public static final String ARG_ADD_FLIGHT_MANUAL = "arg_add_flight_manual";

    private static final String TAG = FlightSearchFragment.class.getName();

    /**
     * Bundle keys used only by this class. The event data and edit event keys are written as
     * literals in both newInstance and initArguments, so renaming them means changing both places.
     */
    private static final String ARG_ADD_FLIGHT_BY = "arg_add_flight_by";
    private static final String ARG_PREFILL_DATA = "arg_prefill_data";

    /**
     * Created together with the fragment, but its widget fields stay null until findViews runs,
     * which is why onCreateView calls findViews first.
     */
    ViewHolder viewHolder = new ViewHolder();
    DataModel model = null;

    /**
     * Both are read from the arguments once, on the first initArguments call. A non-null editEvent
     * makes the tasks replace that event instead of adding a new one.
     */
    private AddEventData eventData;
    private TLEvent editEvent;

    private Airport.DBHelper airportDbHelper;
    private SQLiteDatabase airportDB;
    private Airline.DBHelper airlineDbHelper;
    private SQLiteDatabase airlineDB;
    /**
     * Holds the cursor behind each airport field's current suggestion adapter, keyed by field.
     * matchAirport closes the old cursor only after the field has its new adapter.
     */
    private final Map<ClearableEditText, Cursor> airportCursors = new HashMap<ClearableEditText, Cursor>();
    /**
     * Cursor behind the airline field's current suggestion adapter, swapped the same way by
     * matchAirline.
     */
    private Cursor airlineCursor;

    /**
     * Android recreates fragments through this public no-argument constructor, so every input has
     * to travel in the arguments set by newInstance.
     */
    public FlightSearchFragment() {
    }

    /**
     * All four values go into the argument Bundle. argAddFlightBy must be non-null, since
     * initArguments calls equals on it. prefill is the DataModel passed when the no-results dialog
     * reopens this fragment in manual mode.
     */
    public static FlightSearchFragment newInstance(AddEventData eventData, TLEvent editEvent, DataModel prefill, String argAddFlightBy) {
        FlightSearchFragment fragment = new FlightSearchFragment();

        Bundle args = new Bundle();
        args.putSerializable("event_data", eventData);
        args.putSerializable("edit_event", editEvent);
        args.putString(ARG_ADD_FLIGHT_BY, argAddFlightBy);
        args.putSerializable(ARG_PREFILL_DATA, prefill);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters. findViews comes first, and initViews attaches the listeners before
        // initArguments clicks a radio button and sets field texts. The final updateViews then
        // refreshes visibility, dates and times from the model that initArguments filled.
        View view = inflater.inflate(R.layout.fragment_flight_search, null);
        viewHolder.findViews(view);
        viewHolder.initViews();
        initArguments();
        viewHolder.updateViews();

        return view;
    }

    /**
     * Fills model, the mode and the airports from the arguments. Each part is guarded by a null
     * check on its field, so a later onCreateView of the same instance keeps the earlier model,
     * event data and edit event, and the user's changes are not overwritten. Only the mode click
     * and the tracking call run again.
     */
    private void initArguments() {
        if (getArguments() != null) {

            // A prefill coming from the no-results dialog carries both IATA codes. They are copied
            // into the manual airport fields, whose text watchers are already attached by
            // initViews.
            if (model == null) {
                model = (DataModel) getArguments().getSerializable(ARG_PREFILL_DATA);
                if (model == null) {
                    model = new DataModel();
                } else {
                    viewHolder.manualDepartureAirport.setText(model.depIata);
                    viewHolder.manualArrivalAirport.setText(model.arrIata);
                }
            }

            // performClick checks the radio button, which fires the unchecked-change listener from
            // initViews. The tabs are hidden in findViews, so these clicks are the only way the
            // mode gets chosen.
            if (getArguments().getString(ARG_ADD_FLIGHT_BY).equals(ARG_ADD_FLIGHT_NUMBER)) {
                viewHolder.radioFlightNumber.performClick();
                TLApplication.track("Plan_Flight_Number");
            } else if (getArguments().getString(ARG_ADD_FLIGHT_BY).equals(ARG_ADD_FLIGHT_MANUAL)) {
                viewHolder.radioFlightManual.performClick();
                TLApplication.track("Plan_Flight_Manual");
            } else {
                TLApplication.track("Flight_Connection_Search_Mask");
            }

            if (eventData == null) {
                eventData = (AddEventData) getArguments().getSerializable("event_data");

                if (eventData != null) {
                    // isAddBefore picks the direction. Adding before the event searches by arrival
                    // time against the event's start; adding after searches by departure time from
                    // its end.
                    model.isArrival = eventData.isAddBefore();

                    // With an address, the search starts at the current time, and only the
                    // departure airport is derived, either from stored coordinates or by geocoding
                    // the address.
                    if (eventData.address != null) {
                        model.calendar.setTime(new Date());

                        // A latitude of exactly 0 counts as no stored coordinates, so the address
                        // is geocoded instead.
                        if (eventData.latitude != 0) {

                            getClosestIata(true, eventData.latitude, eventData.longitude);
                        } else {
                            GeocoderHelperTask geocoder = new GeocoderHelperTask(eventData.address, 1) {
                                @Override
                                protected void onPostExecute(List<Address> addresses) {
                                    // The closest airport is set only when the first result has
                                    // both a latitude and a longitude; otherwise the departure
                                    // field stays empty.
                                    if (!addresses.isEmpty() && addresses.get(0) != null) {
                                        if (addresses.get(0).hasLatitude() && addresses.get(0).hasLongitude()) {
                                            getClosestIata(true, addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
                                        }

                                    }
                                }
                            };

                            geocoder.execute();
                        }
                    } else {
                        // Without an address, the time comes from the reference event: its start
                        // for an arrival search, its end for a departure search.
                        if (model.isArrival) {
                            model.calendar.setTime(eventData.event.getStartDate());
                        } else {
                            model.calendar.setTime(eventData.event.getEndDate());
                        }

                        // The flight sits between departureEvent and arrivalEvent. Before the
                        // reference event it runs from the previous event to the reference; after
                        // it, from the reference to the next event. A null neighbour leaves that
                        // airport empty.
                        TLEvent departureEvent, arrivalEvent;

                        if (model.isArrival) {
                            departureEvent = eventData.event.getPreviousEvent();
                            arrivalEvent = eventData.event;
                        } else {
                            departureEvent = eventData.event;
                            arrivalEvent = eventData.event.getNextEvent();
                        }

                        if (departureEvent != null) {
                            // A stored aac value is used as the code directly. setIata runs before
                            // setText because the text watcher only sets a code when the text is
                            // exactly three characters long.
                            if (departureEvent.aac != null && !departureEvent.aac.isEmpty()) {
                                setIata(departureEvent.aac, true);
                                viewHolder.depAirport.getEditText().setText(departureEvent.aac);
                            } else {
                                // Without a code, the airport nearest to the previous event's
                                // arrival location becomes the departure airport.
                                LatLng departureLocation = departureEvent.getArrivalLocation();
                                if (departureLocation != null) {
                                    getClosestIata(true, departureLocation.latitude, departureLocation.longitude);
                                }
                            }
                        }

                        if (arrivalEvent != null) {
                            // Mirrors the departure side for the arrival airport: the next event's
                            // dac if set, otherwise the airport nearest its departure location.
                            if (arrivalEvent.dac != null && !arrivalEvent.dac.isEmpty()) {
                                setIata(arrivalEvent.dac, false);
                                viewHolder.arrAirport.getEditText().setText(arrivalEvent.dac);
                            } else {
                                LatLng arrivalLocation = arrivalEvent.getDepartureLocation();
                                if (arrivalLocation != null) {
                                    getClosestIata(false, arrivalLocation.latitude, arrivalLocation.longitude);
                                }
                            }
                        }
                    }
                }
            }

            // Editing a flight fills both the search fields and the manual fields from the open
            // and close events, with texts shaped like "ABC - name". These texts are longer than
            // three characters, so the explicit setIata calls are what set the codes.
            if (editEvent == null) {

                editEvent = (TLEvent) getArguments().getSerializable("edit_event");
                if (editEvent != null) {
                    TLEvent openEvent = editEvent.getOpenEvent();
                    TLEvent closeEvent = editEvent.getCloseEvent();

                    model.calendar.setTime(openEvent.getDepartureDate());

                    setIata(openEvent.dac, true);
                    setIata(closeEvent.aac, false);

                    String departure = openEvent.dac + " - " + openEvent.dlo;
                    String arrival = closeEvent.aac + " - " + closeEvent.alo;

                    viewHolder.depAirport.getEditText().setText(departure);
                    viewHolder.arrAirport.getEditText().setText(arrival);

                    viewHolder.manualDepartureAirport.getEditText().setText(departure);
                    viewHolder.manualArrivalAirport.getEditText().setText(arrival);

                    // The manual calendars take the edited event's own departure and arrival
                    // dates, while model.calendar takes the open event's departure date.
                    model.manualDepartureCalendar.setTime(editEvent.getDepartureDate());
                    model.manualArrivalCalendar.setTime(editEvent.getArrivalDate());

                    TLData flightData = editEvent.getComponent().getData("flight");
                    if (flightData != null && flightData.val != null) {
                        // Matches two characters, a space, optional digits, an optional space and
                        // a name in parentheses. "AB 123 (Some Airline)" gives code AB, number 123
                        // and name Some Airline. "AB (Some Airline)" also matches with no number,
                        // and then the flight number field is left as it is.
                        Pattern p = Pattern.compile("(..) (\\d+)? ?\\((.+)\\)");
                        Matcher m = p.matcher(flightData.val);
                        if (m.matches()) {
                            model.airlineIataCode = m.group(1);
                            model.manualAirlineFullName = m.group(3);

                            viewHolder.airline.setText(m.group(3) + " (" + m.group(1) + ")");
                            if (m.group(2) != null) {
                                viewHolder.flightNumber.setText(m.group(2));
                            }
                        } else {
                            // A value made only of digits, such as "123", is taken as a bare
                            // flight number with no airline.
                            if (flightData.val.matches("\\d+")) {
                                viewHolder.flightNumber.setText(flightData.val);
                            }
                        }
                    }

                    TLData notesData = editEvent.getComponent().getData("notes");
                    if (notesData != null && notesData.val != null) {
                        viewHolder.notes.setText(notesData.val);
                    }
                }
            }
        }
    }

    /**
     * Scans every airport from Airport.getAirports and keeps the one with the smallest sum of
     * squared latitude and longitude differences, in degrees. No square root is needed because
     * only the ordering counts. For a point at (1, 1), an airport at (0, 0) scores 2 and one at
     * (1, 3) scores 4, so the first one wins. The list must be non-empty, since its first element
     * is the starting candidate.
     */
    private void getClosestIata(boolean departure, double latitude, double longitude) {
        ArrayList<Airport> airports = Airport.getAirports(null);
        Airport closestAirport = airports.get(0);
        double minDistance = Double.MAX_VALUE;
        for (Airport airport : airports) {
            double distance = (latitude - airport.lat) * (latitude - airport.lat) + (longitude - airport.lon) * (longitude - airport.lon);
            // The strict comparison keeps the earlier airport when two are equally close.
            if (minDistance > distance) {
                minDistance = distance;
                closestAirport = airport;
            }
        }

        // The code is stored before the text is set, because the "code - name" text is longer than
        // three characters and the watcher would not set it.
        setIata(closestAirport.iata, departure);
        if (departure) {
            viewHolder.depAirport.getEditText().setText(closestAirport.iata + " - " + closestAirport.name);
        } else {
            viewHolder.arrAirport.getEditText().setText(closestAirport.iata + " - " + closestAirport.name);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof FragmentCallback)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }

    @Override
    public void onStart() {
        // On first creation this runs after onCreateView. Field texts set during initArguments
        // therefore reach matchAirport while airportDB is still null, and they produce no
        // suggestions at that point. openDB leaves an already opened database alone.
        openDB();
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // Each helper is closed only if openDB created it.
        if (airportDbHelper != null) {
            airportDbHelper.close();
        }
        if (airlineDbHelper != null) {
            airlineDbHelper.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The calendar menu item edits the search date. The call still falls through to super,
        // whose result is returned.
        switch (item.getItemId()) {
            case R.id.menu_calendar:
                showDatePicker(model.calendar);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The two databases open independently, each with createDatabase before openDataBase. A
     * failure is only logged and leaves that field null, and then matchAirport or matchAirline
     * skip their queries.
     */
    private void openDB() {
        if (airportDB == null) {
            try {
                airportDbHelper = new Airport.DBHelper();

                airportDbHelper.createDatabase();

                airportDB = airportDbHelper.openDataBase();

            } catch (Exception e) {
                Log.e(TAG, "openDB", e);
            }
        }

        if (airlineDB == null) {
            try {

                airlineDbHelper = new Airline.DBHelper(TLApplication.getAppContext());

                airlineDbHelper.createDatabase();

                airlineDB = airlineDbHelper.openDataBase();

            } catch (Exception e) {
                Log.e(TAG, "openDB", e);
            }
        }
    }

    /**
     * Runs on every text change of an airport field. A non-empty cursor replaces the field's
     * suggestion adapter; an empty cursor is closed at once and the previous adapter stays.
     * Separately from the database, any trimmed text of exactly three characters, such as "abc",
     * becomes that side's code even if no airport matches it.
     */
    private void matchAirport(ClearableEditText editText, String name, boolean departure) {
        if (airportDB != null) {
            Cursor c = Airport.getAirportsCursor(airportDB, name);

            if (c.getCount() > 0) {
                // Two columns are mapped to the two-line layout, but the ViewBinder below fills
                // both lines itself: line one from columns 0 and 1, line two from columns 2 and 3.
                SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, c, new String[]{
                        "name", "_id"},
                        new int[]{android.R.id.text1, android.R.id.text2}, 0) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);

                        TextView tv = (TextView) view.findViewById(android.R.id.text1);
                        tv.setTextSize(16);

                        return view;
                    }
                };

                adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

                    @Override
                    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                        if (view.getId() == android.R.id.text1) {
                            TextView tv = (TextView) view;
                            tv.setText(cursor.getString(0) + " - " + cursor.getString(1));
                        }
                        if (view.getId() == android.R.id.text2) {
                            TextView tv = (TextView) view;
                            tv.setText(cursor.getString(2) + ", " + cursor.getString(3));
                        }

                        // Returning true tells SimpleCursorAdapter that the view is already bound,
                        // so its default binding of the mapped columns is skipped.
                        return true;
                    }
                });

                // Sets the text placed in the field when a suggestion is picked: "code - name"
                // from columns 0 and 1, the same shape that initArguments writes.
                adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {

                    @Override
                    public CharSequence convertToString(Cursor cursor) {
                        return cursor.getString(0) + " - " + cursor.getString(1);
                    }
                });

                editText.setAdapter(adapter);
                // put returns the cursor the field held before. That cursor is closed after the
                // new adapter is set, and left alone if it is the same cursor.
                Cursor oldCursor = airportCursors.put(editText, c);
                if (oldCursor != null && oldCursor != c) {
                    oldCursor.close();
                }
            } else {
                c.close();
            }
        }

        if (name.length() == 3) {
            setIata(name, departure);
        }
    }

    /**
     * Keeps the first three characters as the code, or clears it when the text is shorter. "ABC -
     * Some Airport" gives "ABC", while "AB" gives null, which isValidAirports then reports as a
     * missing airport. Case is kept here; AddFlightManualTask upper-cases the codes when it sends
     * them.
     */
    private void setIata(String iata, boolean departure) {
        if (departure) {
            model.depIata = iata.length() >= 3 ? iata.substring(0, 3) : null;
        } else {
            model.arrIata = iata.length() >= 3 ? iata.substring(0, 3) : null;
        }
    }

    private void closeKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) TLApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Only the year, month and day of the given calendar change, and its time of day is kept.
     * Callers pass a DataModel field, so the new date is already in the model when updateViews
     * redraws.
     */
    private void showDatePicker(final Calendar calendar) {
        Utils.hideKeyboard(getActivity(), getView());
        MainActivity activity = (MainActivity) getActivity();
        activity.showDatePicker(calendar, new DatePickerFragment.OnDateChangeListener() {

            @Override
            public void onSelectedDayChange(int year, int month, int day) {
                calendar.set(year, month, day);
                viewHolder.updateViews();
            }
        });
    }

    /**
     * Serves both roles for an airport field: text changes feed matchAirport, and a picked
     * suggestion sets the code. initViews creates separate instances for the watcher and the click
     * listener, with the same field and the same direction flag.
     */
    private final class AirportEditTextListener implements TextWatcher, AdapterView.OnItemClickListener {
        ClearableEditText editText;
        boolean departure;

        public AirportEditTextListener(ClearableEditText editText, boolean departure) {
            this.editText = editText;
            this.departure = departure;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            matchAirport(editText, s.toString().trim(), departure);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            // getItemAtPosition returns the adapter's cursor, which is moved to the clicked row
            // before column 0 is read as the code.
            Cursor c = (Cursor) arg0.getItemAtPosition(arg2);
            c.moveToPosition(arg2);
            setIata(c.getString(0), departure);

            closeKeyboard(editText.getEditText());
        }
    }

    /**
     * Looks up route connections for model.depIata, model.arrIata and model.calendar in the
     * background, then hands the filtered list to MainActivity, or offers manual entry when the
     * list is empty.
     */
    private class FlightSearchTask extends UiAsyncTask<Void, Void, ArrayList<FlightConnection>> {

        public FlightSearchTask() {
            super(FlightSearchFragment.this, true);
        }

        @Override
        protected ArrayList<FlightConnection> doInBackground() throws Exception {

            ArrayList<FlightConnection> result = null;

            // If either code is missing, no request is sent and null is returned, which
            // onPostExecuteFinally ignores. The route-search button checks isValidAirports before
            // starting this task.
            if (model.depIata != null && model.arrIata != null) {
                // The time is formatted without seconds and passed to URLUtils.getSearchFlightUrl
                // together with both codes and the isArrival direction.
                String date = DateUtils.getURLDateTimeWithoutSeconds(model.calendar.getTime());
                FlightSearchParser parser = new FlightSearchParser(URLUtils.getSearchFlightUrl(model.depIata, model.arrIata, date, model.isArrival));

                result = parser.parseFlightConnections();

                // Walking backwards lets remove(i) run without shifting elements that have not
                // been visited yet. Connections without legs are kept.
                for (int i = result.size() - 1; i >= 0; i--) {
                    FlightConnection connection = result.get(i);
                    if (connection.legs.size() > 0) {
                        // An arrival search drops connections whose last leg lands after the
                        // chosen time. A departure search drops those whose first leg leaves
                        // before it. Both sides are compared to model.calendar, so a whole-day
                        // search at 00:00 keeps every departure of that day and later.
                        if (model.isArrival) {

                            if (connection.legs.get(connection.legs.size() - 1).getArrivalDate().after(model.calendar.getTime())) {
                                result.remove(i);
                            }
                        } else {

                            if (connection.legs.get(0).getDepartureDate().before(model.calendar.getTime())) {
                                result.remove(i);
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecuteFailure(Exception ex, boolean isContextValid, Fragment fragment, Activity activity) {
            // A server error with code "1004" whose message names 'dep' or 'arr' becomes a
            // mandatory-field error on that airport field, and handling stops there. Any other
            // failure goes to the base class.
            if (ex instanceof TLErrorException && isContextValid()) {
                TLErrorException exception = (TLErrorException) ex;

                if ("1004".equals(exception.getCode())) {
                    if (exception.getMessage().contains("'dep' not set or not")) {
                        viewHolder.depAirport.getEditText().setError(getString(R.string.mandatory_field));
                        return;
                    } else if (exception.getMessage().contains("'arr' not set or not")) {
                        viewHolder.arrAirport.getEditText().setError(getString(R.string.mandatory_field));
                        return;
                    }
                }
            }

            super.onPostExecuteFailure(ex, isContextValid, fragment, activity);
        }

        @Override
        protected void onPostExecuteFinally(ArrayList<FlightConnection> result, boolean isContextValid,
                                            Fragment fragment, Activity activity) {
            // An empty list asks whether to add the flight manually. A non-empty list goes to the
            // timetable screen together with the direction, the edited event and the notes.
            if (result != null && isContextValid) {

                if (result.isEmpty()) {
                    showAddFlightManuallyDialog();
                } else {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.openFlightConnectionTimeTable(result, model.isArrival, editEvent, viewHolder.notes.getText().toString());
                }
            }
        }

        /**
         * Answering yes opens a new FlightSearchFragment in manual mode, prefilled through
         * ARG_PREFILL_DATA; answering no only closes the dialog.
         */
        private void showAddFlightManuallyDialog() {
            final MainActivity main = (MainActivity) getActivity();

            AlertDialog.Builder dialog = new AlertDialog.Builder(main);
            dialog.setTitle(R.string.attention);
            dialog.setMessage(R.string.flight_connection_not_found);
            dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The new model takes both codes and uses the search calendar as the manual
                    // departure time; it is the same Calendar object, not a copy. Its manual
                    // arrival keeps the constructor default of two hours after the default start,
                    // and updateDate moves it up to the departure whenever it is earlier.
                    DataModel model = new DataModel();
                    model.depIata = FlightSearchFragment.this.model.depIata;
                    model.arrIata = FlightSearchFragment.this.model.arrIata;
                    model.manualDepartureCalendar = FlightSearchFragment.this.model.calendar;

                    main.openFlightSearch(null, null, model, FlightSearchFragment.ARG_ADD_FLIGHT_MANUAL);
                }
            });
            dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = dialog.create();
            alert.show();
        }
    }

    /**
     * Posts the manually entered flight as a JSON batch under the key "manualFlight". On success
     * it refreshes the edited event or the whole itinerary.
     */
    private class AddFlightManualTask extends UiAsyncTask<Object, Void, Boolean> {
        public AddFlightManualTask() {
            super(FlightSearchFragment.this, true);
        }

        @Override
        protected Boolean doInBackground() throws Exception {
            AddTripCmdBatchPost parser = new AddTripCmdBatchPost();

            // Both airport codes are upper-cased here and must be non-null, which the manual
            // button checks through isValidAirports before starting the task. The airline code and
            // name may be null for a flight with no airline.
            JSONArray events = JSONTripEditUtils.getJsonEventsFlightManual(getActivity(), model.depIata.toUpperCase(), model.arrIata.toUpperCase(), model.airlineIataCode, viewHolder.flightNumber.getText().toString(), model.manualAirlineFullName, model.manualDepartureCalendar.getTime(), model.manualArrivalCalendar.getTime(), viewHolder.notes.getText().toString());
            JSONObject trip = new JSONObject();
            trip.put("manualFlight", events);

            final AddTripCmdBatchPost.AddTripResult result = parser.addTrips(trip);
            // checkError runs before isOk, and the isOk value is the Boolean that
            // onPostExecuteFinally tests.
            result.checkError();

            return result.isOk();
        }

        @Override
        protected void onPostExecuteFailure(Exception ex, boolean isContextValid, Fragment fragment, Activity activity) {
            if (ex instanceof TLErrorException && isContextValid()) {
                TLErrorException exception = (TLErrorException) ex;

                // Server messages about the origin or destination airport are shown on the manual
                // airport fields; any other failure goes to the base class.
                if (exception.getMessage().contains("'from' not set or not") || exception.getMessage().contains("departure.airport.code has wrong type")) {
                    viewHolder.manualDepartureAirport.getEditText().setError(getString(R.string.mandatory_field));
                    return;
                } else if (exception.getMessage().contains("'to' not set or not") || exception.getMessage().contains("arrival.airport.code has wrong type")) {
                    viewHolder.manualArrivalAirport.getEditText().setError(getString(R.string.mandatory_field));
                    return;
                }
            }

            super.onPostExecuteFailure(ex, isContextValid, fragment, activity);
        }

        @Override
        protected void onPostExecuteFinally(Boolean result, boolean isContextValid, Fragment fragment, Activity activity) {
            // A null or false result leaves the screen unchanged.
            if (isContextValid && result != null && result) {
                MainActivity main = (MainActivity) getActivity();
                if (editEvent != null) {
                    main.replaceEvent(editEvent);
                } else {
                    main.onItineraryRequestUpdate(true);
                }
            }
        }
    }


    /**
     * Owns all widgets and the UI logic. findViews looks the widgets up, initViews wires the
     * listeners, and updateViews shows the group for the checked mode and then refreshes the
     * search button, dates and times from model.
     */
    class ViewHolder {
        private LinearLayout dateContainer;
        private ClearableEditText depAirport;
        private ClearableEditText arrAirport;
        private Button departureTimeButton;
        private Button arrivalTimeButton;
        private Button searchButton;
        private View radioGroupTabs;
        private ViewGroup dateButtonContainer;
        private TextView dateButtonText;
        private CheckBox wholeDayChecBox;
        private RadioButton radioFlightConnection;
        private RadioButton radioFlightNumber;
        private RadioButton radioFlightManual;
        private ViewGroup viewGroupFlightConnection;
        private ViewGroup viewGroupFlightNumber;
        private ViewGroup viewGroupFlightManual;
        private ClearableEditText airline;
        private EditText flightNumber;

        private ViewGroup manualDepartureDateButton;
        private TextView manualDepartureDateText;
        private Button manualDepartureTimeButton;
        private ClearableEditText manualDepartureAirport;
        private ViewGroup manualArrivalDateButton;
        private TextView manualArrivalDateText;
        private Button manualArrivalTimeButton;
        private ClearableEditText manualArrivalAirport;
        private EditText notes;

        /**
         * Also sets hints and edit ids on the clearable fields. Editor action 5 on the departure
         * field moves focus to the arrival field; 5 is the same code that initViews sets as that
         * field's IME option.
         */
        void findViews(View view) {
            depAirport = (ClearableEditText) view.findViewById(R.id.dep_airport);
            depAirport.setEditId(R.id.clearable2);
            depAirport.setHint(R.string.hint_depAirport);
            depAirport.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == 5) {
                        arrAirport.requestFocus();
                        return true;
                    }
                    return false;
                }
            });
            arrAirport = (ClearableEditText) view.findViewById(R.id.arr_airport);
            arrAirport.setEditId(R.id.clearable1);
            arrAirport.setHint(R.string.hint_arrAirport);
            arrAirport.getEditText().setImeOptions(6);
            dateContainer = (LinearLayout) view.findViewById(R.id.date_container);
            departureTimeButton = (Button) view.findViewById(R.id.button_dep_time);
            arrivalTimeButton = (Button) view.findViewById(R.id.button_arr_time);
            searchButton = (Button) view.findViewById(R.id.button_search);
            dateButtonContainer = (ViewGroup) view.findViewById(R.id.date_button_container);
            dateButtonText = (TextView) view.findViewById(R.id.date_button_text);
            wholeDayChecBox = (CheckBox) view.findViewById(R.id.whole_day);
            radioGroupTabs = view.findViewById(R.id.tabs);
            // The tabs stay hidden, so the mode comes only from the argAddFlightBy argument,
            // through performClick in initArguments.
            radioGroupTabs.setVisibility(View.GONE);
            radioFlightConnection = (RadioButton) view.findViewById(R.id.radio_flight_connection);
            radioFlightNumber = (RadioButton) view.findViewById(R.id.radio_flight_number);
            radioFlightManual = (RadioButton) view.findViewById(R.id.radio_flight_manual);
            viewGroupFlightConnection = (ViewGroup) view.findViewById(R.id.viewgroup_flight_connection);
            viewGroupFlightNumber = (ViewGroup) view.findViewById(R.id.viewgroup_flight_number);
            viewGroupFlightManual = (ViewGroup) view.findViewById(R.id.viewgroup_flight_manual);
            airline = (ClearableEditText) view.findViewById(R.id.airline);
            airline.setEditId(R.id.clearable3);
            airline.setHint(R.string.hint_airline);
            // Editor action 5 on the airline field moves focus to the flight number, matching the
            // IME option that initViews sets on this field.
            airline.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == 5) {
                        flightNumber.requestFocus();
                        return true;
                    }
                    return false;
                }
            });
            flightNumber = (EditText) view.findViewById(R.id.flightnumber);

            manualDepartureDateButton = (ViewGroup) view.findViewById(R.id.manual_dep_date_button_container);
            manualDepartureDateText = (TextView) view.findViewById(R.id.manual_dep_date_button_text);
            manualDepartureTimeButton = (Button) view.findViewById(R.id.button_manual_dep_time);
            manualDepartureAirport = (ClearableEditText) view.findViewById(R.id.manual_dep_airport);
            manualDepartureAirport.setEditId(R.id.clearable4);
            manualDepartureAirport.setHint(R.string.hint_depAirport);
            manualArrivalDateButton = (ViewGroup) view.findViewById(R.id.manual_arr_date_button_container);
            manualArrivalDateText = (TextView) view.findViewById(R.id.manual_arr_date_button_text);
            manualArrivalTimeButton = (Button) view.findViewById(R.id.button_manual_arr_time);
            manualArrivalAirport = (ClearableEditText) view.findViewById(R.id.manual_arr_airport);
            manualArrivalAirport.setEditId(R.id.clearable5);
            manualArrivalAirport.setHint(R.string.hint_arrAirport);
            notes = (EditText) view.findViewById(R.id.notes);

            TextView forwardHint = (TextView) view.findViewById(R.id.forward_hint);
            // The hint text embeds the forward mail string, and tapping it is handled by
            // Utils.OnForwardMailClickListener.
            forwardHint.setText(getString(R.string.add_event_forward_hint, getString(R.string.forward_mail)));
            forwardHint.setOnClickListener(new Utils.OnForwardMailClickListener(FlightSearchFragment.this));
        }

        public void initViews() {
            // Reacts only when a radio button becomes unchecked, and then reads which button is
            // checked now. A click that unchecks nothing refreshes nothing here, but onCreateView
            // calls updateViews after initArguments in any case.
            CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked == false) {
                        updateViews();
                    }
                }
            };
            radioFlightNumber.setOnCheckedChangeListener(checkedChangeListener);
            radioFlightConnection.setOnCheckedChangeListener(checkedChangeListener);
            radioFlightManual.setOnCheckedChangeListener(checkedChangeListener);

            dateContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDatePicker(model.calendar);
                }
            });

            dateButtonContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDatePicker(model.calendar);
                }
            });

            viewGroupFlightConnection.requestFocus();
            depAirport.getEditText().setImeOptions(5);
            // The watcher and the click listener are separate instances for the same field; true
            // marks the departure side.
            depAirport.getEditText().addTextChangedListener(new AirportEditTextListener(depAirport, true));
            depAirport.setOnItemClickListener(new AirportEditTextListener(depAirport, true));
            arrAirport.getEditText().setImeOptions(6);
            arrAirport.getEditText().addTextChangedListener(new AirportEditTextListener(arrAirport, false));
            arrAirport.setOnItemClickListener(new AirportEditTextListener(arrAirport, false));

            // Choosing a departure time first unchecks whole day, whose listener restores the
            // saved time and direction. It then forces a departure search and opens the picker on
            // model.calendar.
            departureTimeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    viewHolder.wholeDayChecBox.setChecked(false);
                    model.isArrival = false;
                    updateTime();
                    TimePickerDialogFragment tdf = TimePickerDialogFragment.newInstance(R.string.event_flight_departure, model.calendar);
                    tdf.setListener(new TimePickerDialogFragment.TimePickerDialogListener() {

                        @Override
                        public void onTimeChanged(Calendar cal) {
                            // The picked time is copied into model.calendar, so the model keeps
                            // its own Calendar object that the buttons read.
                            model.calendar.setTime(cal.getTime());
                            updateTime();
                        }
                    });
                    tdf.show(getFragmentManager(), "dep time picker");
                }
            });

            arrivalTimeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    viewHolder.wholeDayChecBox.setChecked(false);
                    model.isArrival = true;
                    updateTime();
                    TimePickerDialogFragment tdf = TimePickerDialogFragment.newInstance(R.string.event_flight_arrival, model.calendar);
                    tdf.setListener(new TimePickerDialogFragment.TimePickerDialogListener() {

                        @Override
                        public void onTimeChanged(Calendar cal) {
                            model.calendar.setTime(cal.getTime());
                            updateTime();
                        }
                    });
                    tdf.show(getFragmentManager(), "arr time picker");
                }
            });

            // Saves the current time and direction when checked, and restores both when unchecked.
            // The saved instant includes the date, so a date picked while whole day is on is
            // replaced by the saved one when whole day is turned off.
            wholeDayChecBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                Calendar originalValue = Calendar.getInstance();
                boolean originalIsArrival;

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        originalValue.setTime(model.calendar.getTime());
                        originalIsArrival = model.isArrival;
                        // A whole-day search starts at 00:00:00 of the chosen date and always
                        // searches by departure. Milliseconds are set to zero as well.
                        model.calendar.set(Calendar.HOUR_OF_DAY, 0);
                        model.calendar.set(Calendar.MINUTE, 0);
                        model.calendar.set(Calendar.SECOND, 0);
                        model.calendar.set(Calendar.MILLISECOND, 0);
                        model.isArrival = false;
                        updateTime();
                    } else {
                        model.calendar.setTime(originalValue.getTime());
                        model.isArrival = originalIsArrival;
                        updateTime();
                    }
                }
            });

            airline.getEditText().requestFocus();
            airline.getEditText().addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String name = s.toString().trim();
                    // Empty text does not query, so the last suggestion adapter stays in place.
                    if (name.toString().length() > 0) {
                        matchAirline(name);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            airline.getEditText().setImeOptions(5);
            // Following the query in matchAirline, column 1 is the name and column 2 the code.
            // Both are stored in the model so the number and manual handlers can use them.
            airline.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                        long arg3) {
                    try {
                        Cursor curser = (Cursor) arg0.getItemAtPosition(arg2);
                        curser.moveToPosition(arg2);
                        model.airlineIataCode = curser.getString(2);
                        model.manualAirlineFullName = curser.getString(1);
                        Utils.hideKeyboard(getActivity(), airline.getEditText());
                    } catch (Exception ex) {
                        Log.e(TAG, "onItemClick", ex);
                    }
                }
            });

            // The manual fields write the same depIata and arrIata as the search fields, so the
            // most recent edit in either pair decides the code.
            manualDepartureAirport.getEditText().setImeOptions(5);
            manualDepartureAirport.getEditText().addTextChangedListener(new AirportEditTextListener(manualDepartureAirport, true));
            manualDepartureAirport.setOnItemClickListener(new AirportEditTextListener(manualDepartureAirport, true));
            manualArrivalAirport.getEditText().setImeOptions(5);
            manualArrivalAirport.getEditText().addTextChangedListener(new AirportEditTextListener(manualArrivalAirport, false));
            manualArrivalAirport.setOnItemClickListener(new AirportEditTextListener(manualArrivalAirport, false));

            // The manual date buttons edit their own calendars and leave the search date
            // untouched.
            manualDepartureDateButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDatePicker(model.manualDepartureCalendar);
                }
            });

            manualArrivalDateButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDatePicker(model.manualArrivalCalendar);
                }
            });

            manualDepartureTimeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    TimePickerDialogFragment tdf = TimePickerDialogFragment.newInstance(R.string.event_flight_departure, model.manualDepartureCalendar);
                    tdf.setListener(new TimePickerDialogFragment.TimePickerDialogListener() {

                        @Override
                        public void onTimeChanged(Calendar cal) {
                            // updateTime also moves the manual arrival up to the departure when
                            // the new departure is later.
                            model.manualDepartureCalendar.setTime(cal.getTime());
                            updateTime();
                        }
                    });
                    tdf.show(getFragmentManager(), "man dep time picker");
                }
            });

            manualArrivalTimeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    TimePickerDialogFragment tdf = TimePickerDialogFragment.newInstance(R.string.event_flight_arrival, model.manualArrivalCalendar);
                    tdf.setListener(new TimePickerDialogFragment.TimePickerDialogListener() {

                        @Override
                        public void onTimeChanged(Calendar cal) {
                            model.manualArrivalCalendar.setTime(cal.getTime());
                            updateTime();
                        }
                    });
                    tdf.show(getFragmentManager(), "man arr time picker");
                }
            });
        }

        /**
         * Manual mode hides the search date button and shows both the flight-number group, used
         * for the optional airline and number, and the manual group; its hints are rewritten to
         * mark those fields optional.
         */
        void updateViews() {
            if (radioFlightConnection.isChecked()) {
                dateButtonContainer.setVisibility(View.VISIBLE);

                viewGroupFlightConnection.setVisibility(View.VISIBLE);
                viewGroupFlightNumber.setVisibility(View.GONE);
                viewGroupFlightManual.setVisibility(View.GONE);
            } else if (radioFlightNumber.isChecked()) {
                dateButtonContainer.setVisibility(View.VISIBLE);

                viewGroupFlightConnection.setVisibility(View.GONE);
                viewGroupFlightNumber.setVisibility(View.VISIBLE);
                viewGroupFlightManual.setVisibility(View.GONE);

                airline.setHint(R.string.hint_airline);
                flightNumber.setHint(R.string.hint_number);
            } else if (radioFlightManual.isChecked()) {
                dateButtonContainer.setVisibility(View.GONE);

                viewGroupFlightConnection.setVisibility(View.GONE);
                viewGroupFlightNumber.setVisibility(View.VISIBLE);
                viewGroupFlightManual.setVisibility(View.VISIBLE);

                airline.setHint(getString(R.string.hint_airline) + " (" + getString(R.string.optional) + ")");
                flightNumber.setHint(getString(R.string.hint_number) + " (" + getString(R.string.optional) + ")");
            }

            updateSearchButton();
            updateDate();
            updateTime();
        }

        /**
         * Replaces the button's click listener on every call, so only the handler for the current
         * mode is active.
         */
        private void updateSearchButton() {
            if (radioFlightConnection.isChecked()) {
                searchButton.setText(R.string.search);
                searchButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (isValidAirports()) {
                            Utils.hideKeyboard(getActivity(), v);
                            new FlightSearchTask().execute();
                        }
                    }
                });
            } else if (radioFlightNumber.isChecked()) {
                searchButton.setText(R.string.search);
                searchButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Utils.hideKeyboard(getActivity(), FlightSearchFragment.this.getView());

                        if (isValidViews()) {
                            // If nothing was picked, or the field holds at most two characters,
                            // the typed text becomes the code. A longer text keeps the code from
                            // the last picked suggestion. Typing "ab" gives "ab", which
                            // isValidAirlineIata accepts in either case.
                            String iata = airline.getText().toString();
                            if (model.airlineIataCode == null || iata.length() <= 2) {
                                model.airlineIataCode = iata;
                            }
                            if (isValidAirlineIata() && isValidFlightNumber()) {
                                // The airline and number checks run only after isValidViews
                                // passes. The lookup receives the code, the number, the search
                                // time, the notes and the edited event.
                                new FlightNumberResultFragment.FlightSearch(FlightSearchFragment.this, model.airlineIataCode,
                                        flightNumber.getText().toString(), model.calendar.getTime(), viewHolder.notes.getText().toString(),
                                        editEvent).execute();
                            }
                        }
                    }

                    // Checks both fields before returning, so both can show an error after a
                    // single press.
                    private boolean isValidViews() {
                        boolean valid = true;

                        if (airline.getText().toString().trim().isEmpty()) {
                            airline.getEditText().setError(getString(R.string.mandatory_field));
                            valid = false;
                        }

                        if (flightNumber.getText().toString().trim().isEmpty()) {
                            flightNumber.setError(getString(R.string.mandatory_field));
                            valid = false;
                        }

                        return valid;
                    }
                });
            } else if (radioFlightManual.isChecked()) {
                searchButton.setText(R.string.itin_add_flight);
                searchButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Utils.hideKeyboard(getActivity(), FlightSearchFragment.this.getView());

                        // A two-character text becomes the code and drops any picked name. Empty
                        // text clears both, because the airline is optional in this mode. Any
                        // other text keeps the earlier pick, or becomes the code if nothing was
                        // picked.
                        String iata = airline.getText().toString();
                        if (model.airlineIataCode == null || iata.length() == 2) {
                            model.airlineIataCode = iata;
                            model.manualAirlineFullName = null;
                        }
                        if (iata.equals("")) {
                            model.airlineIataCode = null;
                            model.manualAirlineFullName = null;
                        }

                        // The chain stops at the first failure: with a missing airport, the
                        // airline and number checks do not run and show no errors. A null airline
                        // code skips the airline check.
                        boolean valid = isValidAirports();
                        valid = valid && (model.airlineIataCode == null || isValidAirlineIata()) ? true : false;
                        valid = valid && isValidFlightNumber() ? true : false;

                        if (valid) {
                            TLApplication.track("Add_Flight");
                            new AddFlightManualTask().execute();
                        }
                    }
                });
            }
        }

        /**
         * Marks the search field and the manual field of a missing side together, since both pairs
         * share the same code.
         */
        private boolean isValidAirports() {
            boolean result = true;

            if (model.depIata == null) {
                depAirport.getEditText().setError(getString(R.string.mandatory_field));
                manualDepartureAirport.getEditText().setError(getString(R.string.mandatory_field));
                result = false;
            }

            if (model.arrIata == null) {
                arrAirport.getEditText().setError(getString(R.string.mandatory_field));
                manualArrivalAirport.getEditText().setError(getString(R.string.mandatory_field));
                result = false;
            }

            return result;
        }

        /**
         * Requires exactly two letters or digits, in either case: "A1" passes, while "ABC" and
         * "A-" fail. Callers make sure the code is non-null before calling.
         */
        private boolean isValidAirlineIata() {
            boolean valid = true;

            if (!model.airlineIataCode.matches("[a-zA-Z\\d]{2}")) {
                valid = false;
                airline.getEditText().setError(getString(R.string.flight_number_err_iata));
            }

            return valid;
        }

        /**
         * In number mode, "12345" passes while "" and "123456" fail; in manual mode, "" also
         * passes. With the route search checked both halves are true, so the result would be
         * false, but the route-search handler does not call this method.
         */
        private boolean isValidFlightNumber() {
            boolean valid = true;
            String numberStr = viewHolder.flightNumber.getText().toString();
            // the number is required for a flight number search and optional for a manual flight
            if ((!radioFlightNumber.isChecked() || !numberStr.matches("\\d{1,5}")) &&
                    (!radioFlightManual.isChecked() || !numberStr.isEmpty() && !numberStr.matches("\\d{1,5}"))) {
                valid = false;
                flightNumber.setError(getString(R.string.flight_number_err_number));
            }

            return valid;
        }

        /**
         * Shows the search date in three places. Before showing the manual dates, it moves the
         * manual arrival up to the manual departure when it is earlier: a departure at 14:00 and
         * an arrival at 12:00 on the same day become 14:00 and 14:00.
         */
        private void updateDate() {
            TextView tv = (TextView) dateContainer.findViewById(R.id.date_header_title);
            tv.setText(DateUtils.getWeekdayString(model.calendar.getTime()));

            tv = (TextView) dateContainer.findViewById(R.id.date_header_title_right);
            tv.setText(DateUtils.getDateString(model.calendar.getTime()));

            dateButtonText.setText(DateUtils.getWeekdayDateString(model.calendar.getTime()));

            if (model.manualDepartureCalendar.after(model.manualArrivalCalendar)) {
                model.manualArrivalCalendar.setTime(model.manualDepartureCalendar.getTime());
            }

            manualDepartureDateText.setText(DateUtils.getWeekdayDateString(model.manualDepartureCalendar.getTime()));
            manualArrivalDateText.setText(DateUtils.getWeekdayDateString(model.manualArrivalCalendar.getTime()));
        }

        /**
         * With whole day checked, the buttons show the saved midnight and 23:59 of the same day as
         * the search window. Otherwise only the side that matches isArrival shows a time, and the
         * other side shows the no-time text.
         */
        private void updateTime() {
            if (viewHolder.wholeDayChecBox.isChecked()) {
                Calendar endOfDay = Calendar.getInstance();
                endOfDay.setTime(model.calendar.getTime());
                endOfDay.set(Calendar.HOUR_OF_DAY, 23);
                endOfDay.set(Calendar.MINUTE, 59);
                departureTimeButton.setText(DateUtils.getTimeFromDate(model.calendar.getTime()));
                arrivalTimeButton.setText(DateUtils.getTimeFromDate(endOfDay.getTime()));
            } else if (model.isArrival) {
                departureTimeButton.setText(R.string.no_time);
                arrivalTimeButton.setText(DateUtils.getTimeFromDate(model.calendar.getTime()));
            } else {
                departureTimeButton.setText(DateUtils.getTimeFromDate(model.calendar.getTime()));
                arrivalTimeButton.setText(R.string.no_time);
            }

            // The colour follows the text shown: the no-time text is black and a real time uses
            // the main colour.
            if (departureTimeButton.getText().toString().equals(getString(R.string.no_time))) {
                departureTimeButton.setTextColor(Utils.getColor(R.color.black));
            } else {
                departureTimeButton.setTextColor(Utils.getColor(R.color.main));
            }

            if (arrivalTimeButton.getText().toString().equals(getString(R.string.no_time))) {
                arrivalTimeButton.setTextColor(Utils.getColor(R.color.black));
            } else {
                arrivalTimeButton.setTextColor(Utils.getColor(R.color.main));
            }

            // Applies the same clamp as updateDate, because the time pickers call only this
            // method.
            if (model.manualDepartureCalendar.after(model.manualArrivalCalendar)) {
                model.manualArrivalCalendar.setTime(model.manualDepartureCalendar.getTime());
            }

            manualDepartureTimeButton.setText(DateUtils.getTimeFromDate(model.manualDepartureCalendar.getTime()));
            manualArrivalTimeButton.setText(DateUtils.getTimeFromDate(model.manualArrivalCalendar.getTime()));
        }
    }

    /**
     * Finds airlines whose name or code starts with or contains the typed text. The sort puts an
     * exact code match first, then names that start with the text: typing "ab" gives the patterns
     * "ab%" and "%ab%" and ranks rows with code 'AB' ahead. The WHERE values are bound as
     * arguments, and the sort values go through sqlEscapeString.
     */
    private void matchAirline(String name) {

        try {

            if (airlineDB != null) {

                String prefixPattern = name + "%";
                String containsPattern = "%" + name + "%";

                Cursor cursor = airlineDB.query(Airline.Columns.TABLE_NAME, new String[]{"rowid _id",
                                Airline.Columns.NAME, Airline.Columns.IATA},
                        Airline.Columns.NAME + " like ? OR " +
                                Airline.Columns.NAME + " like ? OR " +
                                Airline.Columns.IATA + " like ? OR " +
                                Airline.Columns.IATA + " like ?",
                        new String[]{prefixPattern, containsPattern, prefixPattern, containsPattern}, null, null,
                        // sort by iata and name to better match
                        Airline.Columns.IATA + " = " + DatabaseUtils.sqlEscapeString(name).toUpperCase() + " DESC, " +
                                Airline.Columns.NAME + " like " + DatabaseUtils.sqlEscapeString(prefixPattern) + " DESC");

                if (cursor.getCount() > 0) {
                    // Only the name column is mapped to the single-line layout. The ViewBinder
                    // writes "name (code)" from columns 1 and 2, and the converter puts that same
                    // text into the field when a row is picked.
                    SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
                            android.R.layout.simple_list_item_1,
                            cursor, new String[]{Airline.Columns.NAME, Airline.Columns.IATA},
                            new int[]{android.R.id.text1},
                            0);

                    adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

                        @Override
                        public boolean setViewValue(View view, Cursor cursor,
                                                    int columnIndex) {
                            TextView tv = (TextView) view;
                            tv.setText(cursor.getString(1) + " (" + cursor.getString(2) + ")");
                            return true;
                        }
                    });

                    adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {

                        @Override
                        public CharSequence convertToString(Cursor cursor) {
                            return cursor.getString(1) + " (" + cursor.getString(2) + ")";
                        }
                    });

                    viewHolder.airline.setAdapter(adapter);
                    // The previous cursor is closed only after the new adapter is set, and only
                    // when it is a different cursor.
                    if (airlineCursor != null && airlineCursor != cursor) {
                        airlineCursor.close();
                    }
                    airlineCursor = cursor;
                } else {
                    cursor.close();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean ret = false;
        if (Utils.isDualPane()) {
            View slaveDetailsContainer = (View) getActivity().findViewById(R.id.slave_details_fragment_container);
            ret = slaveDetailsContainer.getVisibility() == View.VISIBLE;
            slaveDetailsContainer.setVisibility(View.GONE);
        }

        return ret;
    }

    /**
     * Serializable so it can travel in the argument Bundle as prefill. It holds the search time
     * and direction, both airport codes, the airline code and name, and the two manual calendars.
     */
    public static class DataModel implements Serializable {
        Calendar calendar = TLItinerary.getNewEventDefaultStartDate();
        /**
         * True makes model.calendar the latest allowed arrival; false makes it the earliest
         * allowed departure, which is how FlightSearchTask filters the results.
         */
        boolean isArrival;

        String depIata;
        String arrIata;
        String airlineIataCode;
        String manualAirlineFullName;
        Calendar manualDepartureCalendar = TLItinerary.getNewEventDefaultStartDate();
        Calendar manualArrivalCalendar;

        /**
         * The manual arrival starts two hours after the manual departure, for example 10:00 to
         * 12:00. calendar and manualDepartureCalendar each come from a separate call to
         * getNewEventDefaultStartDate.
         */
        public DataModel() {
            manualArrivalCalendar = Calendar.getInstance();
            manualArrivalCalendar.setTime(manualDepartureCalendar.getTime());
            manualArrivalCalendar.add(Calendar.HOUR, 2);
        }
    }
}
