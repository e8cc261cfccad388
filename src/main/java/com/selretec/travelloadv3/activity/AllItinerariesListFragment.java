/*
 * Lists the user's named trips in two titled sections, current and future trips first and past
 * trips after them. onActivityCreated installs an empty adapter, turns on multi-choice selection
 * and starts load. load reads the list through getNamedItineraryListCache in a background task and
 * then replaces the adapter with a new RangeAdapter, which sorts and groups the trips. A long
 * press starts SelectionModeListener, which uses getCheckedRanges to turn the list's checked
 * positions back into trips for edit, share or delete. A delete triggers a forced reload.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.model.TLTripNamedRange;
import com.selretec.travelloadv3.task.ShareTripdataTask;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.XmlCacheListener;
import com.selretec.travelloadv3.utils.cache.SingleFileCache;
import com.selretec.travelloadv3.views.SectionItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * All named trips of the user, current and future ones first, then past ones. A tap opens the trip;
 * a long press selects trips to edit, share or delete.
 */
public class AllItinerariesListFragment extends ListFragment {

	public static AllItinerariesListFragment newInstance() {
		return new AllItinerariesListFragment();
	}

	/**
	 * Cache of the list downloaded from the server. It is cleaned up whenever a trip is added,
	 * changed or deleted, so the next open downloads it again.
	 */
	public static SingleFileCache getNamedItineraryListCache() {
		// Each call builds a new SingleFileCache object over the same file name, so this list and
		// any code that cleans the cache up reach the same file through that name.
		return new SingleFileCache("named-itineraries.xml");
	}

	/**
	 * The list reply: a root holding a "tns" element with one entry per trip (attributes tid, nam,
	 * sta, end), the same form as the "tns" element of an itinerary.
	 */
	@Root(strict = false)
	public static class NamedRangeList {
		/**
		 * With required = false a reply without a tns element still parses, and the field keeps
		 * the empty list set here, so the adapter gets an empty list rather than null.
		 */
		@ElementList(required = false)
		public List<TLTripNamedRange> tns = new ArrayList<TLTripNamedRange>();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setEmptyText(getString(R.string.no_entry));
		// Shown empty (not as "loading") until the list arrives, also if loading fails.
		setListAdapter(new RangeAdapter(getActivity(), new ArrayList<TLTripNamedRange>()));
		ListView listView = getListView();
		// CHOICE_MODE_MULTIPLE_MODAL starts the action mode of SelectionModeListener on a long
		// press and keeps it open while at least one row is checked.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new SelectionModeListener());
		// force is false here; only the reload menu entry passes true.
		load(false);
	}

	/**
	 * The activity must implement FragmentCallback or the cast throws; it marks menu_calendar_all
	 * as the current menu entry.
	 */
	@Override
	public void onStart() {
		((FragmentCallback) getActivity()).onMasterFragmentStart(R.id.menu_calendar_all);
		super.onStart();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_reload) {
			load(true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Section title rows return false from isEnabled, so only trip rows are clickable and the
		// cast below holds.
		TLApplication.track("Named_Ranges_Show");
		MainActivity main = (MainActivity) getActivity();
		// The activity first pops back to the current itinerary, and then the chosen trip is
		// loaded there, with force false.
		main.popBackToCurrentItinerary();
		main.onNamedItineraryRequestUpdate((TLTripNamedRange) l.getItemAtPosition(position), false);
	}

	private void load(final boolean force) {
		new SimpleAsyncTask<Void, Void, List<TLTripNamedRange>>(this, true) {
			@Override
			protected List<TLTripNamedRange> doInBackground() throws Exception {
				String url = URLUtils.getNamedItinerariesUrl();
				// The listener checks and parses a download before it replaces the cached list.
				XmlCacheListener<NamedRangeList> listener = new XmlCacheListener<NamedRangeList>(url, NamedRangeList.class, false);
				// force is handed to loadString. getResult turns the returned text into a
				// NamedRangeList, and only its tns list of trips is kept.
				return listener.getResult(getNamedItineraryListCache().loadString(url, force, listener)).tns;
			}

			@Override
			protected void onPostExecute(List<TLTripNamedRange> result, Fragment fragment, Activity activity) {
				// A new adapter is built rather than the old one being updated, so the sections
				// are grouped and sorted again from scratch. The activity handed in by
				// SimpleAsyncTask serves as its context.
				setListAdapter(new RangeAdapter(activity, result));
			}
		}.execute();
	}

	private List<TLTripNamedRange> getCheckedRanges() {
		List<TLTripNamedRange> ranges = new ArrayList<TLTripNamedRange>();
		// getCheckedItemPositions can also hold positions that were checked and then unchecked
		// with the value false, so only entries whose value is true count.
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		for (int i = 0; i < checked.size(); i++) {
			if (checked.valueAt(i)) {
				// keyAt gives an adapter position, which counts the section title rows as well.
				// The trip is therefore taken from the adapter, not from an index into the
				// downloaded list.
				ranges.add((TLTripNamedRange) getListAdapter().getItem(checked.keyAt(i)));
			}
		}
		return ranges;
	}

	private class SelectionModeListener implements AbsListView.MultiChoiceModeListener {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.menu_all_named_ranges_contextual, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Edit and share work on a single trip.
			boolean single = getListView().getCheckedItemCount() == 1;
			for (int id : new int[] { R.id.action_edit, R.id.action_share }) {
				MenuItem item = menu.findItem(id);
				if (item != null) {
					item.setVisible(single);
				}
			}
			return true;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			// The title is the number of checked rows; with three rows checked it reads "3".
			mode.setTitle(String.valueOf(getListView().getCheckedItemCount()));
			mode.invalidate();
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			// Edit and share use ranges.get(0). onPrepareActionMode shows those items only when
			// exactly one row is checked.
			List<TLTripNamedRange> ranges = getCheckedRanges();
			switch (item.getItemId()) {
				case R.id.action_edit:
					((MainActivity) getActivity()).openAddNamedItineraryFragment(ranges.get(0));
					break;
				case R.id.action_share:
					new ShareTripdataTask(AllItinerariesListFragment.this, new ShareTripdataTask.ShareParams(ranges.get(0).tid)).execute();
					break;
				case R.id.action_delete:
					// Once the deletion is done, the runnable reloads the list with force true.
					ItineraryListFragment.showDeleteNamedItineraryDialog(AllItinerariesListFragment.this, ranges, false, new Runnable() {
						@Override
						public void run() {
							load(true);
						}
					});
					break;
				default:
					return false;
			}
			// The selection ends right after any of the three actions is started. The delete
			// dialog has already been given its own list of ranges.
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}
	}

