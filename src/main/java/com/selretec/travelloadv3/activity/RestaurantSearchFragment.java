/*
 * Lets the user enter a city, an optional restaurant name, a time window and notes, then searches
 * for restaurants near the geocoded city, shows the results page by page in a list and as map
 * markers, and adds the chosen place as an itinerary event; when an existing event is being
 * edited, it can instead save only new times. The search button starts RestaurantSearchTask, which
 * geocodes the city, fetches one page of places and caches it by page number together with the
 * token for the following page. The results fill the second child of a ViewSwitcher through
 * RestaurantAdapter and appear as markers. List clicks and marker clicks share selectedRestaurant
 * and selectedPosition, which AddRestaurantTask uses together with the from/to window. The date
 * and time pickers edit the shared from and to calendars and keep the span within 30 minutes to 12
 * hours.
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
import android.widget.FrameLayout;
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
import com.selretec.travelloadv3.parser.PlacesParser;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.ExceptionAsyncTask;
import com.selretec.travelloadv3.utils.GeocoderHelperTask;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.Tracking;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.ClearableEditText;
import com.selretec.travelloadv3.views.DatePickerFragment;
import com.selretec.travelloadv3.views.EventAddable;
import com.selretec.travelloadv3.views.TLProgressDialog;
import com.selretec.travelloadv3.views.TimePickerDialogFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hosting activity must implement FragmentCallback, which onAttach checks. It is also cast to
 * MainActivity for menus, maps, pickers and the location chooser, so it must be one.
 */
public class RestaurantSearchFragment extends ListFragment implements AdapterView.OnItemClickListener, EventAddable, GoogleMap.OnMarkerClickListener, LocationChooserFragment.LocationChooserCallback, OnBackPressedListener {
	private static final String TAG = RestaurantSearchFragment.class.getSimpleName();
	private FrameLayout mapContainer;
	/**
	 * Holds the page of results currently shown in the list and on the map. It is the same list
	 * object the adapter wraps, so it can end in a null entry that stands for the "next page" row.
	 */
	private ArrayList<PlacesResult> places;
	private TLMapFragment mapFrag;
	private ViewHolder viewHolder = new ViewHolder();
	/**
	 * Holds the start and end of the event window. onCreate gives them default values,
	 * initArguments overwrites them, the pickers edit them, and the add and save actions read
	 * them.
	 */
	private Calendar from;
	private Calendar to;
	private static final String ARG_PLACES = "places";
	private static final String ARG_CITYS = "city";
	private static final String ARG_NAME = "name";
	private static final String ARG_RESULT = "result";

	private GoogleMap map;

	/**
	 * Maps a page index to the token used to request that page. Entry 0 is null for the first
	 * page; entry n+1 is stored after page n has been fetched. A non-null entry for page+1 tells
	 * the adapter that another page exists.
	 */
	SparseArray<String> pageTokens;

	/**
	 * Pages already fetched, keyed by page index. Going back through pages, or forward again,
	 * reads from here instead of repeating the network call.
	 */
	SparseArray<ArrayList<PlacesResult>> pageCache;

	/**
	 * Index of the page shown. The "next page" row increases it, and onBackPressed decreases it
	 * down to 0.
	 */
	int page;
	private PlacesResult selectedRestaurant;
	private LatLng restaurantLatLng;
	/**
	 * Starts at 0, so the adapter highlights the first row even before any selection is made.
	 */
	private int selectedPosition;
	/**
	 * True while the ViewSwitcher shows the result list (child 1). It is saved and restored across
	 * recreation, and onMapReady checks it to decide whether markers must be drawn.
	 */
	private boolean resultViewVisible;
	private MapHelper mapHelper;
	private AlertDialog progressDialog = null;

	private AddEventData eventData;

	private TLEvent editEvent;

	/**
	 * While this is true and an event is being edited, the search button only saves new dates.
	 * NewSearchDetector sets it to false, and nothing shown sets it back.
	 */
	private boolean editEventSaveOnly = true;

	private NewSearchDetector cityWatcher;
	private NewSearchDetector restaurantWatcher;
	private NewSearchDetector notesWatcher;

