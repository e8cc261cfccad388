package com.selretec.travelloadv3.model.transit;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * One step of a directions leg: a walk or drive; transit steps are {@link JSONTransitStep}s.
 * polyline is the encoded line of the step, htmlInstructions the raw instruction text and summary
 * that text without the walking prefix.
 */
public class JSONStep implements Parcelable, Serializable {

	private static final long serialVersionUID = -5301286592938045346L;

	/**
	 * Travel modes, named by the directions service's travel_mode value.
	 */
	public enum TravelMode {
		TRANSIT("TRANSIT"), WALKING("WALKING"), DRIVING("DRIVING");

		public final String googleType;

		TravelMode(String googleType) {
			this.googleType = googleType;
		}
	}

	/** Walking unless set otherwise. */
	public TravelMode mode = TravelMode.WALKING;
	public JSONDistance distance;
	public JSONDuration duration;
	public transient LatLng departureLocation;
	public transient LatLng arrivalLocation;
	public String summary;
	public String polyline;
	public String htmlInstructions;

	public JSONStep() {
	}

	/** Reads the fields in the order {@link #writeToParcel} writes them. */
	protected JSONStep(Parcel in) {
		mode = TravelMode.valueOf(in.readString());
		distance = in.readParcelable(JSONDistance.class.getClassLoader());
		duration = in.readParcelable(JSONDuration.class.getClassLoader());
		departureLocation = in.readParcelable(LatLng.class.getClassLoader());
		arrivalLocation = in.readParcelable(LatLng.class.getClassLoader());
		summary = in.readString();
		polyline = in.readString();
		htmlInstructions = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mode.name());
		dest.writeParcelable(distance, flags);
		dest.writeParcelable(duration, flags);
		dest.writeParcelable(departureLocation, flags);
		dest.writeParcelable(arrivalLocation, flags);
		dest.writeString(summary);
		dest.writeString(polyline);
		dest.writeString(htmlInstructions);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<JSONStep> CREATOR = new Creator<JSONStep>() {
		@Override
		public JSONStep createFromParcel(Parcel source) {
			return new JSONStep(source);
		}

		@Override
		public JSONStep[] newArray(int size) {
			return new JSONStep[size];
		}
	};

	/** LatLng is not Serializable: the locations are written as coordinates, NaN for none. */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		for (LatLng l : new LatLng[] { departureLocation, arrivalLocation }) {
			out.writeDouble(l == null ? Double.NaN : l.latitude);
			out.writeDouble(l == null ? Double.NaN : l.longitude);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		departureLocation = readLatLng(in);
		arrivalLocation = readLatLng(in);
	}

	private static LatLng readLatLng(ObjectInputStream in) throws IOException {
		double lat = in.readDouble();
		double lon = in.readDouble();
		return Double.isNaN(lat) ? null : new LatLng(lat, lon);
	}

	@Override
	public String toString() {
		return "JSONStep [mode=" + mode + ", distance=" + distance + ", duration=" + duration + ", summary=" + summary + "]";
	}
}
