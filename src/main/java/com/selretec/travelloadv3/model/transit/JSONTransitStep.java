/*
 * Adds stop names, scheduled times and the vehicle to a directions step; its parcel carries these
 * after the superclass fields.
 */
package com.selretec.travelloadv3.model.transit;

import android.os.Parcel;

/**
 * A transit step: stop names, scheduled times and the vehicle.
 */
public class JSONTransitStep extends JSONStep {

	private static final long serialVersionUID = 2731560905838428712L;

	public String departure;
	public String arrival;
	/**
	 * Transient with no writeObject here, so only a parcel keeps these three; Java serialization
	 * leaves them null.
	 */
	public transient JSONTime departureTime;
	public transient JSONTime arrivalTime;
	public transient JSONVehicle vehicle;

	public JSONTransitStep() {
		// Overrides the WALKING default set by the superclass field initializer.
		mode = TravelMode.TRANSIT;
	}

	private JSONTransitStep(Parcel in) {
		// Must run first because writeToParcel writes the superclass fields before this class's
		// own.
		super(in);
		departure = in.readString();
		arrival = in.readString();
		departureTime = in.readParcelable(JSONTime.class.getClassLoader());
		arrivalTime = in.readParcelable(JSONTime.class.getClassLoader());
		vehicle = in.readParcelable(JSONVehicle.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(departure);
		dest.writeString(arrival);
		dest.writeParcelable(departureTime, flags);
		dest.writeParcelable(arrivalTime, flags);
		dest.writeParcelable(vehicle, flags);
	}

	/**
	 * Its own CREATOR, so unparceling builds a JSONTransitStep rather than a plain JSONStep.
	 */
	public static final Creator<JSONTransitStep> CREATOR = new Creator<JSONTransitStep>() {
		@Override
		public JSONTransitStep createFromParcel(Parcel source) {
			return new JSONTransitStep(source);
		}

		@Override
		public JSONTransitStep[] newArray(int size) {
			return new JSONTransitStep[size];
		}
	};
}