	/**
	 * Either argument may be null. initArguments reads them under the same "event_data" and
	 * "edit_event" keys.
	 */
	public static RestaurantSearchFragment newInstance(AddEventData eventData, TLEvent editEvent) {
		RestaurantSearchFragment fragment = new RestaurantSearchFragment();
		Bundle args = new Bundle();
		args.putSerializable("event_data", eventData);
		args.putSerializable("edit_event", editEvent);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// By default the window runs from 20:00 to 22:00 on the default start day for a new event.
		// to copies from's date before its hour is set, so both fall on the same day.
		this.from = TLItinerary.getNewEventDefaultStartDate();
		this.from.set(Calendar.HOUR_OF_DAY, 20);
		this.from.set(Calendar.MINUTE, 0);
		this.to = Calendar.getInstance();
		this.to.setTime(from.getTime());
		this.to.set(Calendar.HOUR_OF_DAY, 22);
		this.to.set(Calendar.MINUTE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_restaurant_search, null);
		view.setFocusableInTouchMode(true);
		view.requestFocus();

		// The order of these calls matters: initViews needs the views found first, including
		// mapContainer for setupMapIfNeed. initArguments writes into those views and into from/to,
		// and updateViews then displays those times.
		viewHolder.findViews(view);
		viewHolder.initViews();
		initArguments();
		viewHolder.updateViews();

		this.resultViewVisible = false;
		// Saved texts overwrite the ones initArguments has just set. When the map helper is not
		// ready yet, addMarkersToMap only logs; the onMapReady callback draws the markers later
		// because resultViewVisible is already true by then.
		if (savedInstanceState != null) {
			if(savedInstanceState.containsKey(ARG_RESULT)) {
				this.resultViewVisible = savedInstanceState.getBoolean(ARG_RESULT);
				if(this.resultViewVisible && savedInstanceState.containsKey(ARG_PLACES)) {
					this.places = (ArrayList<PlacesResult>) savedInstanceState.getSerializable(ARG_PLACES);
					addMarkersToMap();
				}
			}
			viewHolder.city.setText(savedInstanceState.getString(ARG_CITYS));
			viewHolder.restaurant.setText(savedInstanceState.getString(ARG_NAME));
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A restored result list is shown again once the list view is attached.
		if (resultViewVisible && places != null) {
			// The page caches are not part of the saved state, so they are created empty here.
			// RestaurantAdapter reads pageTokens in its constructor, so they must exist before
			// setupResult runs.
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
		// Failing here at attach time is earlier and clearer than a ClassCastException later on,
		// when callbacks such as showMarkersOnMap and onItineraryRequestUpdate are cast.
		if(!(activity instanceof FragmentCallback)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
	}

	@Override
	public void onResume() {
		// Each watcher records the field's text at resume time as its baseline, so only edits made
		// after that count as a change. onPause removes them, so repeated resumes do not stack
		// duplicate watchers.
		cityWatcher = new NewSearchDetector(viewHolder.city.getEditText());
		viewHolder.city.getEditText().addTextChangedListener(cityWatcher);
		restaurantWatcher = new NewSearchDetector(viewHolder.restaurant.getEditText());
		viewHolder.restaurant.getEditText().addTextChangedListener(restaurantWatcher);
		notesWatcher = new NewSearchDetector(viewHolder.notes);
		viewHolder.notes.addTextChangedListener(notesWatcher);
		super.onResume();
	}

	@Override
	public void onPause() {
		viewHolder.city.getEditText().removeTextChangedListener(cityWatcher);
		viewHolder.restaurant.getEditText().removeTextChangedListener(restaurantWatcher);
		viewHolder.notes.removeTextChangedListener(notesWatcher);
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The marker listener is registered only between onStart and onStop; a map obtained later
		// gets it in setupMapIfNeed or onMapReady instead.
		if (map != null) {
			map.setOnMarkerClickListener(this);
		}
	}

	@Override
	public void onStop() {
		if (map != null) {
			map.setOnMarkerClickListener(null);
		}
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the shown page and the form texts are saved. The page caches and the selection are
		// lost on recreation.
		if(this.places != null) {
			outState.putSerializable(ARG_PLACES, this.places);
		}
		outState.putBoolean(ARG_RESULT, this.resultViewVisible);
		if(viewHolder.city != null) {
			outState.putString(ARG_CITYS, viewHolder.city.getText().toString());
		}
		if(viewHolder.restaurant != null) {
			outState.putString(ARG_NAME, viewHolder.restaurant.getText().toString());
		}

		super.onSaveInstanceState(outState);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.menu_calendar:
				// Opens the same start-date picker as tapping the date header or the start-date
				// button.
				new OnBeginDateClickListener().onClick(item.getActionView());
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each argument is read only while its field is still null. A second onCreateView on the same
	 * instance therefore keeps the times the user has changed since.
	 */
	private void initArguments() {
		if (getArguments() != null) {
			if (this.eventData == null) {
				this.eventData = (AddEventData) getArguments().getSerializable("event_data");
				if(this.eventData != null) {
					// Three cases set the window. With an address, it runs from now to two hours
					// later. When adding before an event, it ends at that event's start and begins
					// two hours earlier. Otherwise it begins at the event's end and lasts two
					// hours; for example, an event ending at 14:30 gives 14:30–16:30.
					if (this.eventData.address != null) {
						viewHolder.city.setText(eventData.address);
						this.from.setTime(new Date());
						this.to.setTime(this.from.getTime());
						this.to.add(Calendar.HOUR_OF_DAY, 2);
					} else if (this.eventData.isAddBefore()) {
						viewHolder.city.setText(this.eventData.event.getStartLocationString());
						this.to.setTime(this.eventData.event.getStartDate());
						this.from.setTime(this.to.getTime());
						this.from.add(Calendar.HOUR_OF_DAY, -2);
					} else {
						viewHolder.city.setText(this.eventData.event.getEndLocationString());
						this.from.setTime(this.eventData.event.getEndDate());
						this.to.setTime(this.from.getTime());
						this.to.add(Calendar.HOUR_OF_DAY, 2);
					}
				}
			}
			if (this.editEvent == null) {
				this.editEvent = (TLEvent) getArguments().getSerializable("edit_event");
				if(this.editEvent != null) {
					// The city is taken from dlo unless that is the empty string, in which case
					// alo is used. The window then comes from the departure and arrival dates, and
					// the name and notes fields come from the component's data.
					if(!"".equals(this.editEvent.dlo)) {
						viewHolder.city.setText(this.editEvent.dlo);
					} else {
						viewHolder.city.setText(this.editEvent.alo);
					}
					this.from.setTime(this.editEvent.getDepartureDate());
					this.to.setTime(this.editEvent.getArrivalDate());
					TLComponent comp = this.editEvent.getComponent();
					if(comp != null) {
						TLData data = comp.getData("name");
						if(data != null) {
							viewHolder.restaurant.setText(data.val);
						}
						data = comp.getData("notes");
						if(data != null) {
							viewHolder.notes.setText(data.val);
						}
					}
				}
			}
		}
	}

	/**
	 * In single pane mode, the fragment hosts its own TLMapFragment inside map_container, and map
	 * and mapHelper are only set when the ready callback fires. Until then map is null, so
	 * onItemClick ignores clicks. In dual pane mode, the container is hidden and the activity's
	 * map and helper are reused right away.
	 */
	private void setupMapIfNeed() {
		if(mapContainer != null) {
			if (!Utils.isDualPane()) {
				mapFrag = TLMapFragment.newInstance(new OnMapReadyCallback() {
					@Override
					public void onMapReady(final GoogleMap googleMap) {
						map = googleMap;
						mapHelper = new MapHelper(getActivity(), RestaurantSearchFragment.this,
								mapContainer, map, mapFrag.getView(), ((MainActivity) getActivity()).getMapMenu(), false);
						map.setOnMarkerClickListener(RestaurantSearchFragment.this);
						if (resultViewVisible) {
							addMarkersToMap();
						}
					}
				});
				getChildFragmentManager().beginTransaction().replace(R.id.map_container, mapFrag)
						.commit();
			} else {
				mapContainer.setVisibility(View.GONE);
				// use dual pane
				map = ((MainActivity) getActivity()).getMap();
				map.setOnMarkerClickListener(this);
				mapHelper = ((MainActivity) getActivity()).getMapHelper();
			}
		}
	}


	/**
	 * Does nothing when there are no results. In dual pane mode the activity draws the markers;
	 * otherwise this needs the mapHelper created in onMapReady.
	 */
	private void addMarkersToMap() {
		if(this.places != null && this.places.size() > 0) {
			if (Utils.isDualPane()) {
				((FragmentCallback)getActivity()).showMarkersOnMap(this.places);
			} else if(mapHelper != null) {
				this.mapHelper.showMarkers(this.places, false);
			} else {
				Log.w(TAG, "no maphelper");
			}
		}
	}

	/**
	 * Display result scroller if results exists
	 */
	private void setupResult(ArrayList<PlacesResult> result) {
		// Each call creates a new adapter for the given page. When the list has two or more rows
		// (the "next page" row counts), the first row is clicked through Handler.post after
		// layout, so getChildAt(0) exists; this centers the map on the first place. With a single
		// row, nothing is selected automatically.
		if (this.resultViewVisible) {
			((MainActivity) getActivity()).setOptionsMenuState(MainActivity.STACK_RESTAURANT_SEARCH, MainActivity.OptionsMenuState.SHOW_NOTHING);
			RestaurantAdapter ra = new RestaurantAdapter(getActivity(), result);
			this.setListAdapter(ra);
			this.viewHolder.listView.setOnItemClickListener(this);
			if (this.viewHolder.listView.getAdapter().getCount() >= 2) {
				// select the first item once the list has been laid out
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						RestaurantSearchFragment.this.viewHolder.listView.performItemClick(
								RestaurantSearchFragment.this.viewHolder.listView.getChildAt(0), 0,
								RestaurantSearchFragment.this.viewHolder.listView.getAdapter().getItemId(0));
					}
				});
			}
			TLApplication.track("Search_Restaurant_Results");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicks are ignored until the map is ready and while the position is out of range.
		if(this.map == null || this.places == null || this.places.size() <= position) {
			return;
		}
		if (view != null) {
			view.setSelected(true);  
		}
		final PlacesResult place = this.places.get(position);
		// A null entry is the "next page" row. Moving to page+1 makes the task use its cached list
		// or fetch it with the token stored for that page.
		if(place == null) {
			this.page++;
			new RestaurantSearchTask().execute();
		} else {
			this.selectedRestaurant = place;
			this.selectedPosition = position;
			((BaseAdapter) this.viewHolder.listView.getAdapter()).notifyDataSetChanged();
			LatLng latlng = new LatLng(place.lat, place.lon);
			this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15));
			place.getMarker().showInfoWindow();
        }       
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Finds the row by a linear scan over places, comparing each marker, then highlights and
		// scrolls to it. Returning false lets the map still apply its default marker handling.
		if(this.places == null) {
			return false;
		}
		// use index to set in listview
		int index = 0;
		for (PlacesResult place : this.places) {
			if (marker.equals(place.getMarker())) {
				this.selectedRestaurant = place;
				this.selectedPosition = index;
				this.viewHolder.listView.requestFocusFromTouch();
				((BaseAdapter)this.viewHolder.listView.getAdapter()).notifyDataSetChanged();
				this.viewHolder.listView.setSelection(index);
				break;
			}
			index++;
		}
		return false;
	}

