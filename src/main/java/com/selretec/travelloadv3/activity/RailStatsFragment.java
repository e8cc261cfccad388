/*
 * Shows a train's list of stops from the RailStats passed in the arguments, and refreshes it
 * through RailStatsTask when the reload menu item is picked. The fragment is itself the task's
 * callback. onRailStatsReceived writes each new result back into the arguments bundle, so a
 * rebuilt view in onActivityCreated shows the latest data rather than the first. show fills the
 * timestamp line and sets a new StationAdapter, which builds each row and marks the event's
 * stations bold by a case-insensitive name match.
 */
package com.selretec.travelloadv3.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.model.RailStation;
import com.selretec.travelloadv3.model.RailStats;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.views.tasks.RailStatsTask;

import java.text.DateFormat;

/**
 * Status of a train: every station with its planned and expected arrival and departure, track
 * and delay. The stations where the user gets on and off are shown bold.
 */
public class RailStatsFragment extends ListFragment implements RailStatsTask.RailStatsCallback {

	private static final String ARG_RAIL_STATS = "rail_stats";
	private static final String ARG_EVENT = "event";

	/**
	 * Null until onCreateView runs; show dereferences it, which is why onRailStatsReceived checks
	 * for a live view first.
	 */
	private TextView lastUpdate;

	public static RailStatsFragment newInstance(RailStats railStats, TLEvent event) {
		RailStatsFragment fragment = new RailStatsFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_RAIL_STATS, railStats);
		args.putSerializable(ARG_EVENT, event);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_railstats, container, false);
		lastUpdate = (TextView) view.findViewById(R.id.lastUpdate);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		show((RailStats) getArguments().getSerializable(ARG_RAIL_STATS));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_reload) {
			// The event stored in the arguments is the task's only input; its result comes back
			// through onRailStatsReceived.
			new RailStatsTask(getActivity(), getFragmentManager(), this).execute((TLEvent) getArguments().getSerializable(ARG_EVENT));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRailStatsReceived(RailStats railStats) {
		// Stored even when the view is gone, so the next onActivityCreated shows these stats
		// instead of the ones given to newInstance.
		getArguments().putSerializable(ARG_RAIL_STATS, railStats);
		// The task may finish after the fragment is detached or its view destroyed, and show would
		// then write to views that no longer exist.
		if (isAdded() && getView() != null) {
			show(railStats);
		}
	}

	private void show(RailStats stats) {
		// A null timestamp leaves the line empty; otherwise the date is medium style and the time
		// short style, both in the device locale.
		lastUpdate.setText(stats.timeStamp == null ? "" : getString(R.string.stats_date,
				DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(stats.timeStamp)));
		setListAdapter(new StationAdapter(getActivity(), stats, (TLEvent) getArguments().getSerializable(ARG_EVENT)));
	}

	private static class StationAdapter extends ArrayAdapter<RailStation> {

		private final TLEvent event;

		StationAdapter(Context context, RailStats stats, TLEvent event) {
			// R.id.name gives the base adapter a TextView for each station's default text, which
			// getView then overwrites with the station name.
			super(context, R.layout.railstats_list_item, R.id.name, stats.stations);
			this.event = event;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows are for display only, so none can be selected or clicked.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			RailStation station = getItem(position);
			Context ctx = getContext();

			TextView name = (TextView) view.findViewById(R.id.name);
			name.setText(station.name);
			// A row is bold when its name equals either dlo or alo of the event, ignoring case.
			boolean eventStation = station.name.equalsIgnoreCase(event.dlo) || station.name.equalsIgnoreCase(event.alo);
			name.setTypeface(null, eventStation ? Typeface.BOLD : Typeface.NORMAL);
			((TextView) view.findViewById(R.id.arr_time)).setText(times(ctx, station.arrivalTarget, station.arrival,
					R.string.stats_rail_arrival_target, R.string.stats_rail_arrival));
			((TextView) view.findViewById(R.id.dep_time)).setText(times(ctx, station.departureTarget, station.departure,
					R.string.stats_rail_departure_target, R.string.stats_rail_departure));
			((TextView) view.findViewById(R.id.rail)).setText(TextUtils.isEmpty(station.track) ? "" : ctx.getString(R.string.rail_track) + " " + station.track);
			((TextView) view.findViewById(R.id.status)).setText(station.delay > 0 ? ctx.getString(R.string.status_time, "+" + station.delay)
					: ctx.getString(R.string.status_time_nodelay));
			return view;
		}

		/**
		 * "planned" and, when it differs, "expected" time; empty when the train does not stop for that.
		 */
		private static String times(Context ctx, String target, String actual, int targetRes, int actualRes) {
			// Example: target "10:05" and actual "10:12" give both strings joined by one space; an
			// actual equal to the target gives only the planned string; an empty target with
			// actual "10:12" gives only the expected string; both empty give "".
			String text = TextUtils.isEmpty(target) ? "" : ctx.getString(targetRes, target);
			if (!TextUtils.isEmpty(actual) && !actual.equals(target)) {
				text += (text.isEmpty() ? "" : " ") + ctx.getString(actualRes, actual);
			}
			return text;
		}
	}
}
