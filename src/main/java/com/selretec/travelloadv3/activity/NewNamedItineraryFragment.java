package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.TLTripNamedRange;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.DatePickerFragment;

import java.util.Calendar;

import org.w3c.dom.Node;

/**
 * Creates a named trip (a date range with a name) or changes an existing one. The duration in days
 * can be set with -/+; a new start date keeps the duration. After saving, the trip is opened.
 */
public class NewNamedItineraryFragment extends Fragment {

	private static final String ARG_RANGE = "range";

	/** The trip being changed, or null for a new one. */
	private TLTripNamedRange range;
	private String name = "";
	private final Calendar start = Calendar.getInstance();
	private final Calendar end = Calendar.getInstance();

	private EditText nameView;
	private TextView startText;
	private TextView endText;
	private TextView durationText;

	/**
	 * @param range the trip to change, or null to add a new one
	 */
	public static NewNamedItineraryFragment newInstance(TLTripNamedRange range) {
		NewNamedItineraryFragment fragment = new NewNamedItineraryFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_RANGE, range);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		range = (TLTripNamedRange) getArguments().getSerializable(ARG_RANGE);
		if (range != null) {
			name = range.nam;
			start.setTime(range.getStartDate());
			end.setTime(range.getEndDate());
		} else {
			end.add(Calendar.DATE, 6);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_named_itinerary_new, container, false);
		nameView = (EditText) view.findViewById(R.id.name);
		nameView.setText(name);
		startText = (TextView) view.findViewById(R.id.start_date_button_text);
		endText = (TextView) view.findViewById(R.id.end_date_button_text);
		durationText = (TextView) view.findViewById(R.id.days_duration);

		view.findViewById(R.id.start_date_button_container).setOnClickListener(new DateClickListener(start));
		view.findViewById(R.id.end_date_button_container).setOnClickListener(new DateClickListener(end));
		view.findViewById(R.id.days_minus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getDuration() > 1) {
					end.add(Calendar.DATE, -1);
					updateViews();
				}
			}
		});
		view.findViewById(R.id.days_plus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				end.add(Calendar.DATE, 1);
				updateViews();
			}
		});

		Button save = (Button) view.findViewById(R.id.button_add);
		save.setText(range == null ? R.string.itin_named_add_button : R.string.itin_named_add_button_change);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		updateViews();
		return view;
	}

	@Override
	public void onDestroyView() {
		// The view is rebuilt when the user comes back from the date picker.
		name = nameView.getText().toString();
		nameView = null;
		super.onDestroyView();
	}

	/** Days of the trip, counting the first and the last day. */
	private int getDuration() {
		return (int) DateUtils.daysBetweenDays(start.getTime(), end.getTime()) + 1;
	}

	private void updateViews() {
		if (nameView != null) {
			startText.setText(DateUtils.getWeekdayDateString(start.getTime()));
			endText.setText(DateUtils.getWeekdayDateString(end.getTime()));
			durationText.setText(getDuration() + " " + getString(R.string.days));
		}
	}

	private void save() {
		Utils.hideKeyboard(getActivity(), nameView);
		name = nameView.getText().toString().trim();
		if (name.isEmpty()) {
			nameView.setError(getString(R.string.newEvent_fillout));
			return;
		}
		final TLTripNamedRange saved = new TLTripNamedRange();
		saved.tid = range != null ? range.tid : null;
		saved.nam = name;
		saved.sta = DateUtils.getStringFromDate(start.getTime());
		saved.end = DateUtils.getStringFromDate(end.getTime());

		new SimpleAsyncTask<Void, Void, String>(this, true) {
			@Override
			protected String doInBackground() throws Exception {
				String url = URLUtils.getNamedItinerarySaveUrl(saved.tid, saved.nam, saved.sta, saved.end);
				String xml = HttpUtils.doHttpGet(url);
				ErrorUtils.checkXMLError(xml, url);
				// A new trip gets its id from the reply, e.g. <ok tid="..."/>.
				Node tid = Utils.getXmlDocument(xml).getDocumentElement().getAttributes().getNamedItem("tid");
				// The future itinerary lists the named trips, so it is reloaded before the trip opens.
				TLItinerary.getFutureItinerary(true, null);
				return tid != null ? tid.getNodeValue() : saved.tid;
			}

			@Override
			protected void onPostExecute(String tid, Fragment fragment, Activity activity) {
				TLApplication.track("Add_Named_Ranges");
				AllItinerariesListFragment.getNamedItineraryListCache().cleanup();
				MainActivity main = (MainActivity) activity;
				main.popBackToCurrentItinerary();
				if (tid != null) {
					saved.tid = tid;
					main.onNamedItineraryRequestUpdate(saved, true);
				} else {
					main.onFutureItineraryRequestUpdate(true, false);
				}
			}
		}.execute();
	}

	/**
	 * Opens the date picker for the start or the end. A new start keeps the duration; an end before
	 * the start moves the start to it.
	 */
	private class DateClickListener implements View.OnClickListener {

		private final Calendar date;

		DateClickListener(Calendar date) {
			this.date = date;
		}

		@Override
		public void onClick(View v) {
			((MainActivity) getActivity()).showDatePicker(date, new DatePickerFragment.OnDateChangeListener() {
				@Override
				public void onSelectedDayChange(int y, int m, int d) {
					int duration = getDuration();
					date.set(y, m, d);
					if (date == start) {
						end.setTime(start.getTime());
						end.add(Calendar.DATE, duration - 1);
					} else if (end.before(start)) {
						start.setTime(end.getTime());
					}
					updateViews();
				}
			});
		}
	}
}
