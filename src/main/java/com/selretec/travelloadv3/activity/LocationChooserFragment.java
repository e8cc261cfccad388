/*
 * Lists candidate addresses under six tabs. Either a picked address is returned to a form, or, in
 * My Places, a row opens into a card of actions. onCreate reads the request id and the start
 * search from the arguments, and opens on the search tab when that search is not blank. A tab
 * change, a submitted search, a granted permission or a new address from the dialog calls load.
 * load clears the list and refills it from the favourite task or from getPlaces, run off the UI
 * thread. The fields tab, searchString and expandedPosition carry state between these calls.
 * select hands a pick to the callback or to the form below on the back stack.
 */
package com.selretec.travelloadv3.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.contact.TLAddress;
import com.selretec.travelloadv3.events.TLEventManager;
import com.selretec.travelloadv3.model.Country;
import com.selretec.travelloadv3.model.TLCityData;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.favourite.FavouriteLocationList;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.GeocoderHelperTask;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * "My Places" (request id 103) and the address picker of the add forms (100 start, 101 end, 102
 * general location). The places come from an address search, the favourites, the cities and the
 * events of the itinerary, the contacts and the device calendar. In the picker a tap hands the
 * address to the {@link LocationChooserCallback}, which also closes this screen. In My Places a tap
 * opens the card with the actions for that place ({@link LocationButtonsViewHolder}).
 */