	/**
	 * Section titles (Strings) and trips (TLTripNamedRange) in display order.
	 */
	private static class RangeAdapter extends BaseAdapter {

		/**
		 * Rows are mixed: String rows are section titles and TLTripNamedRange rows are trips.
		 * getItemViewType, isEnabled and getView tell them apart by type.
		 */
		private final List<Object> rows = new ArrayList<Object>();
		private final LayoutInflater inflater;
		private final DateFormat dateFormat;

		RangeAdapter(Context context, List<TLTripNamedRange> ranges) {
			inflater = LayoutInflater.from(context);
			dateFormat = android.text.format.DateFormat.getDateFormat(context);
			List<TLTripNamedRange> current = new ArrayList<TLTripNamedRange>();
			List<TLTripNamedRange> past = new ArrayList<TLTripNamedRange>();
			for (TLTripNamedRange range : ranges) {
				(range.isFuture() ? current : past).add(range);
			}
			// Current trips from the nearest on, past trips from the latest back (dates are yyyy-MM-dd).
			Comparator<TLTripNamedRange> byStart = new Comparator<TLTripNamedRange>() {
				@Override
				public int compare(TLTripNamedRange a, TLTripNamedRange b) {
					// This compares the sta strings as text. In yyyy-MM-dd form the fields are
					// zero-padded, so text order equals date order (month 03 sorts before month
					// 10).
					return a.sta.compareTo(b.sta);
				}
			};
			Collections.sort(current, byStart);
			// The reversed comparator puts the most recent past trip at the top of the past
			// section.
			Collections.sort(past, Collections.reverseOrder(byStart));
			addSection(context.getString(R.string.itin_named_current), current);
			addSection(context.getString(R.string.itin_named_past), past);
		}

		private void addSection(String title, List<TLTripNamedRange> ranges) {
			// An empty group adds no title either. With no trips at all the adapter has no rows,
			// and the list shows the no_entry empty text.
			if (!ranges.isEmpty()) {
				rows.add(title);
				rows.addAll(ranges);
			}
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types make ListView recycle title views and trip views separately, so a
			// convertView given to getView always matches the kind of its row.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return rows.get(position) instanceof String ? 0 : 1;
		}

		@Override
		public boolean isEnabled(int position) {
			return getItemViewType(position) == 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object row = rows.get(position);
			if (row instanceof String) {
				return new SectionItem((String) row, null).getView(inflater, convertView, parent);
			}
			TLTripNamedRange range = (TLTripNamedRange) row;
			View view = convertView != null ? convertView : inflater.inflate(R.layout.item_all_itineraries_list, parent, false);
			((TextView) view.findViewById(R.id.name)).setText(range.nam);
			String dates = dateFormat.format(range.getStartDate());
			// When sta and end are the same string the trip lasts one day, and only one date is
			// shown.
			if (!range.sta.equals(range.end)) {
				dates += " - " + dateFormat.format(range.getEndDate());
			}
			((TextView) view.findViewById(R.id.time)).setText(dates);
			return view;
		}
	}
}
