/*
 * Models one route leg as the transit parser fills it in: times, distance, duration, endpoints,
 * addresses and an ordered list of steps, all exposed through the JSONDirection getters. It is
 * Parcelable, writing its fields into a Parcel and rebuilding them in the same order through the
 * private Parcel constructor that CREATOR calls.
 */
package com.selretec.travelloadv3.model.transit;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelloadv3.map.JSONDirection;

import java.util.ArrayList;
import java.util.Arrays;

public class JSONTransit implements JSONDirection, Parcelable {
	public JSONTime arrivalTime;
	public JSONTime departureTime;
	public JSONDistance distance;
	public JSONDuration duration;
	/**
	 * departure and arrival hold filtered addresses with the walking prefixes removed, while
	 * startAddress and endAddress keep the raw text.
	 */
	public String departure;
	public String arrival;
	public LatLng departureLocation;
	public LatLng arrivalLocation;
	public String copyrights;

	public String startAddress;
	public String endAddress;
	/**
	 * The parser increments this stored count for each transit step it adds. The numberOfTransits
	 * method instead counts the steps present at the time of the call.
	 */
	public int numberOfTransits;

	/**
	 * Steps are kept in the order they were added. The constructor sets this to an empty list, and
	 * writeToParcel depends on it not being null.
	 */
	public ArrayList<JSONStep> steps;

	@Override
	public ArrayList<JSONStep> getSteps() {
		return steps;
	}

	@Override
	public JSONTime getArrivalTime() {
		return arrivalTime;
	}

	@Override
	public JSONTime getDepartureTime() {
		return departureTime;
	}

	@Override
	public JSONDistance getDistance() {
		return distance;
	}

	@Override
	public JSONDuration getDuration() {
		return duration;
	}

	@Override
	public String getStartAddress() {
		return startAddress;
	}

	@Override
	public String getEndAddress() {
		return endAddress;
	}

	@Override
	public String getCopyrights() {
		return copyrights;
	}

	/**
	 * Returns the number of transits (busses ...)
	 * inside this transit
	 */
	public int numberOfTransits() {
		// This walks the current steps and counts only JSONTransitStep instances. Walking and
		// driving steps are skipped, so three steps with one of them transit gives 1.
		int number = 0;

		for (JSONStep step : steps) {
			if (step instanceof JSONTransitStep) {
				number++;
			}
		}

		return number;
	}

	public JSONTransit() {
		// Starting with an empty list lets parseSteps append through getSteps without first
		// checking for null.
		steps = new ArrayList<>();
	}

	@Override
	public String toString() {
		return "JSONTransit [arrivalTime=" + arrivalTime
				+ ", departureTime=" + departureTime + ", distance="
				+ distance + ", duration=" + duration + ", departure="
				+ departure + ", arrival=" + arrival + ", departureLocation="
				+ departureLocation + ", arrivalLocation=" + arrivalLocation
				+ ", steps=" + steps + "]";
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Fields must be written in exactly the order the Parcel constructor reads them.
		// startAddress, endAddress and numberOfTransits are written last, after copyrights.
		dest.writeParcelable(arrivalTime, flags);
		dest.writeParcelable(departureTime, flags);
		dest.writeParcelable(distance, flags);
		dest.writeParcelable(duration, flags);
		dest.writeString(departure);
		dest.writeString(arrival);
		dest.writeParcelable(departureLocation, flags);
		dest.writeParcelable(arrivalLocation, flags);
		// The list is turned into a typed array so it can be written as a Parcelable array and
		// rebuilt in order on the reading side.
		dest.writeParcelableArray(steps.toArray(new JSONStep[steps.size()]), flags);
		dest.writeString(copyrights);
		dest.writeString(startAddress);
		dest.writeString(endAddress);
		dest.writeInt(numberOfTransits);
	}

	public static final Creator<JSONTransit> CREATOR = new Creator<JSONTransit>() {
		@Override
		public JSONTransit createFromParcel(Parcel source)
		{
			return new JSONTransit(source);
		}

		@Override
		public JSONTransit[] newArray(int size)
		{
			return new JSONTransit[size];
		}

	};

	private JSONTransit(Parcel source) {
		arrivalTime = source.readParcelable(JSONTime.class.getClassLoader());
		departureTime = source.readParcelable(JSONTime.class.getClassLoader());
		distance = source.readParcelable(JSONDistance.class.getClassLoader());
		duration = source.readParcelable(JSONDuration.class.getClassLoader());
		departure = source.readString();
		arrival = source.readString();
		departureLocation = source.readParcelable(LatLng.class.getClassLoader());
		arrivalLocation = source.readParcelable(LatLng.class.getClassLoader());
		// readParcelableArray returns a Parcelable[], so copy it into a JSONStep[]
		Parcelable[] parcelSteps = source.readParcelableArray(JSONStep.class.getClassLoader());
		// Arrays.copyOf with JSONStep[].class builds a correctly typed array, and it would throw
		// ArrayStoreException if any element were not a JSONStep. The copy is wrapped in a new
		// ArrayList, so the result can still grow.
		steps = new ArrayList<>(Arrays.asList(Arrays.copyOf(parcelSteps, parcelSteps.length, JSONStep[].class)));
		copyrights = source.readString();
		startAddress = source.readString();
		endAddress = source.readString();
		// The count is read back as stored, not recomputed from the steps.
		numberOfTransits = source.readInt();
	}
}
