/*
 * Lets the user search for car rental stations near a city and add a rental, with pickup and
 * return times, to the itinerary. The form collects cities, an optional station name, the two
 * times and notes. CarRentalSearchTask geocodes the city, fetches places of type car_rental and
 * caches each result page under its page token. The results appear both as a list and as map
 * markers, and tapping either one selects the pickup station or, in a second phase, the return
 * station. AddCarRentalTask then fetches details for the chosen stations and posts the trip. When
 * an existing event is edited, the button instead saves only the new dates, until a text change
 * turns it back into a search.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.map.MapHelper;
import com.selretec.travelloadv3.map.TLMapFragment;
import com.selretec.travelloadv3.model.AddEventData;
import com.selretec.travelloadv3.model.PlacesResult;
import com.selretec.travelloadv3.model.TLComponent;
import com.selretec.travelloadv3.model.TLData;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.parser.AddTripCmdBatchPost;
import com.selretec.travelloadv3.parser.PlacesParser;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.ExceptionAsyncTask;
import com.selretec.travelloadv3.utils.GeocoderHelperTask;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.JSONTripEditUtils;
import com.selretec.travelloadv3.utils.Tracking;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.ClearableEditText;
import com.selretec.travelloadv3.views.DatePickerFragment;
import com.selretec.travelloadv3.views.EventAddable;
import com.selretec.travelloadv3.views.NumberPickerView;
import com.selretec.travelloadv3.views.TLProgressDialog;
import com.selretec.travelloadv3.views.TimePickerDialogFragment;
import com.selretec.travelloadv3.views.TimePickerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list, the map markers, the location chooser and the activity's back handling all report into
 * this fragment. onAttach requires the host to be a FragmentCallback, and many methods also cast
 * getActivity() to MainActivity.
 */
