package com.selretec.travelloadv3.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.model.Flight;
import com.selretec.travelloadv3.model.FlightPart;
import com.selretec.travelloadv3.model.RailStation;

import java.util.Map;

/**
 * Button of the event details that shows the live status of a flight or train: the delay as text
 * and a green (on time), yellow (small delay or unknown) or red (delayed, cancelled) background.
 * reset() brings back the neutral look for the next event; the text is left to the caller.
 */
public class StatusButton extends Button {

	/**
	 * A train up to this many minutes late shows yellow, later red.
	 */
	private static final int RAIL_SMALL_DELAY = 5;

	private final Drawable neutralBackground;
	private final ColorStateList neutralTextColor;

	public StatusButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		neutralBackground = getBackground();
		neutralTextColor = getTextColors();
	}

	/**
	 * Shows the departure status, or the arrival status once the flight has departed.
	 */
	public void setStatus(Flight flight) {
		FlightPart part = flight.departure;
		if (part == null || "departed".equalsIgnoreCase(part.actual.get("head"))) {
			part = flight.arrival;
		}
		if (part == null) {
			return;
		}
		Map<String, String> actual = part.actual;
		String head = actual.get("head");
		String delay = actual.get("delay");
		int background;
		if ("cancelled".equalsIgnoreCase(head) || "diverted".equalsIgnoreCase(head) || "red".equalsIgnoreCase(actual.get("dStyle"))) {
			background = R.drawable.button_status_red;
		} else if ("green".equalsIgnoreCase(actual.get("dStyle"))) {
			background = R.drawable.button_status_green;
		} else {
			background = R.drawable.button_status_yellow;
		}
		show(background, delay);
	}

	public void setStatus(RailStation station) {
		int background;
		if (station.delay <= 0) {
			background = R.drawable.button_status_green;
		} else if (station.delay <= RAIL_SMALL_DELAY) {
			background = R.drawable.button_status_yellow;
		} else {
			background = R.drawable.button_status_red;
		}
		show(background, station.delay > 0 ? "+" + station.delay : null);
	}

	private void show(int background, String delay) {
		setBackgroundResource(background);
		setTextColor(getResources().getColor(R.color.white));
		if (delay == null || delay.length() == 0) {
			setText(R.string.status_time_nodelay);
		} else {
			setText(getContext().getString(R.string.status_time, delay));
		}
	}

	public void reset() {
		setBackground(neutralBackground);
		setTextColor(neutralTextColor);
	}
}