	@Override
	public void onAddressSelected(int requestType, String address) {
		// Pops back to the restaurant search entry on the back stack, which closes the location
		// chooser. restaurantLatLng is cleared because a bare address has no coordinates.
		getFragmentManager().popBackStackImmediate(MainActivity.STACK_RESTAURANT_SEARCH, 0);
		this.viewHolder.city.setText(address);
		restaurantLatLng = null;
	}

	@Override
	public void onAddressSelected(int requestType, String address, double latitude, double longitude) {
		// The two-argument overload clears restaurantLatLng, so the coordinates are set only after
		// calling it.
		onAddressSelected(requestType, address);
		restaurantLatLng = new LatLng(latitude, longitude);
	}
	
	@Override
	public boolean onBackPressed() {
		boolean swipedBack = false;
		// Back first steps through result pages, then returns from the results to the search form.
		// For example, from page 2 one press shows page 1 from the cache, and a later press at
		// page 0 with results visible shows the form. It returns true when the press was used
		// here.
		if (this.page > 0) {
			this.page--;
			new RestaurantSearchTask().execute();
			swipedBack = true;
		} else if(resultViewVisible) {
			this.viewHolder.viewSwitcher.showPrevious();
			this.resultViewVisible = false;
			((MainActivity) getActivity()).setOptionsMenuState(MainActivity.STACK_RESTAURANT_SEARCH, MainActivity.OptionsMenuState.SHOW_ADD_EVENT);
			swipedBack = true;
		}
		return swipedBack;
	}