public class CarRentalSearchFragment extends ListFragment implements
	AdapterView.OnItemClickListener,
	EventAddable,
	GoogleMap.OnMarkerClickListener,
	LocationChooserFragment.LocationChooserCallback,
	OnBackPressedListener {

    /**
     * Bundle keys written in onSaveInstanceState and read back at the end of onCreateView.
     */
    private static final String ARG_NAME = "name";
    private static final String ARG_CITYS = "city";
    private static final String ARG_PLACES = "places";
    private static final String ARG_RESULT = "result";
    private static final String TAG = CarRentalSearchFragment.class.getSimpleName();
    /**
     * Shared by both async tasks; each onPreExecute overwrites it with a new dialog, and each
     * onPostExecute dismisses whatever it holds.
     */
    private AlertDialog progressDialog = null;
    /**
     * Current results, shared by the list, the markers and the click handlers. CarRentalAdapter
     * holds this same list object and may append a null entry, which acts as the "next page" row.
     */
    private ArrayList<PlacesResult> places = new ArrayList<PlacesResult>(0);

    /**
     * Pickup and return times. Every picker handler moves the other value so that from stays
     * strictly before to.
     */
    private Calendar from;
    private Calendar to;
    private LinearLayout dateContainer;
    private ClearableEditText pickupCity;
    private ClearableEditText pickupName;
    private ClearableEditText returnCity;
    private Button departureDateButton;
    private Button arrivalDateButton;
    private Button departureTimeButton;
    private Button arrivalTimeButton;
    private NumberPickerView numberPicker;
    private Button searchButton;
    private TextView toDateText;
    private MapHelper mapHelper;
    /**
     * The station chosen in each phase. selectedPosition is the list row the adapter highlights,
     * and it is shared by both phases.
     */
    private PlacesResult selectedPickup;
    private PlacesResult selectedReturn;
    private int selectedPosition;

    /**
     * resultViewVisible picks the results page of the ViewSwitcher over the form.
     * selectAsReturnStation is true while the list shows return station candidates for an already
     * chosen pickup.
     */
    private boolean resultViewVisible;
    private boolean selectAsReturnStation;
    private GoogleMap map;

    /**
     * Recreated in onResume so each one compares against the text present at that moment.
     */
    private NewSearchDetector pickupCityWatcher;
    private NewSearchDetector returnCityWatcher;
    private NewSearchDetector pickupNameWatcher;
    private NewSearchDetector notesWatcher;

    private AddEventData eventData;
    private TLEvent editEvent;
    /**
     * True between onResume and onStop; NumberPickerListener ignores changes while it is false.
     */
    private boolean isRunning;
    private ListView listView;
    private TLMapFragment mapFrag;
    private View departureDateContainer;
    private TextView departureDateText;
    private View arrivalDateContainer;
    private TextView arrivalDateText;
    private Button addNextButton;
    private EditText notesEditText;
    /**
     * Paging state: pageTokens maps a page index to the token that loads it, and index 0 has none.
     * pageCache maps a page index to its loaded results, and page is the index currently shown.
     */
    SparseArray<String> pageTokens = new SparseArray<String>();
    SparseArray<ArrayList<PlacesResult>> pageCache = new SparseArray<ArrayList<PlacesResult>>(3);
    int page;
    private ViewSwitcher viewSwitcher;

    /**
     * Either argument may be null. onCreateView reads both from the arguments only while the
     * matching field is still null.
     */
    public static CarRentalSearchFragment newInstance(
	    AddEventData eventData,
	    TLEvent editEvent) {
	CarRentalSearchFragment fragment = new CarRentalSearchFragment();
	Bundle args = new Bundle();
	args.putSerializable("event_data", eventData);
	args.putSerializable("edit_event", editEvent);
	fragment.setArguments(args);
	return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// The default return time is one day and ten minutes after the default start, so a start at
	// 09:00 gives a return at 09:10 the next day.
	from = TLItinerary.getNewEventDefaultStartDate();

	to = Calendar.getInstance();
	to.setTime(from.getTime());
	to.add(Calendar.DATE, 1);
	to.add(Calendar.MINUTE, 10);

	resultViewVisible = false;
	selectAsReturnStation = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	    final Bundle savedInstanceState) {
	View view = inflater.inflate(R.layout.fragment_car_rental_search, null);
	// Focus on the root view, so the first text field does not open the keyboard at once.
	view.setFocusableInTouchMode(true);
	view.requestFocus();

	viewSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcher);
	listView = (ListView) view.findViewById(android.R.id.list);
	listView.setOnItemClickListener(this);

	dateContainer = (LinearLayout) view.findViewById(R.id.date_container);
	pickupCity = (ClearableEditText) view.findViewById(R.id.pickup_city);
	returnCity = (ClearableEditText) view.findViewById(R.id.return_city);
	pickupName = (ClearableEditText) view.findViewById(R.id.pickup_name);
	departureDateButton = (Button) view.findViewById(R.id.beginDate);
	arrivalDateButton = (Button) view.findViewById(R.id.endDate);
	departureTimeButton = (Button) view.findViewById(R.id.beginTime);
	arrivalTimeButton = (Button) view.findViewById(R.id.endTime);
	numberPicker = (NumberPickerView) view.findViewById(R.id.numberPicker1);
	toDateText = (TextView) view.findViewById(R.id.to_date_text);
	departureDateContainer = view.findViewById(R.id.start_date_button_container);
	departureDateText = (TextView) view.findViewById(R.id.start_date_button_text);
	arrivalDateContainer = view.findViewById(R.id.end_date_button_container);
	arrivalDateText = (TextView) view.findViewById(R.id.end_date_button_text);
	notesEditText = (EditText) view.findViewById(R.id.notes);

	departureDateContainer.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		showDatePicker();
	    }
	});
	departureDateButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		showDatePicker();
	    }
	});
	arrivalDateContainer.setOnClickListener(new OnArrivalDateClickListener());
	arrivalDateButton.setOnClickListener(new OnArrivalDateClickListener());

	// eventData and editEvent live on across view recreation, so the prefill below runs only the
	// first time a view is built.
	if (getArguments() != null) {
	    if (eventData == null) {
		eventData = (AddEventData) getArguments().getSerializable(
		    "event_data");
		if (eventData != null) {
		    // An address only prefills the pickup city and restarts the times from now. Otherwise
		    // the times come from the neighbouring itinerary events.
		    if (eventData.address != null) {
			pickupCity.setText(eventData.address);
			from.setTime(new Date());
			to.setTime(from.getTime());
			to.add(Calendar.DATE, 1);
			to.add(Calendar.MINUTE, 10);
		    } else if (eventData.isAddBefore()) {
			setupArrivalViews(eventData.event);
			setupDepartureViews(eventData.event.getPreviousEvent());
		    } else {
			setupDepartureViews(eventData.event);
			setupArrivalViews(eventData.event.getNextEvent());
		    }
		}
	    }
	    if (editEvent == null) {
		editEvent = (TLEvent) getArguments().getSerializable(
		    "edit_event");
		// Editing takes the dates and locations from the rental's open and close events, and the
		// station name and notes from the open event's component data.
		if (editEvent != null) {
		    TLEvent open = editEvent.getOpenEvent();
		    TLEvent close = editEvent.getCloseEvent();
		    from.setTime(open.getDepartureDate());
		    to.setTime(close.getArrivalDate());
		    pickupCity.setText(open.dlo);
		    returnCity.setText(close.alo);
		    TLComponent comp = open.getComponent();
		    if (comp != null) {
			TLData data = comp.getData("pickup.station.name");
			if (data != null) {
			    pickupName.setText(data.val);
			}

			data = comp.getData("notes");
			if (data != null) {
			    notesEditText.setText(data.val);
			}
		    }
		}
	    }
	}

	// Both minutes go through TimePickerView.getRoundedMinute before they are displayed.
	from.set(Calendar.MINUTE, TimePickerView.getRoundedMinute(from.get(Calendar.MINUTE)));
	to.set(Calendar.MINUTE, TimePickerView.getRoundedMinute(to.get(Calendar.MINUTE)));

	// The picker shows the rental length in whole days. updateDateViews sets it, and
	// NumberPickerListener turns changes back into a new return date.
	numberPicker.setMinValue(0);
	numberPicker.setMaxValue(999);
	numberPicker.setOnValueChangeListener(new NumberPickerListener());

	view.findViewById(R.id.date_container).setOnClickListener(
	    new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    Utils.hideKeyboard(getActivity(), v);
		    showDatePicker();
		}
	    });
	pickupCity.setEditId(R.id.clearable1);
	pickupCity.setHint(R.string.hint_city);
	// Typing is replaced by the location chooser. Returning true consumes the touch so the field
	// gets no keyboard, and the chosen text comes back through onAddressSelected.
	pickupCity.getEditText().setOnTouchListener(new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    pickupCity.getEditText().setError(null);
		    ((MainActivity) getActivity()).openLocationChooser(
			    LocationChooserFragment.REQUEST_START,
			    pickupCity.getText().toString(),
			    CarRentalSearchFragment.this);
		    TLApplication
			    .track("Add_Rental_Car_Choose_location");
		}
		return true;
	    }
	});

	returnCity.setEditId(R.id.clearable3);
	returnCity.setHint(R.string.hint_return);
	returnCity.getEditText().setOnTouchListener(new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    ((MainActivity) getActivity()).openLocationChooser(
			    LocationChooserFragment.REQUEST_END,
			    returnCity.getText().toString(),
			    CarRentalSearchFragment.this);
		}
		return true;
	    }
	});

	pickupName.setEditId(R.id.clearable2);
	pickupName.setHint(R.string.hint_name_station);
	pickupName.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
	resultViewVisible = false;

	// If the new pickup time is not before the return, the return moves to pickup plus one hour.
	// For example, pickup 18:00 and return 17:30 on the same day gives a return at 19:00.
	departureTimeButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		TimePickerDialogFragment tdf = TimePickerDialogFragment.newInstance(
			R.string.rent_car_pickup_time, from);
		tdf.setListener(new TimePickerDialogFragment.TimePickerDialogListener() {
		    @Override
		    public void onTimeChanged(Calendar cal) {
			from.setTime(cal.getTime());
			if (!from.before(to)) {
			    to.setTime(from.getTime());
			    to.add(Calendar.HOUR_OF_DAY, 1);
			}
			updateDateViews();
		    }
		});
		tdf.show(getFragmentManager(), "dep time picker");
	    }
	});

	// Mirror of the pickup handler: a return at or before the pickup pulls the pickup back to one
	// hour before the return.
	arrivalTimeButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		TimePickerDialogFragment tdf = TimePickerDialogFragment.newInstance(
			R.string.rent_car_return_time, to);
		tdf.setListener(new TimePickerDialogFragment.TimePickerDialogListener() {
		    @Override
		    public void onTimeChanged(Calendar cal) {
			to.setTime(cal.getTime());
			if (!from.before(to)) {
			    from.setTime(to.getTime());
			    from.add(Calendar.HOUR_OF_DAY, -1);
			}
			updateDateViews();
		    }
		});
		tdf.show(getFragmentManager(), "arr time picker");
	    }
	});

	setupMapIfNeed(view);

	TextView forwardHint = (TextView) view.findViewById(R.id.forward_hint);
	forwardHint.setText(getString(R.string.add_event_forward_hint,
	    getString(R.string.forward_mail)));
	forwardHint.setOnClickListener(new Utils.OnForwardMailClickListener(this));

	// In edit mode the button saves the dates. A NewSearchDetector turns it back into a search
	// once any watched text changes.
	searchButton = (Button) view.findViewById(R.id.button_search);
	if (editEvent == null) {
	    searchButton.setOnClickListener(new SearchOnclickListener());
	} else {
	    searchButton.setText(R.string.save);
	    searchButton.setOnClickListener(new SaveOnclickListener());
	}

	// The restored list replaces places and is drawn on the map right away. If the map is not
	// ready yet, onMapReady draws it later because resultViewVisible is set.
	if (savedInstanceState != null) {
	    if (savedInstanceState.containsKey(ARG_RESULT)) {
		resultViewVisible = savedInstanceState.getBoolean(ARG_RESULT);
		if (resultViewVisible) {
		    if (savedInstanceState.containsKey(ARG_PLACES)) {
			places = (ArrayList<PlacesResult>) savedInstanceState
				.getSerializable(ARG_PLACES);
			addMarkersToMap();
		    }
		}
	    }
	    // These run after the argument prefill, so saved text wins over the prefilled values.
	    pickupCity.setText(savedInstanceState.getString(ARG_CITYS));
	    pickupName.setText(savedInstanceState.getString(ARG_NAME));
	}

	// There are three outcomes: no pickup chosen (silently reported), a return city given and not
	// yet searched (starts the return phase), or the rental is added with one or two stations.
	addNextButton = (Button) view.findViewById(R.id.button_add);
	addNextButton.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		if (selectedPickup == null) {
		    ErrorUtils.handleExceptionsSilent("Selected Pickup is null in "
			    + CarRentalSearchFragment.this, new RuntimeException(
			    "Selected Pickup is null, see logs"));

		} else if (shouldRequestReturnStation() && (!selectAsReturnStation)) {
		    selectAsReturnStation = true;
		    // The return search near the return city uses only the first word of the pickup name,
		    // so "City Cars West" searches for "City".
		    new CarRentalSearchTask(returnCity.getText().toString(),
			selectedPickup.name.split(" ")[0]).execute();

		} else {
		    if (selectedReturn != null) {
			new AddCarRentalTask().execute(selectedPickup, selectedReturn);
		    } else {
			new AddCarRentalTask().execute(selectedPickup);
		    }
		}
	    }
	});

	// Shows either the form or the restored results, and sets the options menu to match.
	updateViews();

	return view;
    }

    @Override
    public void onResume() {
	// The old watchers are removed first so they do not pile up across resumes. The new ones take
	// the current text as their baseline, so text restored earlier does not count as an edit.
	pickupCity.getEditText().removeTextChangedListener(pickupCityWatcher);
	returnCity.getEditText().removeTextChangedListener(returnCityWatcher);
	pickupName.getEditText().removeTextChangedListener(pickupNameWatcher);
	notesEditText.removeTextChangedListener(notesWatcher);
	pickupCityWatcher = new NewSearchDetector(pickupCity.getEditText());
	returnCityWatcher = new NewSearchDetector(returnCity.getEditText());
	pickupNameWatcher = new NewSearchDetector(pickupName.getEditText());
	notesWatcher = new NewSearchDetector(notesEditText);
	pickupCity.getEditText().addTextChangedListener(pickupCityWatcher);
	returnCity.getEditText().addTextChangedListener(returnCityWatcher);
	pickupName.getEditText().addTextChangedListener(pickupNameWatcher);
	notesEditText.addTextChangedListener(notesWatcher);
	// Re-attached here because onStop clears it.
	if (map != null) {
	    map.setOnMarkerClickListener(this);
	}
	isRunning = true;
	updateDateViews();

	super.onResume();
    }

    /**
     * The return is taken from the start of the following event; without one it falls back to from
     * plus one day and ten minutes.
     */
    private void setupArrivalViews(TLEvent event) {
	if (event != null) {
	    returnCity.setText(event.getStartLocationString());
	    to.setTime(event.getStartDate());
	} else { // same as departure but + 1 day and 10 minutes
	    to.setTime(from.getTime());
	    to.add(Calendar.DATE, 1);
	    to.add(Calendar.MINUTE, 10);
	}
    }

    /**
     * The pickup is taken from the end of the preceding event; without one it falls back to `to`
     * minus one day and ten minutes.
     */
    private void setupDepartureViews(TLEvent event) {
	if (event != null) {
	    pickupCity.setText(event.getEndLocationString());
	    from.setTime(event.getEndDate());
	} else { // same as arrival but - 1 day and 10 minutes
	    from.setTime(to.getTime());
	    from.add(Calendar.DATE, -1);
	    from.add(Calendar.MINUTE, -10);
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
    public void onStop() {
	if (map != null) {
	    map.setOnMarkerClickListener(null);
	}
	isRunning = false;
	super.onStop();
    }

    /**
     * Single-pane layouts embed their own map fragment, which arrives asynchronously in
     * onMapReady. Dual-pane layouts hide the container and reuse the activity's map and MapHelper.
     */
    private void setupMapIfNeed(View view) {
	final View mapContainer = view.findViewById(R.id.map_container);
	if (mapContainer != null) {
	    if (!Utils.isDualPane()) {
		mapFrag = TLMapFragment.newInstance(new OnMapReadyCallback() {
		    @Override
		    public void onMapReady(GoogleMap googleMap) {
			map = googleMap;
			mapHelper = new MapHelper(getActivity(),
				CarRentalSearchFragment.this, mapContainer, map,
				mapFrag.getView(),
				((MainActivity) getActivity()).getMapMenu(), false);
			map.setOnMarkerClickListener(CarRentalSearchFragment.this);
			if (resultViewVisible) {
			    addMarkersToMap();
			}
		    }
		});
		// The child transaction is committed only while the fragment is attached.
		if (isAdded()) {
		    getChildFragmentManager().beginTransaction()
			    .replace(R.id.map_container, mapFrag).commit();
		}
	    } else {
		mapContainer.setVisibility(View.GONE);
		if (Utils.isDualPane()) {
		    map = ((MainActivity) getActivity()).getMap();
		    map.setOnMarkerClickListener(this);
		    mapHelper = ((MainActivity) getActivity()).getMapHelper();
		}
	    }
	}
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	// Results are saved even while the form is shown; restoring uses them only if ARG_RESULT was
	// true.
	if (places != null) {
	    outState.putSerializable(ARG_PLACES, places);
	}

	outState.putBoolean(ARG_RESULT, resultViewVisible);

	if (pickupCity != null) {
	    outState.putString(ARG_CITYS, pickupCity.getText().toString());
	}

	if (pickupName != null) {
	    outState.putString(ARG_NAME, pickupName.getText().toString());
	}

	super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
	switch (item.getItemId()) {
	case R.id.menu_calendar:
	    showDatePicker();
	    break;
	default:
	    break;
	}
	return super.onOptionsItemSelected(item);
    }

    /**
     * Nothing is drawn for an empty list. In single pane, a missing MapHelper means the map is not
     * ready yet; onMapReady calls this again once it is.
     */
    private void addMarkersToMap() {
	if (places.size() > 0) {
	    if (Utils.isDualPane()) {
		((FragmentCallback) getActivity()).showMarkersOnMap(places);
	    } else {
		if (mapHelper != null) {
		    mapHelper.showMarkers(places, false);
		} else {
		    Log.w(TAG, "no maphelper");
		}
	    }
	}
    }

    /**
     * ViewSwitcher child 0 is the form and child 1 is the result list. Only the form branch
     * refreshes the date views.
     */
    private void updateViews() {
	if (resultViewVisible) {
	    updateSearchResults();
	} else {
	    viewSwitcher.setDisplayedChild(0);
	    ((MainActivity) getActivity()).setOptionsMenuState(
		MainActivity.STACK_CAR_RENTAL_SEARCH, MainActivity.OptionsMenuState.SHOW_ADD_EVENT);

	    updateDateViews();
	}
    }

    private void updateDateViews() {
	((TextView)dateContainer.findViewById(R.id.date_header_title)).setText(
	        DateUtils.getWeekdayString(from.getTime()));

	((TextView)dateContainer.findViewById(R.id.date_header_title_right)).setText(
	        DateUtils.getDateString(from.getTime()));

	departureTimeButton.setText(DateUtils.getTimeFromDate(from.getTime()));
	arrivalTimeButton.setText(DateUtils.getTimeFromDate(to.getTime()));

	departureDateButton.setText(DateUtils.getWeekdayDateString(from.getTime()));
	arrivalDateButton.setText(DateUtils.getWeekdayDateString(to.getTime()));

	departureDateText.setText(DateUtils.getWeekdayDateString(from.getTime()));
	arrivalDateText.setText(DateUtils.getWeekdayDateString(to.getTime()));

	// Days are counted by calendar day, not by elapsed time. Pickup 23:00 and return 01:00 the
	// next day gives 1.
	int days = DateUtils.julianDay(to) - DateUtils.julianDay(from);
	// Detached around setValue so the programmatic change cannot reach NumberPickerListener, which
	// would reset `to` to from's time of day.
	numberPicker.setOnValueChangeListener(null);
	numberPicker.setValue(days);
	numberPicker.setOnValueChangeListener(new NumberPickerListener());
    }

    /**
     * A non-empty return city means a separate return station must be searched and chosen.
     */
    public boolean shouldRequestReturnStation() {
	return returnCity.getText().length() > 0;
    }

    private void updateSearchResults() {
	if (resultViewVisible) {
	    viewSwitcher.setDisplayedChild(1);

	    ((MainActivity) getActivity()).setOptionsMenuState(
		MainActivity.STACK_CAR_RENTAL_SEARCH, MainActivity.OptionsMenuState.SHOW_NOTHING);

	    // Building the adapter may append the null "next page" entry to places itself.
	    CarRentalAdapter adapter = new CarRentalAdapter(getActivity(), places);
	    setListAdapter(adapter);
	    listView.setOnItemClickListener(this);

	    if (places.size() >= 1) {
		// Posted so the click runs after the list has laid out its rows; it selects the first
		// result and centres the map on it.
		new Handler().post(new Runnable() {

		    @Override
		    public void run() {
			if (listView.getAdapter() != null &&
				listView.getAdapter().getCount() > 0) {
			    listView.performItemClick(listView.getChildAt(0), 0,
				listView.getAdapter().getItemId(0));
			}
		    }
		});
	    }

	    // The label tells the user whether the next tap starts the return search or adds the
	    // rental.
	    if (shouldRequestReturnStation() && (!selectAsReturnStation)) {
		addNextButton.setText(R.string.rent_car_select_return_station);
	    } else {
		addNextButton.setText(R.string.itin_add_car);
	    }
	}
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	// Nothing happens until a map exists, because selecting a row moves the camera and opens the
	// marker's info window.
	if (map != null) {
	    if (places.size() > position) {
		view.setSelected(true);

		final PlacesResult place = places.get(position);
		// A null entry is the "next page" row: page is advanced, and the task fetches that page or
		// reuses it from pageCache.
		if (place == null) {
		    // Pressed 'Next Page'
		    page++;
		    new CarRentalSearchTask(null, null).execute();
		} else {
		    LatLng latlng = new LatLng(place.lat, place.lon);
		    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15));
		    place.getMarker().showInfoWindow();
		    if (selectAsReturnStation) {
			selectedReturn = place;
			selectedPosition = position;
		    } else {
			selectedPickup = place;
			selectedPosition = position;
		    }
		    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
		}
	    }
	}
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
	// Finds the tapped marker's index in places, which matches its list row, and records the
	// selection for the current phase.
	int index = 0;
	for (PlacesResult place : places) {
	    if (place == null) {
		Log.e(TAG, "Places contains null");
	    }

	    if (place != null && marker.equals(place.getMarker())) {
		if (selectAsReturnStation) {
		    selectedReturn = place;
		    selectedPosition = index;
		} else {
		    selectedPickup = place;
		    selectedPosition = index;
		}

		listView.requestFocusFromTouch();
		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
		listView.setSelection(index);
		break;
	    }
	    index++;
	}

	// Returning false lets the map also run its default marker handling.
	return false;
    }

    @Override
    public void onAddressSelected(final int requestType, final String address) {
	// Pops back to this fragment's back stack entry; flag 0 keeps that entry itself, so only the
	// location chooser is removed.
	getFragmentManager()
		.popBackStackImmediate(MainActivity.STACK_CAR_RENTAL_SEARCH, 0);
	if (requestType == LocationChooserFragment.REQUEST_START) {
	    pickupCity.setText(address);
	} else {
	    returnCity.setText(address);
	}
    }

    @Override
    public void onAddressSelected(final int requestType, final String address,
	    final double latitude, final double longitude) {
	onAddressSelected(requestType, address);
    }

    /**
     * Only the date part of from changes, and its time of day is kept. A pickup moved onto or past
     * the return pushes the return to pickup plus one hour.
     */
    private void showDatePicker() {
	MainActivity activity = (MainActivity) getActivity();
	activity.showDatePicker(from, new DatePickerFragment.OnDateChangeListener() {
	    @Override
	    public void onSelectedDayChange(int year, int month, int dayOfMonth) {
		from.set(year, month, dayOfMonth);
		if (!from.before(to)) {
		    to.setTime(from.getTime());
		    to.add(Calendar.HOUR_OF_DAY, 1);
		}
		updateDateViews();
	    }
	});
    }

    /**
     * A new search drops both selections and leaves the return phase before validating.
     */
    private final class SearchOnclickListener implements View.OnClickListener {
	public void onClick(View v) {
	    Utils.hideKeyboard(getActivity(), pickupName.getEditText());

	    selectedPickup = null;
	    selectedReturn = null;
	    selectAsReturnStation = false;
	    if (isValid()) {
		new CarRentalSearchTask(pickupCity.getText().toString(),
		    pickupName.getText().toString()).execute();
	    }
	}

	/**
	 * Only the pickup city is required. The error is shown on the field itself.
	 */
	private boolean isValid() {
	    boolean valid = true;
	    if (pickupCity.getText().length() > 0) {
		valid = true;
	    } else {
		pickupCity.getEditText().setError(
		    getString(R.string.mandatory_field));
		valid = false;
	    }
	    return valid;
	}
    }

    private final class SaveOnclickListener implements View.OnClickListener {
	@Override
	public void onClick(View v) {
	    Utils.hideKeyboard(getActivity(), pickupName.getEditText());

	    // The update URL carries only the component id and the two times; locations are not sent
	    // in save mode.
	    String url = URLUtils.getUpdateDatesUrl(editEvent.cid,
		    from.getTime(),
		    to.getTime());
	    new HttpUtils.XmlHttpAccessTask(CarRentalSearchFragment.this, true, url) {
		@Override
		public void onPostExecute(String result, Fragment frag, Activity act) {
		    ((FragmentCallback) getActivity()).onItineraryRequestUpdate(true);
		}
	    }.execute();
	}
    }

    private final class OnArrivalDateClickListener implements
	    android.view.View.OnClickListener {
	@Override
	public void onClick(View v) {
	    // updateDateViews, called from the date callback, attaches a fresh NumberPickerListener
	    // again.
	    numberPicker.setOnValueChangeListener(null);

	    MainActivity activity = (MainActivity) getActivity();
	    activity.showDatePicker(to, new DatePickerFragment.OnDateChangeListener() {
		@Override
		public void onSelectedDayChange(int year, int month, int dayOfMonth) {
		    to.set(year, month, dayOfMonth);
		    if (!from.before(to)) {
			from.setTime(to.getTime());
			from.add(Calendar.HOUR_OF_DAY, -1);
		    }
		    updateDateViews();
		}
	    });
	}
    }

    /**
     * Acts only in edit mode. Once any watched text differs from the text captured at creation,
     * the Save button turns into a new search.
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
	public void beforeTextChanged(CharSequence s, int start, int count,
		int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	    if (editEvent != null) {
		if (!originalText.equals(s.toString())) {
		    searchButton.setText(R.string.new_search);
		    searchButton.setOnClickListener(new SearchOnclickListener());
		}
	    }
	}
    }

    /**
     * Sets the return to the pickup plus the chosen number of days, at the pickup's time of day. A
     * pickup at 09:00 and a value of 3 gives a return at 09:00 three days later, and the year is
     * capped at 3000.
     */
    private final class NumberPickerListener implements
    NumberPickerView.OnValueChangeListener {
	@Override
	public void onValueChange(NumberPickerView picker, int newVal) {
	    if (isRunning) {
		to.setTime(from.getTime());
		to.add(Calendar.DATE, newVal);

		if (to.get(Calendar.YEAR) > 3000) {
		    to.set(Calendar.YEAR, 3000);
		}

		updateDateViews();
	    }
	}
    }

    private class CarRentalAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final ArrayList<PlacesResult> data;

	public CarRentalAdapter(final Context context,
		final ArrayList<PlacesResult> carRentalData) {
	    inflater = LayoutInflater.from(context);
	    this.data = carRentalData;
	    // The passed list is changed in place. A null is appended only when a token for the next
	    // page exists and the last entry is not already that null.
	    if (pageTokens.get((page + 1)) != null &&
		this.data.get(this.data.size() - 1) != null) {
		// if there is a next page available and the last one is not null already
		// then we make sure "next page" is shown
		this.data.add(null);
	    }
	}

	@Override
	public int getCount() {
	    return data.size();
	}

	@Override
	public Object getItem(int position) {
	    return data.get(position);
	}

	@Override
	public long getItemId(int position) {
	    // Ids are positions, which the auto-click in updateSearchResults passes on.
	    return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

	    ViewHolder holder;
	    // Rows are recycled, and the ViewHolder in the tag avoids repeated findViewById calls.
	    if (convertView == null) {
		convertView = inflater.inflate(R.layout.item_car_rental_search, null);
		holder = new ViewHolder();
		holder.image = (ImageView) convertView.findViewById(R.id.image);
		holder.name = (TextView) convertView.findViewById(R.id.name);
		holder.address = (TextView) convertView.findViewById(R.id.adress);
		convertView.setTag(holder);
	    } else {
		holder = (ViewHolder) convertView.getTag();
	    }

	    PlacesResult place = (PlacesResult)getItem(position);
	    if (place != null) {
		if (place.imageReference != null) {
		    String url = URLUtils.getPlacesPhotosURL(place.imageReference,
		        100, 0);
		    Glide.with(CarRentalSearchFragment.this)
		        .load(Uri.parse(url)).into(holder.image);
		} else {
		    holder.image.setImageResource(R.drawable.car_big);
		}
		holder.name.setText(place.name);
		holder.address.setText(place.address);

		// Every row sets its background, so a recycled row never keeps an old highlight.
		if (selectedPosition == position) {
		    convertView
			    .setBackgroundResource(R.color.selection_very_transparent);
		} else {
		    convertView.setBackgroundResource(R.color.main_gray);
		}
	    } else {
		holder.image.setImageResource(R.color.transparent);
		holder.name.setText(R.string.next_page);
		holder.address.setText("");
		convertView.setBackgroundResource(R.color.main_gray);
	    }

	    return convertView;
	}

	private class ViewHolder {
	    ImageView image;
	    TextView name;
	    TextView address;
	}

    }

    @Override
    public boolean onBackPressed() {
	// Back first steps to the previous result page, served from pageCache, then leaves the results
	// for the form, and only then lets the activity handle it.
	boolean handled = true;

	if (page > 0) {
	    page--;
	    new CarRentalSearchTask(null, null).execute();
	} else if (resultViewVisible) {
	    resultViewVisible = false;
	    updateViews();
	} else {
	    handled = false;
	}
	return handled;
    }

    /**
     * A null city marks a paging request for the current page. A non-null city starts a fresh
     * search that resets all paging state.
     */
    private class CarRentalSearchTask extends
	    ExceptionAsyncTask<Void, Void, ArrayList<PlacesResult>> {

	private final String city;
	private final String searchString;

	public CarRentalSearchTask(String city, String searchString) {
	    this.city = city;
	    this.searchString = searchString;
	}

	@Override
	protected void onPreExecute() {
	    progressDialog = TLProgressDialog.show(getActivity());
	    Tracking.track(Tracking.TRACK_KEYS.CAR_RENTAL_SEARCH);
	    super.onPreExecute();
	}

	@Override
	protected ArrayList<PlacesResult> doInBackground()
		throws IOException, JSONException {

	    // paging request: return the cached page if it was loaded before
	    if (city == null) {
		ArrayList<PlacesResult> list = pageCache.get(page);
		if (list != null) {
		    return list;
		}
	    }

	    ArrayList<PlacesResult> result = null;
	    PlacesParser parser = null;
	    if (city != null) {
		// Only the first geocoder match is used. With no match, result stays null, and
		// onPostExecute reports no results.
		List<Address> addresses =
			GeocoderHelperTask.getFromLocationName(city, 1, false);
		if (addresses.size() > 0) {
		    Address adr = addresses.get(0);
		    String url = URLUtils.getPlacesURL(
			adr.getLatitude(),
			adr.getLongitude(),
			searchString,
			"car_rental",
			null);
		    parser = new PlacesParser(url);
		    result = parser.parsePlaces();
		}
	    } else {
		// Paging needs only the stored token, so the coordinates and keyword are placeholders.
		String url = URLUtils.getPlacesURL(0.0, 0.0, "", "car_rental",
		    pageTokens.get(page));
		parser = new PlacesParser(url);
		result = parser.parsePlaces();
	    }

	    // A first search stores pageCache[0] and pageTokens[1]. The next page then stores
	    // pageCache[1] and pageTokens[2], and so on. Empty or null results leave the paging state
	    // unchanged.
	    if (result != null && !result.isEmpty() && parser != null) {
		if (city != null) {
		    page = 0;
		    pageCache.clear();
		    pageTokens.clear();
		    pageTokens.put(0, null);
		}
		pageCache.put(page, result);
		pageTokens.put(page + 1, parser.getNextPageToken());
	    }
	    return result;
	}

	@Override
	protected void onPostExecute(Exception e, ArrayList<PlacesResult> result) {
	    // The dialog may already be gone, so a failure here is ignored.
	    try {
		progressDialog.dismiss();
	    } catch (Exception ex) {
		// Already dismissed...
	    }
	    // Results are applied only while the fragment is attached and ErrorUtils.handleExceptions
	    // returns false for e.
	    if (isAdded() && !ErrorUtils.handleExceptions(CarRentalSearchFragment.this, e)) {
		if (result != null && result.size() > 0) {
		    places = result;
		    addMarkersToMap();
		    if (!resultViewVisible) {
			resultViewVisible = true;
		    }
		} else {
		    // The message names the search text when there is one, as in the return search built
		    // from the pickup name.
		    if (searchString == null || searchString.isEmpty()) {
			ErrorUtils.showInfo(getFragmentManager(),
			        R.string.http_err_no_result);
		    } else {
			ErrorUtils.showInfo(getFragmentManager(), getString(
			    R.string.car_rental_return_zero_results, searchString));
		    }
		    // With no return candidates, the phase falls back to choosing the pickup. With no
		    // pickup candidates, the results page closes.
		    if (selectAsReturnStation) {
			selectAsReturnStation = false;
		    } else if (resultViewVisible) {
			resultViewVisible = false;
		    }
		}
		updateViews();
	    }
	}
    }

    /**
     * Takes the pickup station and, when given, the return station as parameters.
     */
    private class AddCarRentalTask
	    extends ExceptionAsyncTask<PlacesResult, Void, Boolean> {

	@Override
	protected void onPreExecute() {
	    progressDialog = TLProgressDialog.show(getActivity());
	    super.onPreExecute();
	    TLApplication.track("Add_Rental_Car");
	}

	@Override
	protected Boolean doInBackground() throws Exception {
	    ArrayList<PlacesResult> stations = new ArrayList<PlacesResult>();
	    stations.addAll(Arrays.asList(getParams()));
	    // Place details are fetched for each station by its reference, and `to_details` stays null
	    // when there is only one station.
	    JSONObject from_details = new JSONObject(
		HttpUtils.doHttpGet(URLUtils.getPlacesDetailsURL(stations.get(0).reference)));
	    JSONObject to_details = null;
	    if (stations.size() > 1) {
		to_details = new JSONObject(
		    HttpUtils.doHttpGet(URLUtils.getPlacesDetailsURL(stations.get(1).reference)));
	    }

	    // The JSON also uses the current from and to times and the notes text.
	    JSONObject trips = JSONTripEditUtils.getJsonEventCarRental(stations,
		    from_details, to_details,
		    from, to, notesEditText.getText().toString());

	    trips = JSONTripEditUtils.createTrips(trips);

	    // The result is true only if the batch post reports success; false is shown as a server
	    // error.
	    return new AddTripCmdBatchPost()
	    .addTrips(trips)
	    .isOk();
	}

	@Override
	protected void onPostExecute(Exception e, Boolean result) {
	    try {
		progressDialog.dismiss();
	    } catch (Exception ex) { /* Already dismissed... */ }

	    if (isAdded() &&
		    !ErrorUtils.handleExceptions(CarRentalSearchFragment.this, e)) {
		if ((result != null) && result) {
		    FragmentCallback activity = (FragmentCallback) getActivity();
		    if (activity != null) {
			// When editing, the old event is replaced; otherwise the activity reloads the
			// itinerary.
			if (editEvent != null) {
			    activity.replaceEvent(editEvent);
			} else {
			    activity.onItineraryRequestUpdate(true);
			}
		    }
		    Log.i(TAG, "added car rental successfully");
		} else {
		    ErrorUtils.showInfo(getFragmentManager(), R.string.server_err);
		}
	    }
	}
    }

    /**
     * Also used in the silent error message built in the add button handler.
     */
    @Override
    public String toString() {
	return "CarRentalSearchFragment ["
		+ "from=" + from
		+ ", to=" + to
		+ ", places=" + places
		+ ", selectedPickup=" + selectedPickup
		+ ", selectedReturn=" + selectedReturn
		+ ", selectedPosition=" + selectedPosition
		+ ", resultViewVisible=" + resultViewVisible
		+ ", selectAsReturnStation=" + selectAsReturnStation
		+ ", eventData=" + eventData + ", editEvent=" + editEvent
		+ ", isRunning=" + isRunning
		+ ", pageTokens=" + pageTokens + ", pageCache=" + pageCache
		+ ", page=" + page
		+ "]";
    }

}
