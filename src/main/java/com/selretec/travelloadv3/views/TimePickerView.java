package com.selretec.travelloadv3.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selretec.travelload.R;

import java.util.Locale;

/**
 * Picks a time of day from a grid of the 24 hours and a grid of minutes in steps of
 * {@link #MINUTE_STEP}. The cells have the ids h0..h23 and m0..m55.
 */
public class TimePickerView extends LinearLayout {

	public static final int MINUTE_STEP = 5;

	private final TextView[] hourCells = new TextView[24];
	private final TextView[] minuteCells = new TextView[60 / MINUTE_STEP];
	private int hour;
	private int minute;

	public TimePickerView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		addView(buildTable(R.id.table_hour, hourCells, 6, "h", 1));
		View gap = new View(context);
		addView(gap, new LayoutParams(LayoutParams.MATCH_PARENT, dp(8)));
		addView(buildTable(R.id.table_minute, minuteCells, 4, "m", MINUTE_STEP));
		setTime(0, 0);
	}

	private TableLayout buildTable(int id, TextView[] cells, int columns, final String prefix, final int step) {
		TableLayout table = new TableLayout(getContext());
		table.setId(id);
		table.setStretchAllColumns(true);
		TableRow row = null;
		for (int i = 0; i < cells.length; i++) {
			if (i % columns == 0) {
				row = new TableRow(getContext());
				table.addView(row);
			}
			final int value = i * step;
			TextView cell = new TextView(getContext());
			cell.setId(getResources().getIdentifier(prefix + value, "id", getContext().getPackageName()));
			cell.setText(prefix.equals("h") ? String.valueOf(value) : String.format(Locale.US, ":%02d", value));
			cell.setGravity(Gravity.CENTER);
			cell.setPadding(dp(4), dp(10), dp(4), dp(10));
			cell.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (prefix.equals("h")) {
						setTime(value, minute);
					} else {
						setTime(hour, value);
					}
				}
			});
			cells[i] = cell;
			row.addView(cell);
		}
		return table;
	}

	private int dp(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	/**
	 * Rounds to the nearest minute step. 58 gives 60, which a lenient Calendar turns into the next
	 * hour.
	 */
	public static int getRoundedMinute(int minute) {
		return Math.round(minute / (float) MINUTE_STEP) * MINUTE_STEP;
	}

	/**
	 * Selects the hour and the minute step nearest to minute (at most the last step, so the hour
	 * stays).
	 */
	public void setTime(int hour, int minute) {
		this.hour = hour;
		this.minute = Math.min(getRoundedMinute(minute), 60 - MINUTE_STEP);
		for (int i = 0; i < hourCells.length; i++) {
			select(hourCells[i], i == this.hour);
		}
		for (int i = 0; i < minuteCells.length; i++) {
			select(minuteCells[i], i * MINUTE_STEP == this.minute);
		}
	}

	private void select(TextView cell, boolean selected) {
		cell.setSelected(selected);
		cell.setBackgroundColor(selected ? getResources().getColor(R.color.main) : Color.TRANSPARENT);
		cell.setTextColor(selected ? Color.WHITE : Color.BLACK);
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}
}