	/**
	 * Needs pageCache and pageTokens to exist. The search button creates them, and onViewCreated
	 * does so after a restore.
	 */
	private class RestaurantSearchTask extends ExceptionAsyncTask<Void, Void, ArrayList<PlacesResult>> {

		@Override
		protected void onPreExecute() {
			RestaurantSearchFragment.this.progressDialog = TLProgressDialog.show(getActivity());
			Tracking.track(Tracking.TRACK_KEYS.RESTAURANT_SEARCH);
			super.onPreExecute();
		}

		@Override
		protected ArrayList<PlacesResult> doInBackground() throws IOException, JSONException {
			// A cached page is returned without any network access.
			ArrayList<PlacesResult> result = pageCache.get(page);
			if(result == null) {
				ArrayList<PlacesResult> hotels;
				// find city lat/lng from text field
				List<Address> addresses = GeocoderHelperTask.getFromLocationName(viewHolder.city.getText().toString(), 1, false);
				// The city text is geocoded to at most one address. With no match, result stays
				// null and onPostExecute shows the "no result" alert. Otherwise the Places request
				// uses that position, the restaurant text, the type "restaurant" and the token for
				// this page.
				if (addresses.size() > 0) {
					Address adr = addresses.get(0);
					// search for restaurants
					PlacesParser placesParser = new PlacesParser(URLUtils.getPlacesURL(adr.getLatitude(),
							adr.getLongitude(), viewHolder.restaurant.getText().toString(), "restaurant", pageTokens.get(page)));
					hotels = placesParser.parsePlaces();
					// Both the page and the next page's token are stored; a null token means there
					// is no further page.
					RestaurantSearchFragment.this.pageCache.put(page, hotels);
					RestaurantSearchFragment.this.pageTokens.put(page + 1,
							placesParser.getNextPageToken());
					result = hotels;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Exception ex, ArrayList<PlacesResult> result) {
			// Any error while dismissing the dialog is ignored, so the result is still handled.
			try {
				RestaurantSearchFragment.this.progressDialog.dismiss();
			} catch (Exception e) {
			}
			// Nothing is shown if the fragment is no longer added, or if ErrorUtils reports that
			// it handled an exception.
			if (!isAdded() || ErrorUtils.handleExceptions(RestaurantSearchFragment.this, ex))
				return;
			if (result != null && result.size() > 0) {
				// The new page replaces places before markers are drawn and before setupResult
				// builds the list.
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

	/**
	 * Wraps the given list directly, so the null row appended here also shows up in places and in
	 * the cached page for that page.
	 */
	private class RestaurantAdapter extends BaseAdapter {

		private final LayoutInflater inflater;
		private final ArrayList<PlacesResult> data;

		public RestaurantAdapter(Context context, ArrayList<PlacesResult> data) {
			this.inflater = LayoutInflater.from(context);
			this.data = data;
			// add a fake item if we can add pages
			if(RestaurantSearchFragment.this.pageTokens.get(RestaurantSearchFragment.this.page+1) != null) {
				// The last-entry check stops a second null row from being added when a cached page
				// is shown again. For example, page 0 with a next token gets [a, b, null] once and
				// keeps that on later visits.
				if(data.get(data.size()-1) != null) {
					data.add(null);
				}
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_restaurant_search, null);
				holder = new ViewHolder();

				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.address = (TextView) convertView.findViewById(R.id.adress);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			PlacesResult item = (PlacesResult) getItem(position);
			if(item != null) {
				if (item.imageReference != null) {
					Glide.with(getContext()).load(Uri.parse(URLUtils.getPlacesPhotosURL(item.imageReference, 100, 0)))
							.into(holder.image);
				} else {
					holder.image.setImageResource(R.drawable.restaurant_big);
				}
				holder.name.setText(item.name);
				holder.address.setText(item.address);
				// highlight selected item
				if (RestaurantSearchFragment.this.selectedPosition == position) {
					convertView.setBackgroundResource(R.color.selection_very_transparent);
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


	/**
	 * Runs the add request in the background and then refreshes the itinerary in the activity.
	 */
	private class AddRestaurantTask extends SimpleAsyncTask<Object, Void, Void> {

		private PlacesResult restaurant;

		public AddRestaurantTask(PlacesResult restaurant) {
			super(RestaurantSearchFragment.this, true);
			this.restaurant = restaurant;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			TLApplication.track("Add_Restaurant");
		}

		@Override
		public Void doInBackground() throws Exception {
			PlacesResult r = this.restaurant;
			// The place details are fetched first because the add URL is built from them, from the
			// place itself, from the from/to window and from the notes text. checkXMLError then
			// checks the reply.
			JSONObject details = new JSONObject(HttpUtils.doHttpGet(URLUtils.getPlacesDetailsURL(r.reference)));
			String url = URLUtils.getAddRestaurantUrl(r, details, from, to,
					viewHolder.notes.getText().toString());
			String result = HttpUtils.doHttpGet(url);
			ErrorUtils.checkXMLError(result, url);
			return null;
		}

		@Override
		public void onPostExecute(Void result, Fragment fragment, Activity activity) {
			// In edit mode the activity replaces the edited event; otherwise it requests a full
			// itinerary update.
			if(editEvent != null) {
				((MainActivity) getActivity()).replaceEvent(editEvent);
			} else {
				((MainActivity) getActivity()).onItineraryRequestUpdate(true);
			}
		}
	}


	/**
	 * Holds the form and result views, which findViews must fill before any other method runs.
	 */
	class ViewHolder {
		private EditText notes;
		ClearableEditText city;
		ClearableEditText restaurant;
		Button beginDateButton;
		Button endDateButton;
		Button beginTimeButton;
		Button endTimeButton;
		Button searchButton;
		Button addButton;
		LinearLayout dateContainer;
		private View beginDateContainer;
		private TextView beginDateText;
		private View endDateContainer;
		private TextView endDateText;
		ListView listView;
		ViewSwitcher viewSwitcher;

		void findViews(View view) {
			this.dateContainer = (LinearLayout) view.findViewById(R.id.date_container);
			this.city = (ClearableEditText) view.findViewById(R.id.city);
			this.restaurant = (ClearableEditText) view.findViewById(R.id.name);
			this.beginDateButton = (Button) view.findViewById(R.id.beginDate);
			this.endDateButton = (Button) view.findViewById(R.id.endDate);
			this.beginTimeButton = (Button) view.findViewById(R.id.beginTime);
			this.endTimeButton = (Button) view.findViewById(R.id.endTime);
			this.searchButton = (Button) view.findViewById(R.id.button_search);
			this.beginDateContainer = view.findViewById(R.id.start_date_button_container);
			this.beginDateText = (TextView) view.findViewById(R.id.start_date_button_text);
			this.endDateContainer = view.findViewById(R.id.end_date_button_container);
			this.endDateText = (TextView) view.findViewById(R.id.end_date_button_text);
			this.notes = (EditText) view.findViewById(R.id.notes);
			TextView forwardHint = ((TextView) view.findViewById(R.id.forward_hint));
			forwardHint.setText(getString(R.string.add_event_forward_hint, getString(R.string.forward_mail)));
			forwardHint.setOnClickListener(new Utils.OnForwardMailClickListener(RestaurantSearchFragment.this));
			this.viewSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcher);
			this.listView = (ListView) view.findViewById(android.R.id.list);
			// Also fills the fragment's mapContainer, which setupMapIfNeed, called from initViews,
			// relies on.
			mapContainer = (FrameLayout) view.findViewById(R.id.map_container);
			this.addButton = (Button) view.findViewById(R.id.button_add);
		}

		void initViews() {
			this.dateContainer.setOnClickListener(new OnBeginDateClickListener());
			this.city.setEditId(R.id.clearable1);
			this.city.setHint(R.string.hint_city);
			// Touching the city field opens the location chooser with the current text and request
			// code 102, instead of editing the text in place. Returning true consumes the touch;
			// the chosen place arrives through onAddressSelected.
			this.city.getEditText().setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						ViewHolder.this.city.getEditText().setError(null);
						((MainActivity) getActivity()).openLocationChooser(102,
								ViewHolder.this.city.getText().toString(), RestaurantSearchFragment.this);
					}
					return true;
				}
			});
			this.restaurant.setEditId(R.id.clearable2);
			this.restaurant.setHint(R.string.restaurant_tip);
			this.restaurant.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
			this.beginDateButton.setOnClickListener(new OnBeginDateClickListener());
			this.beginDateContainer.setOnClickListener(new OnBeginDateClickListener());
			this.endDateButton.setOnClickListener(new OnEndDateClickListener());
			this.endDateContainer.setOnClickListener(new OnEndDateClickListener());
			this.beginTimeButton.setOnClickListener(new OnBeginTimeClickListener());
			this.endTimeButton.setOnClickListener(new OnEndTimeClickListener());
			setupMapIfNeed();
			this.listView.setOnItemClickListener(RestaurantSearchFragment.this);

			this.addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.hideKeyboard(getActivity(), viewHolder.restaurant.getEditText());
					// Does nothing until a row or marker has been selected.
					if (selectedRestaurant != null) {
						new AddRestaurantTask(selectedRestaurant).execute();
					}
				}
			});
		}

		/**
		 * Sets the search action first. In edit mode, it then switches the same button to "save"
		 * or "new search" depending on editEventSaveOnly. The watchers and the date pickers call
		 * this again.
		 */
		void updateViews() {
			// begin and end date/time texts
			updateRestaurantDateTime();
			this.searchButton
					.setOnClickListener(new SearchPlacesOnClickListener());
			if (editEvent != null) {
				if (editEventSaveOnly) {
					viewHolder.searchButton.setText(R.string.save);
					viewHolder.searchButton.setOnClickListener(new SaveOnclickListener());
				} else {
					viewHolder.searchButton.setText(R.string.new_search);
					viewHolder.searchButton
							.setOnClickListener(new SearchPlacesOnClickListener());
				}
			}
		}

        /**
         * The header shows the weekday and the date of the start; the buttons and texts show both
         * ends.
         */
        private void updateRestaurantDateTime() {
            ((TextView) this.dateContainer.findViewById(R.id.date_header_title)).setText(DateUtils.getWeekdayString(from.getTime()));
            ((TextView) this.dateContainer.findViewById(R.id.date_header_title_right)).setText(DateUtils.getDateString(from.getTime()));

            this.beginDateButton.setText(DateUtils.getWeekdayDateString(from.getTime()));
            this.endDateButton.setText(DateUtils.getWeekdayDateString(to.getTime()));
            this.beginDateText.setText(DateUtils.getWeekdayDateString(from.getTime()));
            this.endDateText.setText(DateUtils.getWeekdayDateString(to.getTime()));
            this.beginTimeButton.setText(DateUtils.getTimeFromDate(from.getTime()));
            this.endTimeButton.setText(DateUtils.getTimeFromDate(to.getTime()));
        }
    }

