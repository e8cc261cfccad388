/*
 * Builds a list of the trip's places, with countries in bold and their cities indented beneath
 * them, and opens a travel-guide page for the tapped entry. newInstance stores the optional event
 * in the arguments. onActivityCreated reads it back and sends either that event's cities or every
 * city of the itinerary through getPlaces, which groups them by country before PlaceAdapter
 * renders them. A tap passes the row's name to wikivoyageAction. wikivoyageActionFromAddress
 * reaches the same action after geocoding a free-text address off the main thread.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.model.Country;
import com.selretec.travelloadv3.model.TLCityData;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.utils.GeocoderHelperTask;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * Lists the countries and cities of the itinerary (or of one event); a tap opens the Wikivoyage
 * travel guide article for that place.
 */
public class WikivoyageFragment extends ListFragment {

	/**
	 * Key written by newInstance and read back in onActivityCreated; both sides must use this same
	 * constant.
	 */
	private static final String ARG_EVENT = "event";

	/**
	 * @param event the event whose cities are listed, or null for all cities of the itinerary
	 */
	public static WikivoyageFragment newInstance(TLEvent event) {
		WikivoyageFragment fragment = new WikivoyageFragment();
		Bundle args = new Bundle();
		// A null event is stored as null, and onActivityCreated then falls back to every city of
		// the itinerary.
		args.putSerializable(ARG_EVENT, event);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Opens the article for a city or country name.
	 */
	public static void wikivoyageAction(Activity activity, String cityOrCountryName) {
		TLApplication.track("WikiTravel_Details");
		String url = URLUtils.getWikivoyageUrl(cityOrCountryName);
		// Inside MainActivity the page opens in its own web fragment; from any other activity the
		// URL is handed to whatever app handles ACTION_VIEW.
		if (activity instanceof MainActivity) {
			((MainActivity) activity).showWebFragment(url, activity.getString(R.string.tools_wikivoyage), null);
		} else {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	/**
	 * Geocodes the address and opens the article for its city, or its country if it has no city.
	 */
	public static void wikivoyageActionFromAddress(Fragment fragment, final String address) {
		new SimpleAsyncTask<Void, Void, Address>(fragment, true) {
			@Override
			protected Address doInBackground() throws Exception {
				// Only one match is requested, and only the first element is used.
				List<Address> list = GeocoderHelperTask.getFromLocationName(address, 1, false);
				return list == null || list.isEmpty() ? null : list.get(0);
			}

			@Override
			protected void onPostExecute(Address result, Fragment fragment, Activity activity) {
				// Locality wins, then country name, else null. An address resolving to a town
				// gives the town's article; one resolving only to a country gives the country's
				// article.
				String name = result == null ? null : result.getLocality() != null ? result.getLocality() : result.getCountryName();
				if (name != null) {
					wikivoyageAction(activity, name);
				} else {
					Toast.makeText(activity, R.string.city_not_found, Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		TLEvent event = (TLEvent) getArguments().getSerializable(ARG_EVENT);
		// Relies on the arguments bundle set by newInstance; a fragment created without it has no
		// arguments to read.
		setListAdapter(new PlaceAdapter(getActivity(), getPlaces(event != null ? event.getCities() : TLItinerary.getItinerary().cty.datas)));
	}

	@Override
	public void onStart() {
		((FragmentCallback) getActivity()).onMasterFragmentStart(R.id.menu_wikivoyage);
		super.onStart();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Country and city rows are handled alike: only the row's name is passed on.
		wikivoyageAction(getActivity(), ((Place) l.getItemAtPosition(position)).name);
	}

	/**
	 * Each country (sorted by name) followed by its cities (sorted, each name once). Cities without a
	 * country code come last.
	 */
	private static List<Place> getPlaces(List<TLCityData> cities) {
		// TreeMap keeps the country names in natural String order, so headings come out sorted
		// without a separate sort.
		TreeMap<String, List<String>> country2Cities = new TreeMap<String, List<String>>();
		List<String> withoutCountry = new ArrayList<String>();
		for (TLCityData city : cities) {
			// A null code, or a code for which getByIso yields null, puts the city in the
			// withoutCountry list.
			Country country = city.ctr == null ? null : Country.getByIso(city.ctr);
			List<String> list = withoutCountry;
			if (country != null) {
				list = country2Cities.get(country.name);
				if (list == null) {
					country2Cities.put(country.name, list = new ArrayList<String>());
				}
			}
			// Duplicates are detected per country by simple name, so two stops in the same city
			// under one country produce one row.
			if (!list.contains(city.getSimpleName())) {
				list.add(city.getSimpleName());
			}
		}
		List<Place> places = new ArrayList<Place>();
		for (String countryName : country2Cities.keySet()) {
			places.add(new Place(countryName, true));
			addCities(places, country2Cities.get(countryName));
		}
		// These cities get no heading row of their own and follow the last country's block.
		addCities(places, withoutCountry);
		return places;
	}

	private static void addCities(List<Place> places, List<String> names) {
		// Sorts the caller's list in place, which includes the lists held in the map.
		Collections.sort(names);
		for (String name : names) {
			places.add(new Place(name, false));
		}
	}

	private static class Place {
		final String name;
		final boolean isCountry;

		Place(String name, boolean isCountry) {
			this.name = name;
			this.isCountry = isCountry;
		}
	}

	private static class PlaceAdapter extends ArrayAdapter<Place> {

		PlaceAdapter(Context context, List<Place> places) {
			// Place does not override toString, so the text the ArrayAdapter puts into R.id.name
			// is replaced in getView.
			super(context, R.layout.cities_countries_list_item, R.id.name, places);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView name = (TextView) view.findViewById(R.id.name);
			Place place = getItem(position);
			name.setText(place.name);
			// Countries are shown bold, their cities indented below them.
			name.setTypeface(null, place.isCountry ? Typeface.BOLD : Typeface.NORMAL);
			// Recycled views may come from the other kind of row, so typeface and padding are set
			// on every call. The left padding is 8 dp for countries and 24 dp for cities, the
			// right padding is 0, and top and bottom keep the layout's values.
			name.setPadding((int) Utils.dipToPx(place.isCountry ? 8 : 24), name.getPaddingTop(), 0, name.getPaddingBottom());
			return view;
		}
	}
}
