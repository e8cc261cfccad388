/*
 * Shows flight connections as vertical bars on a time table, one column per connection, beside the
 * user's selected calendar events, and opens the details of a tapped connection. newInstance packs
 * the connections, arrival flag, event to edit and notes into the arguments. onCreateView reads
 * them back and calls initFlightTable, which keeps either the single-leg or the multi-leg
 * connections, works out each bar's position and size, builds a TimeTableChooserView and adds
 * calendar events to it. A tap is mapped back to filteredFlights by the view's index, and the menu
 * switch flips the filter and rebuilds the table from the same state.
 */
package com.selretec.travelloadv3.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.events.TLEventManager;
import com.selretec.travelloadv3.events.UserCalendar;
import com.selretec.travelloadv3.events.UserEvent;
import com.selretec.travelloadv3.map.MapHelper;
import com.selretec.travelloadv3.model.FlightConnection;
import com.selretec.travelloadv3.model.FlightLeg;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.EventAddable;
import com.selretec.travelloadv3.views.timetable.TimeTableChooserView;
import com.selretec.travelloadv3.views.timetable.ViewsOverTableRelativeLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FlightConnectionTimeTableFragment extends Fragment implements View.OnClickListener,
		EventAddable {

	private static final String TAG = "travelloadV3.FlightConnectionResultFragment";
	/**
	 * Full list from the arguments; a view's flight index points into filteredFlights, the drawn
	 * subset, not into this list.
	 */
	private List<FlightConnection> flights;
	private List<FlightConnection> filteredFlights;

	/**
	 * True keeps connections with exactly one leg, false those with more than one; initFlightTable
	 * flips it when the chosen subset is empty.
	 */
	public boolean showDirectFlights = true;
	private boolean isArrival;
	/**
	 * Kept so the next click can restore this view's normal background before highlighting
	 * another.
	 */
	protected TimeTableChooserView.VerticalEventView selectedFlightConnectionView;
	protected FlightConnection selectedFlightConnection;

	// calendar things
	private TimeTableChooserView timeTableChooser;

	public static final String ARG_FLIGHTS = "flights";
	public static final String ARG_ARRIVAL = "is_arrival";
	public static final String ARG_EVENT_NOTES = "event_notes";

	/**
	 * Day passed to the calendar event query; it is the first departure of the unfiltered list's
	 * first connection, or the current time when the list is empty.
	 */
	private Date departureDate;
	private TLEvent editEvent;

	public FlightConnectionTimeTableFragment() {
	}

	/**
	 * The edit event is stored under the literal key "edit_event", which onCreateView reads with
	 * the same literal.
	 */
	public static FlightConnectionTimeTableFragment newInstance(ArrayList<FlightConnection> flights, boolean isArrival, TLEvent editEvent, String eventNotes) {
		FlightConnectionTimeTableFragment fragment = new FlightConnectionTimeTableFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_FLIGHTS, flights);
		args.putSerializable("edit_event", editEvent);
		args.putSerializable(FlightConnectionTimeTableFragment.ARG_ARRIVAL, isArrival);
		args.putString(ARG_EVENT_NOTES, eventNotes);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.time_table_chooser, null);

		Bundle bundle = getArguments();
		if (bundle != null) {

			flights = (ArrayList<FlightConnection>) bundle.getSerializable(ARG_FLIGHTS);
			isArrival = bundle.getBoolean(ARG_ARRIVAL);
			editEvent = (TLEvent) getArguments().getSerializable("edit_event");

			// Without arguments the table is never built, so the inflated layout stays empty and
			// onClick ignores taps because filteredFlights is null.
			initFlightTable(view);
		} else {
			Log.w(TAG, "no extras");
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		((MainActivity) getActivity()).invalidateOptionsMenu();
		super.onViewCreated(view, savedInstanceState);
	}

	private void initFlightTable(View view) {

		if (flights != null) {
			Log.i(TAG, flights.toString());

			if (flights.size() > 0) {
				departureDate = getDateFromFlights(flights.get(0));
			} else {
				departureDate = new Date();
			}

			// filter for one stop/direct flights
			filteredFlights = filterFlights(flights, showDirectFlights);
			// Falls back to the other kind of connection so a list holding only one kind still
			// shows something; the flipped flag is kept, so the menu switch toggles from the kind
			// actually shown.
			if (filteredFlights.isEmpty()) {
				showDirectFlights = !showDirectFlights;
				filteredFlights = filterFlights(flights, showDirectFlights);
			}

			if (filteredFlights.isEmpty()) {
				ErrorUtils
						.handleExceptions(
								this,
								new IllegalArgumentException(
										"Tried to initiate flight connection result time table with empty flight list."));
			} else {

				// sort for arrival
				if (isArrival) {
					// Latest arrival comes first, so in arrival mode the leftmost column is the
					// connection that arrives last.
					filteredFlights = sortByArrivalReversed(filteredFlights);
				}

				// Earliest departure day among first legs; getDepartureFloatTime takes it so
				// departures on later days are counted from that day.
				int minStartDay = Integer.MAX_VALUE;
				for (FlightConnection flightConnection : filteredFlights) {
					minStartDay = Math.min(minStartDay,
							flightConnection.legs.get(0).getDepartureDay());
				}

				// Earliest first-leg departure truncated to int; it becomes the table's time
				// offset and each bar's top is measured from it. Example: departures at 7.5 and
				// 9.25 give 7, so the tops are 0.5 and 2.25.
				int firstFlightTime = Integer.MAX_VALUE;
				for (FlightConnection flightConnection : filteredFlights) {
					FlightLeg firstLeg = flightConnection.legs.get(0);
					firstFlightTime = Math.min(firstFlightTime,
							(int) firstLeg.getDepartureFloatTime(minStartDay));
				}

				float averageFlightDuration = 0;
				float latestArrival = 0;

				int flightCount = 0;
				// create a view in the offset of the day
				List<ViewsOverTableRelativeLayout.ViewLocation> flightViews = new ArrayList<ViewsOverTableRelativeLayout.ViewLocation>();
				// flightCount is both the column and the position in filteredFlights, which
				// onClick relies on to find the tapped connection.
				for (FlightConnection flightConnection : filteredFlights) {

					TimeTableChooserView.VerticalEventView flightConnectionView = new TimeTableChooserView.VerticalEventView(
							getActivity());
					flightConnectionView.setFlightIndex(flightCount);

					for (int i = 0; i < flightConnection.legs.size(); i++) {
						FlightLeg leg = flightConnection.legs.get(i);

						// get flight code without the number
						String flightCode = leg.flightNumber.substring(0, 2);
						float duration = DateUtils.getFloatTime(leg.duration);
						float lay = DateUtils.getFloatTime(leg.lay);

						// A leg with stop text becomes three segments that add up to its duration:
						// half the flight minus half the lay, the lay, then the same again.
						// Example: duration 4 and lay 1 give 1.5, 1, 1.5.
						if ("".equals(leg.stops)) {
							flightConnectionView.addSegment(flightCode, duration);
						} else {
							flightConnectionView.addSegment(flightCode, duration / 2 - lay / 2);
							flightConnectionView.addSegment(leg.stops, lay);
							flightConnectionView.addSegment(flightCode, duration / 2 - lay / 2);
						}

						// spread the total wait time over the transfers between the legs
						if (flightConnection.legs.size() > 1 && i < flightConnection.legs.size() - 1) {
							flightConnectionView.addSegment(leg.arrivalAirportIata, DateUtils.getFloatTime(flightConnection.waitTime) / (flightConnection.legs.size() - 1));
						}
					}

					FlightLeg firstLeg = flightConnection.legs.get(0);

					float flightConnectionTop = firstLeg.getDepartureFloatTime(minStartDay) - firstFlightTime;
					float flightConnectionHeight = DateUtils.getFloatTime(flightConnection.duration);

					// Each column is one unit wide; the 0.05 offset and 0.9 width leave a margin
					// on both sides of the bar.
					float x = flightCount + 0.05f;
					float y = flightConnectionTop;
					float width = 0.9f;
					float height = flightConnectionHeight;

					flightViews.add(new ViewsOverTableRelativeLayout.ViewLocation(flightConnectionView, x, y, width, height));
					// Builds the mean bar height, which later scales the row height.
					averageFlightDuration += flightConnectionHeight / filteredFlights.size();

					// Table bottom is the lowest bar's end plus three spare rows.
					latestArrival = Math.max(latestArrival, flightConnectionTop + flightConnectionHeight + 3);

					flightCount++;
				}

				ViewGroup timeTableContainer = (ViewGroup) view.findViewById(R.id.timeTableContainer);
				// Cleared so that rebuilding after a switch replaces the chooser instead of adding
				// a second one.
				timeTableContainer.removeAllViews();

				timeTableChooser = new TimeTableChooserView(getActivity());
				if (Utils.isDualPane())
					timeTableChooser.setLeftCalWidth(timeTableChooser.CELL_WIDTH * 4);
				else
					timeTableChooser.setLeftCalWidth(timeTableChooser.CELL_WIDTH);

				timeTableContainer.addView(timeTableChooser);

				// Two columns more than connections. Row height is CELL_HEIGHT * 4 / average
				// duration, capped at 1.5 * CELL_HEIGHT: an average of 8 gives half a cell, an
				// average of 2 hits the cap. initTables has to run before addCalendarEvents, which
				// reads the table's time offset.
				timeTableChooser.initTables(filteredFlights.size() + 2, (int) latestArrival, (int) Math.min(timeTableChooser.CELL_HEIGHT * 1.5, timeTableChooser.CELL_HEIGHT * 4 / averageFlightDuration), firstFlightTime, flightViews);
				timeTableChooser.setViewsOverTableOnClickListener(this);
				addCalendarEvents();
				if (isArrival)
					timeTableChooser.scrollToCell(latestArrival);

				// update date headers
				LinearLayout dateHeader = (LinearLayout) view.findViewById(R.id.date_container);
				// Arrival mode heads the table with the latest arrival date; departure mode with
				// the earliest departure.
				Date date = new Date();
				if (isArrival) {
					date = getLastFlightArrival(filteredFlights);
				} else {
					date = getFirstFlightDeparture(filteredFlights);
				}
				((TextView) dateHeader.findViewById(R.id.date_header_title)).setText(DateUtils.getWeekdayString(date));
				((TextView) dateHeader.findViewById(R.id.date_header_title_right)).setText(DateUtils.getDateString(date));
			}
		} else {
			Log.w(TAG, "no flights found");
		}
	}

	/**
	 * Needs a non-empty list in which each connection has at least one leg.
	 */
	private static Date getFirstFlightDeparture(List<FlightConnection> flights) {
		Date date = flights.get(0).legs.get(0).getDepartureDate();
		for (FlightConnection f : flights) {
			Date d = f.legs.get(0).getDepartureDate();
			if (d.compareTo(date) < 0)
				date = d;
		}
		return date;
	}

	/**
	 * Compares the last leg's arrival of each connection; same preconditions as
	 * getFirstFlightDeparture.
	 */
	private static Date getLastFlightArrival(List<FlightConnection> flights) {
		Date date = flights.get(0).legs.get(flights.get(0).legs.size() - 1).getArrivalDate();
		for (FlightConnection f : flights) {
			Date d = f.legs.get(f.legs.size() - 1).getArrivalDate();
			if (d.compareTo(date) > 0)
				date = d;
		}
		return date;
	}

	/**
	 * Builds a new list; a connection with no legs lands in neither subset.
	 */
	private static List<FlightConnection> filterFlights(List<FlightConnection> flights,
			boolean showDirectFlights) {
		List<FlightConnection> filteredFlights = new ArrayList<FlightConnection>(flights.size());
		for (FlightConnection flight : flights) {
			if (showDirectFlights && flight.legs.size() == 1) {
				filteredFlights.add(flight);
			}
			if (!showDirectFlights && flight.legs.size() > 1) {
				filteredFlights.add(flight);
			}
		}
		return filteredFlights;
	}

	/**
	 * Sorts a copy so the caller's list keeps its order.
	 */
	private static List<FlightConnection> sortByArrivalReversed(List<FlightConnection> flights) {
		List<FlightConnection> filteredFlights = new ArrayList<FlightConnection>(flights.size());
		filteredFlights.addAll(flights);
		Collections.sort(filteredFlights, new Comparator<FlightConnection>() {
			@Override
			public int compare(FlightConnection f1, FlightConnection f2) {
				Date f1Arrival = f1.legs.get(f1.legs.size() - 1).getArrivalDate();
				Date f2Arrival = f2.legs.get(f2.legs.size() - 1).getArrivalDate();
				return -f1Arrival.compareTo(f2Arrival); // reversed on purpose
			}
		});
		return filteredFlights;
	}

	private Date getDateFromFlights(FlightConnection flight) {
		return flight.legs.get(0).getDepartureDate();
	}

	@Override
	public void onClick(View v) {
		if (filteredFlights != null) {
			// Only VerticalEventViews are registered through setViewsOverTableOnClickListener,
			// which this cast depends on.
			TimeTableChooserView.VerticalEventView view = (TimeTableChooserView.VerticalEventView) v;
			// undo possible selected event
			if (selectedFlightConnectionView != null) {
				selectedFlightConnectionView.setBackgroundResource(R.drawable.rectangle_round);
			}
			selectedFlightConnectionView = view;

			// highlight selected event
			selectedFlightConnectionView.setBackgroundResource(R.drawable.rectangle_round_pressed);
			// force redraw
			selectedFlightConnectionView.invalidate();

			FlightConnection flightConnection = filteredFlights.get(view.getFlightIndex());
			selectedFlightConnection = flightConnection;
			// Failures in the casts to Callback or MainActivity, or while opening the result, are
			// only logged; the highlight set above stays.
			try {

				// if in dual pane, draw on map
				if (Utils.isDualPane()) {
					((Callback) getActivity()).showFlightsOnMap(flightConnection
							.getAirports(getActivity()));
				}

				String eventNotes = null;
				if (getArguments() != null) {
					eventNotes = getArguments().getString(FlightConnectionTimeTableFragment.ARG_EVENT_NOTES);
				}

				// open the result
				((MainActivity) getActivity()).openFlightConnectionResult(selectedFlightConnection, editEvent, eventNotes);
			} catch (Exception e) {
				Log.e(TAG, "onClick", e);
			}
		}
	}

	@Override
	public void addCalendarEvents() {

		if (timeTableChooser != null) {
			ArrayList<UserCalendar> cals = TLEventManager.getCalendars();
			for (UserCalendar userCalendar : cals) {
				if (UserCalendar.isCalendarSelected(getActivity(), userCalendar.id)) {

					ArrayList<UserEvent> events = TLEventManager.getEvents(getActivity(), userCalendar, departureDate);

					for (UserEvent userEvent : events) {

						// Start and end come in the same float units as the table rows.
						float duration = userEvent.getEndDateAsFloat() - userEvent.getStartDateAsFloat();

						TimeTableChooserView.VerticalEventView eventView = new TimeTableChooserView.VerticalEventView(
								getActivity());
						eventView.addSegment(userEvent.title, duration);
						eventView.setColor(userCalendar.color);

						float x = 0.05f;
						float y = userEvent.getStartDateAsFloat();
						float width = 0.9f;
						float height = duration;

						// do not show if before time table opens
						y -= timeTableChooser.getTimeOffset();
						if (y > 0) {
							timeTableChooser.getLeftCalViewsOverTableRelativelayout()
									.addView(eventView, x, y, width, height);

							// block the hours in between with a color
							for (int row = (int) y; row <= y + height; row++) {
								timeTableChooser
										.setRowColor(
												row,
												getActivity().getResources().getColor(
														R.color.light_gray_transparent));
							}
						}
					}
				}
			}

			final TimeTableChooserView.VerticalEventView eventView = new TimeTableChooserView.VerticalEventView(
					getActivity());
			int color = getActivity().getResources().getColor(R.color.main);
			eventView.setColor(color);
			// Both the overlay and the table are asked to redraw after the events were added.
			timeTableChooser.getLeftCalViewsOverTableRelativelayout().postInvalidate();
			timeTableChooser.postInvalidate();
		}
	}

	@Override
	public void clearCalendarEvents() {
		if (timeTableChooser != null) {
			// Removes the calendar event views added to the left overlay.
			timeTableChooser.getLeftCalViewsOverTableRelativelayout().removeSubViews();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean consumed = true;

		switch (item.getItemId()) {

		case R.id.menu_switch:

			// Checks the other subset before toggling, so the switch never shows an empty table;
			// if it is empty only a toast appears and nothing changes.
			if (filterFlights(flights, !showDirectFlights).isEmpty()) {
				Toast.makeText(getActivity(), R.string.no_further_results, Toast.LENGTH_SHORT)
						.show();
			} else {
				if (getView() != null) {
					showDirectFlights = !showDirectFlights;
					// Rebuilds from the full list with the new filter, which also re-adds calendar
					// events.
					initFlightTable(getView());
				}
				getActivity().invalidateOptionsMenu();
			}
			break;

		default:
			consumed = false;
		}

		return consumed;
	}

	/**
	 * The host activity implements this in dual-pane layouts, where onClick passes the tapped
	 * connection's airports to it.
	 */
	public static interface Callback {
		public void showFlightsOnMap(Collection<? extends MapHelper.MapMarker> markers);
	}
}
