package com.selretec.travelloadv3.map;

import com.selretec.travelloadv3.model.transit.JSONDistance;
import com.selretec.travelloadv3.model.transit.JSONDuration;
import com.selretec.travelloadv3.model.transit.JSONStep;
import com.selretec.travelloadv3.model.transit.JSONTime;

import java.util.ArrayList;

/**
 * One found direction, a driving/walking route or a transit connection, as the search result
 * list shows it.
 */
public interface JSONDirection {

	/** null when the service gave no times. */
	JSONTime getArrivalTime();

	JSONTime getDepartureTime();

	JSONDistance getDistance();

	JSONDuration getDuration();

	/** The steps in order; the parser adds to this list. */
	ArrayList<JSONStep> getSteps();

	String getStartAddress();

	String getEndAddress();

	String getCopyrights();
}
