/*
 * Shows the itinerary on a Google Map hosted in a child map fragment. newInstance packs the event,
 * route, traffic flag and favourite flag into arguments. Once the map is ready, a MapHelper is
 * built that keeps restore state from any earlier helper; initMap applies the arguments, and the
 * sliding map menu gets a callback. currentEvent is the event in focus, and null means all
 * itinerary markers. Forward and back step through the calendar and skip events whose isEtpClose
 * is true, while the pin button switches between one event and all markers.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.map.JSONRoute;
import com.selretec.travelloadv3.map.LineTask;
import com.selretec.travelloadv3.map.MapHelper;
import com.selretec.travelloadv3.map.MapSlidingMenuCallbackImpl;
import com.selretec.travelloadv3.map.TLMapFragment;
import com.selretec.travelloadv3.menu.SlidingMapMenuFragment;
import com.selretec.travelloadv3.model.TLCalendar;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.utils.Tracking;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;

public class MapFragment extends Fragment implements
		MapHelper.OnMapInfoClickListener {

	private final static String ARG_MAP_EVENT = "map_markers";
	private final static String ARG_MAP_ROUTE = "map_route";
	private final static String ARG_MAP_TRAFFIC = "map_traffic";
	private final static String ARG_MAP_FAVOURITE = "map_favourite";
	private MapHelper mapHelper;
    /**
     * This is the event being shown, and null means all markers; it is read and written by
     * navigation, the pin listener and line tasks.
     */
    volatile TLEvent currentEvent;

	/**
	 * @param showTraffic
	 *            if maps traffic layer should be shown
	 */
	public static MapFragment newInstance(final TLEvent event,
			final JSONRoute route, final boolean showTraffic,
			final boolean showFavourite) {
		MapFragment fragment = new MapFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_MAP_EVENT, event);
		args.putSerializable(ARG_MAP_ROUTE, route);
		args.putBoolean(ARG_MAP_TRAFFIC, showTraffic);
		args.putBoolean(ARG_MAP_FAVOURITE, showFavourite);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Tracking.track(Tracking.TRACK_KEYS.MAP);
		final View view = inflater.inflate(R.layout.fragment_map, container,
				false);
		// The map arrives asynchronously, so map and mapHelper stay unset until onMapReady runs.
		mapFrag = TLMapFragment.newInstance(new OnMapReadyCallback() {

			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				map.setMyLocationEnabled(true);

				// onDestroyView clears map but not mapHelper, so a recreated map takes over the
				// earlier helper's restore state.
				MapHelper.RestoreMap restoreMap = null;
				if (mapHelper != null) {
					restoreMap = mapHelper.getRestoreMap();
				}
                mapHelper = new MapHelper(getActivity(), MapFragment.this, view, map,
                        mapFrag.getView(), (((MainActivity)getActivity()).getMapMenu()), true);
				mapHelper.setRestoreMap(restoreMap);
				mapHelper.setOnMapInfoClickListener(MapFragment.this);
				// initMap runs with animation off; later navigation runs with it on.
				mapHelper.setAnimate(false);
				initMap();
				mapHelper.setAnimate(true);
				((MainActivity) getActivity())
						.getMapMenu()
						.setCallback(
								new MapSlidingMenuCallbackImpl(
										MapFragment.this.getActivity(), map,
										mapHelper,
										(SlidingFragmentActivity) MapFragment.this
												.getActivity()));

			}
		});
		getChildFragmentManager().beginTransaction()
				.replace(R.id.map_container, mapFrag).commit();

		view.findViewById(R.id.map_pin).setOnClickListener(
				new OnMapPinClickListener());

		return view;
	}

	@Override
	public void onStart() {
		((FragmentCallback) getActivity())
				.onMasterFragmentStart(R.id.menu_map);
		// map is null before the map is ready and after the view is destroyed. The location layer
		// is switched on in onStart and off in onStop.
		if (map != null) {
			map.setMyLocationEnabled(true);
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		if (map != null) {
			map.setMyLocationEnabled(false);
		}
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// The map goes with the view; the next view's map is enabled once it is ready.
		map = null;
		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_map:
			((SlidingFragmentActivity) getActivity()).showSecondaryMenu();
			break;
		case R.id.menu_map_forward:
			onMapForward();
			break;
		case R.id.menu_map_back:
			onMapBack();
			break;
		default:
			break;
		}
		// Every item also reaches the base handler, whose return value is passed on.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * With no current event, forward starts at the first event, and that first event is not
	 * checked with isEtpClose. Otherwise it steps forward past events where isEtpClose is true.
	 * For A, then a closed B, then C, stepping from A gives C. Stepping past the end leaves null,
	 * which shows all markers.
	 */
	public void onMapForward() {
		mapHelper.hideLocationContextButtons(getView());
		TLCalendar calendar = TLItinerary.getItinerary().getCalendar();
		if (currentEvent == null) {
			currentEvent = calendar.getFirstEvent();
		} else if (currentEvent != null) {
			// enable pass ETP events
			do {
				currentEvent = currentEvent.getNextEvent();
			} while (currentEvent != null && currentEvent.isEtpClose());
		}
		updateMap();
	}

	/**
	 * Works the other way round from onMapForward: it starts at the last event and steps back past
	 * closed events, and running off the start gives null.
	 */
	public void onMapBack() {
		mapHelper.hideLocationContextButtons(getView());
		TLCalendar calendar = TLItinerary.getItinerary().getCalendar();
		if (currentEvent == null) {
			currentEvent = calendar.getLastEvent();
		} else if (currentEvent != null) {
			// enable pass ETP events
			do {
				currentEvent = currentEvent.getPreviousEvent();
			} while (currentEvent != null && currentEvent.isEtpClose());
		}
		updateMap();
	}

	public void updateMap() {
		if (currentEvent == null) {
			mapHelper.showAllItineraryMarkers();
			((MainActivity) getActivity()).setActionBarTitle(MainActivity.STACK_MAP,
					R.string.menu_map);
		} else {

            // After the line is drawn, the title becomes the event's type name. Any exception
            // while setting the title is swallowed.
            new LineTask(this, map, mapHelper, currentEvent, true) {

                @Override
                protected void onPostExecute(ArrayList<LatLng> result,
                                             Fragment fragment, Activity activity) {
                    super.onPostExecute(result, fragment, activity);
                    try {
                        // The field is read again because navigation or the pin button may have
                        // changed it while the task ran.
                        if (MapFragment.this.currentEvent != null) {
                            ((MainActivity) MapFragment.this.getActivity()).setActionBarTitle(MainActivity.STACK_MAP,
                                    MapFragment.this.currentEvent.getComponentTypeName());
                        }
                    } catch (Exception e) {
                    }
                }
            }.execute();
        }
    }

    @Override
	public void onMapInfoClick(TLEvent event) {
		((MainActivity)getActivity()).openEventDetails(event, false);
	}

	/**
	 * Marker taps need no action here; only info taps open event details.
	 */
	@Override
	public void onMarkerClick(Marker marker, MapHelper.MapMarker mapMarker,
			TLEvent event) {
	}

	/**
	 * Needs map and mapHelper, so it runs from onMapReady. With an event, a route draws a
	 * polyline, a ctp of "EVENT" shows only its markers, and anything else runs a LineTask.
	 * Without an event, updateMap shows all markers.
	 */
	public void initMap() {
		map.setTrafficEnabled(getArguments().getBoolean(ARG_MAP_TRAFFIC));
		boolean showFavourite = getArguments().getBoolean(ARG_MAP_FAVOURITE,
				false);
        // The order matters: the bulk call sets every type first, then the favourite type is
        // overridden. With showFavourite true, everything is hidden and then favourites are shown.
        // With it false, everything is shown and favourites are hidden.
        SlidingMapMenuFragment.MapMenuPreferences.setAllTypesVisibility(getActivity(), !showFavourite);
		SlidingMapMenuFragment.MapMenuPreferences.setTypeVisibility(getActivity(),
				"favourite", showFavourite);
		currentEvent = (TLEvent) getArguments().getSerializable(
				ARG_MAP_EVENT);
        JSONRoute route = (JSONRoute) getArguments().getSerializable(
                ARG_MAP_ROUTE);
        if (currentEvent != null) {
            ArrayList<TLEvent.TLEventMapMarker> mapMarkers = currentEvent.getMapMarkers();
            if (route != null) {
                mapHelper.showPolyline(route, mapMarkers);
            } else if (currentEvent.ctp.equals("EVENT")) {
                mapHelper.showMarkers(mapMarkers, false);
            } else {
                new LineTask(this, map, mapHelper, currentEvent, true)
                        .execute();
            }
        } else {
            updateMap();
		}
	}

	private TLMapFragment mapFrag;
	private GoogleMap map;

	/**
	 * The first tap remembers the focused event and shows all markers. A second tap brings that
	 * event back. rememberCurrentEvent belongs to this listener instance.
	 */
	public class OnMapPinClickListener implements View.OnClickListener {

		private TLEvent rememberCurrentEvent;

		@Override
		public void onClick(View v) {
			if (currentEvent != null) {
				rememberCurrentEvent = currentEvent;
				currentEvent = null;
			} else {
				// No event has been remembered yet, so the toast is shown and updateMap keeps all
				// markers shown.
				if (rememberCurrentEvent == null) {
					Toast.makeText(getActivity(), R.string.map_pins_shown,
							Toast.LENGTH_SHORT).show();
				} else {
					currentEvent = rememberCurrentEvent;
				}
			}
			updateMap();
		}

	}

}
