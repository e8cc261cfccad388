/*
 * Shows the detail screen for one itinerary event and the map, status and action features around
 * it. The TLEvent arrives serialized in the arguments; loadEvent derives the component data fields
 * (datas) and the stored locations (eventLocations) from it, and showEvent repeats this for a new
 * event. onCreateView builds the map, and onStart fills the views through ViewHolder by component
 * type (event.ctp). A background task chosen by ctp (LineTask, RouteTask or PositionMapTask) draws
 * through the shared mapHelper and may store the route that onMapClick hands on. Menu items and
 * status-button clicks lead to actions that call the host, which is cast to MainActivity
 * throughout, or start intents.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.StreetViewPanoramaOptions;
import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.events.TLEventManager;
import com.selretec.travelloadv3.map.JSONRoute;
import com.selretec.travelloadv3.map.JSONRouteUtils;
import com.selretec.travelloadv3.map.LineTask;
import com.selretec.travelloadv3.map.MapHelper;
import com.selretec.travelloadv3.map.TLMapFragment;
import com.selretec.travelloadv3.model.Airport;
import com.selretec.travelloadv3.model.EventImage;
import com.selretec.travelloadv3.model.Flight;
import com.selretec.travelloadv3.model.RailStation;
import com.selretec.travelloadv3.model.RailStats;
import com.selretec.travelloadv3.model.TLComponent;
import com.selretec.travelloadv3.model.TLData;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.utils.BitmapUtils;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.Tracking;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.AlertDialogFragment;
import com.selretec.travelloadv3.views.StatusButton;
import com.selretec.travelloadv3.views.TLProgressDialog;
import com.selretec.travelloadv3.views.tasks.FlightStatsTask;
import com.selretec.travelloadv3.views.tasks.RailStatsTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own listener for the dep/arr position views, the flight and rail stats tasks, and
 * map clicks, so each callback can read the fields shared by this fragment.
 */
