/*
 * Holds one directions duration and lets it travel between Android components as a Parcelable or
 * through Java serialization.
 */
package com.selretec.travelloadv3.model.transit;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A directions duration: text for display and value in seconds.
 */
public class JSONDuration implements Parcelable, Serializable {

	private static final long serialVersionUID = 6063364569407736419L;

	public String text;
	public long value;

	public JSONDuration() {
	}

	/**
	 * The int value is widened to the long field.
	 */
	public JSONDuration(String text, int value) {
		this.text = text;
		this.value = value;
	}

	@Override
	public String toString() {
		return "JSONDuration [text=" + text + ", value=" + value + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel reads text then value, so this write order must stay in step with it.
		dest.writeString(text);
		dest.writeLong(value);
	}

	public static final Creator<JSONDuration> CREATOR = new Creator<JSONDuration>() {
		@Override
		public JSONDuration createFromParcel(Parcel source) {
			// Built through the empty constructor, then filled field by field in write order.
			JSONDuration d = new JSONDuration();
			d.text = source.readString();
			d.value = source.readLong();
			return d;
		}

		@Override
		public JSONDuration[] newArray(int size) {
			return new JSONDuration[size];
		}
	};
}
