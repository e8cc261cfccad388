/*
 * Lets the user plan a drive, walk or public-transport trip between two addresses, search it
 * online, pick one of the returned options and add it to the itinerary, or change an existing
 * trip. The address fields open a location chooser, and its answers come back through
 * onAddressSelected; plain text is geocoded when no coordinates are given. Pressing search runs
 * SearchRouteTask or SearchTransitTask, whose results fill directionsSearchResult, a result table,
 * an instruction list and the map. Clicking a row, or tapping the map, sets selectedDirection, and
 * the add button then runs SaveRouteTask or SaveTransitTask, which post the trip and notify the
 * host through FragmentCallback. The shared calendar and isArrival fields, set by the date and
 * time controls, decide throughout whether the chosen time is a departure or an arrival time.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.contact.TLAddress;
import com.selretec.travelloadv3.map.JSONDirection;
import com.selretec.travelloadv3.map.JSONRoute;
import com.selretec.travelloadv3.map.JSONRouteUtils;
import com.selretec.travelloadv3.map.MapHelper;
import com.selretec.travelloadv3.map.TLMapFragment;
import com.selretec.travelloadv3.model.AddEventData;
import com.selretec.travelloadv3.model.GoogleTimeZone;
import com.selretec.travelloadv3.model.TLData;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.transit.JSONStep;
import com.selretec.travelloadv3.model.transit.JSONTransit;
import com.selretec.travelloadv3.model.transit.JSONTransitParser;
import com.selretec.travelloadv3.model.transit.JSONTransitStep;
import com.selretec.travelloadv3.parser.AddTripCmdBatchPost;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.ExceptionAsyncTask;
import com.selretec.travelloadv3.utils.GeocoderHelperTask;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.JSONTripEditUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.Tracking;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.ClearableEditText;
import com.selretec.travelloadv3.views.DatePickerFragment;
import com.selretec.travelloadv3.views.EventAddable;
import com.selretec.travelloadv3.views.ItineraryListAdapter;
import com.selretec.travelloadv3.views.TLProgressDialog;
import com.selretec.travelloadv3.views.TimePickerDialogFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host is cast both to MainActivity and to FragmentCallback throughout, and onAttach enforces
 * the second cast. All search and selection state lives in fields that the nested tasks and
 * listeners read and write directly. Their doInBackground bodies also read calendar, isArrival and
 * notesEditText.
 */
public class DirectionSearchFragment extends Fragment implements LocationChooserFragment.LocationChooserCallback, EventAddable {
    
    /**
     * Travel modes. ctp is compared with an existing event's ctp and appended to the add-tracking
     * name; the other values travel with the mode into the URL and JSON helpers. The type radio
     * group never selects BICYCLE.
     */
    public enum Mode {
        DRIVE("add_drive", "driving", "add_drive", R.drawable.map_drive, "DRIVE"),
        WALK("add_walk", "walking", "add_walk", R.drawable.map_walk, "WALK"),
        TRANSIT("add_transit", "transit", "add_rail", R.drawable.map_rail, "RAIL"),
        BICYCLE("add_bicycle", "bicycling", "add_bike", R.drawable.pin_default, "WALK");

        public final String googleUrlMode;
        public final String selretecUrlCmd;
        public final String selretecJSONCmd;
        public final int mapPinDrawableId;
        public final String ctp;

        /**
         * The first argument is stored in selretecUrlCmd and the second in googleUrlMode;
         * parameter order differs from field order.
         */
        private Mode(String selretecMtiId, String googleApiId, String selretecJSONCmd, int mapPinDrawableId, String ctp) {
            this.googleUrlMode = googleApiId;
            this.selretecUrlCmd = selretecMtiId;
            this.selretecJSONCmd = selretecJSONCmd;
            this.mapPinDrawableId = mapPinDrawableId;
            this.ctp = ctp;
        }
    }

    /**
     * Argument keys that are read once in onCreateView and then removed, so a recreated view does
     * not click the mode radio again.
     */
    private static final String ARG_TRANSIT = "arg_transit";
    private static final String ARG_WALK = "arg_walk";
    private ClearableEditText departureLocation;
    private ClearableEditText arrivalLocation;
    private ViewFlipper viewFlipper;

    private static final String TAG = DirectionSearchFragment.class.getName();

    /**
     * Current travel mode, changed only by the type radio listener; it stays DRIVE until a radio
     * is clicked.
     */
    private Mode mode = Mode.DRIVE;
    private RadioGroup type;
    private Address arrival;
    private Address departure;
    /**
     * The single shared search time. The date and time pickers change it in place, and the search
     * and save tasks read it; the save tasks hold this same object, not a copy.
     */
    private Calendar calendar;
    private Button arrivalTimeButton;
    private Button departureTimeButton;
    private ViewGroup dateButtonContainer;
    private ListView instructionsList;
    private GoogleMap map;
    /**
     * Holds JSONRoute items after a route search or JSONTransit items after a transit search; the
     * position of each result-table row indexes into it.
     */
    public ArrayList<? extends JSONDirection> directionsSearchResult;
    /**
     * The result chosen by a row click. It is reset to null when a search starts, so the add
     * button does nothing until a row is selected.
     */
    private JSONDirection selectedDirection;
    private TLMapFragment mapFrag;
    private MapHelper mapHelper;
    private TableLayout resultTable;
    private LinearLayout dateContainer;
    /**
     * True while the view flipper shows the results child (index 1); the back key handler and
     * onResume both check it.
     */
    private boolean resultViewVisible;
    /**
     * One dialog reference shared by every task that shows progress. Each such task overwrites it
     * in onPreExecute and dismisses it inside a try, because it may be null or already gone.
     */
    private AlertDialog progressDialog = null;
    private RadioButton radioDeparture;
    private RadioButton radioArrival;
    /**
     * True when the calendar time is the wanted arrival time, false when it is the departure time;
     * it is kept in step with radioArrival.
     */
    private boolean isArrival;
    private Button searchButton;
    private TextView dateButtonText;

    private TLEvent editEvent;
    /**
     * Set by NewSearchDetector while editing when a field's text differs from its text at
     * onResume. It forces a real search instead of the save-dates dialog.
     */
    public boolean editEventRequiresNewSearch;
    /**
     * Length of the edited trip in milliseconds, from the open event's departure to the close
     * event's arrival; doSave keeps this length when it moves the dates.
     */
    long editEventDuration;
    private EditText notesEditText;

    private AddEventData eventData;

    /**
     * Start and end markers of the last route search, reused when a different route row is drawn.
     */
    private ArrayList<MapHelper.MapMarker> markers;

    private NewSearchDetector departureWatcher;
    private NewSearchDetector arrivalWatcher;
    private NewSearchDetector notesWatcher;
    
    /** true if the map is shown instead of the instruction list */
    public boolean mapVisible;

    /**
     * Index of the shown result; row clicks set it and map taps advance it.
     */
    int idx = 0;

    private static final String KEY_ARRIVAL = "key_arrival";
    private static final String KEY_DEPARTURE = "key_departure";
    private static final String SEARCHTEMP = "searchtemp";

