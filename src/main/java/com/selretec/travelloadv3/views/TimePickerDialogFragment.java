/*
 * Shows a TimePickerView in an AlertDialog with OK and cancel buttons. The title resource and a
 * clone of the start Calendar travel in the fragment arguments. The picked hour and minute are
 * saved in onSaveInstanceState and win over the Calendar when the dialog is recreated. On OK, the
 * listener (if set) receives a fresh clone of the Calendar with the picker's hour and minute.
 */
package com.selretec.travelloadv3.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.selretec.travelload.R;

import java.util.Calendar;

/**
 * Dialog with a {@link TimePickerView}. OK hands the listener a new Calendar: the date of the
 * given one with the picked hour and minute. The given Calendar is not changed.
 */
public class TimePickerDialogFragment extends DialogFragment {

	private static final String ARG_TITLE = "title";
	private static final String ARG_CALENDAR = "calendar";
	private static final String STATE_HOUR = "hour";
	private static final String STATE_MINUTE = "minute";

	/**
	 * Told when the user confirms a time.
	 */
	public interface TimePickerDialogListener {
		void onTimeChanged(Calendar cal);
	}

	private TimePickerDialogListener listener;
	private TimePickerView picker;

	public static TimePickerDialogFragment newInstance(int title, Calendar cal) {
		TimePickerDialogFragment fragment = new TimePickerDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_TITLE, title);
		// Cloned so that later changes the caller makes to its Calendar do not reach the dialog.
		args.putSerializable(ARG_CALENDAR, (Calendar) cal.clone());
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The listener is not kept when the dialog is recreated.
	 */
	public void setListener(TimePickerDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Calendar cal = (Calendar) getArguments().getSerializable(ARG_CALENDAR);
		picker = new TimePickerView(getActivity());
		if (savedInstanceState != null) {
			picker.setTime(savedInstanceState.getInt(STATE_HOUR), savedInstanceState.getInt(STATE_MINUTE));
		} else {
			// The picker rounds the minute to its step and caps it at the last step, e.g. 10:58
			// shows 10:55.
			picker.setTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getInt(ARG_TITLE))
				.setView(picker)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cloned so the Calendar in the arguments keeps its time and the listener
						// gets its own object.
						Calendar result = (Calendar) cal.clone();
						result.set(Calendar.HOUR_OF_DAY, picker.getHour());
						result.set(Calendar.MINUTE, picker.getMinute());
						if (listener != null) {
							listener.onTimeChanged(result);
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// picker is null if state is saved before onCreateDialog ran. Then nothing is stored, and
		// the Calendar supplies the time next time.
		if (picker != null) {
			outState.putInt(STATE_HOUR, picker.getHour());
			outState.putInt(STATE_MINUTE, picker.getMinute());
		}
	}
}
