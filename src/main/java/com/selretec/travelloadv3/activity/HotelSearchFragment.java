/*
 * Collects a hotel stay (city, hotel name, check-in and check-out dates and times, notes) and
 * either books it or adds it to the itinerary. In booking mode it fills the campaign URL template
 * and opens it in a browser or web fragment. In insert mode it searches Places for lodging near
 * the city, shows the results in a list and on the map, and posts the chosen hotel as a trip
 * event. The shared Calendars from and to are changed by the date pickers, time pickers and nights
 * picker, and are read by every action. Paging goes through page, pageCache and pageTokens. When
 * an existing event is edited, the button only saves new dates until a text field changes.
 */
package com.selretec.travelloadv3.activity;

import static com.selretec.travelloadv3.utils.DateUtils.getWeekdayDateString;
import static com.selretec.travelloadv3.utils.DateUtils.julianDay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.activity.MainActivity.OptionsMenuState;
import com.selretec.travelloadv3.map.MapHelper;
import com.selretec.travelloadv3.map.TLMapFragment;
import com.selretec.travelloadv3.model.AddEventData;
import com.selretec.travelloadv3.model.PlacesResult;
import com.selretec.travelloadv3.model.TLBannerLocation;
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
import com.selretec.travelloadv3.utils.HttpUtils.XmlHttpAccessTask;
import com.selretec.travelloadv3.utils.JSONTripEditUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.Tracking;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.utils.Utils.OnForwardMailClickListener;
import com.selretec.travelloadv3.views.ClearableEditText;
import com.selretec.travelloadv3.views.DatePickerFragment.OnDateChangeListener;
import com.selretec.travelloadv3.views.EventAddable;
import com.selretec.travelloadv3.views.NumberPickerView;
import com.selretec.travelloadv3.views.NumberPickerView.OnValueChangeListener;
import com.selretec.travelloadv3.views.TLProgressDialog;
import com.selretec.travelloadv3.views.TimePickerDialogFragment;
import com.selretec.travelloadv3.views.TimePickerDialogFragment.TimePickerDialogListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HotelSearchFragment extends ListFragment implements
		AdapterView.OnItemClickListener, EventAddable, GoogleMap.OnMarkerClickListener, 
		LocationChooserFragment.LocationChooserCallback,
		OnBackPressedListener {
	private static final String TAG = HotelSearchFragment.class.getName();
	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreateView to restore the city
	 * and hotel text, the result list, and whether the result view was showing.
	 */
	private static final String ARG_CITYS = "city";
	private static final String ARG_PLACES = "places";
	private static final String ARG_NAME = "name";
	private static final String ARG_RESULT = "result";
	/**
	 * Check-in and check-out moments. Every picker mutates these same instances in place, and the
	 * booking URL, the added event and the date update all read them.
	 */
	private Calendar from;
	private Calendar to;
	/**
	 * Data for a new event, read from the arguments once; its address or its neighbouring event
	 * decides the city and dates.
	 */
	private AddEventData event;
	/**
	 * Non-null means an existing hotel event is being edited: the booking group is hidden and the
	 * search button starts as Save.
	 */
	private TLEvent editEvent;
	private GoogleMap map;
	/**
	 * Text watchers for city, hotel and notes, recreated in onResume so each snapshots the field
	 * text at that moment.
	 */
	private NewSearchDetector cityWatcher;
	private NewSearchDetector hotelWatcher;
	private NewSearchDetector notesWatcher;
	private FrameLayout mapContainer;
	/**
	 * True while the ViewSwitcher shows the result child (index 1); back handling, marker drawing
	 * and state restore all branch on it.
	 */
	private boolean resultViewVisible;
	
	private TLBannerLocation bannerLocation;
	/**
	 * Current page of results. HotelAdapter shares this list and may append a null entry, which
	 * stands for the "next page" row.
	 */
	private ArrayList<PlacesResult> places;
	private MapHelper mapHelper;

	private TLMapFragment mapFrag;
	private PlacesResult selectedHotel;
	private TLItinerary itinerary;
	/**
	 * Search and booking coordinates. Null means the city text is geocoded first; choosing an
	 * address without coordinates resets it to null.
	 */
	private LatLng hotelLatLng;
	/**
	 * Stays null until initArguments sets it. updateViews unboxes it, so initArguments must run
	 * before the first updateViews.
	 */
	private Boolean isBookingButtonActive;
	enum RoomType {SGL, DBL};

	private ViewHolder viewHolder = new ViewHolder();
	private AlertDialog progressDialog = null;

	/**
	 * Either 1 or 2; updatePersonRoomType uses persons-1 as an index into its two labels.
	 */
	private int persons = 1;
	/**
	 * The ordinal indexes the room type labels, and the URL gets "sr" for SGL and "dr" for DBL.
	 */
	private RoomType roomType = RoomType.
			SGL;
	/**
	 * Zero-based index of the result page on screen.
	 */
	int page;
	/**
	 * Results already fetched for each page, so stepping back or forward again does not query a
	 * second time.
	 */
	SparseArray<ArrayList<PlacesResult>> pageCache;

	/**
	 * Token needed to request page n. Entry 0 is null for the first page, and each fetch stores
	 * its next token under page+1.
	 */
	SparseArray<String> pageTokens;

	private boolean isRunning;

	/**
	 * Row drawn highlighted by HotelAdapter, set from a list click or a marker click.
	 */
	private int selectedPosition;
	
	/**
	 * While true during an edit, the search button saves new dates only. The first text change
	 * sets it to false and it is never set back.
	 */
	private boolean editEventSaveOnly = true;

	/** for creating a new event */
	public static HotelSearchFragment newInstance(AddEventData event, TLEvent oldEvent) {
		// Both values go into the arguments and are read once by initArguments: event supplies
		// location and dates, oldEvent turns on edit mode.
		HotelSearchFragment frag = new HotelSearchFragment();
		Bundle args = new Bundle();
		args.putSerializable("event_data", event);
		args.putSerializable("edit_event", oldEvent);
		frag.setArguments(args);
		return frag;
	}
	
	/** new hotel from BannerLocation*/
	public static HotelSearchFragment newInstance(TLBannerLocation bannerLocation) {
		// Only the banner location is stored; initArguments takes the city, coordinates and day
		// from it.
		HotelSearchFragment frag = new HotelSearchFragment();
		Bundle args = new Bundle();
		args.putSerializable("banner_location", bannerLocation);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Defaults come first and initArguments may replace them later: check-in is the
		// itinerary's default start day at 18:00, check-out is the next day at 08:00. For example,
		// a Tuesday default gives Tue 18:00 to Wed 08:00.
		super.onCreate(savedInstanceState);
		from = TLItinerary.getNewEventDefaultStartDate();
		setDefaultCheckinTime();

		to = Calendar.getInstance();
		to.setTime(from.getTime());
		to.add(Calendar.DAY_OF_MONTH, 1);
		setDefaultCheckoutTime();
		// initViews and initArguments read itinerary.cam, so this must be set before onCreateView
		// runs.
		itinerary = TLItinerary.getFutureItinerary();
	}

	private void setDefaultCheckinTime() {
		from.set(Calendar.HOUR_OF_DAY, 18);
		from.set(Calendar.MINUTE, 0);
	}
	
	private void setDefaultCheckoutTime() {
		to.set(Calendar.HOUR_OF_DAY, 8);
		to.set(Calendar.MINUTE, 0);
	}

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The order matters. findViews fills the holder, initViews wires listeners and the map,
		// initArguments writes argument data into those views, and updateViews then renders from,
		// to and the mode.
		View view = inflater.inflate(R.layout.fragment_hotel_search, null);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		viewHolder.findViews(view);
		viewHolder.initViews();
		initArguments();
		viewHolder.updateViews();
		
		resultViewVisible = false;

		// Restored city and hotel text replace whatever initArguments wrote. Markers drawn here
		// may find no mapHelper yet; onMapReady draws them again when resultViewVisible is true.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(ARG_RESULT)) {
				resultViewVisible = savedInstanceState.getBoolean(ARG_RESULT);
				if (resultViewVisible && savedInstanceState.containsKey(ARG_PLACES)) {
					places = (ArrayList<PlacesResult>) savedInstanceState.getSerializable(ARG_PLACES);
					addMarkersToMap();
				}
			}
			viewHolder.city.setText(savedInstanceState.getString(ARG_CITYS));
			viewHolder.hotel.setText(savedInstanceState.getString(ARG_NAME));
			
		}
		return view;
	}
	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The restored list is shown here because setListAdapter needs the list view to exist.
		super.onViewCreated(view, savedInstanceState);
		// A restored result list is shown again once the list view is attached.
		if (resultViewVisible && places != null) {
			// Paging state is not saved, so empty maps are created to let HotelAdapter call
			// pageTokens.get. With no token for page 1, no next-page row is added.
			if (pageTokens == null) {
				pageCache = new SparseArray<ArrayList<PlacesResult>>(3);
				pageTokens = new SparseArray<String>();
			}
			viewHolder.viewSwitcher.setDisplayedChild(1);
			setupResult(places);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Later code casts the activity to FragmentCallback, so a mismatch fails here at attach
		// time instead of at the first callback.
		if (!(activity instanceof FragmentCallback)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
	}
	
	@Override
	public void onResume() {
		// Old watchers are removed before new ones are added so each field carries one. Because
		// the new ones snapshot the current text, text filled in by arguments or restore does not
		// count as a user edit.
		viewHolder.city.getEditText().removeTextChangedListener(cityWatcher);
		viewHolder.hotel.getEditText().removeTextChangedListener(hotelWatcher);
		viewHolder.notes.removeTextChangedListener(notesWatcher);
		cityWatcher = new NewSearchDetector(viewHolder.city.getEditText());
		hotelWatcher = new NewSearchDetector(viewHolder.hotel.getEditText());
		notesWatcher = new NewSearchDetector(viewHolder.notes);
		viewHolder.city.getEditText().addTextChangedListener(cityWatcher);
		viewHolder.hotel.getEditText().addTextChangedListener(hotelWatcher);
		viewHolder.notes.addTextChangedListener(notesWatcher);
		
		// NumberPickerListener ignores value changes while this is false.
		isRunning = true;
		if (map != null) {
			map.setOnMarkerClickListener(this);
		}
		viewHolder.updateViews();
		super.onResume();
	}
	
	@Override
	public void onStop() {
		// The map may be the activity's shared map in dual pane, so the marker listener is
		// detached while stopped and attached again in onResume.
		if (map != null) {
			map.setOnMarkerClickListener(null);
		}
		isRunning = false;
		super.onStop();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (places != null) {
			outState.putSerializable(ARG_PLACES, places);
		}
		outState.putBoolean(ARG_RESULT, resultViewVisible);
		if (viewHolder.city != null) {
			outState.putString(ARG_CITYS, viewHolder.city.getText().toString());
		}
		if (viewHolder.hotel != null) {
			outState.putString(ARG_NAME, viewHolder.hotel.getText().toString());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The calendar menu item opens the same check-in date picker as tapping the date header.
		case R.id.menu_calendar:
			new OnCheckinDateClickListener().onClick(item.getActionView());
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}


    /**
     * Each source is read only while its field is still null, so recreating the view does not
     * reset user edits. If both event and edit_event are present, the edit event's city and dates
     * win because they are applied later.
     */
    private void initArguments() {
		if (getArguments() != null) {
			if (event == null) {
				event = (AddEventData) getArguments().getSerializable("event_data");
				if (event != null) {
				    // With an address, check-in is the current moment and check-out is 08:00 the
				    // next day. For example, Mon 14:30 gives Mon 14:30 to Tue 08:00. Coordinates
				    // are used only when both differ from 0.0.
				    if (event.address != null) {
				        viewHolder.city.setText(event.address);
				        if (event.latitude != 0.0 && event.longitude != 0.0) {
	                        hotelLatLng = new LatLng(event.latitude, event.longitude);
				        }
                        from.setTime(new Date());
                        to.setTime(from.getTime());
                        to.add(Calendar.DAY_OF_MONTH, 1);
                        setDefaultCheckoutTime();
				    } else {
    					// Adding before an event makes the stay end at that event's start. For
    					// example, a start at Fri 09:15 gives check-in Thu 18:00 and check-out Fri
    					// 09:15. Adding after makes check-in the event's end and check-out 08:00
    					// the next day.
    					if(event.isAddBefore()) {
    						viewHolder.city.setText(event.event.getStartLocationString());
    						hotelLatLng = event.event.getStartLocation();
    						to.setTime(event.event.getStartDate());
    						from.setTime(to.getTime());
    						from.add(Calendar.DAY_OF_MONTH, -1);
    						setDefaultCheckinTime();
    					} else {
    						viewHolder.city.setText(event.event.getEndLocationString());
    						hotelLatLng = event.event.getEndLocation();
    						from.setTime(event.event.getEndDate());
    						to.setTime(from.getTime());
    						to.add(Calendar.DAY_OF_MONTH, 1);
    						setDefaultCheckoutTime();
    					}
				    }
				}
			}

			if (editEvent == null) {
				editEvent = (TLEvent) getArguments().getSerializable("edit_event");
				if (editEvent != null) {
					// The departure location is used unless it equals the empty string, in which
					// case the arrival location is used.
					if (!"".equals(editEvent.dlo)) {
						viewHolder.city.setText(editEvent.dlo);
					} 
					else {
						viewHolder.city.setText(editEvent.alo);
					}
					from.setTime(editEvent.getDepartureDate());
					to.setTime(editEvent.getArrivalDate());
					TLComponent comp = editEvent.getComponent();
					if (comp != null) {
						TLData data = comp.getData("name");
						if (data != null) {
							viewHolder.hotel.setText(data.val);
						}
						data = comp.getData("notes");
						if (data != null) {
							viewHolder.notes.setText(data.val);
						}
					}
				}
			}
			
			if (bannerLocation == null) {
			    bannerLocation = (TLBannerLocation) getArguments().getSerializable("banner_location");
                if (bannerLocation != null) {
                    if(bannerLocation.adr != null) {
                        viewHolder.city.setText(bannerLocation.adr);
                    }      
                    else {
                        viewHolder.city.setText(bannerLocation.nam);     
                    }
                    // Latitude and longitude arrive as strings and are parsed with Double.valueOf;
                    // both must be present.
                    if (bannerLocation.lat != null && bannerLocation.lon != null) {
                        hotelLatLng = new LatLng(Double.valueOf(bannerLocation.lat), Double.valueOf(bannerLocation.lon));
                    }
                    Date date = bannerLocation.bannerEvent.day.getDate();
                    from.setTime(date);
                    setDefaultCheckinTime();
                    to.setTime(from.getTime());
                    to.add(Calendar.DAY_OF_MONTH, 1);
                    setDefaultCheckoutTime();
                }
			}
		}
		// booking button is only active if the itinerary has a cam
		// and we do not update a hotel
		if (isBookingButtonActive == null) {
			isBookingButtonActive = itinerary.cam != null && editEvent == null;
		}

		// Hidden both when there is no campaign and when editing, so the mode toggle cannot be
		// reached in those cases.
		if (itinerary.cam == null || editEvent != null) {
			viewHolder.bookInsertGroup.setVisibility(View.GONE);
		}
	}

	private void setupMapIfNeed() {
		// On a phone a child TLMapFragment is put into map_container, and map and mapHelper stay
		// null until onMapReady runs. Until then onItemClick ignores clicks. On a tablet the
		// container is hidden and the activity's map and helper are used directly.
		if (mapContainer != null) {
			if (!Utils.isDualPane()) {
				mapFrag = TLMapFragment.newInstance(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						map = googleMap;
						mapHelper = new MapHelper(getActivity(), HotelSearchFragment.this, mapContainer, map, mapFrag.getView(), ((MainActivity)getActivity()).getMapMenu(), false);
						map.setOnMarkerClickListener(HotelSearchFragment.this);
						// Covers results restored before the map was ready.
						if (resultViewVisible) {
							addMarkersToMap();
						}
					}	
				});
				getChildFragmentManager().beginTransaction().replace(R.id.map_container, mapFrag).commit();
			} 
			else {
				mapContainer.setVisibility(View.GONE);
				map = ((MainActivity)getActivity()).getMap();
				if (map != null) {
					map.setOnMarkerClickListener(this);
				}
				mapHelper = ((MainActivity)getActivity()).getMapHelper();
			}
		}
	}


	private void addMarkersToMap() {
		// Does nothing for a null or empty list. On a phone it needs mapHelper, which exists only
		// after onMapReady.
		if (places != null && places.size() > 0) {
			if (Utils.isDualPane()) {
				((FragmentCallback)getActivity()).showMarkersOnMap(places);
			}
			else {
				if (mapHelper != null) {
					mapHelper.showMarkers(places, false);
				}
				else {
					Log.w(TAG, "no maphelper");
				}
			}
		}
	}

	private boolean isValid() {
		boolean valid = true;
		// Only the city is required; text that is empty or only whitespace fails, and the error is
		// shown on the field.
		if (viewHolder.city.getText().toString().trim().isEmpty()) {
			valid = false;
			viewHolder.city.getEditText().setError(getString(R.string.mandatory_field));
		} 
		return valid;
	}

	private void setupResult(ArrayList<PlacesResult> result) {
		if (resultViewVisible) {
			((MainActivity)getActivity()).setOptionsMenuState(MainActivity.STACK_HOTEL_SEARCH, OptionsMenuState.SHOW_NOTHING);
			// The adapter shares the result list and may append the next-page null to it.
			HotelAdapter adapter = new HotelAdapter(getActivity(), result);
			setListAdapter(adapter);
			viewHolder.listView.setOnItemClickListener(this);
			// At least two rows are needed. The click on row 0 is posted so it runs after the
			// adapter change is handled; the child view may still be null, which onItemClick
			// accepts.
			if (viewHolder.listView.getAdapter().getCount() >= 2) {
				new Handler().post(new Runnable() {
					
					@Override
					public void run() {
						viewHolder.listView.performItemClick(viewHolder.listView.getChildAt(0), 0 ,viewHolder.listView.getAdapter().getItemId(0));
					}
				});
			}
			TLApplication.track("Search_Hotel_Results");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicks are ignored until the map exists or when the position is outside places.
		if (map != null && places != null && places.size() > position) {
			if(view != null) {
				view.setSelected(true);
			}
			PlacesResult place = places.get(position);
			// A null entry is the next-page row: page moves up by one and the search task serves
			// it from pageCache or fetches it with the stored token.
			if (place == null) {
				page++;
				new HotelSearchTask().execute();
			} else {
				selectedHotel = place;
				selectedPosition = position;
				((BaseAdapter)viewHolder.listView.getAdapter()).notifyDataSetChanged();
				LatLng latlng = new LatLng(place.lat, place.lon);
				// Zooms to level 15 on the hotel and opens its marker's info window; the marker is
				// read from the place.
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15));
				place.getMarker().showInfoWindow();
			}
		}
	}

	@Override
	/** list & map */
	public boolean onMarkerClick(Marker marker) {
		// The list position is found by a linear scan for the place owning the clicked marker.
		// Returning false leaves GoogleMap's default marker handling (camera move and info window)
		// in place.
		if (places != null) {
			int index = 0;

			for (PlacesResult place : places) {
				if (marker.equals(place.getMarker())) {
					selectedHotel = place;
					selectedPosition = index;
					viewHolder.listView.requestFocusFromTouch();
					((BaseAdapter)viewHolder.listView.getAdapter()).notifyDataSetChanged();
					viewHolder.listView.setSelection(index);
					return false;
				}
				index++;
			}
		}
		return false;
	}
	
	@Override
	public void onAddressSelected(int requestType, String address) {
		// Pops back to this fragment's stack entry, which removes the location chooser, then
		// clears the coordinates so the next search geocodes the new text.
		getFragmentManager().popBackStackImmediate(MainActivity.STACK_HOTEL_SEARCH, 0);
		viewHolder.city.setText(address);
		hotelLatLng = null;
	}

	@Override
	public void onAddressSelected(int requestType, String address, double latitude, double longitude) {
		// The coordinates are set after the one-argument overload has cleared them, so this order
		// keeps them.
		onAddressSelected(requestType, address);
		hotelLatLng = new LatLng(latitude, longitude);
	}

	@Override
	public boolean onBackPressed() {
		boolean handled = false;
		// From page 2, back shows page 1 from pageCache. From page 0 it returns to the form, and
		// false lets the caller handle back when only the form is showing.
		if (page > 0) {
			page--;
			new HotelSearchTask().execute();
			handled = true;
		} 
		else {
			if(resultViewVisible) {
				viewHolder.viewSwitcher.showPrevious();
				resultViewVisible = false;
				handled = true;
				((MainActivity)getActivity()).setOptionsMenuState(MainActivity.STACK_HOTEL_SEARCH, OptionsMenuState.SHOW_ADD_EVENT);
			}
		}
		return handled;
	}


	private final class OnCheckinDateClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// The nights listener is detached while the dialog is open; updateViews attaches it
			// again.
			viewHolder.numberPicker.setOnValueChangeListener(null);
			Utils.hideKeyboard(getActivity(), v);
			((MainActivity)HotelSearchFragment.this.getActivity()).showDatePicker(from, new OnDateChangeListener() {
				@Override
				public void onSelectedDayChange(int year, int month, int dayOfMonth) {
					from.set(year, month, dayOfMonth);
					// Dates are compared as julianDay numbers. If check-out is not after check-in,
					// it moves to 08:00 the next day. For example, check-in moved to the 10th with
					// check-out on the 9th gives check-out on the 11th at 08:00.
					if (julianDay(from) >= julianDay(to)) {
						to.setTime(from.getTime());
						to.add(Calendar.DAY_OF_MONTH, 1);
						setDefaultCheckoutTime();
					}
					viewHolder.updateViews();
				}
			});
		}
	}

	private final class OnCheckoutDateClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			viewHolder.numberPicker.setOnValueChangeListener(null);
			Utils.hideKeyboard(getActivity(), v);
			((MainActivity)HotelSearchFragment.this.getActivity()).showDatePicker(to, new OnDateChangeListener() {
				@Override
				public void onSelectedDayChange(int year, int month, int dayOfMonth) {
					to.set(year, month, dayOfMonth);
					// Mirrors the check-in rule: if check-in is no longer before check-out, it
					// moves to 18:00 the day before.
					if (julianDay(from) >= julianDay(to)) {
						from.setTime(to.getTime());
						from.add(Calendar.DAY_OF_MONTH, -1);
						setDefaultCheckinTime();
					}
					viewHolder.updateViews();
				}
			});
		}
	}
	private final class NumberPickerListener implements OnValueChangeListener {
		@Override
		public void onValueChange(NumberPickerView picker, int newVal) {
			if(isRunning) { // ignore changes while the fragment is not running
				// Check-out becomes check-in plus the chosen nights and also takes check-in's time
				// of day. For example, check-in on the 3rd at 18:00 with value 4 gives the 7th at
				// 18:00. The year is capped at 3000.
				to.setTime(from.getTime());
				to.add(Calendar.DAY_OF_MONTH, newVal);

				if(to.get(Calendar.YEAR) > 3000) {
					to.set(Calendar.YEAR, 3000);
				}
				viewHolder.updateViews();
			}
		}
	}

	private final class OnCheckinTimeClickListener implements OnClickListener {
		@Override
		public void onClick(View arg0) {
			TimePickerDialogFragment tdf = TimePickerDialogFragment.newInstance(R.string.time, from);
			tdf.setListener(new TimePickerDialogListener() {
				@Override
				public void onTimeChanged(Calendar cal) {
					// Only the date and time texts are refreshed here; the nights label and the
					// picker are not recomputed.
					from.setTime(cal.getTime());
					viewHolder.updateHotelDateTime();
				}
			});
			tdf.show(getFragmentManager(), "dep time picker");
		}
	}

	private final class OnCheckoutTimeClickListener implements OnClickListener {
		@Override
		public void onClick(View arg0) {
			TimePickerDialogFragment tdf = TimePickerDialogFragment.newInstance(R.string.time, to);
			tdf.setListener(new TimePickerDialogListener() {
				@Override
				public void onTimeChanged(Calendar cal) {
					to.setTime(cal.getTime());
					viewHolder.updateHotelDateTime();
				}
			});
			tdf.show(getFragmentManager(), "arr time picker");
		}
	}

	private final class SearchPlacesOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			Utils.hideKeyboard(getActivity(), getView());
			// A new search drops the selection and resets paging, but keeps hotelLatLng if it is
			// already known.
			selectedHotel = null;
			if (isValid()) {
				page = 0;
				pageCache = new SparseArray<ArrayList<PlacesResult>>(3);
				pageTokens = new SparseArray<String>();
				pageTokens.put(0, null); // for getting next pages, we need to store for api call the next_token
				new HotelSearchTask().execute();
			}
		}
	}

	private final class SearchBookingOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			Utils.hideKeyboard(getActivity(), getView());
			if (isValid()) {
				// Without coordinates, the first geocoder match for the city text is looked up in
				// the background. If there is no match, an info message is shown and the task is
				// cancelled.
				if (hotelLatLng == null) {
					new SimpleAsyncTask<Void, Void, LatLng>(HotelSearchFragment.this, true) {
						@Override
						public LatLng doInBackground() throws Exception {
							List<Address> addrs = GeocoderHelperTask.getFromLocationName(viewHolder.city.getText().toString(), 1, false);
							LatLng latlng;
							if (addrs.isEmpty()) {
								ErrorUtils.showInfo(HotelSearchFragment.this.getFragmentManager(), R.string.location_not_found);
								cancel(false);
								latlng = null;
							} else {
								Address adr = addrs.get(0);
								latlng = new LatLng(adr.getLatitude(), adr.getLongitude());
							}
							return latlng;
						}
						@Override
						public void onPostExecute(LatLng result, Fragment fragment, Activity activity) {
							hotelLatLng = result;
							openBrowser(getUrl());
							TLApplication.track("Plan_Hotel_List");
						};
					}.execute();
				} else {
					openBrowser(getUrl());
					TLApplication.track("Plan_Hotel_List");
				}
			}
		}

		/**
		 * Fills the campaign URL template, so hotelLatLng and itinerary.cam must be set. Dates use
		 * yyyy-MM-dd in Locale.US, giving ASCII digits. For example, 2 persons with DBL give
		 * [PERSONS]=2 and [ROOMTYPE]=dr. City and hotel text are encoded by URLUtils.
		 */
		private String getUrl() {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			String url = itinerary.cam.url;
			url = url.replace("[LAT]", String.valueOf(hotelLatLng.latitude));
			url = url.replace("[LON]", String.valueOf(hotelLatLng.longitude));
			url = url.replace("[CHECKIN]", sdf.format(from.getTime()));
			url = url.replace("[CHECKOUT]", sdf.format(to.getTime()));
			url = url.replace("[PERSONS]", String.valueOf(persons));
			url = url.replace("[ROOMTYPE]", roomType == RoomType.SGL ? "sr" : "dr");
			url = url.replace("[LABEL]", Utils.isDualPane() ? "android-tablet" : "android-phone");
			url = url.replace("[LANG]", Locale.getDefault().getLanguage());
			url = url.replace("[CITY]", URLUtils.encodeString(viewHolder.city.getText().toString()));
			url = url.replace("[NAME]", URLUtils.encodeString(viewHolder.hotel.getText().toString()));
			return url;
		}

		void openBrowser(String url) {
			// On a tablet an ACTION_VIEW intent goes to an external browser; on a phone the page
			// opens inside the app's web fragment.
			if (Utils.isDualPane()) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			} else {
				((MainActivity)getActivity()).showWebFragment(url, getString(R.string.book), null);
			}
		}
	}

	/**
	 * Holds the form views and the result views, and findViews also sets the outer mapContainer
	 * field.
	 */
	class ViewHolder {
		LinearLayout dateContainer;
		private TextView checkoutDateText;
		private View checkoutDateContainer;
		private TextView checkinDateText;
		private View checkinDateContainer;
		Button searchButton;
		TextView infoText;
		ToggleButton insertButton;
		ToggleButton bookButton;
		Button personsButton;
		Button roomtypeButton;
		TextView checkoutText;
		Button checkinDateButton;
		Button checkinTimeButton;
		Button checkoutDateButton;
		ClearableEditText hotel;
		ClearableEditText city;
		ViewSwitcher viewSwitcher;
		ListView listView;
		Button addResultHotelButton;
		Button checkoutTimeButton;
		private ViewGroup personsRoomtypeViewGroup;
		ViewGroup bookInsertGroup;
		ViewGroup checkoutViewGroup;
		private NumberPickerView numberPicker;
		private ImageButton nightsPlusButton;
		private EditText notes;

		void findViews(View view) {
		    
			// Every view used later is looked up here, so this has to run before initViews and
			// updateViews.
			LinearLayout searchView = (LinearLayout) view.findViewById(R.id.searchView);
			searchView.setAnimationCacheEnabled(false);
			dateContainer = (LinearLayout) view.findViewById(R.id.date_container);
			// search layout
			bookInsertGroup = (ViewGroup) view.findViewById(R.id.book_insert);
			bookButton = (ToggleButton) view.findViewById(R.id.book);
			insertButton = (ToggleButton) view.findViewById(R.id.insert);
			city = (ClearableEditText) view.findViewById(R.id.city);
			hotel = (ClearableEditText) view.findViewById(R.id.name);
			checkoutText = (TextView) view.findViewById(R.id.checkoutTextView);
			checkinDateButton = (Button) view.findViewById(R.id.checkin);
			checkoutDateButton = (Button) view.findViewById(R.id.checkout);
			checkinTimeButton = (Button) view.findViewById(R.id.persons_checkin_time);
			checkoutViewGroup = (ViewGroup)view.findViewById(R.id.checkout_container);
			checkoutTimeButton = (Button) view.findViewById(R.id.roomtype_checkout_time);
			personsButton = (Button) view.findViewById(R.id.persons);
			roomtypeButton = (Button) view.findViewById(R.id.room_type);
			personsRoomtypeViewGroup = (ViewGroup)view.findViewById(R.id.persons_room_type);
			infoText = (TextView) view.findViewById(R.id.infobox);
			searchButton = (Button) view.findViewById(R.id.button_search);
			checkinDateContainer = view.findViewById(R.id.start_date_button_container);
			checkinDateText = (TextView) view.findViewById(R.id.start_date_button_text);
			checkoutDateContainer = view.findViewById(R.id.end_date_button_container);
			checkoutDateText = (TextView) view.findViewById(R.id.end_date_button_text);
            numberPicker = (NumberPickerView) view.findViewById(R.id.numberPicker);
            nightsPlusButton = (ImageButton)view.findViewById(R.id.nights_plus);
            notes = (EditText)view.findViewById(R.id.notes);
			// result layout
			viewSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcher);
			listView = (ListView) view.findViewById(android.R.id.list);
			mapContainer = (FrameLayout) view.findViewById(R.id.map_container);
			addResultHotelButton = (Button) view.findViewById(R.id.button_add);
		}

		void initViews() {
			dateContainer.setOnClickListener(new OnCheckinDateClickListener());
			// Tracked on every view creation as well as on each booking toggle tap.
			if (itinerary.cam == null) {
				viewHolder.bookInsertGroup.setVisibility(View.GONE);
			}
			TLApplication.track("Plan_Hotel_Booking");
			bookButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TLApplication.track("Plan_Hotel_Booking");
					isBookingButtonActive = true;
					updateViews();
				}
			});
			insertButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TLApplication.track("Search_Hotel_Search_Mask");
					isBookingButtonActive = false;
					updateViews();
				}
			});

			city.setEditId(R.id.clearable1);
			city.setHint(R.string.hint_city);
			// Touching the city field opens the location chooser (request 102) instead of allowing
			// typing. Returning true consumes the touch so the edit text's own touch handling does
			// not run.
			city.getEditText().setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						city.getEditText().setError(null);
						((MainActivity)getActivity()).openLocationChooser(102, city.getText().toString(), HotelSearchFragment.this);
					}
					return true;
				}
			});

			hotel.setEditId(R.id.clearable2);
			hotel.setHint(R.string.hint_name_hotel);
			hotel.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
			checkinDateButton.setOnClickListener(new OnCheckinDateClickListener());
			checkoutDateButton.setOnClickListener(new OnCheckoutDateClickListener());
			checkinDateContainer.setOnClickListener(new OnCheckinDateClickListener());
			checkoutDateContainer.setOnClickListener(new OnCheckoutDateClickListener());
			
			nightsPlusButton.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					// One more night on check-out; updateViews then recomputes the nights label
					// and picker value.
					to.add(Calendar.DAY_OF_MONTH, 1);
					
					viewHolder.updateViews();
				}
			});
			
			// Needs mapContainer, which findViews has just set.
			setupMapIfNeed();

			listView.setOnItemClickListener(HotelSearchFragment.this);

			addResultHotelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Utils.hideKeyboard(getActivity(), hotel.getEditText());	
					// Nothing happens until a hotel has been chosen from the list or the map.
					if(selectedHotel != null)
					{
						TLApplication.track("Add_Hotel");
						new AddHotelTask().execute();
					}
				}
			});
		}

		/**
		 * Re-renders everything from the fields and installs fresh click listeners on every call,
		 * so it can be called after any change.
		 */
		void updateViews() {
			bookButton.setChecked(isBookingButtonActive);
			insertButton.setChecked(!isBookingButtonActive);
			checkinDateButton.setText(getWeekdayDateString(from.getTime()));
			checkoutDateButton.setText(getWeekdayDateString(to.getTime()));
			Date date = from.getTime();
			((TextView)dateContainer.findViewById(R.id.date_header_title)).setText(getWeekdayDateString(date));
			((TextView)dateContainer.findViewById(R.id.date_header_title_right)).setText(getWeekdayDateString(date));
			
			// Nights count calendar days, not 24-hour periods. For example, the 3rd 18:00 to the
			// 4th 08:00 gives 1 night.
			int nights = julianDay(to) - julianDay(from); 
			checkoutText.setText(HotelSearchFragment.this.getResources().getQuantityString(R.plurals.itin_add_hotel_checkout, nights, nights));
			
			int days = julianDay(to) - julianDay(from);
			// The listener is detached while the value is set so this setValue does not run
			// NumberPickerListener and overwrite check-out's time.
			numberPicker.setOnValueChangeListener(null);
			numberPicker.setValue(days);
			numberPicker.setOnValueChangeListener(new NumberPickerListener());
			numberPicker.setMinValue(1);
			numberPicker.setMaxValue(999);
			
			
			
			
			// Runs first to show times and notes; in booking mode updatePersonRoomType then hides
			// them again, so the order matters.
			updateHotelDateTime();
			if (isBookingButtonActive) {
				updatePersonRoomType();
				infoText.setText(getString(R.string.itin_add_hotel_info_booking));
				searchButton.setOnClickListener(new SearchBookingOnClickListener());
			} else {
				infoText.setText(getString(R.string.itin_add_hotel_info_insert, getString(R.string.forward_mail)));
				searchButton.setOnClickListener(new SearchPlacesOnClickListener());

				// When editing, the button saves dates until a text field changes and then runs a
				// new search.
				if(editEvent != null) {
				    if(editEventSaveOnly) {
				        viewHolder.searchButton.setText(R.string.save);
				        viewHolder.searchButton.setOnClickListener(new SaveOnclickListener());
				    }
				    else {
				        viewHolder.searchButton.setText(R.string.new_search);
				        viewHolder.searchButton.setOnClickListener(new SearchPlacesOnClickListener());
				    }
				}
			}

			infoText.setOnClickListener(new OnForwardMailClickListener(HotelSearchFragment.this));
			
		}

		private void updatePersonRoomType() {
			checkinTimeButton.setVisibility(View.GONE);
			checkoutViewGroup.setVisibility(View.GONE);
			personsRoomtypeViewGroup.setVisibility(View.VISIBLE);
			notes.setVisibility(View.GONE);
			String persons[] = {
					HotelSearchFragment.this.getResources().getQuantityString(R.plurals.itin_add_hotel_persons, 1, 1),
					HotelSearchFragment.this.getResources().getQuantityString(R.plurals.itin_add_hotel_persons, 2, 2)};
			String roomTypes[] = {
					getString(R.string.itin_add_hotel_single), 
					getString(R.string.itin_add_hotel_double)};
			// Persons cycle 1→2→1 and switching to 1 forces a single room, while choosing a double
			// room forces 2 persons, so 1 person with DBL never remains. For example, 2 persons
			// with DBL then tapping persons gives 1 person with SGL.
			personsButton.setText(persons[HotelSearchFragment.this.persons-1]);
			roomtypeButton.setText(roomTypes[roomType.ordinal()]);
			personsButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					HotelSearchFragment.this.persons++;
					if (HotelSearchFragment.this.persons > 2) {
						HotelSearchFragment.this.persons = 1;
					}
					if (HotelSearchFragment.this.persons == 1 && HotelSearchFragment.this.roomType == RoomType.DBL) {
						HotelSearchFragment.this.roomType = RoomType.SGL;
					}
					updateViews();
				}
			});

			roomtypeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (roomType == RoomType.SGL) {
						roomType = RoomType.DBL;
					} else {
						roomType = RoomType.SGL;
					}
					if (HotelSearchFragment.this.persons == 1 && HotelSearchFragment.this.roomType == RoomType.DBL) {
						HotelSearchFragment.this.persons = 2;
					}
					updateViews();
				}
			});
		}

		/**
		 * Shows the time buttons, check-out group and notes, and hides persons and room type.
		 */
		private void updateHotelDateTime() {
			checkinTimeButton.setVisibility(View.VISIBLE);
			checkoutViewGroup.setVisibility(View.VISIBLE);
			personsRoomtypeViewGroup.setVisibility(View.GONE);
			notes.setVisibility(View.VISIBLE);
			checkinTimeButton.setText(DateUtils.getTimeFromDate(from.getTime()));
			checkoutTimeButton.setText(DateUtils.getTimeFromDate(to.getTime()));
			checkinTimeButton.setOnClickListener(new OnCheckinTimeClickListener());
			checkoutTimeButton.setOnClickListener(new OnCheckoutTimeClickListener());
			checkinDateText.setText(getWeekdayDateString(from.getTime()));
			checkoutDateText.setText(getWeekdayDateString(to.getTime()));


		}
	}

	/**
	 * Adds selectedHotel as a hotel event with the current from, to and notes, then tells the
	 * activity to refresh.
	 */
	private class AddHotelTask extends AsyncTask<Object, Void, Boolean> {
		private String notes;
		
		@Override
		protected void onPreExecute() {
			progressDialog = TLProgressDialog.show(getActivity());
			super.onPreExecute();
			// Notes are read here on the UI thread, before doInBackground runs.
			notes = viewHolder.notes.getText().toString();
		}
		
		@Override
		protected Boolean doInBackground(Object... params) {
			boolean isOk;
			try {
				PlacesResult place = selectedHotel;
				// Fetches Places details for the selected reference, builds the hotel JSON with
				// the stay dates, and posts it as a batch. Any exception is handled and the result
				// becomes false.
				JSONObject placeDetails = new JSONObject(HttpUtils.doHttpGet(URLUtils.getPlacesDetailsURL(place.reference))); 
				JSONObject hotel = JSONTripEditUtils.getJsonEventHotel(place, placeDetails, from, to, notes);
				JSONObject addTripObject = JSONTripEditUtils.createTrips(hotel);
				isOk = new AddTripCmdBatchPost().addTrips(addTripObject).isOk();
			}
			catch (Exception e) {
				ErrorUtils.handleExceptions(HotelSearchFragment.this, e);
				isOk = false;
			}
			return isOk;
		}

		@Override
		protected void onPostExecute(Boolean isOk) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {/* ignore */}
			// Results are ignored once the fragment is detached. When editing, the callback
			// receives the old event to replace; otherwise the whole itinerary is refreshed.
			if (isAdded()) {
				if (isOk) {
					FragmentCallback callback = (FragmentCallback) getActivity();
					if (callback != null) {
					    if(editEvent != null) {
					        callback.replaceEvent(editEvent);
					    }
					    else {
					        callback.onItineraryRequestUpdate(true);
					    }
					}
					Log.i(TAG, "added hotel successfully");
				} 
				else {
					Log.i(TAG, "Error", new Throwable());
				}
				super.onPostExecute(isOk);
			}
		}
	}


	/**
	 * List adapter for search results; a null entry is drawn as the "next page" row.
	 */
	private class HotelAdapter extends BaseAdapter {

		private final class ViewHolder {
			ImageView image;
			TextView name;
			TextView address;
		}

		private final LayoutInflater inflater;
		private final ArrayList<PlacesResult> data;

		public HotelAdapter(Context context, ArrayList<PlacesResult> hotels) {
			inflater = LayoutInflater.from(context);
			this.data = hotels;
			// The null row is added only when a token for the next page exists and the list does
			// not already end with null, so a cached page shown again gets just one.
			if (pageTokens.get(page + 1) != null && data.get(data.size() - 1) != null) {
				data.add(null);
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
		public long getItemId(int id) {
			// The position doubles as the id.
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    
		    
		    
			// This row holder shadows the fragment's viewHolder field inside getView.
			ViewHolder viewHolder;
			if (convertView== null) {
				convertView = inflater.inflate(R.layout.item_hotel_search, null);
				viewHolder = new ViewHolder();
				viewHolder.image = (ImageView)convertView.findViewById(R.id.image);
				viewHolder.name = (TextView)convertView.findViewById(R.id.name);
				viewHolder.address = (TextView)convertView.findViewById(R.id.adress);
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			PlacesResult place = (PlacesResult)getItem(position);
			
			// Real hotels show a Places photo when a reference exists, otherwise a default hotel
			// image. The row matching selectedPosition gets the selection background.
			if(place != null) {
				// load image if present
				if(place.imageReference != null) {
					Glide.with(getContext())
							.load(Uri.parse(URLUtils.getPlacesPhotosURL(place.imageReference, 100, 0)))
							.into(viewHolder.image);
				} else
				{
				    viewHolder.image.setImageResource(R.drawable.hotel_big);
				}
				viewHolder.name.setText(place.name);
				viewHolder.address.setText(place.address);
				if (selectedPosition == position) {
					convertView.setBackgroundResource(R.color.selection_very_transparent);
				} else {
					convertView.setBackgroundResource(R.color.main_gray);
				}
			} else {
				viewHolder.image.setImageResource(R.color.transparent);
				viewHolder.name.setText(R.string.next_page);
				viewHolder.address.setText("");
				convertView.setBackgroundResource(R.color.main_gray);
			}
			return convertView;
		}
	}

	private class HotelSearchTask extends ExceptionAsyncTask<Void, Void, ArrayList<PlacesResult>> {
		@Override
		protected void onPreExecute() {
			progressDialog = TLProgressDialog.show(getActivity());
			Tracking.track(Tracking.TRACK_KEYS.HOTEL_SEARCH);
			super.onPreExecute();
		}

		@Override
		protected ArrayList<PlacesResult> doInBackground() throws IOException, JSONException {
			// Cached pages return at once. Otherwise the city is geocoded if needed, lodging near
			// the coordinates is fetched with the hotel name and the page's token, and the next
			// token is stored under page+1. For example, page 0 uses token null; if the parser
			// returns T, page 1 is later requested with T.
			ArrayList<PlacesResult> result = pageCache.get(page);
			if (result == null) {
				if (hotelLatLng == null) {
					List<Address> addrs = GeocoderHelperTask.getFromLocationName(viewHolder.city.getText().toString(), 1, false);
					if (addrs.size() > 0) {
						Address adr = addrs.get(0);
						hotelLatLng = new LatLng(adr.getLatitude(), adr.getLongitude());
					}
				}
				// If geocoding found nothing, result stays null and onPostExecute shows the
				// no-result alert.
				if (hotelLatLng != null) {
					PlacesParser parser = new PlacesParser(URLUtils.getPlacesURL(hotelLatLng.latitude, hotelLatLng.longitude, viewHolder.hotel.getText().toString(), "lodging", pageTokens.get(page)));
					result = parser.parsePlaces();
					pageCache.put(page, result);
					pageTokens.put(page + 1, parser.getNextPageToken());
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Exception exeption, ArrayList<PlacesResult> result) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {/* ignore */}
			// Exceptions are handled first. Only a non-empty list replaces places, draws markers
			// and switches to the result view.
			if (isAdded() && !(ErrorUtils.handleExceptions(HotelSearchFragment.this, exeption))) {
				if (result != null && result.size() > 0) {
					places = result;
					addMarkersToMap();
					resultViewVisible = true;
					viewHolder.viewSwitcher.setDisplayedChild(1);
					setupResult(result);
				} else {
					ErrorUtils.showAlert(getFragmentManager(), R.string.http_err_no_result);
				}
			}
		}
	}
	
	private final class SaveOnclickListener implements OnClickListener {
        
        @Override
        public void onClick(View v) {
            Utils.hideKeyboard(getActivity(), viewHolder.city.getEditText());
            // Only the dates of event cid are sent. Name and notes are not, and any change to them
            // has already turned this button into a new search.
            String url = URLUtils.getUpdateDatesUrl(editEvent.cid, from.getTime(), to.getTime());
            
            new XmlHttpAccessTask(HotelSearchFragment.this, true, url) {
                @Override
                public void onPostExecute(String result, Fragment fragment, Activity fragmentActivity) {
                    ((FragmentCallback)HotelSearchFragment.this.getActivity()).onItineraryRequestUpdate(true);
                }  
            }.execute();
        }
    }  
	
	/**
	 * Compares each field against its text at creation time. During an edit, the first difference
	 * switches the button from Save to new search for good, even if the text is changed back.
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
                int after) {}

        @Override
        public void afterTextChanged(Editable s) {
            if(editEvent != null) {
                if(!originalText.equals(s.toString())) {
                    editEventSaveOnly = false;
                    viewHolder.updateViews();
                }
            }
        }
		
	}
	
	

}