    /**
     * Both flags and both serializables go into the arguments; eventData and editEvent may be
     * null, and onCreateView handles that case.
     */
    public static DirectionSearchFragment newInstance(AddEventData eventData, boolean walk, boolean transit, TLEvent editEvent) {
        DirectionSearchFragment fragment = new DirectionSearchFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_WALK, walk);
        args.putBoolean(ARG_TRANSIT, transit);
        args.putSerializable("event_data", eventData);
        args.putSerializable("edit_event", editEvent);
        fragment.setArguments(args);
        return fragment;
    }

    public DirectionSearchFragment() {
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default start date is taken on every creation, so after a restore only the two
        // addresses below come back, not the chosen time.
        calendar = TLItinerary.getNewEventDefaultStartDate();
        if (savedInstanceState != null) {
            departure = savedInstanceState.getParcelable(KEY_DEPARTURE);
            arrival = savedInstanceState.getParcelable(KEY_ARRIVAL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_directions_search, container, false);

        // The root needs focus in touch mode so that the key listener below receives the back key.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Every key event other than a press is consumed, so back acts only on ACTION_DOWN
                // and its release never reaches other handlers.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // While results are shown, back returns to the search form instead of leaving
                    // the fragment.
                    if (resultViewVisible) {
                        viewFlipper.setDisplayedChild(0);
                        resultViewVisible = false;
                        ((MainActivity) getActivity()).setOptionsMenuState(MainActivity.STACK_DIRECTIONS_SEARCH, MainActivity.OptionsMenuState.SHOW_ADD_EVENT);
                    } else {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                    return true;
                }
                return false;
            };
        });
        initViews(v);

        if (getArguments() != null) {
            // eventData is applied only once: it is removed from the arguments, and the null check
            // skips this block when the view is recreated.
            if (eventData == null) {
                eventData = (AddEventData) getArguments().getSerializable("event_data");
                getArguments().remove("event_data");
                if (eventData != null) {
                    if (eventData.address != null) {
                        arrivalLocation.setText(eventData.address);
                        // The arrival Address is built from the event data's text; coordinates
                        // come either from the data or from the geocoder below.
                        arrival = new Address(Locale.getDefault());
                        arrival.setFeatureName(eventData.address);
                        // A latitude of 0 is treated as "no coordinates", so the address text is
                        // geocoded in the background and the arrival Address is completed when the
                        // lookup returns.
                        if (eventData.latitude != 0) {
                            arrival.setLatitude(eventData.latitude);
                            arrival.setLongitude(eventData.longitude);
                        } else {
                            new GeocoderHelperTask(eventData.address, 1) {
                                @Override
                                protected void onPostExecute(List<Address> result) {
                                    // If nothing is found, both the field and arrival are cleared,
                                    // so isValid will later flag the arrival as missing.
                                    if (!result.isEmpty() && result.get(0) != null && result.get(0).hasLatitude() && result.get(0).hasLongitude()) {
                                        arrival.setLatitude(result.get(0).getLatitude());
                                        arrival.setLongitude(result.get(0).getLongitude());
                                    } else {
                                        Toast.makeText(DirectionSearchFragment.this.getActivity(), R.string.city_not_found, Toast.LENGTH_LONG).show();
                                        arrivalLocation.setText("");
                                        arrival = null;
                                    }
                                    super.onPostExecute(result);
                                }
                            }.execute();
                        } 
                    } else 
                    if (eventData.event != null) {
                        // When adding before an event, the trip must arrive at that event's start
                        // and departs from where the previous event ends. Otherwise it leaves at
                        // this event's end and goes to the next event's start.
                        this.isArrival = eventData.isAddBefore();
                        if (isArrival) {
                            calendar.setTime(eventData.event.getStartDate());
                            setupArrivalViews(eventData.event);
                            setupDepartureViews(eventData.event.getPreviousEvent());
                        } else {
                            calendar.setTime(eventData.event.getEndDate());
                            setupArrivalViews(eventData.event.getNextEvent());
                            setupDepartureViews(eventData.event);
                        }
                    } else {
                        ErrorUtils.handleExceptionsToast(getActivity(),
                                new RuntimeException("Received EventData, but neither address nor event: " + eventData));
                    }
                }
            }
            // Redraws the date labels and time buttons, because calendar and isArrival may have
            // just been set above.
            updateDateViews();

            // performClick drives the type radio listener, so mode and its tracking follow the
            // flag. Transit is checked after walk, so it wins when both flags are set.
            if (getArguments().getBoolean(ARG_WALK)) {
                getArguments().remove(ARG_WALK);
                v.findViewById(R.id.radio_walk).performClick();
            }
            if (getArguments().getBoolean(ARG_TRANSIT)) {
                getArguments().remove(ARG_TRANSIT);
                v.findViewById(R.id.radio_transit).performClick();
            } else {
                // Without the transit flag, DRIVE is tracked here, even if the walk radio was
                // clicked just before.
                TLApplication.track(Mode.DRIVE);
            }
            // Edit mode: the form is prefilled from the trip's open and close events, and the
            // search button is relabelled as a new search.
            if (editEvent == null) {
                editEvent = (TLEvent) getArguments().getSerializable("edit_event");
                if (editEvent != null) {
                    searchButton.setText(R.string.new_search);
                    TLEvent openEvent = editEvent.getOpenEvent();
                    TLEvent closeEvent = editEvent.getCloseEvent();
                    departureLocation.setText(openEvent.dlo);
                    arrivalLocation.setText(closeEvent.alo);
                    calendar.setTime(openEvent.getDepartureDate());
                    updateDateViews();
                    // For example, departure at 09:00 and arrival at 10:30 give 5,400,000 ms.
                    editEventDuration = closeEvent.getArrivalDate().getTime() - openEvent.getDepartureDate().getTime();
                    departure = openEvent.getAddress(true);
                    arrival = closeEvent.getAddress(false);
                    // Any ctp other than DRIVE or WALK selects the transit radio.
                    if (editEvent.ctp.equals("DRIVE")) {
                        v.findViewById(R.id.radio_car).performClick();
                    } else
                    if (editEvent.ctp.equals("WALK")) {
                        v.findViewById(R.id.radio_walk).performClick();
                    } else {
                        v.findViewById(R.id.radio_transit).performClick();
                    }
                    // Notes are copied from the edited trip's notes component only when that
                    // component exists.
                    TLData notesComponent = editEvent.getComponentData("notes");
                    if (notesComponent != null) {
                        notesEditText.setText(notesComponent.val);
                    }
                }
            }
        }

        return v;
    }

    /**
     * Uses the event's start location as the arrival. Nothing changes when the event or its
     * location is null, so the field keeps whatever it had.
     */
    private void setupArrivalViews(TLEvent event) {
        if (event != null) {
            LatLng latLng = event.getStartLocation();
            if (latLng != null) {
                arrivalLocation.setText(event.getStartLocationString());
                arrival = new Address(Locale.getDefault());
                arrival.setFeatureName(event.getStartLocationString());
                arrival.setLatitude(latLng.latitude);
                arrival.setLongitude(latLng.longitude);
            }
        }
    }

    /**
     * Counterpart of setupArrivalViews: uses the event's end location as the departure, under the
     * same null rules.
     */
    private void setupDepartureViews(TLEvent event) {
        if (event != null) {
            LatLng latLng = event.getEndLocation();
            if (latLng != null) {
                departureLocation.setText(event.getEndLocationString());
                departure = new Address(Locale.getDefault());
                departure.setFeatureName(event.getEndLocationString());
                departure.setLatitude(latLng.latitude);
                departure.setLongitude(latLng.longitude);
            }
        }
    }

    @Override
    public void onResume() {
        // Old watchers are removed first so that repeated resumes do not stack them. The new
        // watchers take the current text as their baseline, so text set earlier, such as the edit
        // prefill, never flags a new search.
        departureLocation.getEditText().removeTextChangedListener(departureWatcher);
        arrivalLocation.getEditText().removeTextChangedListener(arrivalWatcher);
        notesEditText.removeTextChangedListener(notesWatcher);
        departureWatcher = new NewSearchDetector(departureLocation.getEditText());
        arrivalWatcher = new NewSearchDetector(arrivalLocation.getEditText());
        notesWatcher = new NewSearchDetector(notesEditText);
        departureLocation.getEditText().addTextChangedListener(departureWatcher);
        arrivalLocation.getEditText().addTextChangedListener(arrivalWatcher);
        notesEditText.addTextChangedListener(notesWatcher);
        // The map click listener is dropped in onStop and restored here only while results are on
        // screen, because it cycles through results.
        if (map != null && resultViewVisible) {
            map.setOnMapClickListener(new OnMapClickListenerImpl());
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared so that map taps do not select results while the fragment is stopped; in dual
        // pane this map object belongs to the activity.
        if (map != null) {
            map.setOnMapClickListener(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (departure != null) {
            outState.putParcelable(KEY_DEPARTURE, departure);
        }
        if (arrival != null) {
            outState.putParcelable(KEY_ARRIVAL, arrival);
        }
    }

    /**
     * Binds the views and their listeners. It must run before anything touches the location
     * fields, time buttons or dateContainer, which is why onCreateView calls it first.
     */
    private void initViews(View v) {
        dateContainer = (LinearLayout) v.findViewById(R.id.date_container);
        viewFlipper = (ViewFlipper) v.findViewById(R.id.viewFlipper);
        departureLocation = (ClearableEditText) v.findViewById(R.id.dep_location);
        departureLocation.setEditId(R.id.clearable1);
        departureLocation.setHint(R.string.hint_departure);
        arrivalLocation = (ClearableEditText) v.findViewById(R.id.arr_location);
        arrivalLocation.setEditId(R.id.clearable2);
        arrivalLocation.setHint(R.string.hint_arrival);
        type = (RadioGroup) v.findViewById(R.id.radioGroup1);

        departureTimeButton = (Button) v.findViewById(R.id.button_dep_time);
        arrivalTimeButton = (Button) v.findViewById(R.id.button_arr_time);
        instructionsList = (ListView) v.findViewById(R.id.list);
        resultTable = (TableLayout) v.findViewById(R.id.directions_result_table);
        radioDeparture = (RadioButton) v.findViewById(R.id.radio_button_departure);
        radioArrival = (RadioButton) v.findViewById(R.id.radio_button_arrival);

        dateButtonContainer = (ViewGroup) v.findViewById(R.id.date_button_container);
        dateButtonText = (TextView) v.findViewById(R.id.date_button_text);
        notesEditText = (EditText) v.findViewById(R.id.notes);
        dateButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();

            }
        });

        // Only radioArrival has a listener; isArrival follows its checked state, which
        // updateDateViews also sets.
        radioArrival.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isArrival = isChecked;
            }
        });
        arrivalTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // automatically select arrival radiobutton
                isArrival = true;
                updateDateViews();
                TimePickerDialogFragment tdf = TimePickerDialogFragment.newInstance(R.string.event_rail_arrival, calendar);
                tdf.setListener(new TimePickerDialogFragment.TimePickerDialogListener() {
                    @Override
                    public void onTimeChanged(Calendar cal) {
                        // The whole instant from the time picker replaces calendar, and then the
                        // labels are redrawn.
                        calendar.setTime(cal.getTime());
                        updateDateViews();
                    }
                });
                tdf.show(getFragmentManager(), "time picker");
            }
        });
        departureTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isArrival = false;
                updateDateViews();
                // automatically select departure radiobutton
                TimePickerDialogFragment tdf = TimePickerDialogFragment.newInstance(R.string.event_rail_arrival, calendar);
                tdf.setListener(new TimePickerDialogFragment.TimePickerDialogListener() {
                    @Override
                    public void onTimeChanged(Calendar cal) {
                        // Same handling as the arrival picker: the picked instant replaces
                        // calendar before the redraw.
                        calendar.setTime(cal.getTime());
                        updateDateViews();
                    }
                });
                tdf.show(getFragmentManager(), "time picker");
            }
        });
        // A tap anywhere on the date row also opens the date picker, hiding the keyboard first.
        v.findViewById(R.id.date_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(getActivity(), v);
                showDatePicker();
            }
        });

        type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than these three falls back to DRIVE, and every change is tracked
                // with the new mode.
                switch (checkedId) {
                case R.id.radio_car:
                    mode = Mode.DRIVE;
                    break;
                case R.id.radio_walk:
                    mode = Mode.WALK;
                    break;
                case R.id.radio_transit:
                    mode = Mode.TRANSIT;
                    break;
                default:
                    mode = Mode.DRIVE;
                    break;
                }
                TLApplication.track(mode);
            }
        });

        searchButton = (Button) v.findViewById(R.id.button_search);
        searchButton.setOnClickListener(new SearchOnClickListener());

        // Consumes every touch, so the field never takes keyboard input. A press clears the error
        // and opens the location chooser with the current text; the choice returns through
        // onAddressSelected with REQUEST_START.
        departureLocation.getEditText().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    departureLocation.getEditText().setError(null);
                    ((MainActivity) getActivity()).openLocationChooser(LocationChooserFragment.REQUEST_START, departureLocation.getText().toString(),DirectionSearchFragment.this);
                }
                return true;
            }
        });

        // Same as the departure field, but the choice returns with REQUEST_END.
        arrivalLocation.getEditText().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    arrivalLocation.getEditText().setError(null);
                    ((MainActivity) getActivity()).openLocationChooser(LocationChooserFragment.REQUEST_END, arrivalLocation.getText().toString(),DirectionSearchFragment.this);
                }
                return true;
            }
        });
    }

    /**
     * In single pane, creates a new child map fragment on every search; map and mapHelper are set
     * only when onMapReady fires, so both can still be null when results arrive, which is why the
     * tasks check for null. In dual pane, hides the local container and borrows the activity's map
     * and helper. Nothing happens if the layout has no map container.
     */
    private void setupMapIfNeed(final View v) {
        final FrameLayout mapContainer = (FrameLayout) v.findViewById(R.id.map_container);
        if (mapContainer != null) {
            if (!Utils.isDualPane()) {
                mapFrag = TLMapFragment.newInstance(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        DirectionSearchFragment.this.map = googleMap;
                        DirectionSearchFragment.this.mapHelper = new MapHelper(getActivity(),DirectionSearchFragment.this,  mapContainer,map, mapFrag.getView(), ((MainActivity) getActivity()).getMapMenu(), false);
                    }
                });
                if (isAdded()) {
                    getChildFragmentManager().beginTransaction().replace(R.id.map_container, mapFrag).commit();
                }
            } else {
                mapContainer.setVisibility(View.GONE);
                map = ((MainActivity) getActivity()).getMap();
                mapHelper = ((MainActivity) getActivity()).getMapHelper();
            }
        }
    }

    /**
     * Chooses between a full search and a dates-only save when an existing trip is being edited.
     */
    private final class SearchOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Cases: with no edit event, search. With an edit event and changed text, a different
            // mode, or transit, search. With an edit event, unchanged text and the same drive or
            // walk mode, show the dialog that offers saving or searching.
            if (editEvent == null) {
                doSearch();
            } else if (editEventRequiresNewSearch || !editEvent.ctp.equals(mode.ctp) || mode == Mode.TRANSIT ) {
                doSearch();
            } else {
                showSaveSearchDialog();
            }
        }
        
        /**
         * The positive button searches again; the negative button saves only the new dates through
         * doSave.
         */
        private void showSaveSearchDialog() {
            new AlertDialog.Builder(getActivity())
            .setMessage(R.string.newEvent_edit_route_save)
            .setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doSearch();
                }
            })
            .setNegativeButton(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doSave();
                }
            })
            .show();
        }

        /**
         * Moves the edited trip in time without changing its route. The chosen time is either the
         * arrival (departure = time − duration) or the departure (arrival = time + duration). For
         * example, an arrival at 14:00 with 5,400,000 ms gives a departure at 12:30.
         */
        protected void doSave() {
            Date departureDate;
            Date arrivalDate;
            if (isArrival) {
                departureDate = new Date(calendar.getTimeInMillis() - editEventDuration);
                arrivalDate = calendar.getTime();
            }
            else {
                departureDate = calendar.getTime();
                arrivalDate = new Date(calendar.getTimeInMillis() + editEventDuration);
            }
            String url = URLUtils.getUpdateDatesUrl(editEvent.cid, departureDate, arrivalDate);
            // When the date update finishes, the activity is asked to reload the itinerary.
            new HttpUtils.XmlHttpAccessTask(DirectionSearchFragment.this, true, url) {
                @Override
                public void onPostExecute(String result, Fragment fragment, Activity activity) {
                    ((FragmentCallback) DirectionSearchFragment.this.getActivity()).onItineraryRequestUpdate(true);
                };
            }.execute();
            
        }

        /**
         * The previous selection is cleared before validating, so a failed validation also leaves
         * the add button inert.
         */
        private void doSearch() {
            selectedDirection = null;
            if (!isValid()) {
                return;
            }
            // The map is prepared before the task starts so that a map fragment exists by the time
            // results arrive.
            setupMapIfNeed(getView());
            // Single pane switches the menu to the results state and shows the map; dual pane only
            // records that both the list and the map are shown.
            if (!Utils.isDualPane()) { 
                ((MainActivity) getActivity()).setOptionsMenuState(MainActivity.STACK_DIRECTIONS_SEARCH, MainActivity.OptionsMenuState.SHOW_DIRECTIONS_RESULT);
                setResultsMapVisibility(true);
                getActivity().invalidateOptionsMenu();
            } else {
                trackList();
                trackMap();
            }
            if (mode == Mode.TRANSIT) {
                new SearchTransitTask(mode, departure, arrival).execute();
            } else {
                new SearchRouteTask(mode, departure, arrival).execute();
            }
        }

        /**
         * Checks both fields before returning so that both errors show at once.
         */
        private boolean isValid() {
            boolean isValid = true;
            if (departure == null) {
                departureLocation.getEditText().setError(getString(R.string.mandatory_field));
                isValid = false;
            }
            if (arrival == null) {
                arrivalLocation.getEditText().setError(getString(R.string.mandatory_field));
                isValid = false;
            }
            return isValid;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof FragmentCallback)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }

    /**
     * The date headers come from calendar. The button matching isArrival shows the time in the
     * main colour, the other shows the no-time text, and the matching radio is checked, which
     * keeps isArrival consistent through its listener.
     */
    private void updateDateViews() {
        ((TextView) dateContainer.findViewById(R.id.date_header_title)).setText(DateUtils.getWeekdayString(calendar.getTime()));
        ((TextView) dateContainer.findViewById(R.id.date_header_title_right)).setText(DateUtils.getDateString(calendar.getTime()));
        dateButtonText.setText(DateUtils.getWeekdayDateString(calendar.getTime()));

        if (isArrival) {
            departureTimeButton.setText(R.string.no_time);
            departureTimeButton.setTextColor(Utils.getColor(R.color.black));
            arrivalTimeButton.setText(DateUtils.getTimeFromDate(calendar.getTime()));
            arrivalTimeButton.setTextColor(Utils.getColor(R.color.main));
            radioArrival.setChecked(true);
        } else {
            departureTimeButton.setText(DateUtils.getTimeFromDate(calendar.getTime()));
            departureTimeButton.setTextColor(Utils.getColor(R.color.main));
            arrivalTimeButton.setText(R.string.no_time);
            arrivalTimeButton.setTextColor(Utils.getColor(R.color.black));
            radioDeparture.setChecked(true);
        }

    }

    /**
     * Route search for every mode except transit. It builds a directions URL, loads routes through
     * the JSONRoute cache under SEARCHTEMP, fills the results and map, and wires the add button to
     * SaveRouteTask.
     */
    private class SearchRouteTask extends AsyncTask<Address, Void, ArrayList<JSONRoute>> {

        private final Mode mode;
        private Address start;
        private Address end;

        public SearchRouteTask(Mode mode, Address start, Address end) {
            super();
            this.mode = mode;
            this.start = start;
            this.end = end;
            // Missing coordinates are only logged here; onPreExecute then cancels the task.
            if (!start.hasLatitude() || !end.hasLatitude()) {
                ErrorUtils.handleExceptionsSilent("Lat/Lon missing: start=" + start + " end=" + end,
                        new IllegalArgumentException("No lat/lon in addresses, see logs."));
            }
        }

        @Override
        protected void onPreExecute() {
            if (start.hasLatitude() && end.hasLatitude()) {
                // The progress dialog and tracking happen only when both ends have coordinates.
                progressDialog = TLProgressDialog.show(getActivity());
                Tracking.track(Tracking.TRACK_KEYS.DRIVE_OR_WALK_SEARCH);
                super.onPreExecute();
            } else {
                Toast.makeText(getActivity(), R.string.location_not_found, Toast.LENGTH_SHORT).show();
                // Cancelling before the background step means onCancelled runs instead of
                // onPostExecute, so no results are handled.
                cancel(false);
            }
        }

        @Override
        protected ArrayList<JSONRoute> doInBackground(Address... params) {
            final String url;
            // The calendar time in seconds fills one of the URL's two time slots depending on
            // isArrival, and the other slot gets 0.
            if (isArrival) {
                url = JSONRouteUtils.getUrl(start.getLatitude(), start.getLongitude(), end.getLatitude(), end.getLongitude(), (calendar.getTimeInMillis() / 1000), 0, mode);
            } else {
                url = JSONRouteUtils.getUrl(start.getLatitude(), start.getLongitude(), end.getLatitude(), end.getLongitude(), 0, (calendar.getTimeInMillis() / 1000), mode);
            }
            try {
                // Returns null if the fragment has been detached or loading fails; onPostExecute
                // then stops silently, since any error was already reported.
                if (DirectionSearchFragment.this.isAdded()) {
                    return JSONRoute.getCache().load(SEARCHTEMP, 100, url, true);
                }
            } catch (IOException e) {
                ErrorUtils.handleExceptions(DirectionSearchFragment.this, e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<JSONRoute> result) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // nothing to do
            }
            // Results are dropped if the fragment was detached in the meantime.
            if (!DirectionSearchFragment.this.isAdded()) {
                return;
            }
            if (result == null) {
                return;
            }
            if (result.isEmpty()) {
                ErrorUtils.showAlert(getFragmentManager(), R.string.http_err_no_result);
                return;
            }
            // Results are published before setupSearchResults, which iterates over them and
            // auto-clicks the first row.
            directionsSearchResult = result;
            setupSearchResults(calendar, start, end);

            String startString = TLAddress.getStringFromAddress(start);
            String endString = TLAddress.getStringFromAddress(end);

            // In DRIVE mode both markers use the drive label and icon; in every other mode they
            // use the walk ones. They are kept in markers for later row switches.
            markers = new ArrayList<MapHelper.MapMarker>();
            markers.add(MapHelper.newMapMarker(mode == Mode.DRIVE ? getString(R.string.drive) : DirectionSearchFragment.this.getString(R.string.walk), startString, startString,
                    mode == Mode.DRIVE ? R.drawable.map_drive : R.drawable.map_walk, start.getLatitude(), start.getLongitude()));
            markers.add(MapHelper.newMapMarker(mode == Mode.DRIVE ? getString(R.string.drive) : DirectionSearchFragment.this.getString(R.string.walk), endString, endString,
                    mode == Mode.DRIVE ? R.drawable.map_drive : R.drawable.map_walk, end.getLatitude(), end.getLongitude()));
            // mapHelper is null until onMapReady has run in single pane, so drawing is skipped in
            // that case.
            if (mapHelper != null) {
                mapHelper.showPolyline(result, (Collection) markers);
            }

            // The add listener is replaced on every search and captures this search's start and
            // end; it saves only when a row has been selected.
            DirectionSearchFragment.this.getView().findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (selectedDirection != null) {
                        AsyncTask<Void, Void, Boolean> task = new SaveRouteTask(getActivity(), (JSONRoute) selectedDirection, start, end,
                                calendar, isArrival, mode);
                        task.execute();
                    }
                }
            });
        }
    }

    /**
     * Saves one route: builds the event JSON with the notes text, wraps it as trips, posts it,
     * renames the cached search to the new trip id, and reports the outcome to the host.
     */
    private class SaveRouteTask extends AsyncTask<Void, Void, Boolean> {
        private final JSONRoute route;
        private final Address start;
        private final Address end;
        /**
         * The same Calendar object as the fragment's field, not a copy.
         */
        private final Calendar cal;
        private final boolean isArrival;
        private final Mode mode;

        public SaveRouteTask(Context context, JSONRoute route, Address start, Address end, Calendar cal, boolean isArrival, Mode mode) {
            super();
            this.route = route;
            this.start = start;
            this.end = end;
            this.cal = cal;
            this.isArrival = isArrival;
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = TLProgressDialog.show(getActivity());
            super.onPreExecute();
            TLApplication.track("Add_" + mode.ctp);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject jsonEventRoute = JSONTripEditUtils.getJsonEventRoute(route, start, end, cal, isArrival, mode, notesEditText.getText()
                        .toString());
                JSONObject jsonTripsRoute = JSONTripEditUtils.createTrips(jsonEventRoute);
                AddTripCmdBatchPost.AddTripResult result = new AddTripCmdBatchPost().addTrips(jsonTripsRoute);
                // try to store the route after modification of the raw id:
                try {
                    // Takes the first value of result.ok and appends a suffix: for WALK
                    // "id/walk:0", for any other mode "id/drive:0". An empty map throws, and the
                    // inner catch swallows that, so the save still counts.
                    String newFinalName = result.ok.values().toArray()[0] + (mode == Mode.WALK ? "/walk:0" : "/drive:0");
                    JSONRoute.getCache().renameInfix(SEARCHTEMP, newFinalName);
                } catch (Exception e) {
                    // nothing to do;
                }
                // Any exception makes this return null, and onPostExecute then shows nothing
                // further because the error was already handled.
                return result.isOk();
            } catch (Exception e) {
                ErrorUtils.handleExceptions(DirectionSearchFragment.this, e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // nothing to do
            }
            if (!DirectionSearchFragment.this.isAdded()) {
                return;
            }
            if (result != null) {
                if (result.booleanValue()) {
                    Log.i(TAG, "added route successfully");
                    FragmentCallback callback = (FragmentCallback) DirectionSearchFragment.this.getActivity();
                    // When editing, the directions offer is shown before the old event is
                    // replaced; for a new trip, the itinerary is refreshed first.
                    if (editEvent != null) {
                        // replace the old event with the new one
                        if (shouldStartDirections()) {
                            showDirectionsDialog((Activity) callback);
                        }
                        callback.replaceEvent(editEvent);
                    } else {
                        callback.onItineraryRequestUpdate(true);
                        if (shouldStartDirections()) {
                            showDirectionsDialog((Activity) callback);
                        }
                    }
                } else {
                    ErrorUtils.showInfo(getFragmentManager(), R.string.server_err);
                }
            }

        }

        /**
         * The window is strict: with now at 12:00, times from 11:30:01 to 12:29:59 pass, but the
         * exact edges do not.
         */
        private boolean shouldStartDirections() {
            // only offer navigation if the trip starts within 30 minutes of now
            Calendar calBefore = Calendar.getInstance();
            calBefore.add(Calendar.MINUTE, -30);
            Calendar calAfter = Calendar.getInstance();
            calAfter.add(Calendar.MINUTE, 30);
            return cal.after(calBefore) && cal.before(calAfter);
        }

        private void showDirectionsDialog(final Activity activity) {
            //set message and add buttons
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Uses the first and last polyline points as origin and destination; the
                        // final flag is true only for WALK.
                        EventDetailsFragment.directionsAction(activity, null, route.points.get(0).getLatitude(), route.points.get(0).getLongitude(), route.points.get(route.points.size() - 1).getLatitude(), route.points.get(route.points.size() - 1).getLongitude(), mode == Mode.WALK ? true : false);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    }
                    
                }

            };
            String msg = activity.getString(R.string.event_add_route_directions) + "\n"
                    + activity.getString(R.string.destination) + ": " + TLAddress.getStringFromAddress(end) + ".";
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(msg)
            .setTitle(R.string.directions)
            .setPositiveButton(R.string.yes, dialogClickListener)
            .setNegativeButton(R.string.no, dialogClickListener)
            .show();
        }

    }

    /**
     * Transit search. It shifts the query time by the time-zone difference between the device and
     * the relevant end of the trip, then parses the transit options. Answers more than a day past
     * the wanted time are rejected. Results fill the table and map, and the add button is wired to
     * SaveTransitTask.
     */
    private class SearchTransitTask extends AsyncTask<Address, Void, ArrayList<JSONTransit>> {
        private final Mode mode;
        /**
         * Seconds added to the query time, kept so that onPostExecute can undo the shift.
         */
        private long timeZoneOffset;

        private Address start;
        private Address end;

        public SearchTransitTask(Mode mode, Address start, Address end) {
            super();
            this.mode = mode;
            this.start = start;
            this.end = end;
            if (!start.hasLatitude() || !end.hasLatitude()) {
                ErrorUtils.handleExceptionsSilent("Lat/Lon missing: start=" + start + " end=" + end,
                        new IllegalArgumentException("No lat/lon in addresses, see logs."));
            }
        }

        @Override
        protected void onPreExecute() {
            // The same coordinate check and cancellation as the route search.
            if (start.hasLatitude() && end.hasLatitude()) {
                progressDialog = TLProgressDialog.show(getActivity());
                Tracking.track(Tracking.TRACK_KEYS.TRANSIT_SEARCH);
                super.onPreExecute();
            } else {
                Toast.makeText(getActivity(), R.string.location_not_found, Toast.LENGTH_SHORT).show();
                cancel(false);
            }
        }

        @Override
        protected ArrayList<JSONTransit> doInBackground(Address... params) {
            final String url;
            long time = calendar.getTimeInMillis() / 1000;
            // Departure searches use the start location's zone and the first time slot; arrival
            // searches use the end location's zone and the second slot.
            if (!isArrival) {
                timeZoneOffset = getTimeZoneOffset(start, time);
                time += timeZoneOffset;
                url = JSONRouteUtils.getUrl(start.getLatitude(), start.getLongitude(), end.getLatitude(), end.getLongitude(), time, 0, mode);
            } else {
                timeZoneOffset = getTimeZoneOffset(end, time);
                time += timeZoneOffset;
                url = JSONRouteUtils.getUrl(start.getLatitude(), start.getLongitude(), end.getLatitude(), end.getLongitude(), 0, time, mode);
            }
            ArrayList<JSONTransit> result = null;
            try {
                // The parser receives the unshifted calendar, and a new list built from its
                // returned collection becomes the result.
                result = new ArrayList<JSONTransit>(JSONTransitParser.getTransit(url, 100.0, calendar));
            } catch (IOException e) {
                ErrorUtils.handleExceptions(DirectionSearchFragment.this, e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<JSONTransit> result) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            if (!DirectionSearchFragment.this.isAdded()) {
                return;
            }
            if (result == null) {
                return;
            }
            if (!result.isEmpty()) {
                // check if the timezone changes the result to one out of the
                // search bounds:
                final Date date;
                if (!isArrival) {
                    date = result.get(0).getDepartureTime().getDate();
                } else {
                    date = result.get(0).getArrivalTime().getDate();
                }
                // Example: calendar 10:00, offset 3600 s, and the first result departing at 11:00
                // the next day. 11:00 − 1 h gives 10:00 the next day, exactly 24 h later, so it is
                // kept. One minute later and every result is cleared, so the zero-results info
                // shows.
                if (((date.getTime() - timeZoneOffset * 1000) - calendar.getTimeInMillis()) > 24 * 60 * 60 * 1000) {
                    result.clear();
                }
            }
            if (result.isEmpty()) {
                ErrorUtils.showInfo(getFragmentManager(), R.string.directions_zero_results);
                return;
            }
            directionsSearchResult = result;
            setupSearchResults(calendar, start, end);
            // Only map is checked here; in single pane, map and mapHelper are set together in
            // onMapReady.
            if (map != null) {
                mapHelper.showDirectionPolyline(result);
            }
            // The walks checkbox becomes visible for transit results. Its state is read when add
            // is pressed, and unchecked means walking legs are skipped.
            final CheckBox includeWalksCheckBox = (CheckBox) getView().findViewById(R.id.walksCheckBox);
            includeWalksCheckBox.setVisibility(View.VISIBLE);
            DirectionSearchFragment.this.getView().findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (selectedDirection != null) {
                        new SaveTransitTask(getActivity(), (JSONTransit) selectedDirection, start, end, calendar, isArrival, mode, !includeWalksCheckBox.isChecked()).execute();
                    }
                    
                }

            });

        }
    }

    /**
     * Saves a transit option as a set of events through JSONTripEditUtils and AddTripCmdBatchPost;
     * tracking happens at construction, not when the task runs.
     */
    private class SaveTransitTask extends SimpleAsyncTask<Void, Void, Boolean> {
        private final JSONTransit transit;
        private final Address start;
        private final Address end;
        private final Calendar cal;
        private final boolean isArrival;
        private final Context context;
        private final Mode mode;
        private boolean skipWalking;

        public SaveTransitTask(Context context, JSONTransit transit, Address start, Address end, Calendar cal, boolean isArrival, Mode mode, boolean skipWalking) {
            super(DirectionSearchFragment.this, true);
            this.transit = transit;
            this.start = start;
            this.end = end;
            this.cal = cal;
            this.isArrival = isArrival;
            this.context = context;
            this.mode = mode;
            this.skipWalking = skipWalking;
            TLApplication.track("Add_" + mode.ctp);
        }

        @Override
        protected Boolean doInBackground() throws Exception {
            // The offset is computed for the current moment, not the search time, and negated, so
            // 18000 s becomes −18000 s before it goes to the event builder. The zone comes from
            // the end location when isArrival is set, otherwise from the start.
            long offset = -getTimeZoneOffset(isArrival ? end : start, new Date().getTime() / 1000);
            JSONArray eventsTransit = JSONTripEditUtils.getJsonEventsTransit(transit, start, end, isArrival,
                    mode, skipWalking, offset, notesEditText.getText().toString());
            JSONObject jsonTripsTransit = JSONTripEditUtils.createTrips(eventsTransit);
            AddTripCmdBatchPost.AddTripResult result = new AddTripCmdBatchPost().addTrips(jsonTripsTransit);
            return result.isOk();
        }

        @Override
        protected void onPostExecute(Boolean result, Fragment fragment, Activity activity) {
            // A null or false result shows the server error info here.
            if (result != null && result) {
                Log.i(TAG, "added transit successfully");

                FragmentCallback callback = (FragmentCallback) activity;
                if (editEvent != null) {
                    // replace the old event with the new one
                    callback.replaceEvent(editEvent);
                } else {
                    callback.onItineraryRequestUpdate(true);
                }
            } else {
                ErrorUtils.showInfo(DirectionSearchFragment.this.getFragmentManager(), R.string.server_err);
            }
        }
    }

    /**
     * Copies the list and swaps the chosen index to the front before drawing, so [A,B,C] with idx
     * 2 becomes [C,B,A]. The field list keeps its order, so row positions still match.
     */
    private void switchPolyline(ArrayList<JSONRoute> results, ArrayList<MapHelper.MapMarker> markers, int idx) {
        ArrayList<JSONRoute> res = new ArrayList<JSONRoute>(results);
        Collections.swap(res, idx, 0);
        if (map != null) {
            mapHelper.showPolyline(res, (Collection) markers);
        }
    }

    /**
     * Transit counterpart: the same front swap, drawn with direction polylines and no markers.
     */
    private void switchPolyline(ArrayList<JSONTransit> results, int idx) {
        ArrayList<JSONTransit> res = new ArrayList<JSONTransit>(results);
        Collections.swap(res, idx, 0);
        if (map != null) {
            mapHelper.showDirectionPolyline(res);
        }
    }

    /**
     * Rebuilds the result table. Child 0 (the header) stays, every other row is removed, and one
     * row per result is added showing the time span, shortened duration and distance. Each row
     * gets a click listener for its position, and the first row is clicked through a posted
     * Runnable. Finally it resets idx, attaches the map click cycler and flips to the results
     * child.
     */
    private void setupSearchResults(final Calendar cal, final Address start, final Address end) {
        final TableLayout table = (TableLayout) getActivity().findViewById(R.id.directions_result_table);
        while (table.getChildCount() > 1) {
            table.removeViewAt(1);
        }
        int pos = 0;
        for (JSONDirection result : directionsSearchResult) {
            final TableRow row = new TableRow(getActivity());
            row.setPadding(10, 10, 10, 10);
            row.setOnClickListener(new OnSearchResultClickListener(table, pos++));

            TextView time = new TextView(getActivity());
            time.setText(getDepartureArrivalTime(cal, result));
            row.addView(time);

            TextView duration = new TextView(getActivity());
            String durationString = result.getDuration().text;
            // Minutes are shortened only when hours are present: "1 Stunde 5 Minuten" becomes "1
            // Stunde 5 Min.", while "45 Minuten" stays as it is.
            if (durationString.contains("Stunde")) {
                durationString = durationString.replaceAll("Minuten", "Min.").replaceAll("Minute", "Min.");
            }
            // Plural forms are replaced before singular ones, so "Stunden" becomes "Std." rather
            // than "Std.n"; "1 Stunde 5 Min." ends as "1 Std. 5 Min.".
            durationString = durationString.replaceAll("Stunden", "Std.").replaceAll("Stunde", "Std.").replaceAll("hours", "hrs.");
            duration.setText(durationString);
            row.addView(duration);
            TextView distance = new TextView(getActivity());
            distance.setText(result.getDistance().text);
            distance.setGravity(Gravity.RIGHT);
            distance.setPadding(0, 0, 20, 0);

            row.addView(distance);

            table.addView(row);
            // pos has already been incremented, so 1 means the first row; the click is posted so
            // that it runs after the current layout pass.
            if (pos == 1) {
                new Handler().post(new Runnable() {
                    public void run() {
                        row.performClick();
                    }
                });
            }

        }
        // idx restarts at 0 to match the auto-selected first row.
        idx = 0;
        if (map != null) {
            map.setOnMapClickListener(new OnMapClickListenerImpl());
        }

        resultViewVisible = true;
        viewFlipper.setDisplayedChild(1);
    }

    /**
     * Uses the result's own departure and arrival texts when both exist; otherwise it derives the
     * other end from the duration in seconds. For an arrival search at 14:00 with a duration of
     * 1800 this gives "13:30 - 14:00"; for a departure search at 14:00 it gives "14:00 - 14:30".
     */
    private CharSequence getDepartureArrivalTime(Calendar cal, JSONDirection result) {
        String time;
        if (result.getDepartureTime() != null && result.getArrivalTime() != null) {
            time = result.getDepartureTime().text + " - " + result.getArrivalTime().text;
        } else {
            final String start;
            final String end;
            if (isArrival) {
                long millis = cal.getTimeInMillis() - (result.getDuration().value * 1000L);
                start = DateUtils.getTimeFromDate(new Date(millis));
                end = DateUtils.getTimeFromDate(cal.getTime());

            } else {
                long millis = cal.getTimeInMillis() + (result.getDuration().value * 1000L);
                start = DateUtils.getTimeFromDate(cal.getTime());
                end = DateUtils.getTimeFromDate(new Date(millis));

            }
            time = start + " - " + end;
        }
        return time;
    }

    private class OnSearchResultClickListener implements View.OnClickListener {

        private TableLayout table;
        private int position;

        public OnSearchResultClickListener(TableLayout table, int position) {
            super();
            this.table = table;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // set background of all items to transparent:
            for (int i = 0; i < table.getChildCount(); i++) {
                table.getChildAt(i).setBackgroundResource(R.color.transparent);
            }
            // highlight the selected one:
            v.setBackgroundResource(R.color.selection_very_transparent);

            // position indexes directionsSearchResult, which must still be the list the rows were
            // built from.
            selectedDirection = directionsSearchResult.get(position);
            idx = position;

            DirectionInstructionsListAdapter adapter = new DirectionInstructionsListAdapter(getActivity(), selectedDirection);
            instructionsList.setAdapter(adapter);
            List<String> agencies = new ArrayList<String>();
            for (JSONStep step : selectedDirection.getSteps()) {
                if (step instanceof JSONTransitStep) {
                    JSONTransitStep transitStep = (JSONTransitStep) step;
                    // Agency links are built as HTML and deduplicated on the whole link string, so
                    // an agency used by several steps appears once.
                    String agency = "<a href='" + transitStep.vehicle.agency_url + "'>" + transitStep.vehicle.agency_name + "</a>";
                    if (!agencies.contains(agency)) {
                        agencies.add(agency);
                    }
                }
            }
            String agencyString = "<html>";
            for (String agency : agencies) {
                agencyString = agencyString + agency + ", ";
            }
            agencyString = agencyString + selectedDirection.getCopyrights() + "</html>";
            TextView agencyView = (TextView) getActivity().findViewById(R.id.agencies);
            agencyView.setVisibility(View.VISIBLE);
            agencyView.setText(Html.fromHtml(agencyString));
            agencyView.setMovementMethod(LinkMovementMethod.getInstance());

            // The walks checkbox is shown only for transit results.
            if (selectedDirection instanceof JSONTransit) {
                View walksCheckBox = getActivity().findViewById(R.id.walksCheckBox);
                walksCheckBox.setVisibility(View.VISIBLE);
            } else {
                View walksCheckBox = getActivity().findViewById(R.id.walksCheckBox);
                walksCheckBox.setVisibility(View.GONE);
            }

            // Route results need the stored markers; transit results are drawn without them.
            if (selectedDirection instanceof JSONRoute) {
                switchPolyline((ArrayList) directionsSearchResult, markers, idx);
            } else {
                switchPolyline((ArrayList) directionsSearchResult, idx);
            }

        }

    }

    /**
     * Geocodes free text from the location chooser in the background, stores the first match as
     * arrival or departure, and shows that match's formatted address.
     */
    private class GeoCodeTask extends ExceptionAsyncTask<String, Void, List<Address>> {
        private final boolean isArrival;

        public GeoCodeTask(boolean isArrival) {
            super();
            this.isArrival = isArrival;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // execute runs this synchronously, so the text just set by onAddressSelected is
            // cleared at once and only a successful lookup fills it again.
            if (isArrival) {
                arrivalLocation.setText("");
            } else {
                departureLocation.setText("");
            }
            progressDialog = TLProgressDialog.show(getActivity());
        }

        @Override
        protected List<Address> doInBackground() throws IOException, JSONException {
            String location = (getParams())[0];
            // The only parameter is the string passed to execute.
            return GeocoderHelperTask.getFromLocationName(location, 5, false);
        }

        @Override
        protected void onPostExecute(Exception e, List<Address> result) {
            try {
                progressDialog.dismiss();
            } catch (Exception e2) {
            }
            if (!DirectionSearchFragment.this.isAdded()) {
                return;
            }
            // Stops when an exception was reported. A null or empty list shows the not-found info
            // and leaves the current Address field as it was.
            if (ErrorUtils.handleExceptions(DirectionSearchFragment.this, e)) {
                return;
            }
            if (result == null || result.isEmpty()) {
                ErrorUtils.showInfo(getFragmentManager(), R.string.location_not_found);
            } else {
                if (isArrival) {
                    arrival = result.get(0);
                    arrivalLocation.setText(TLAddress.getStringFromAddress(arrival));
                } else {
                    departure = result.get(0);
                    departureLocation.setText(TLAddress.getStringFromAddress(departure));
                }
            }
        }
    }

    /**
     * Each map tap advances to the next result and wraps around: with 3 results and idx 2, it goes
     * to 0. Table child idx + 1 is clicked because child 0 is the header.
     */
    private final class OnMapClickListenerImpl implements GoogleMap.OnMapClickListener {
        @Override
        public void onMapClick(LatLng point) {
            idx++;
            if (idx >= directionsSearchResult.size()) {
                idx = 0;
            }
            resultTable.getChildAt(idx + 1).performClick();
        }
    }

    /**
     * Marks an edited trip as needing a new search when the watched text differs from its text
     * when this watcher was created. Restoring the original text does not undo this, because this
     * class never resets the flag.
     */
    private final class NewSearchDetector implements TextWatcher {
        private String originalText;

        public NewSearchDetector(EditText editText) {
            originalText = editText.getText().toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (editEvent != null && !s.toString().equals(originalText)) {
                editEventRequiresNewSearch = true;
            }
        }
    }

    /**
     * Pops back to this fragment's back-stack entry, keeping that entry, then geocodes the plain
     * text; the Address is replaced only when geocoding finds a match.
     */
    @Override
    public void onAddressSelected(int addressTarget, String address) {
        getFragmentManager().popBackStackImmediate(MainActivity.STACK_DIRECTIONS_SEARCH, 0);
        if (addressTarget == LocationChooserFragment.REQUEST_START) {
            departureLocation.setText(address);
            new GeoCodeTask(false).execute(address);
        } else {
            arrivalLocation.setText(address);
            new GeoCodeTask(true).execute(address);
        }
    }

    /**
     * With coordinates supplied, the Address is built directly and no geocoding runs.
     */
    @Override
    public void onAddressSelected(int addressTarget, String address, double latitude, double longitude) {
        getFragmentManager().popBackStackImmediate(MainActivity.STACK_DIRECTIONS_SEARCH, 0);
        if (addressTarget == LocationChooserFragment.REQUEST_START) {
            departureLocation.setText(address);
            departure = new Address(Locale.getDefault());
            departure.setFeatureName(address);
            departure.setLatitude(latitude);
            departure.setLongitude(longitude);
        }else {
            arrivalLocation.setText(address);
            arrival = new Address(Locale.getDefault());
            arrival.setFeatureName(address);
            arrival.setLatitude(latitude);
            arrival.setLongitude(longitude);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // menu_switch toggles based on the map container's current visibility; super is called for
        // every item, handled or not.
        switch(item.getItemId()){
        case R.id.menu_calendar:
            showDatePicker();
            break;
        case R.id.menu_switch:
            setResultsMapVisibility(getActivity().findViewById(R.id.map_container).getVisibility() != View.VISIBLE);
            getActivity().invalidateOptionsMenu();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The map and the list with its agency text are never shown together; mapVisible records which
     * one is visible.
     */
    private void setResultsMapVisibility(boolean visible) {
        mapVisible = visible;
        View mapContainer = getActivity().findViewById(R.id.map_container);
        View list = getActivity().findViewById(R.id.list);
        View agencies = getActivity().findViewById(R.id.agencies);
        if (visible) {
            mapContainer.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            agencies.setVisibility(View.GONE);
            //track switch to map
            trackMap();
        } else {
            mapContainer.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            agencies.setVisibility(View.VISIBLE);
            //track switch to list
            trackList();
        }
    }

    /**
     * One tracking name per mode; BICYCLE tracks nothing.
     */
    private void trackList() {
        if (mode == Mode.DRIVE) {
            TLApplication.track("Plan_Route_List");
        } if (mode == Mode.TRANSIT) {
            TLApplication.track("Plan_Public_Transport_List");
        } if (mode == Mode.WALK) {
            TLApplication.track("Plan_Walk_List");
        }
    }

    /**
     * Same per-mode scheme as trackList, with map tracking names.
     */
    private void trackMap() {
        if (mode == Mode.DRIVE) {
            TLApplication.track("Plan_Route_Map");
        } if (mode == Mode.TRANSIT) {
            TLApplication.track("Plan_Public_Transport_Map");
        } if (mode == Mode.WALK) {
            TLApplication.track("Plan_Walk_Map");
        }
    }

    private void showDatePicker() {
        MainActivity activity = (MainActivity) getActivity();
        activity.showDatePicker(calendar, new DatePickerFragment.OnDateChangeListener() {

            @Override
            public void onSelectedDayChange(int year, int monthOfYear, int dayOfMonth) {
                // set(year, month, day) keeps the chosen hour and minute, so only the date moves.
                calendar.set(year, monthOfYear, dayOfMonth);
                updateDateViews();

            }
        });
        TLApplication.track("Plan_Route_Calendar");
    }

    /**
     * Lists the steps of one direction, reusing row views through the ViewHolder stored in their
     * tag.
     */
    private class DirectionInstructionsListAdapter extends BaseAdapter {
        private final Context context;
        private JSONDirection direction;
        private final LayoutInflater inflater;

        public DirectionInstructionsListAdapter(Context context, JSONDirection selectedDirection) {
            this.context = context;
            direction = selectedDirection;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return direction.getSteps().size();
        }

        @Override
        public Object getItem(int position) {
            return direction.getSteps().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated once and then reused with its stored holder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.tl_event_list_item, null);
                holder = new ViewHolder(context, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.populate(position);
            return convertView;
        }

        /**
         * Extends the itinerary row holder so the instruction line can wrap over several lines.
         */
        private class ViewHolder extends ItineraryListAdapter.ViewHolder {

            public ViewHolder(Context context, View row) {
                super(context, row);
                back.setMinimumHeight(1);
                line2.setEllipsize(null);
                line2.setSingleLine(false);
            }

            /**
             * Transit steps show their times, departure stop and vehicle icon. Other steps first
             * set a drive or walk label and icon, and then position decides the header: the start
             * address for the first step, the previous transit step's arrival stop after a transit
             * step, and otherwise the header, icon and time are hidden.
             */
            public void populate(int position) {
                JSONStep step = (JSONStep) getItem(position);
                line2.setText(Html.fromHtml(step.htmlInstructions));
                line3.setText("(" + step.distance.text + ", " + step.duration.text + ")");
                term1.setText(step.distance.getDistance());
                term2.setText(step.distance.getDistanceMetric());
                line1.setVisibility(View.VISIBLE);
                ctpImage.setVisibility(View.VISIBLE);
                if (step instanceof JSONTransitStep) {
                    JSONTransitStep transitStep = (JSONTransitStep) step;
                    time.setVisibility(View.VISIBLE);
                    startTime.setText(transitStep.departureTime.text);
                    endTime.setText(transitStep.arrivalTime.text);
                    line1.setText(transitStep.departure);
                    ctpImage.setImageResource(transitStep.vehicle.getSmallIcon());
                } else { // walking / driving
                    if (step.mode == JSONStep.TravelMode.DRIVING) {
                        line1.setText(R.string.drive);
                        ctpImage.setImageResource(R.drawable.drive_small);
                    }
                    if (step.mode == JSONStep.TravelMode.WALKING) {
                        line1.setText(R.string.walk);
                        ctpImage.setImageResource(R.drawable.walk_small);
                    }
                    time.setVisibility(View.INVISIBLE);
                    if (position == 0) {
                        // departure
                        line1.setText(direction.getStartAddress());
                    } else if (position > 0 && (getItem(position - 1)) instanceof JSONTransitStep) {
                        JSONTransitStep transitStep = (JSONTransitStep) getItem(position - 1);
                        line1.setText(transitStep.arrival);
                    } else {
                        line1.setVisibility(View.GONE);
                        ctpImage.setVisibility(View.GONE);
                        time.setVisibility(View.GONE);
                    }

                }

            }

        }
    }
    /**
     * Returns the device's offset at that moment minus the location's raw and DST offsets, all in
     * seconds; time is also in seconds. Example: device at +3600 and a location with raw −18000
     * and dst 3600 give 3600 + 18000 − 3600 = 18000. It returns 0 when the lookup yields null or
     * throws.
     */
    public long getTimeZoneOffset(Address address, long time) {
        GoogleTimeZone tz;
        try {
            tz = GoogleTimeZone.newInstance(address.getLatitude(), address.getLongitude(), time);
            if (tz != null) {
                final TimeZone localTimeZone = TimeZone.getDefault();
                final long localOffset = localTimeZone.getOffset(time * 1000) / 1000;
                return (long) (localOffset - tz.rawOffset - tz.dstOffset);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return 0;
    }

}