public class LocationChooserFragment extends Fragment implements AdapterView.OnItemClickListener,
		LocationButtonsViewHolder.FavouriteLocationListener {

	private static final String ARG_REQUEST_ID = "request_id";
	private static final String ARG_SEARCH = "search";
	public static final int REQUEST_START = 100;
	public static final int REQUEST_END = 101;
	public static final int REQUEST_PLACES = 103;

	/** Tabs in the order of the tracking keys below. */
	private static final int[] TABS = { R.id.radio_search, R.id.radio_favourite, R.id.radio_places, R.id.radio_events,
			R.id.radio_contacts, R.id.radio_calendar };
	/**
	 * The three tracking arrays run parallel to TABS and are indexed through indexOf. Contacts has
	 * index 4, so in My Places it tracks "My_Places_Contacts". The start and end arrays use one
	 * shared key for the places and events tabs.
	 */
	private static final String[] TRACK_PLACES = { "My_Places", "My_Places_Favourites", "My_Places_Countries", "My_Places_Itinerary",
			"My_Places_Contacts", "My_Places_Calendar" };
	private static final String[] TRACK_START = { "Starting_Place_Search", "Starting_Place_Favourites", "Starting_Place_List",
			"Starting_Place_List", "Starting_Place_Contacts", "Starting_Place_Calendar" };
	private static final String[] TRACK_END = { "Destination_Search", "Destination_Favourite", "Destination_List", "Destination_List",
			"Destination_Contacts", "Destination_Calendar" };

	/**
	 * Receives the chosen address. The receiver pops the back stack down to its own screen.
	 */
	public interface LocationChooserCallback {
		public void onAddressSelected(int requestType, String address);

		public void onAddressSelected(int requestType, String address, double latitude, double longitude);
	}

	/**
	 * Set only through setCallback and not kept in the arguments, so it is null after the fragment
	 * is recreated; select covers that case.
	 */
	private LocationChooserCallback callback;
	private int requestId;
	private String searchString;
	private int tab;
	/**
	 * The position whose action card is open in My Places, or -1 when none is open.
	 */
	private int expandedPosition = -1;

	private EditText searchView;
	private ListView listView;
	private View favouriteHead;
	private ArrayAdapter<Place> adapter;

	/**
	 * The arguments bundle survives recreation, so requestId and searchString are read back from
	 * it in onCreate.
	 */
	public static LocationChooserFragment newInstance(int chooserRequestId, String searchString) {
		LocationChooserFragment fragment = new LocationChooserFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_REQUEST_ID, chooserRequestId);
		args.putString(ARG_SEARCH, searchString);
		fragment.setArguments(args);
		return fragment;
	}

	public void setCallback(LocationChooserCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestId = getArguments().getInt(ARG_REQUEST_ID);
		searchString = getArguments().getString(ARG_SEARCH);
		// A search string of only spaces trims to empty and opens the favourites tab instead.
		tab = searchString != null && !searchString.trim().isEmpty() ? R.id.radio_search : R.id.radio_favourite;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_location_chooser, container, false);
		searchView = (EditText) view.findViewById(R.id.searchView);
		favouriteHead = view.findViewById(R.id.favourite_head);
		listView = (ListView) view.findViewById(android.R.id.list);
		listView.setEmptyView(view.findViewById(R.id.no_entry));
		listView.setOnItemClickListener(this);
		// The adapter has to exist before load runs, because load calls show straight away.
		adapter = new PlaceAdapter(getActivity());
		listView.setAdapter(adapter);

		searchView.setText(searchString);
		searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's search or done action counts, and so does a hardware Enter, which
				// reaches here as an ACTION_DOWN key event.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
					Utils.hideKeyboard(getActivity(), v);
					// The trimmed text is kept in searchString, so other tabs also filter by it
					// when they load.
					searchString = v.getText().toString().trim();
					load();
					return true;
				}
				return false;
			}
		});

		RadioGroup tabs = (RadioGroup) view.findViewById(R.id.radioGroup1);
		// The initial check happens before the listener is set, so it does not fire load; the
		// single first load is the explicit call below.
		tabs.check(tab);
		tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				tab = checkedId;
				load();
			}
		});
		load();
		return view;
	}

	@Override
	public void onStart() {
		if (requestId == REQUEST_PLACES) {
			((FragmentCallback) getActivity()).onMasterFragmentStart(R.id.menu_places);
		}
		super.onStart();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_fav_map:
				TLApplication.track("My_Places_Map");
				((MainActivity) getActivity()).openMap(null, null, false, true);
				return true;
			case R.id.menu_filter:
				// This only shows or hides the field; the filter takes effect when the search is
				// submitted.
				searchView.setVisibility(searchView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				searchView.requestFocus();
				return true;
			case R.id.menu_info:
				ErrorUtils.showInfo(getFragmentManager(), R.string.favourite_info);
				return true;
			case R.id.menu_add:
				NewAddressDialogFragment dialog = NewAddressDialogFragment.newInstance(null);
				// The target fragment lets the dialog's result come back to onActivityResult here.
				dialog.setTargetFragment(this, 0);
				dialog.show(getFragmentManager(), "new_address");
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** A new address from {@link NewAddressDialogFragment}: it is searched for. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the TLAddress extra is looked at; without it, or without a view, nothing happens.
		TLAddress address = data == null ? null : (TLAddress) data.getSerializableExtra(NewAddressDialogFragment.ADDRESS);
		if (address != null && getView() != null) {
			searchString = address.toString();
			searchView.setText(searchString);
			// On another tab, checking the search button fires onCheckedChanged, which sets tab
			// and calls load itself.
			if (tab == R.id.radio_search) {
				load();
			} else {
				((RadioGroup) getView().findViewById(R.id.radioGroup1)).check(R.id.radio_search);
			}
		}
	}

	/**
	 * Shows the places of the selected tab, filtered by the search string.
	 */
	private void load() {
		int index = indexOf(tab);
		// Request ids without an array of their own, such as 102, are not tracked.
		String[] trackKeys = requestId == REQUEST_PLACES ? TRACK_PLACES : requestId == REQUEST_START ? TRACK_START
				: requestId == REQUEST_END ? TRACK_END : null;
		if (trackKeys != null) {
			TLApplication.track(trackKeys[index]);
		}
		favouriteHead.setVisibility(tab == R.id.radio_favourite ? View.VISIBLE : View.GONE);
		// The old rows and the open card are cleared before loading, so no stale rows stay visible
		// while the new ones load.
		expandedPosition = -1;
		show(new ArrayList<Place>());

		String permission = tab == R.id.radio_contacts ? Manifest.permission.READ_CONTACTS
				: tab == R.id.radio_calendar ? Manifest.permission.READ_CALENDAR : null;
		if (permission != null && ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
			// The tab index serves as the request code, for example 4 for contacts. A grant calls
			// load again through onRequestPermissionsResult.
			requestPermissions(new String[] { permission }, index);
		} else if (tab == R.id.radio_favourite) {
			new FavouriteLocationList.GetFavouriteTask(this, false, false) {
				@Override
				protected void onPostExecute(FavouriteLocationList result, Fragment fragment, Activity activity) {
					super.onPostExecute(result, fragment, activity);
					// Favourites are shown through the same method that handles later changes to
					// the favourite list.
					onFavouriteLocationListChanged(result);
				}
			}.execute();
		} else {
			// The tab is captured here so that onPostExecute can drop a result whose tab was left
			// while it loaded.
			final int loadedTab = tab;
			final String filter = searchString == null || searchString.trim().isEmpty() ? null : searchString.trim();
			final Context context = getActivity().getApplicationContext();
			// The flag passed with the fragment is true only for an address search with a
			// non-empty filter.
			new SimpleAsyncTask<Void, Void, List<Place>>(this, tab == R.id.radio_search && filter != null) {
				@Override
				protected List<Place> doInBackground() throws Exception {
					return getPlaces(context, loadedTab, filter);
				}

				@Override
				protected void onPostExecute(List<Place> places, Fragment fragment, Activity activity) {
					if (loadedTab == tab) {
						if (loadedTab == R.id.radio_search && requestId != REQUEST_PLACES) {
							// A picker's search tab starts with a "current location" row whose
							// address is null. With an empty search that row is the only one.
							places.add(0, new Place(getString(R.string.itin_add_location_current), null, null));
						}
						show(places);
					}
				}
			}.execute();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Any grant reloads the current tab. This includes the location permission requested by
		// selectCurrentLocation with request code TABS.length.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && isAdded()) {
			load();
		}
	}

	private static int indexOf(int tabId) {
		for (int i = 0; i < TABS.length; i++) {
			if (TABS[i] == tabId) {
				return i;
			}
		}
		// An unknown id falls back to index 0, the search tab.
		return 0;
	}

	private void show(List<Place> places) {
		adapter.clear();
		// Both clear and addAll notify the list, so the rows redraw without an extra call.
		adapter.addAll(places);
	}

	/**
	 * Reads the places of a tab (other than the favourites) off the UI thread.
	 */
	private static List<Place> getPlaces(Context context, int tab, String filter) {
		List<Place> places = new ArrayList<Place>();
		if (tab == R.id.radio_search) {
			if (filter != null) {
				// At most 10 geocoder matches. The title is the feature name, and Place falls back
				// to the address when that is null.
				for (Address address : GeocoderHelperTask.getFromLocationName(filter, 10, false)) {
					Place place = new Place(address.getFeatureName(), TLAddress.getStringFromAddress(address),
							address.hasLatitude() ? new LatLng(address.getLatitude(), address.getLongitude()) : null);
					place.setCity(address.getLocality(), address.getCountryCode(), address.getCountryName());
					places.add(place);
				}
			}
		} else if (tab == R.id.radio_places) {
			for (TLCityData city : TLItinerary.getItinerary().cty.datas) {
				Country country = city.ctr == null ? null : Country.getByIso(city.ctr);
				String countryName = country == null ? null : country.name;
				// When the ISO code maps to a known country the address reads "name, country";
				// otherwise it is the city's nam as it stands.
				Place place = new Place(city.getSimpleName(), countryName == null ? city.nam : city.getSimpleName() + ", " + countryName, null);
				place.setCity(city.getSimpleName(), city.ctr, countryName);
				addFiltered(places, place, filter);
			}
		} else if (tab == R.id.radio_events) {
			// Each event offers its departure and its arrival address; addEventPlace drops blank
			// addresses and repeats.
			for (TLEvent event : TLItinerary.getItinerary().cal.getAllEvents(false)) {
				addEventPlace(places, event, event.getDepartureAddressString(), event.getDepartureLocation(), event.getDepartureCity(), filter);
				addEventPlace(places, event, event.getArrivalAddressString(), event.getArrivalLocation(), event.getArrivalCity(), filter);
			}
		} else if (tab == R.id.radio_contacts) {
			ContentResolver resolver = context.getContentResolver();
			// LIKE with % on both sides matches the filter anywhere in the name or the address.
			// The filter is passed as a selection argument, not spliced into the SQL text.
			String selection = filter == null ? null : StructuredPostal.DISPLAY_NAME + " LIKE ? OR " + StructuredPostal.FORMATTED_ADDRESS + " LIKE ?";
			String[] args = filter == null ? null : new String[] { "%" + filter + "%", "%" + filter + "%" };
			Cursor c = resolver.query(StructuredPostal.CONTENT_URI, new String[] { StructuredPostal.DISPLAY_NAME, StructuredPostal.STREET,
					StructuredPostal.CITY, StructuredPostal.REGION, StructuredPostal.POSTCODE, StructuredPostal.COUNTRY }, selection, args,
					StructuredPostal.DISPLAY_NAME);
			// query may return null, for example when no provider answers; then the tab stays
			// empty.
			if (c != null) {
				while (c.moveToNext()) {
					String address = new TLAddress(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
							c.getString(5), null).toString();
					// Contact rows whose built address text is empty are skipped.
					if (!address.isEmpty()) {
						Place place = new Place(c.getString(0), address, null);
						Country country = c.getString(5) == null ? null : Country.getByName(c.getString(5));
						place.setCity(c.getString(2), country == null ? null : country.iso, c.getString(5));
						places.add(place);
					}
				}
				c.close();
			}
		} else if (tab == R.id.radio_calendar) {
			for (String[] titleLocation : TLEventManager.getEventLocations(filter)) {
				// Each entry holds the event title at index 0 and its location at index 1.
				places.add(new Place(titleLocation[0], titleLocation[1], null));
			}
		}
		return places;
	}

	private static void addEventPlace(List<Place> places, TLEvent event, String address, LatLng location, TLCityData city, String filter) {
		if (address == null || address.trim().isEmpty()) {
			return;
		}
		// The repeat check runs before filtering and compares exact address strings. The first
		// event with a given address gives the row its title.
		for (Place place : places) {
			if (place.address.equals(address)) {
				return;
			}
		}
		Place place = new Place(event.getSummary(), address, location);
		if (city != null) {
			Country country = city.ctr == null ? null : Country.getByIso(city.ctr);
			place.setCity(city.getSimpleName(), city.ctr, country == null ? null : country.name);
		}
		addFiltered(places, place, filter);
	}

	private static void addFiltered(List<Place> places, Place place, String filter) {
		// Case-insensitive substring match on the title or the address, so "BER" matches a place
		// titled "Berlin".
		String term = filter == null ? null : filter.toLowerCase(Locale.getDefault());
		if (term == null || place.title.toLowerCase(Locale.getDefault()).contains(term)
				|| place.address.toLowerCase(Locale.getDefault()).contains(term)) {
			places.add(place);
		}
	}

	@Override
	public void onFavouriteLocationListChanged(FavouriteLocationList list) {
		// The favourite task can finish after the view is gone; then there is nothing to update.
		if (getView() == null) {
			return;
		}
		if (tab != R.id.radio_favourite) {
			// Only the stars change.
			adapter.notifyDataSetChanged();
			return;
		}
		List<Place> places = new ArrayList<Place>();
		for (FavouriteLocationList.FavouriteLocation favourite : list.favourites) {
			LatLng location = null;
			try {
				// getLatLng can throw for a favourite without usable coordinates, and that
				// favourite is then listed without a position.
				location = favourite.getLatLng();
			} catch (RuntimeException e) {
				// no or no valid coordinates
			}
			Place place = new Place(favourite.nam, favourite.adr, location);
			place.favourite = favourite;
			addFiltered(places, place, searchString == null || searchString.trim().isEmpty() ? null : searchString.trim());
		}
		int expanded = expandedPosition;
		show(places);
		// An open card survives the refresh only if its row still exists: card 4 stays open in a
		// list of 5 rows, but closes in a list of 3.
		expandedPosition = expanded < places.size() ? expanded : -1;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Place place = adapter.getItem(position);
		if (requestId == REQUEST_PLACES) {
			// In My Places a tap only opens or closes the card. In a picker, the null-address row
			// means the current location.
			toggle(position);
		} else if (place.address == null) {
			selectCurrentLocation();
		} else {
			select(place.address, place.location);
		}
	}

	/** Opens the card with the actions of a place, or closes it. */
	private void toggle(int position) {
		if (expandedPosition != position) {
			TLApplication.track("My_Places_Select");
		}
		// Tapping the open row closes it; tapping another row moves the card there.
		expandedPosition = expandedPosition == position ? -1 : position;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Hands the address to the callback. Without one (e.g. after the screen was recreated), the form
	 * below this screen on the back stack receives it.
	 */
	private void select(String address, LatLng location) {
		LocationChooserCallback cb = callback;
		FragmentManager fm = getFragmentManager();
		int count = fm.getBackStackEntryCount();
		if (cb == null && count >= 2) {
			// The back stack entry at count - 2 is looked up by its name, used as a fragment tag.
			Fragment below = fm.findFragmentByTag(fm.getBackStackEntryAt(count - 2).getName());
			if (below instanceof LocationChooserCallback) {
				cb = (LocationChooserCallback) below;
			}
		}
		if (cb == null) {
			// With no receiver found, the screen simply closes and the address is not handed on.
			fm.popBackStack();
		} else if (location != null) {
			cb.onAddressSelected(requestId, address, location.latitude, location.longitude);
		} else {
			cb.onAddressSelected(requestId, address);
		}
	}

	/**
	 * Uses the last known position of the device and the address the geocoder finds for it.
	 */
	private void selectCurrentLocation() {
		Location best = null;
		try {
			LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			for (String provider : lm.getProviders(true)) {
				Location location = lm.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		} catch (SecurityException e) {
			// The request code TABS.length (6) lies outside the tab indices. With no position
			// read, the toast below is shown.
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, TABS.length);
		}
		if (best == null) {
			Toast.makeText(getActivity(), R.string.location_not_found, Toast.LENGTH_SHORT).show();
			return;
		}
		final LatLng latLng = new LatLng(best.getLatitude(), best.getLongitude());
		new SimpleAsyncTask<Void, Void, String>(this, true) {
			@Override
			protected String doInBackground() throws Exception {
				List<Address> list = GeocoderHelperTask.getFromLocation(latLng.latitude, latLng.longitude, 1);
				// Without a geocoder match the text is the coordinates themselves, "latitude,
				// longitude".
				return list == null || list.isEmpty() ? latLng.latitude + ", " + latLng.longitude : TLAddress.getStringFromAddress(list.get(0));
			}

			@Override
			protected void onPostExecute(String address, Fragment fragment, Activity activity) {
				select(address, latLng);
			}
		}.execute();
	}

	/** One row: a place with a title, an address and, if known, its position, city and country. */
	private static class Place {
		final String title;
		/** null for the "current location" row */
		final String address;
		final LatLng location;
		String city;
		String countryCode;
		String countryName;
		FavouriteLocationList.FavouriteLocation favourite;

		Place(String title, String address, LatLng location) {
			// A null title falls back to the address, so a geocoder result without a feature name
			// shows its address as title.
			this.title = title == null ? address : title;
			this.address = address;
			this.location = location;
		}

		void setCity(String city, String countryCode, String countryName) {
			this.city = city;
			this.countryCode = countryCode;
			this.countryName = countryName;
		}
	}

	private class PlaceAdapter extends ArrayAdapter<Place> {

		PlaceAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Place place = getItem(position);
			View view = convertView;
			// Picker rows use the plain layout. My Places rows use the expandable layout, whose
			// LocationButtonsViewHolder is read back from the view's tag on reuse.
			if (requestId != REQUEST_PLACES) {
				if (view == null) {
					view = LayoutInflater.from(getContext()).inflate(R.layout.item_location_chooser, parent, false);
				}
			} else {
				LocationButtonsViewHolder holder;
				if (view == null) {
					view = LayoutInflater.from(getContext()).inflate(R.layout.item_location_chooser_expandable, parent, false);
					holder = new LocationButtonsViewHolder(LocationChooserFragment.this, view, LocationChooserFragment.this);
				} else {
					holder = (LocationButtonsViewHolder) view.getTag();
				}
				// setupButtons only hides these for places that are no favourites.
				holder.editFavourite.setVisibility(View.VISIBLE);
				holder.homeFavourite.setVisibility(View.VISIBLE);
				holder.setupButtons(place.location, place.address, place.city, place.countryCode, place.countryName, place.favourite);
				// Street view needs coordinates, so it is hidden for places without a position.
				holder.streetView.setVisibility(place.location != null ? View.VISIBLE : View.GONE);
				holder.setupFavouriteButton(place.title, place.address, place.location);
				// Only the row at expandedPosition shows its card; toggle changes it and redraws.
				view.findViewById(R.id.expandable).setVisibility(position == expandedPosition ? View.VISIBLE : View.GONE);
				// The card's buttons take the focus from the row, so the head handles the tap itself.
				final int clicked = position;
				view.findViewById(R.id.headContainer).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggle(clicked);
					}
				});
			}
			((TextView) view.findViewById(R.id.title)).setText(place.title);
			TextView address = (TextView) view.findViewById(R.id.address);
			address.setText(place.address);
			// The address line is hidden when it is null (the current-location row) or when it
			// repeats the title.
			address.setVisibility(place.address == null || place.address.equals(place.title) ? View.GONE : View.VISIBLE);
			return view;
		}
	}
}