	/**
	 * Only the day changes; set(year, month, day) keeps the time of day. For example, with
	 * 20:00–22:00 on day X and day X+1 picked, the span becomes −22 h, so the end resets to 22:00
	 * on day X+1.
	 */
	private final class OnBeginDateClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Utils.hideKeyboard(getActivity(), v);
			((MainActivity) getActivity()).showDatePicker(from, new DatePickerFragment.OnDateChangeListener() {

				@Override
				public void onSelectedDayChange(int year, int month, int dayOfMonth) {
					from.set(year, month, dayOfMonth);
					long duration = to.getTimeInMillis() - from.getTimeInMillis();
					// keep the span between 30 minutes and 12 hours
					if(duration < 1800000L || duration > 43200000L) {
						to.setTime(from.getTime());
						to.add(Calendar.HOUR_OF_DAY, 2);
					}
					viewHolder.updateViews();
				}
			});
		}
	}

	/**
	 * This mirrors the start picker: when the span falls outside 30 minutes to 12 hours, the start
	 * moves to two hours before the new end.
	 */
	private final class OnEndDateClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Utils.hideKeyboard(getActivity(), v);
			((MainActivity) getActivity()).showDatePicker(to, new DatePickerFragment.OnDateChangeListener() {
				@Override
				public void onSelectedDayChange(int year, int month, int dayOfMonth) {
					to.set(year, month, dayOfMonth);
					long duration = to.getTimeInMillis() - from.getTimeInMillis();
					if(duration < 1800000L || duration > 43200000L) {
						from.setTime(to.getTime());
						from.add(Calendar.HOUR_OF_DAY, -2);
					}
					viewHolder.updateViews();
				}
			});
		}
	}

	/**
	 * For example, with the end at 22:00 and the start changed to 23:30 on the same day, the span
	 * is −1.5 h, so the end becomes 01:30 on the next day. Only the date/time texts are refreshed,
	 * not the button actions.
	 */
	private final class OnBeginTimeClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			TimePickerDialogFragment tdf = TimePickerDialogFragment.newInstance(
					R.string.time, from);
			tdf.setListener(new TimePickerDialogFragment.TimePickerDialogListener() {
				@Override
				public void onTimeChanged(Calendar cal) {
					from.setTime(cal.getTime());
					long duration = to.getTimeInMillis() - from.getTimeInMillis();
					if(duration < 1800000L || duration > 43200000L) {
						to.setTime(from.getTime());
						to.add(Calendar.HOUR, 2);
					}
					viewHolder.updateRestaurantDateTime();
				}
			});
			tdf.show(getFragmentManager(), "dep time picker");
		}
	}

	/**
	 * An end hour earlier than the start hour on the same day of the month is taken to mean the
	 * next day. For example, a start at 20:00 and an end picked at 01:00 gives an end at 01:00 the
	 * next day, a span of 5 hours that is kept.
	 */
	private final class OnEndTimeClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			TimePickerDialogFragment tdf = TimePickerDialogFragment.newInstance(
					R.string.time, to);
			tdf.setListener(new TimePickerDialogFragment.TimePickerDialogListener() {
				@Override
				public void onTimeChanged(Calendar cal) {
					to.setTime(cal.getTime());
					if(from.get(Calendar.HOUR_OF_DAY) > to.get(Calendar.HOUR_OF_DAY)
							&& from.get(Calendar.DAY_OF_MONTH) == to.get(Calendar.DAY_OF_MONTH)) {
						to.add(Calendar.DAY_OF_YEAR, 1);
					}
					long duration = to.getTimeInMillis() - from.getTimeInMillis();
					// When the span is still negative or over 12 hours, the end is put back on the
					// start's day. If that still fails, the start becomes 2 hours before the end.
					// duration is recomputed between the two checks.
					if (from.after(to) || duration > 43200000L) {
						to.set(Calendar.YEAR, from.get(Calendar.YEAR));
						to.set(Calendar.DAY_OF_YEAR, from.get(Calendar.DAY_OF_YEAR));
						duration = to.getTimeInMillis() - from.getTimeInMillis();
						if (from.after(to) || duration > 43200000L) {
							from.setTime(to.getTime());
							from.add(Calendar.HOUR, -2);
						}
					}
					viewHolder.updateRestaurantDateTime();
				}
			});
			tdf.show(getFragmentManager(), "arr time picker");
		}
	}

	/**
	 * Only used while an event is being edited. Any text that differs from the baseline switches
	 * the button to "new search", and typing the old text back does not undo that.
	 */
	private final class NewSearchDetector implements TextWatcher {


		private String originalText;

		public NewSearchDetector(EditText editText) {
			this.originalText = editText.getText().toString();
		}


		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if(RestaurantSearchFragment.this.editEvent == null) {
				return;
			}
			if(!originalText.equals(s.toString())) {
				RestaurantSearchFragment.this.editEventSaveOnly = false;
				viewHolder.updateViews();
			}
		}
	}

	private final class SearchPlacesOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Any earlier selection is cleared so the add button cannot use a place from an old
			// search.
			Utils.hideKeyboard(getActivity(), getView());
			selectedRestaurant = null;
			if (isValid()) {
				// A new search starts over at page 0 with fresh caches. The null token at index 0
				// requests the first page.
				page = 0;
				pageCache = new SparseArray<ArrayList<PlacesResult>>(3);
				pageTokens = new SparseArray<String>();
				pageTokens.put(0, null);
				new RestaurantSearchTask().execute();
			}
		}

		private boolean isValid() {
			boolean result;
			// The city is the only required field; an empty one gets an error marker instead of a
			// search.
			if (viewHolder.city.getText().length() > 0) {
				result = true;
			} else {
				viewHolder.city.getEditText().setError(getString(R.string.mandatory_field));
				result = false;
			}
			return result;
		}
	}
	/**
	 * Sends only the event's cid and the new from/to times, then asks the activity to update the
	 * itinerary once the request completes.
	 */
	private final class SaveOnclickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Utils.hideKeyboard(getActivity(), viewHolder.city.getEditText());
			String url = URLUtils.getUpdateDatesUrl(editEvent.cid, from.getTime(), to.getTime());
			new HttpUtils.XmlHttpAccessTask(RestaurantSearchFragment.this, true, url) {
				@Override
				public void onPostExecute(String xml, Fragment fragment, Activity activity) {
					((FragmentCallback) getActivity()).onItineraryRequestUpdate(true);
				}
			}.execute();
		}
	}
}