public class EventDetailsFragment extends Fragment implements
		View.OnClickListener, FlightStatsTask.FlightStatsCallback, RailStatsTask.RailStatsCallback,
		GoogleMap.OnMapClickListener {

	/**
	 * Argument key. When true, onCreate opens flight stats at once for flight events, and
	 * flightStatsActionShow skips the chooser once before clearing the flag.
	 */
	public static final String ARG_SHOW_FLIGHTSTATS_BY_PUSH = "show_flightstats_push";
	/**
	 * Argument key for the serialized TLEvent; loadEvent reads it and showEvent overwrites it, so
	 * a recreated fragment restores the event shown last.
	 */
	public static final String ARG_EVENT = "event";

	private static final String TAG = EventDetailsFragment.class.getSimpleName();
	
	/**
	 * Request code for the image picker started by ticketImageAction; onActivityResult matches it
	 * before persisting the chosen image.
	 */
	public static final int REQUEST_PICK_BOARD_CARD = 10002;

	/**
	 * Event currently shown; set only by loadEvent and stays null when the arguments carry none.
	 */
	private TLEvent event;
	
	/** The google maps instance */
	private GoogleMap map;

	/**
	 * Held per instance of this fragment. Each single-pane setupMapIfNeed overwrites it, and
	 * onMapReady reads this fragment's own map fragment.
	 */
	private TLMapFragment mapFrag;

	/**
	 * Cached view lookups into root; rebuilt in onCreateView, so it must exist before onStart or
	 * showEvent use it.
	 */
	private ViewHolder views;

	/**
	 * Progress dialog shown by TrafficTask when it is built with progress on, and dismissed in
	 * that task's onPostExecute.
	 */
	private AlertDialog progressDialog = null;

	private AsyncTask<JSONRoute, Void, JSONRoute> trafficTask;

	/**
	 * Route last drawn for this event. moveMapToEvent clears it, so a map click never passes on
	 * the route of a previous event; it stays null until a route task succeeds.
	 */
	private JSONRoute route;

	/**
	 * Inflated scroll view; every ViewHolder field is found in it when the holder is built.
	 */
	private ScrollView root;
	/**
	 * One-shot flag from the arguments; reset to false once a flight has been shown directly.
	 */
	private boolean showFlightStatsByPush;

    /**
     * Draws markers, polylines and camera moves. In single pane it is created in onMapReady, in
     * dual pane it is taken from MainActivity, so it is null until one of these runs.
     */
    private MapHelper mapHelper;
    
    /** the event locations ("dep", "arr") */
    private HashMap<String, LatLng> eventLocations;

	/**
	 * Component data fields keyed by names such as "flight" or "hotel.phone". Their insertion
	 * order decides the order of categories in setupDetails.
	 */
	private LinkedHashMap<String, TLData> datas;

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @param event
	 * @return A new instance of fragment EventDetailsFragment.
	 */
	public static EventDetailsFragment newInstance(TLEvent event) {
		// The event is stored as a Serializable argument so it survives recreation of the
		// fragment.
		EventDetailsFragment fragment = new EventDetailsFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_EVENT, event);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Same as the one-argument factory, but also sets the push flag so flight stats open at once
	 * for a flight event.
	 */
	public static EventDetailsFragment newInstance(TLEvent event, boolean showFlightStatus) {
		EventDetailsFragment fragment = new EventDetailsFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_EVENT, event);
		args.putBoolean(ARG_SHOW_FLIGHTSTATS_BY_PUSH, showFlightStatus);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onPrepareOptionsMenu and onOptionsItemSelected to be called.
		setHasOptionsMenu(true);

		// The event must be loaded first, because the push check below reads event.ctp.
		loadEvent();
		showFlightStatsByPush = getArguments().getBoolean(ARG_SHOW_FLIGHTSTATS_BY_PUSH, false);
		
		// A push opens flight stats without waiting for the user; flightStatsAction shows stored
		// flights or starts FlightStatsTask.
		if ( showFlightStatsByPush && "FLIGHT".equals(event.ctp)) {
			flightStatsAction();
		}

	}

	/**
	 * Keeps event, datas and eventLocations in step: all three are derived together from the
	 * current argument, here and again from showEvent.
	 */
	private void loadEvent() {
		if (getArguments().containsKey(ARG_EVENT)) {
			event = (TLEvent) getArguments().getSerializable(ARG_EVENT);
			datas = event.getComponent().getDataFields();
			// Locations come from the app database for this event; moveMapToEvent returns early
			// while this is null.
			eventLocations = TLApplication.getDB().getLocation(event);

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = (ScrollView) inflater.inflate(
				R.layout.fragment_event_detail, container, false);
		// ViewHolder's field initializers call root.findViewById, so it can only be built after
		// root is assigned.
		views = new ViewHolder();
		root.findViewById(R.id.button_date).setVisibility(View.GONE);

		if (event != null) {
			// Without an event there is nothing to position, so no map fragment is created.
			setupMapIfNeed();
		}
		return root;

	}

	@Override
	public void onStart() {
		// Views are filled on every start, so a fragment that returns to the foreground shows the
		// current event again.
		views.setupViewForEvent(root, event);
		super.onStart();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Only turns items on. Items for other event types keep the visibility the menu resource
		// gives them.
		super.onPrepareOptionsMenu(menu);
		if (event == null) {
			return;
		}

		// The match is exact and case-sensitive, unlike most ctp checks in this class, which
		// ignore case.
		if (event.ctp.equals("FLIGHT")) {
			setMenuItemVisibility(menu, R.id.menu_ticket, true);

			if (event.getComponent().checkinURL != null) {
				setMenuItemVisibility(menu, R.id.menu_checkin, true);
			}

			User user = User.getInstance();
			// The push-email item needs per-flight push mode to be selected and at least one
			// address to be configured.
			if (user.isPushEmailSelectedFlightsOnly()
					&& user.getPushEmailAdresses().length > 0) {
				setMenuItemVisibility(menu, R.id.menu_push_email, true);
			}
		}
	}

	/**
	 * Tolerates menus that lack the item, since findItem returns null for an unknown id.
	 */
	private void setMenuItemVisibility(Menu menu, int itemId, boolean visibility) {
		MenuItem item = menu.findItem(itemId);
		if (item != null) {
			item.setVisible(visibility);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each menu id maps to an action here or in MainActivity. The method returns true for
		// every id, including ids with no case below.
		switch (item.getItemId()) {
		case R.id.menu_edit:
			((MainActivity) getActivity()).editEvent(event);
			break;
		case R.id.details_back:
		case R.id.details_back_sub:
			((MainActivity) getActivity()).onClickDetailsBack(item);
			break;
		case R.id.details_forward:
		case R.id.details_forward_sub:
			((MainActivity) getActivity()).onClickDetailsForward(item);
			break;
		case R.id.menu_edit_notes:
			showEditNotesDialog();
			break;
		case R.id.menu_delete:
			((MainActivity) getActivity()).onClickDetailsDelete(item);
			break;
		case R.id.menu_checkin:
			if (event.ctp.equals("FLIGHT")) {
				checkInAction();
			}
			break;
		case R.id.menu_ticket:
			if (event.ctp.equals("FLIGHT")) {
				ticketImageAction();
			}
			break;
		case R.id.menu_push_email:
			pushMailAction();
			break;
		case R.id.menu_weather:
			((MainActivity) getActivity()).showWeatherRawList(event.getCities());
			break;
		case R.id.menu_currency:
			((MainActivity) getActivity()).openCurrency();
			break;
		case R.id.menu_share:
			((MainActivity) getActivity()).onClickDetailsShare();
			break;
		case R.id.menu_add_to_cal:
			// check if cal item exists
			if (TLEventManager.checkIfEventExistsInCalendar(event.cid,
					event.etp)) {
				AlertDialogFragment dlg = AlertDialogFragment.newInstance(
						null, false);
				dlg.setMessage(R.string.cal_exists);
				dlg.setTitle(R.string.attention);
				dlg.setIcon(android.R.drawable.ic_dialog_info);
				dlg.show(getFragmentManager(), "cal_exists");
			} else {
				(new AddToCalendarTask()).execute(event);
			}

			break;
		case R.id.menu_wikivoyage: {
			((MainActivity) getActivity()).showWikivoyage(event);
		}
		break;
		case R.id.menu_streetview:
			showStreetViewDialog();
			break;
		case R.id.menu_directions: {

			// Drive and walk events navigate to the arrival address, and only when it is not
			// empty; other types navigate to the departure address. The zero coordinates are not
			// used, because a non-null address selects the navigation URI in directionsAction.
			if (event.ctp.equals("DRIVE") || event.ctp.equals("WALK")) {
				if (event.getArrivalAddressString().length() > 0) {
					directionsAction(getActivity(), event.getArrivalAddressString(),0,0,0, 0, event.ctp.equals("WALK"));
				}
			} else {
				directionsAction(getActivity(), event.getDepartureAddressString(),0,0,0, 0, false);
			}
		}
		break;
		}

		return true;
	}

	/**
	 * Shows the first stored flight on the status button. The button is enabled while the arrival
	 * day is today or later: arrival julian day 2460001 against today 2460000 stays enabled, while
	 * the reverse disables it.
	 */
	private void setFlightStatus() {
		List<Flight> flights = TLApplication.getDB().loadFlights(event.cid);
		if (flights != null && !flights.isEmpty()) {
			views.statusButton.setStatus(flights.get(0));
		}

		// Disable status if event lies in past.
		views.statusButton.setEnabled(DateUtils.julianDay(event
				.getArrivalDate()) >= DateUtils.julianDay(new Date()));

		views.statusButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				flightStatsAction();
			}
		});
	}

	/**
	 * Looks for the station whose name equals the departure location (event.dlo), ignoring case;
	 * the first match wins. With no stats or no match, the button keeps the state
	 * resetViewsToDefault gave it.
	 */
	private void setRailStatus() {
		RailStats stats = TLApplication.getDB().loadRailStats(event.cid);
		if (stats != null) {

			RailStation abRailStation = null;
			for (RailStation station : stats.stations) {
				if (station.name.equalsIgnoreCase(event.dlo)) {
					abRailStation = station;
					break;
				}
			}

			if (abRailStation != null) {
				views.statusButton.setStatus(abRailStation);
			}
		}
	}

	private void setTrafficStatus(int flow) {
	}

	/**
	 * Single pane puts a child TLMapFragment into map_container and finishes the setup in its
	 * ready callback. Dual pane hides the container and reuses the map and helper that
	 * MainActivity owns.
	 */
	private void setupMapIfNeed() {
		final FrameLayout mapContainer = (FrameLayout) root.findViewById(R.id.map_container);

		// Layouts without a map container get no map at all.
		if (mapContainer == null) {
			return;
		}

		if (!Utils.isDualPane()) {
			Log.v(TAG, "setupMapIfNeed");
			try {
				mapFrag = TLMapFragment.newInstance(new OnMapReadyCallback() {
					
					@Override
					public void onMapReady(GoogleMap readyMap) {
						// map must be set before MapHelper is built and moveMapToEvent runs,
						// because moveMapToEvent returns early on a null map. Gestures are turned
						// off so that a tap reaches onMapClick, which opens the full map.
						map = readyMap;
						mapHelper = new MapHelper(getActivity(), EventDetailsFragment.this, mapContainer, map, 
								mapFrag.getView(), ((MainActivity) getActivity()).getMapMenu(), false);
						moveMapToEvent(event);
						updateMapTraffic(event.ctp.equalsIgnoreCase("DRIVE"));
						map.setOnMapClickListener(EventDetailsFragment.this);
						map.getUiSettings().setAllGesturesEnabled(false);
					}
				});
				// The transaction is committed only while attached. getChildFragmentManager is not
				// usable otherwise.
				if (isAdded()) {
					getChildFragmentManager().beginTransaction()
						.replace(R.id.map_container, mapFrag).commit();
				}
			} catch (Exception e) {
				// Failures while creating the map fragment are shown as a toast rather than ending
				// the view creation.
				ErrorUtils.handleExceptionsToast(getActivity(), e);
			}
		} else {
			mapContainer.setVisibility(View.GONE);
			if (Utils.isDualPane()) {
				map = ((MainActivity) getActivity()).getMap();
				mapHelper = ((MainActivity) getActivity()).getMapHelper();
			}
			// In dual pane the shared map is moved at once; moveMapToEvent returns early if
			// MainActivity has no map yet.
			moveMapToEvent(event);
		}
	}

	/**
	 * Needs map to be non-null; the callers are onMapReady and setupViewForEvent, which checks
	 * first. Tracking fires only when traffic goes from off to on, and the map menu checkbox is
	 * kept in step.
	 */
	protected void updateMapTraffic(boolean enable) {
        if ( enable && !map.isTrafficEnabled() ) {
            TLApplication.track("Itinerary_traffic_status");
        }

		map.setTrafficEnabled(enable);
		((MainActivity) getActivity()).getMapMenu().setItemChecked(R.id.menu_map_traffic, enable);

	}

	/**
	 * Picks the drawing task by type, ignoring case: line-style types use LineTask, DRIVE and WALK
	 * use RouteTask, and place types use PositionMapTask. Other types draw nothing. It returns
	 * early when detached or when the map or locations are missing.
	 */
	public void moveMapToEvent(TLEvent event) {
		if ( ! isAdded() || map == null || eventLocations == null) {
			return;
		}
		
		this.route = null;
		if (event.ctp.equalsIgnoreCase("FLIGHT") || event.ctp.equalsIgnoreCase("RAIL")
				|| event.ctp.equalsIgnoreCase("RAILANDFLY") || event.ctp.equalsIgnoreCase("RAILBUS")
				|| event.ctp.equalsIgnoreCase("RAILSHIP") || event.ctp.equalsIgnoreCase("RAILWALK")) {
			(new LineTask(this, map, mapHelper, event, true)).execute();
		} else if (event.ctp.equalsIgnoreCase("DRIVE") || event.ctp.equalsIgnoreCase("WALK")) {
			(new RouteTask()).execute();
		} else if (event.ctp.equalsIgnoreCase("HOTEL") || event.ctp.equalsIgnoreCase("CAR")
				|| event.ctp.equalsIgnoreCase("RESTAURANT") || event.ctp.equalsIgnoreCase("EVENT")) {
			(new PositionMapTask()).execute();
		}
	}

	/**
	 * Centres the map on the departure or arrival point; nothing happens until mapHelper exists.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dep_pos: {
			LatLng from = eventLocations.get("dep");
			if(mapHelper != null) {
				mapHelper.moveCamera(from, true);
			}
		}
			break;
		case R.id.arr_pos: {
			LatLng to = eventLocations.get("arr");
			if(mapHelper != null) {
				mapHelper.moveCamera(to, true);
			}
		}
			break;
		}
	}

	/**
	 * Refuses stats when daysBetweenDays from today to the event day exceeds 2. Any non-null list
	 * from the database, even an empty one, skips the network request.
	 */
	private void flightStatsAction() {
        if(DateUtils.daysBetweenDays(new Date(), DateUtils.getDateFromString(event.day.ymd)) > 2){
        	ErrorUtils.showInfo(getFragmentManager(), ErrorUtils.getMessageResource("2"));
        	return;
        }
		List<Flight> flights = TLApplication.getDB().loadFlights(event.cid);
		if (flights != null) {
			flightStatsActionShow(flights);
		} else {
			new FlightStatsTask(getActivity(), this).execute(event);
		}
	}

	@Override
	public void onFlightStatsReceived(ArrayList<Flight> flights) {
		// Received flights are saved to the database first, so a later call finds them there. A
		// null or empty result shows an error alert.
		if (flights != null && flights.size() > 0) {
			for (Flight f : flights) {
				TLApplication.getDB().persistFlight(f);
			}
			flightStatsActionShow(flights);
		} else
			ErrorUtils.showAlert(getFragmentManager(),
					R.string.flightstats_err_message);
	}

	/**
	 * If we got exactly one flight, start the flight activity. Otherwise, show
	 * a flight chooser
	 */
	public void flightStatsActionShow(final List<Flight> flights) {

		// A chooser appears only when the count is not one and the view was not opened by push.
		// For example, three flights after a push show the first flight directly; the flag is then
		// cleared, so the next tap shows the chooser.
		if (flights.size() != 1 && !showFlightStatsByPush) {
			showFlightStatsChooserDialog(new ArrayList<Flight>(flights));
		} else {
			showFlightStatsByPush = false;
			if (isAdded()) {
				((MainActivity) getActivity()).showFlightStats(flights.get(0), event,getCopyableFlightStrings());
			}
		}
	}

	/**
	 * Builds one label per flight, such as "XY1 from AAA to BBB". The tapped index selects the
	 * same position in flights.
	 */
	private void showFlightStatsChooserDialog(final ArrayList<Flight> flights) {
		if (isAdded()) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.select_dialog_item);

			for (Flight flight : flights) {
				adapter.add(flight.getFlightName() + " from "
						+ flight.departure.airportCode + " to "
						+ flight.arrival.airportCode);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.flight);
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Flight flight = flights.get(which);
					((MainActivity) getActivity()).showFlightStats(flight, event, getCopyableFlightStrings());
				}
			});

			builder.create().show();
		}
	}


	/**
	 * The number comes from a status-button label. The placeholder text no_phone is skipped, and
	 * ACTION_DIAL only fills in the dialer, so the user still confirms the call.
	 */
	private void callNumber(String number) {
		// do not call if no number was provided
		if (!number.equalsIgnoreCase(getString(R.string.no_phone))) {
            TLApplication.track("Event_Call");
			Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ number));
			startActivity(dial);
			Tracking.track(Tracking.TRACK_KEYS.HOTLINE);
		}
	}

	/**
	 * Same two-day limit as flightStatsAction; stored rail stats open at once, otherwise
	 * RailStatsTask fetches them and calls onRailStatsReceived.
	 */
	private void railStatsAction() {
        if(DateUtils.daysBetweenDays(new Date(), DateUtils.getDateFromString(event.day.ymd)) > 2){
        	ErrorUtils.showInfo(getFragmentManager(), ErrorUtils.getMessageResource("2"));
        	return;
        }
		RailStats stats = TLApplication.getDB().loadRailStats(event.cid);
		if (stats != null) {
			((MainActivity) getActivity()).showRailStats(stats, event);
		} else {
			new RailStatsTask(getActivity(), getFragmentManager(), this)
					.execute(event);
		}
	}

	@Override
	public void onRailStatsReceived(RailStats rail) {
		// A null result or a detached fragment shows nothing.
		if (rail != null && isAdded()) {
			((MainActivity) getActivity()).showRailStats(rail, event);
		}
	}

	/**
	 * Opens the airline check-in page in the app's web fragment, passing the flight values the
	 * user may want to copy there.
	 */
	private void checkInAction() {
		final TLComponent component = event.getComponent();
		if (component.checkinURL != null) {
			String [][] list = getCopyableFlightStrings();
			((MainActivity) getActivity()).showWebFragment(
					component.checkinURL.url, "CHECK-IN", list);
            TLApplication.track("Itinerary_flight_details_check-in");
		}
	}

	/**
	 * Returns two parallel arrays: labels as "name: value" and the raw values, at matching
	 * indexes. Missing fields are skipped, so with only "flight" and "arrival.airport" both arrays
	 * have length 2. The airport entries use the airport id (aid), not val.
	 */
	private String[][] getCopyableFlightStrings() {
		ArrayList<String> titles = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		TLData flightData = datas.get("flight");
		if (flightData != null) {
			titles.add(flightData.nam+": "+flightData.val);
			values.add(flightData.val);
		}
		TLData fileKeyData = datas.get("filekey");
		if (fileKeyData != null){
			titles.add(fileKeyData.nam+": "+fileKeyData.val);
			values.add(fileKeyData.val);
		}
		TLData airlineFileKeyData = datas.get("airline.filekey");
		if (airlineFileKeyData != null) {
			titles.add(airlineFileKeyData.nam+": "+airlineFileKeyData.val);
			values.add(airlineFileKeyData.val);
		}
		TLData depAirportData = datas.get("departure.airport");
		if (depAirportData != null) {
			titles.add(depAirportData.nam+": "+depAirportData.aid);
			values.add(depAirportData.aid);
		}
		TLData arrAirportData = datas.get("arrival.airport");
		if (arrAirportData != null) {
			titles.add(arrAirportData.nam+": "+arrAirportData.aid);
			values.add(arrAirportData.aid);
		}
		return new String[][]{titles.toArray(new String[titles.size()]),values.toArray(new String[values.size()])};
	}

	/**
	 * Swaps the displayed event without recreating the fragment. The argument is replaced first so
	 * that loadEvent and any later recreation see the new event; a null event is ignored.
	 */
	public void showEvent(TLEvent event) {
		if (event != null) {
			getArguments().putSerializable(ARG_EVENT, event);
			loadEvent();
			views.setupViewForEvent(root, event);
			moveMapToEvent(event);
		}
	}

	/**
	 * Checks street-view coverage by downloading a 16x16 preview image and summing its pixel
	 * values as ints. A sum equal to the fixed constant is treated as no imagery, and a toast is
	 * shown instead of the panorama.
	 */
	public static void streetViewAction(final MainActivity main, final LatLng location) {
        TLApplication.track("Event_StreetView");
        
        new SimpleAsyncTask<Void, Void, Boolean>(main, false) {

            @Override
            protected Boolean doInBackground() throws Exception {
                //check if the coordinates are valid, bitmap = black / invalid latitude/longitude 
                String urlval = URLUtils.getGoogleApiUrl() + "streetview?size=16x16&location=";
                urlval += location.latitude+",";
                urlval += location.longitude;
                Bitmap b;
				b = HttpUtils.downloadBitmap(urlval);
                int location_value = 0;
                for(int i=0 ; i<b.getHeight() ; i++)
                    for(int j=0 ; j<b.getWidth() ; j++)
                        location_value+=b.getPixel(j, i);
                return (-942485727 == location_value);
            }

            @Override
            protected void onPostExecute(Boolean result, Fragment fragment, Activity activity) {
                // Any other outcome opens the panorama.
                if (result == null || result ) {
                    // in case of an exception, the result can be null.
                    showInvalidLocationToast();
                } else {
                    openStreetViewFragment(main, location);
                }
            }

            // An error during the check does not block street view; the panorama opens anyway, and
            // returning true marks the error as handled.
            @Override
            protected boolean onException(Exception exception, Fragment fragment, Activity activity) {
                openStreetViewFragment(main, location);
                return true;
            }

            private void showInvalidLocationToast() {
                Toast.makeText(
                        main,
                        R.string.streetview_location_not_available, Toast.LENGTH_SHORT)
                    .show();
            }
        }.execute();        
    }

    
    /**
     * In dual pane the panorama replaces the right-hand map container and is added to the back
     * stack. commitAllowingStateLoss is used because the check task may finish after the activity
     * state has been saved.
     */
    private static void openStreetViewFragment(MainActivity main, LatLng location) {
        StreetViewPanoramaOptions options = new StreetViewPanoramaOptions();
        options.position(location);
        StreetViewFragment fragment = StreetViewFragment.newInstance(options);
        if (Utils.isDualPane()) {
            // in dual pane show in right side
            main.getSupportFragmentManager().beginTransaction()
            .replace(R.id.slave_map_fragment_container, fragment, "stack_streetview").addToBackStack("stack_streetview")
            .commitAllowingStateLoss();
        } else {
            main.commitFragmentToMaster(R.id.menu_calendar, fragment, R.string.menu_streetview, MainActivity.OptionsMenuState.SHOW_NOTHING, "streetview");
        }
    }

    /**
     * A latitude of 0.0 counts as not set. With neither point set a toast is shown; with one
     * point, that point opens; with two equal points, the arrival opens; otherwise a dialog offers
     * both addresses.
     */
    public void showStreetViewDialog() {
        final LatLng dep, arr;
        dep = event.getDepartureLocation();
        arr = event.getArrivalLocation();

        if ((dep == null || dep.latitude == 0.0) && (arr == null || arr.latitude == 0.0)) {
            // location not set/found
            Toast.makeText(getActivity(), R.string.location_not_found, Toast.LENGTH_SHORT).show();
        } else if (dep != null && dep.latitude != 0.0 && (arr == null || arr.latitude == 0.0)) {
            // open departure streetview
            streetViewAction((MainActivity)getActivity(), dep);
        } else if (arr != null && arr.latitude != 0.0 && (dep == null || dep.latitude == 0.0)) {
            // open arrival streetview
            streetViewAction((MainActivity)getActivity(), arr);
        } else if (dep != null && dep.latitude != 0.0 && dep.equals(arr)) {
            // open arrival streetview
            streetViewAction((MainActivity)getActivity(), arr);
        } else {
            // show all
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.menu_streetview);
            DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Index 0 and 1 follow the order of items below. The negative button passes a
                    // negative which value and so falls to the default branch.
                    switch (which) {
                    case 0:
                        streetViewAction((MainActivity)getActivity(), dep);
                        break;
                    case 1:
                        streetViewAction((MainActivity)getActivity(), arr);
                        break;
                    default:
                        dialog.dismiss();
                        break;
                    }

                }
            };
            String[] items = new String[2];
            items[0] = event.getDepartureAddressString();
            items[1] = event.getArrivalAddressString();
            builder.setItems(items, onClick);
            builder.setNegativeButton(getString(R.string.cancel), onClick);

            builder.create().show();
        }
    }


	/**
	 * open native google maps navigation (default navigation app)
     * @param walk whether to request walking directions
	 */
	public static void directionsAction(Context ctx, String arrivalLocation, double slat, double slon, double dlat, double dlon, boolean walk) {
	    
	    // A non-null address builds a navigation query from the encoded address; a null address
	    // builds a maps URL from the start and destination coordinates instead. Walking appends a
	    // mode parameter to either form.
	    TLApplication.track("Event_Navigation");
        String url;
        if (arrivalLocation != null) {
            url="google.navigation:q=" + URLUtils.encodeString(arrivalLocation);
        } else {
            url="http://maps.google.com/maps?&saddr="+slat+","+slon+"&daddr="+dlat+","+dlon;
        }       
        if ( walk ) {
            url +="&mode=w";
        }
        Log.i(TAG, "NAVIGATION: "+url);
        final Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
        // Devices with no app that handles the intent get a toast rather than a crash.
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctx, R.string.no_directions_app, Toast.LENGTH_SHORT).show();
        }
	}

	
    
	/**
	 * Only a successful pick for REQUEST_PICK_BOARD_CARD is handled: the image is copied and
	 * recorded by persistImage, then MainActivity shows the resulting paths.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (resultCode) {
        default:
        break;
        case Activity.RESULT_OK:
            switch (requestCode) {
            case REQUEST_PICK_BOARD_CARD:
                ((MainActivity) getActivity()).showImages(persistImage(data), event.cid);
                break;
            }
        
        }
        
	}

	/**
	 * The text field starts with the current "notes" component value, if any.
	 */
	private void showEditNotesDialog() {
	    TLApplication.track("Change_Notes");
        
	    // TODO format text field and dialog
        View editView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_notes, null);
        final EditText notes = (EditText) editView.findViewById(R.id.notes);
        TLData noteData = event.getComponentData("notes");
        if (noteData != null) {
            notes.setText(noteData.val);
        }
        
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
        .setTitle(R.string.menu_edit_notes)
        .setView(editView)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing - overridden in the show listener below
            }
        
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        
        // The positive button's click handler is replaced once the dialog is shown, so pressing OK
        // does not close the dialog. It closes in EditNotesTask.onPostExecute after the server
        // accepts the change.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            
            @Override
            public void onShow(DialogInterface di) {
                Button button = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // hide keyboard
                        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(notes.getWindowToken(), 0);
                        
                        String notesString = notes.getText().toString();
                        (new EditNotesTask(dialog, notesString)).execute();
                        
                    }
                });
            }
        });
        
        dialog.show();
        
    }

    /**
     * Sends the edited notes, checks the XML reply for an error and reloads the future itinerary
     * in the background. On the UI thread it closes the dialog and shows the reloaded copy of the
     * event.
     */
    private class EditNotesTask extends SimpleAsyncTask<Void, Void, String> {

        private AlertDialog dialog;
        private String notes;
        
        public EditNotesTask(AlertDialog dialog, String notes) {
            super(EventDetailsFragment.this, true);
            this.dialog = dialog;
            this.notes = notes;
        }

        @Override
        protected String doInBackground() throws Exception {
            String url = URLUtils.getNotesUpdateUrl(event.cid, notes);

            String xml = HttpUtils.doHttpGet(url);
            ErrorUtils.checkXMLError(xml, url);
            // Forcing a reload here means onPostExecute reads the updated notes from the itinerary
            // instead of the old copy.
            TLItinerary.getFutureItinerary(true, null);
            return xml;
        }

        @Override
        protected void onPostExecute(String result, Fragment fragment,
                Activity activity) {
            TLApplication.track("Change_Notes_Event");
            
            dialog.dismiss();

            // The event is looked up again by cid; showEvent ignores a null event, so the old view
            // stays if the event is no longer found.
            showEvent(TLItinerary.getFutureItinerary().getEvent(event.cid));
        }
        
    }

	/**
	 * Exports one event to the device calendar off the main thread; tracking fires when the task
	 * is created.
	 */
	private class AddToCalendarTask extends SimpleAsyncTask<TLEvent, Void, Boolean> {

        public AddToCalendarTask() {
            super(EventDetailsFragment.this, false);
            TLApplication.track("Event_Export_Calendar");
        }

        @Override
        public Boolean doInBackground() {
            TLEvent event = getParams()[0];
            return TLEventManager.addSingleEvent(event);
        }

        @Override
        public void onPostExecute(Boolean result, Fragment fragment, Activity activity) {
        
            // dialog
            final AlertDialogFragment dlg = AlertDialogFragment.newInstance(null, 
                    false);
            // True shows the saved message with an info title; false shows the error message with
            // no title.
            dlg.setMessage(result ? R.string.cal_saved : R.string.cal_error);
            if ( result ) {
                dlg.setTitle(R.string.info);
            }
            dlg.show(getFragmentManager(), "AddToCalendarResult");
        }

    }

	/**
	 * Holds the views used for every event type. Its fields are resolved once from root when it is
	 * built, and onCreateView builds a new holder for each new root.
	 */
	protected class ViewHolder {
		final ViewGroup back = (ViewGroup) root.findViewById(R.id.event_back);
		final ImageView image = (ImageView) root.findViewById(R.id.image);
		final TextView title = (TextView) root.findViewById(R.id.title);
		final TextView line2 = (TextView) root.findViewById(R.id.line2);
		final TextView line3 = (TextView) root.findViewById(R.id.line3);

		final TextView depTime = (TextView) root.findViewById(R.id.dep_time);
		final TextView arrTime = (TextView) root.findViewById(R.id.arr_time);
		final TextView depAddress = (TextView) root
				.findViewById(R.id.dep_address);
		final TextView arrAddress = (TextView) root
				.findViewById(R.id.arr_address);
		private StatusButton statusButton = (StatusButton) root
				.findViewById(R.id.button_status);

		/**
		 * Order matters: the details list is built first, then the shared views are reset, and
		 * then the type-specific setup overrides some of them.
		 */
		public void setupViewForEvent(View root, TLEvent event) {
		    
		    TLApplication.track(event.ctp);

			setupDetails(root); // moved before setting flight specific layout
								// parameters, so they don't get overridden

			resetViewsToDefault(root, event);

			// Traffic is turned on for DRIVE events and off for all others, but only once the map
			// is ready and the fragment is attached.
			if (map != null && isAdded()) {
				updateMapTraffic(event.ctp.equalsIgnoreCase("DRIVE"));
			}

			// FLIGHT is matched exactly, the other types ignore case; an unknown type hides the
			// icon.
			if (event.ctp.equals("FLIGHT")) {
				setupFlight(root, event);
			} else if (event.ctp.equalsIgnoreCase("CAR")) {
				setupCar(event);
			} else if (event.ctp.equalsIgnoreCase("RAIL")) {
				setupRail(event, R.drawable.rail_big);
			} else if (event.ctp.equalsIgnoreCase("RAILBUS")) {
				setupRail(event, R.drawable.bus_big);
			} else if (event.ctp.equalsIgnoreCase("RAILSHIP")) {
				setupRail(event, R.drawable.ship_big);
			} else if (event.ctp.equalsIgnoreCase("RAILWALK")) {
				setupRail(event, R.drawable.walk_big);
			} else if (event.ctp.equalsIgnoreCase("RAILANDFLY")) {
				setupRail(event, R.drawable.flight_big);
			} else if (event.ctp.equalsIgnoreCase("HOTEL")) {
				setupHotel(event);
			} else if (event.ctp.equalsIgnoreCase("RESTAURANT")) {
				setupRestaurant(event);
			} else if (event.ctp.equalsIgnoreCase("EVENT")) {
				setupGeneric(event);
			} else if (event.ctp.equalsIgnoreCase("DRIVE")) {
				setupDriveWalk(event, true);
			} else if (event.ctp.equalsIgnoreCase("WALK")) {
				setupDriveWalk(event, false);
			} else {
				image.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * reset views to display properly on reuse
		 * 
		 * @param root
		 * @param event
		 */
		private void resetViewsToDefault(View root, TLEvent event) {
			((TextView) root.findViewById(R.id.date_header_title))
					.setText(DateUtils.getWeekdayString(event.day.ymd));
			((TextView) root.findViewById(R.id.date_header_title_right))
					.setText(DateUtils.getDateString(event.day.ymd));

			root.findViewById(R.id.dep_pos).setOnClickListener(
					EventDetailsFragment.this);
			root.findViewById(R.id.arr_pos).setOnClickListener(
					EventDetailsFragment.this);
			// The status button goes back to an enabled "Status" label with no listener, so a
			// handler from the previous event does not carry over.
			statusButton.setEnabled(true);
			statusButton.setText(R.string.status);
			statusButton.reset();
			statusButton.setOnClickListener(null);

			// The normal box is the default; setupFlight swaps it for the flight box.
			root.findViewById(R.id.normal_box).setVisibility(View.VISIBLE);
			root.findViewById(R.id.flight_box).setVisibility(View.GONE);

			depAddress.setTextColor(getResources().getColor(
					R.color.event_text));
			arrAddress.setTextColor(getResources().getColor(
					R.color.event_text));

			title.setText(event.sum);
			title.setMaxLines(1);
			line2.setVisibility(View.VISIBLE);
			line3.setVisibility(View.VISIBLE);

			line2.setText(event.dib);
			line3.setText(event.aib);
			depTime.setText(event.getStartTimeString());
			arrTime.setText(event.getEndTimeString());
			depAddress.setText(event.dlo);
			arrAddress.setText(event.alo);

			// Outside hotels and cars, an open or close half of an event shows the full address
			// string in the gray-out colour instead of the location.
			if ( ! ("HOTEL".equals(event.ctp) || "CAR".equals(event.ctp))) {
				if (event.isEtpOpen()) {
					arrAddress.setTextColor(getActivity().getResources()
							.getColor(R.color.main_grayout_font));
					arrAddress.setText(event.getArrivalAddressString());
				}
				if (event.isEtpClose()) {
					depAddress.setTextColor(getActivity().getResources()
							.getColor(R.color.main_grayout_font));
					depAddress.setText(event.getDepartureAddressString());
				}
			}
			// When both addresses read the same, only one is kept: close events keep the arrival,
			// all others keep the departure.
			if (depAddress.getText().equals(arrAddress.getText())) {
				if (event.isEtpClose()) {
					depAddress.setText("");
				} else {
					arrAddress.setText("");
				}
			}
		}

		/**
		 * The title shows the destination, with distance and duration lines built from event
		 * fields. The status button becomes a directions button that passes both coordinate pairs
		 * with a null address, so directionsAction builds the URL from the start and destination
		 * points.
		 */
		private void setupDriveWalk(final TLEvent event, boolean drive) {
			title.setText(event.getSummaryDestination());
			image.setImageResource(event.getIconBig());

			line2.setText(getString(R.string.event_distance) + ": " + event.dib
					+ " " + event.aib);
			line3.setText(getString(R.string.event_duration) + ": "
					+ event.getDuration());
			statusButton.setText(R.string.directions);
			statusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					directionsAction(getActivity(), null,
							event.getDepartureLocation().latitude,
							event.getDepartureLocation().longitude,
							event.getArrivalLocation().latitude,
							event.getArrivalLocation().longitude,
							event.ctp.equals("WALK"));
				}
			});

			// overwrite default dummy data if set
			for (String key : datas.keySet()) {
				// Data fields whose key is "duration" or "distance", ignoring case, replace the
				// lines built above.
				TLData data = datas.get(key);
				if (data.key.equalsIgnoreCase("duration")) {
					line3.setText(data.nam + ": " + data.val);
				}
				if (data.key.equalsIgnoreCase("distance")) {
					line2.setText(data.nam + ": " + data.val);
				}
			}

		}

		/**
		 * The button starts disabled with the no-phone text. A "hotel.phone" key, matched ignoring
		 * case, puts the number on the button and enables it. A click dials whatever the button
		 * text says.
		 */
		private void setupHotel(final TLEvent event) {
			image.setImageResource(R.drawable.hotel_big);
			statusButton.setEnabled(false);
			statusButton.setText(getString(R.string.no_phone));

			for (String key : datas.keySet()) {
				if (key.equalsIgnoreCase("hotel.phone")) {
					TLData data = datas.get(key);
					statusButton.setText(data.val);
					statusButton.setEnabled(true);
				}
			}

			statusButton.setOnClickListener(new OnPhoneCallClickListener());

		}

		/**
		 * Restaurants let the title use three lines and hide the extra lines and the arrival
		 * address. The phone comes from the "phone" component data.
		 */
		private void setupRestaurant(final TLEvent event) {
			image.setImageResource(R.drawable.restaurant_big);
			title.setMaxLines(3);
			line2.setVisibility(View.GONE);
			line3.setVisibility(View.GONE);
			arrAddress.setText("");
			statusButton.setEnabled(false);
			statusButton.setText(getString(R.string.no_phone));
			statusButton.setOnClickListener(new OnPhoneCallClickListener());

			TLData data = event.getComponentData("phone");
			if (data != null) {
				statusButton.setText(data.val);
				statusButton.setEnabled(true);
			}
		}
		
		/**
		 * The button opens the running-late dialog. If a "phone" field exists, its value becomes
		 * the label, but the click still opens the running-late dialog.
		 */
		private void setupGeneric(TLEvent event) {
		    image.setImageResource(R.drawable.generic_big);
            title.setMaxLines(3);
            line2.setVisibility(View.GONE);
            line3.setVisibility(View.GONE);
            statusButton.setEnabled(true);
            statusButton.setText(getString(R.string.generic_details_too_late));
            statusButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    showTooLateDialog();
                    
                }
            });
           
            
            for (String key : datas.keySet()) {
                if (key.equalsIgnoreCase("phone")) {
                    TLData data = datas.get(key);
                    statusButton.setText(data.val);
                    statusButton.setEnabled(true);
                }
            }
            
		}

		/**
		 * Both lines use the track label with dib and aib. The button is disabled once the
		 * departure day has passed; on the departure day itself it stays enabled.
		 */
		private void setupRail(final TLEvent event, int imgResId) {
			image.setImageResource(imgResId);

			setRailStatus();
			line2.setText(getString(R.string.event_track) + ": " + event.dib);
			line3.setText(getString(R.string.event_track) + ": " + event.aib);

			if (DateUtils.julianDay(new Date()) > DateUtils.julianDay(event
					.getDepartureDate()))
				statusButton.setEnabled(false);

			statusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					railStatsAction();
				}
			});
		}

		/**
		 * An open event uses the pickup phone, otherwise the dropoff phone. A close event with no
		 * dropoff phone and no dropoff station name falls back to the pickup phone. With no phone
		 * at all, the button stays disabled.
		 */
		private void setupCar(final TLEvent event) {
			image.setImageResource(R.drawable.car_big);
			statusButton.setText(R.string.event_no_phone);
			statusButton.setOnClickListener(new OnPhoneCallClickListener());

			String prefix;
			if (event.isEtpOpen())
				prefix = "pickup";
			else
				prefix = "dropoff";

			TLData phoneData = datas.get(prefix + ".phone");
			if (phoneData == null && event.isEtpClose()
					&& datas.get("dropoff.station.name") == null) {
				phoneData = datas.get("pickup.phone");
			}
			if (phoneData != null)
				statusButton.setText(phoneData.val);
			else
				statusButton.setEnabled(false);

			// A reservation number takes the place of both event lines.
			TLData reservationData = datas.get("reservation.number");
			if (reservationData != null) {
				line2.setText(reservationData.nam + ": " + reservationData.val);
				line3.setText("");
			}
		}

		/**
		 * Switches to the flight box, whose terminal and gate labels start as "-" placeholders and
		 * are filled from the data fields that exist. Airport codes come from each field's aid,
		 * and the addresses come from the same fields' val.
		 */
		private void setupFlight(View root, TLEvent event) {
			image.setImageResource(R.drawable.flight_big);

			setFlightStatus();

			root.findViewById(R.id.normal_box).setVisibility(View.GONE);
			root.findViewById(R.id.flight_box).setVisibility(View.VISIBLE);

			TextView dac = (TextView) root.findViewById(R.id.dac);
			TextView aac = (TextView) root.findViewById(R.id.aac);
			TextView depTerm = (TextView) root.findViewById(R.id.dep_term);
			TextView arrTerm = (TextView) root.findViewById(R.id.arr_term);
			TextView depGate = (TextView) root.findViewById(R.id.dep_gate);
			TextView arrGate = (TextView) root.findViewById(R.id.arr_gate);

			depTerm.setText(getString(R.string.event_terminal) + ": -");
			arrTerm.setText(getString(R.string.event_terminal) + ": -");
			depGate.setText(getString(R.string.event_gate) + ": - ");
			arrGate.setText(getString(R.string.event_gate) + ": - ");

			TLData depAirport = datas.get("departure.airport");
			if (depAirport != null) {
				dac.setText(depAirport.aid);
			}
			TLData arrAirport = datas.get("arrival.airport");
			if (arrAirport != null) {
				aac.setText(arrAirport.aid);
			}
			TLData depTerminalData = datas
					.get("departure.airport.terminal");
			if (depTerminalData != null) {
				depTerm.setText(getString(R.string.event_terminal) + ": "
						+ depTerminalData.val);
			}
			TLData arrTerminalData = datas.get("arrival.airport.terminal");
			if (arrTerminalData != null) {
				arrTerm.setText(getString(R.string.event_terminal) + ": "
						+ arrTerminalData.val);
			}
			TLData depGateData = datas.get("departure.airport.gate");
			if (depGateData != null) {
				depGate.setText(getString(R.string.event_gate) + ": "
						+ depGateData.val);
			}

			TLData arrGateData = datas.get("arrival.airport.gate");
			if (arrGateData != null) {
				arrGate.setText(getString(R.string.event_gate) + ": "
						+ arrGateData.val);
			}

			TLData depTimeData = datas.get("departure.time");
			if (depTimeData != null) {
				depTime.setText(depTimeData.val);
			}
			TLData arrTimeData = datas.get("arrival.time");
			if (arrTimeData != null) {
				arrTime.setText(arrTimeData.val);
			}

			TLData depAddressData = datas.get("departure.airport");
			if (depAddressData != null) {
				depAddress.setText(depAddressData.val);
			}
			TLData arrAddressData = datas.get("arrival.airport");
			if (arrAddressData != null) {
				arrAddress.setText(arrAddressData.val);
			}

		}

		/**
		 * Groups the data fields by cat in first-seen order and drops negative categories. For
		 * cats 2, 1, 2 and -1, group 2 holds the first and third fields, group 1 the second, and
		 * the fourth is dropped. Each group is followed by a divider.
		 */
		private void setupDetails(View root) {
			// TODO add a check for the visibility of the details components.
			root.findViewById(R.id.details_container).setVisibility(View.VISIBLE);
			root.findViewById(R.id.textView8).setVisibility(View.VISIBLE);
			TextView detailsHeader = (TextView) root.findViewById(R.id.textView8);
			detailsHeader.setText(getString(R.string.detailInfoView_label).toUpperCase(Locale.getDefault()));

			// Add info for details
			((ViewGroup) root.findViewById(R.id.details_container)).removeAllViews();


			if (datas != null) {
				LinkedList<TLData> list = new LinkedList<TLData>(datas.values());
				int size = list.size();
				LinkedHashMap<Integer, ArrayList<TLData>> map = new LinkedHashMap<Integer, ArrayList<TLData>>();
				for (int i = 0; i < size; i++) {
					TLData data = list.get(i);
					Integer key = Integer.valueOf(data.cat);
					// The existing comment gives the rule; the same key is put back after each
					// add, which keeps the first-seen position of the category in the
					// LinkedHashMap.
					if(key >= 0) { // categories < 0 should not be shown.
						ArrayList<TLData> category;
						if (map.containsKey(key)) {
							category = map.get(key);
						} else {
							category = new ArrayList<TLData>();
						}
						category.add(data);
						map.put(key, category);
					}
				}
				ViewGroup detailsContainer = ((ViewGroup) root.findViewById(R.id.details_container));
				for (Integer key : map.keySet()) {
					addDetailsCategory(map.get(key), detailsContainer);
				}
				// remove the trailing divider of the last category
				View divider = detailsContainer.getChildAt(detailsContainer.getChildCount()-1);
				// Only an exact View instance counts as the divider, so an inflated row is never
				// removed by mistake.
				if(divider != null && divider.getClass() == View.class) {
					detailsContainer.removeView(divider);
				}
			}
		}

		/**
		 * Each category is sorted by TLData's own ordering before its rows are added. Values of
		 * 100 or more characters, or with three or more line breaks, use the multi-line view
		 * (textView3); for example "A\nB" stays on the single-line view.
		 */
		private void addDetailsCategory(ArrayList<TLData> list,
				ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			Collections.sort(list);
			int size = list.size();
			for (int i = 0; i < size; i++) {
				TLData data = list.get(i);
				View line = inflater.inflate(R.layout.item_event_details, parent, false);
				TextView label = (TextView)line.findViewById(R.id.textView1);
				TextView value;
				final String stringValue = Utils.unescape(getModifiedVal(data));
				if (stringValue.length() >= 100 || Utils.countOccurrences(stringValue, '\n') >= 3) {
				    line.findViewById(R.id.textView2).setVisibility(View.GONE);
				    value = ((TextView)line.findViewById(R.id.textView3));
				} else {
				    // use single line layout
				    value = ((TextView)line.findViewById(R.id.textView2));
				    line.findViewById(R.id.textView3).setVisibility(View.GONE);
				}
				label.setText(data.nam);
				
				value.setLinkTextColor(Utils.getColor(R.color.main));
				//autolink phone numbers
				if( data.typ.equals("PHONE")){
					value.setAutoLinkMask(Linkify.PHONE_NUMBERS);
				}else{
					value.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
				}
				value.setText(stringValue);
				parent.addView(line);
			}

			View tile = new View(getActivity());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			tile.setLayoutParams(params);
			tile.setBackgroundResource(R.drawable.line_twocolors);
			parent.addView(tile);
		}

		/**
		 * A "stops" value that is a known IATA code becomes "name (code), country"; an unknown
		 * code, or any other key, keeps the raw value.
		 */
		private String getModifiedVal(TLData data) {
			// check if value is (already) an airport code or an iata code
			if ("stops".equals(data.key)) {
				Airport airport = Airport.getAirportByIata(data.val);
				if (airport != null)
					return airport.name + " (" + data.val + "), "
							+ airport.country;
			}
			return data.val;
		}
	}

	/**
	 * Dials the text currently on the clicked button, so the setup methods must put the phone
	 * number on the button label.
	 */
	private final class OnPhoneCallClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			callNumber(((Button)v).getText().toString());
		}
	}
	
	
    /**
     * Loads a drive or walk route for the event and draws it with start and end markers. A cached
     * route is tried first; otherwise routes are loaded for the URL built from both locations.
     */
    private class RouteTask extends AsyncTask<Void, Void, JSONRoute> {
		private String mapMarkerTitle;
		private int mapMarkerDrawable;
		private ArrayList<MapHelper.MapMarker> markers;

		@Override
		protected void onPreExecute() {

            //add markers

			mapMarkerTitle = "";
			mapMarkerDrawable = R.drawable.pin_default;

			if (event.ctp.equalsIgnoreCase("DRIVE")) {
				mapMarkerTitle = getString(R.string.drive);
				mapMarkerDrawable = R.drawable.map_drive;
			} else if (event.ctp.equalsIgnoreCase("WALK")) {
				mapMarkerTitle = getString(R.string.walk);
				mapMarkerDrawable = R.drawable.map_walk;
			}

			
			 super.onPreExecute();
		}

		@Override
		protected JSONRoute doInBackground(Void... params) {

			// The route index is parsed from event.sum: "1" selects the second route, while "" or
			// non-numeric text leaves index 0.
			int whichRoute = 0;
			try {
				if (event.sum.length() > 0)
					whichRoute = Integer.parseInt(event.sum);
			} catch (Exception e) {
			}

			JSONRoute r = null;
            try {
                JSONRoute.Cache routeCache = JSONRoute.getCache();
            	routeCache.cleanup();
            	
            	// Any failure here, such as an empty cache or an index out of range, leaves r null
            	// and falls through to a fresh load below.
            	List<JSONRoute> list = routeCache.load(event.cid, 100, null, false);
            	
            	r = list.get(whichRoute);
            } catch (Exception e) { }
			

			try {
				
                markers= new ArrayList<MapHelper.MapMarker>();
                LatLng from  = eventLocations.get("dep");
                LatLng to    = eventLocations.get("arr");
                
                // Missing points are logged and simply get no marker; the fresh load below needs
                // both points.
                if(from == null || to == null) {
                    Log.e(TAG, "could not get route event locations", new Throwable());
                }
                
                if(from != null) {
                    markers.add(MapHelper.newMapMarker(mapMarkerTitle, event.dlo, event.dlo, mapMarkerDrawable, from.latitude, from.longitude));
                }
                if(to != null) {
                    markers.add(MapHelper.newMapMarker(mapMarkerTitle, event.alo, event.alo, mapMarkerDrawable, to.latitude, to.longitude));
                }
				
				if (r != null) {
					Log.v(TAG, "Got route from cache");
				}else{
					Log.v(TAG, "load new route");
					if(eventLocations != null && eventLocations.size() == 2) {
	
						DirectionSearchFragment.Mode mode = DirectionSearchFragment.Mode.DRIVE;
						if(event.ctp.equalsIgnoreCase("WALK")) {
							mode = DirectionSearchFragment.Mode.WALK;
						}
						
						JSONRoute.Cache routeCache = JSONRoute.getCache();
						
						ArrayList<JSONRoute> routes = routeCache.load(event.cid, 100, JSONRouteUtils.getUrl(from, to, mode), false);
						
						// Clamps the index to the last route: with 2 routes an index of 3 becomes
						// 1. With no routes it becomes -1, and the size check below then skips the
						// lookup.
						if (whichRoute >= routes.size()) {
							whichRoute = routes.size()-1;
						}
	
						if(routes.size() > 0 && whichRoute < routes.size()) {
							try {
								r = routes.get(whichRoute);
								// A route whose own index differs from the request is still used;
								// the mismatch is only logged.
								if(r.index != whichRoute) {
    								Log.w(TAG, "Route index is different from requested index");
								}
							} catch (IndexOutOfBoundsException e) {
								Log.e(TAG, "", e);
							}
						}else{
    						Log.w(TAG, "No routes found or 'which' is greater than size of route list!");
							Log.v(TAG, "routes.size(): " + routes.size());
							Log.v(TAG, "which: " + whichRoute);
						}
						
					}
				}
				
			} catch (Exception e) {
				// Errors are reported through ErrorUtils and give a null result, so onPostExecute
				// draws nothing.
				ErrorUtils.handleExceptions(EventDetailsFragment.this, e);
				return null;
			}
			
			return r;
		}

		@Override
		protected void onPostExecute(JSONRoute result) {
			// Only a route with points is drawn and stored for onMapClick; drawing errors are
			// logged.
			if (result != null && result.points != null) {

				try {
					route = result;
                    mapHelper.showPolyline(result, markers);
				    // show traffic status
					setTrafficStatus(result.flow);
					
				} catch (Exception e) {
					Log.e(TAG, null, e);
				}
			}

		}
	}

	/**
	 * Takes a route, builds drive or walk markers, attaches the traffic flow stored for the event,
	 * then draws it and makes it the current route.
	 */
	private class TrafficTask extends AsyncTask<JSONRoute, Void, JSONRoute> {


		private final Context ctx;
		private boolean withProgress = false;
		private ArrayList<MapHelper.MapMarker> markers;

		public TrafficTask(Context context, boolean progress) {
			super();
			this.withProgress = progress;
			this.ctx = context;
		}

		@Override
		protected void onPreExecute() {
			if (withProgress) {
				progressDialog = TLProgressDialog.show(ctx);
			}
		}
		
		/**
		 * Both the "dep" and the "arr" locations must be present, because their coordinates are
		 * read without a null check.
		 */
		private void setupMarkers() {
			markers = new ArrayList<MapHelper.MapMarker>();
			String title = "";
			int drawable = R.drawable.pin_default;

			if (event.ctp.equalsIgnoreCase("DRIVE")) {
				title = getString(R.string.drive);
				drawable = R.drawable.map_drive;
			} else if (event.ctp.equalsIgnoreCase("WALK")) {
				title = getString(R.string.walk);
				drawable = R.drawable.map_walk;
			}
			LatLng from = eventLocations.get("dep");
			LatLng to = eventLocations.get("arr");
			markers.add(MapHelper.newMapMarker(title, event.dlo, event.dlo, drawable, from.latitude, from.longitude));
			markers.add(MapHelper.newMapMarker(title, event.alo, event.alo, drawable, to.latitude, to.longitude));
		}

		@Override
		protected JSONRoute doInBackground(JSONRoute... params) {
			JSONRoute route = params[0];
			if (route == null) {
				route = null;	
			} else {
				setupMarkers();
				route.flow = TLApplication.getDB().getFlowForRoute(event.cid);
			}
			return route;
		}

		@Override
		protected void onPostExecute(JSONRoute result) {
			// A failure while dismissing the progress dialog is ignored so the route is still
			// drawn.
			try {
				if (withProgress)
					progressDialog.dismiss();
			} catch (Exception e) {
			}

			if (isAdded() && result != null){
				route = result;
				if(mapHelper != null) {
					mapHelper.showPolyline(result, markers);
				}
				setTrafficStatus(result.flow);
			}
		}
	}

	/**
	 * Places markers for the departure and arrival addresses of place-type events. The arrival is
	 * skipped when it is empty or equals the departure address.
	 */
	private class PositionMapTask extends AsyncTask<Void, Void, List<MapHelper.MapMarker>> {

	    List<MapHelper.MapMarker> markers = new ArrayList<MapHelper.MapMarker>();
	    
		@Override
		protected List<MapHelper.MapMarker> doInBackground(Void... params) {
			
			String dep = event.getDepartureAddressString();
            if(!"".equals(dep)) {
				addMarker(event, dep, event.getDepartureLocation());
			}

            String arr = event.getArrivalAddressString();
			if(!"".equals(arr) && !arr.equals(dep)) {
			    addMarker(event, arr, event.getArrivalLocation());
			}

			return markers;
		}

		private void addMarker(TLEvent event, String address, LatLng pos) {
			
            // Missing coordinates are looked up from the address on the background thread; an
            // address that cannot be resolved gets no marker.
            if(pos == null) {
                pos = MapHelper.getGeopointFromAdress(address, event);
            }
            
			if(pos != null) {
				markers.add(MapHelper.newMapMarker(event.sum, address, address, event.getMapIcon(), pos.latitude, pos.longitude));
			}
		}

		@Override
		protected void onPostExecute(List<MapHelper.MapMarker> result) {
			super.onPostExecute(result);
			// Markers are drawn only while the fragment is visible and the helper exists.
			if (isVisible() && mapHelper != null) {
				mapHelper.showMarkers(result, false);
			}
		}
	}
	
    /**
     * Records a map event by type (RAIL is matched exactly, so the other rail types log only the
     * general event). Then it opens the full map with the current route, which may be null, and
     * the current traffic state.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        TLApplication.track("Event_Map");
        if (event.ctp.equals("RAIL")) {
            TLApplication.track("Itinerary_train_map");
        }
        if (event.ctp.equals("FLIGHT")) {
            TLApplication.track("Itinerary_flight_map");
        }
        if (event.ctp.equals("HOTEL")) {
            TLApplication.track("Itinerary_hotel_map");
        }
        if (event.ctp.equals("CAR")) {
            TLApplication.track("Itinerary_rental_car_map");
        }
        if (event.ctp.equals("DRIVE")) {
            TLApplication.track("Itinerary_Route_maps");
        }
        if (event.ctp.equals("WALK")) {
            TLApplication.track("Itinerary_Route_maps");
        }
        if (event.ctp.equals("EVENT")) {
            TLApplication.track("Itinerary_Generic_maps");
        }
        
        ((MainActivity) getActivity()).openMap(event, route,
                map.isTrafficEnabled(), false);
    }
    
    /**
     * Shows the stored ticket images whose files still exist. When none remain, it opens an image
     * picker whose result returns under REQUEST_PICK_BOARD_CARD.
     */
    private void ticketImageAction(){
    	List<EventImage> imgs = TLApplication.getDB().loadEventImages(event.cid);
    	ArrayList<String> paths = new ArrayList<String>();
    	if(imgs != null && imgs.size() > 0){
	    	for (EventImage eventImage : imgs) {
				if(BitmapUtils.existsImage(eventImage.path)){
				    paths.add(eventImage.path);
				}
			}
    	}
    	if(paths.size() > 0){
    	    ((MainActivity) getActivity()).showImages(paths, event.cid);
    	} else {
    		Intent intent = new Intent(Intent.ACTION_PICK);
    		intent.setType("image/*");
    		intent.putExtra("return-data", true);
    		getActivity().startActivityForResult(intent, REQUEST_PICK_BOARD_CARD);
    	}
    	TLApplication.track("Itinerary_flight_details_ticket");
    }
    
    /**
     * For the picked Uri, reads the file path and display name, copies the file into the app's
     * external files directory and records an EventImage with the event cid and day. It returns
     * the new paths, or an empty list when the intent carries no Uri.
     */
    private ArrayList<String> persistImage(Intent data) {
    	
    	ArrayList<String> paths = new ArrayList<String>();

        Uri selectedImageUri = data.getData();
        if (selectedImageUri != null) {
            final String[] PROJECTION = new String[] { Media.DATA,
                    Media.DISPLAY_NAME };

            CursorLoader cursorLoader = new CursorLoader(getActivity(),
            		selectedImageUri, PROJECTION, null, null, null);
            Cursor cursor = cursorLoader.loadInBackground();
            cursor.moveToFirst();
            
            do {

                String path = cursor.getString(cursor.getColumnIndexOrThrow(Media.DATA));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(Media.DISPLAY_NAME));

                if (path != null && name != null) {
                   String newPath = BitmapUtils.copyImageToExternalFilesDir(path, name);
                   EventImage img = new EventImage();
                   img.cid = event.cid;
                   img.name = event.cid;
                   img.validTillDate = event.day.ymd;
                   img.path = newPath;
                   paths.add(newPath);
                   TLApplication.getDB().persistEventImage(img);
                } else {
                    Log.e(TAG, "persistImage: Invalid path or name.");
                }

                
            } while(cursor.moveToNext());
            cursor.close();

        }
        
        return paths;
    }
    
    /**
     * After the user confirms, requests the push-email URL for this flight. A reply of exactly
     * "ok" shows the done toast, and any other reply shows a server error. Neither toast appears
     * when ErrorUtils.handleExceptions returns true.
     */
    private void pushMailAction(){
    	
    	AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
    	alert.setMessage(getText(R.string.push_email_observe_flight_confirm));
    	alert.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	
                    	HttpUtils.HttpAccessTask task = new HttpUtils.HttpAccessTask(URLUtils.getPushEmailSelectFlightUrl(event.cid)) { 
                            @Override
                            protected void onPostExecute(Exception e, String str) {

                                if (!ErrorUtils.handleExceptions(EventDetailsFragment.this, e)) {
                                	if("ok".equals(str))
                                		Toast.makeText(getActivity(), R.string.push_email_observe_done, Toast.LENGTH_LONG).show();
                                	else
                                		Toast.makeText(getActivity(), R.string.server_err, Toast.LENGTH_LONG).show();
                                }
                            }
                        };
                        task.execute();
                    }
                });

    	// "No" only closes the dialog.
    	alert.setNegativeButton(R.string.no,  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	
            }
        });

    	alert.show();

    }

    
    /**
     * Offers five delays of 5 to 30 minutes; the tapped index picks the minutes for both subject
     * and text. The third item, for example, shares a 15-minute notice through the system share
     * chooser.
     */
    private void showTooLateDialog() {
        if (isAdded()) {
            final int[] minutes = new int[] {5, 10, 15, 20, 30};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    getActivity(), android.R.layout.select_dialog_item);

            for (int minute : minutes) {
                adapter.add(getString(R.string.generic_details_too_late_minutes, minute));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.generic_details_too_late);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                            getString(R.string.generic_details_too_late_subject, minutes[which]));
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                            getString(R.string.generic_details_too_late_text,
                                    minutes[which], event.getSimpleDescription()));
                    startActivity(Intent.createChooser(sharingIntent,
                            getString(R.string.share)));
                }
            });

            builder.create().show();
        }
    }

}
