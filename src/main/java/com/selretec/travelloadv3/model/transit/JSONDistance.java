package com.selretec.travelloadv3.model.transit;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Locale;

/**
 * A directions distance: text for display (e.g. "1.5 km", "300 m") and value in metres.
 */
public class JSONDistance implements Parcelable, Serializable {

	private static final long serialVersionUID = -2304848452226244637L;

	public String text;
	public long value;

	public JSONDistance() {
	}

	public JSONDistance(String text, int value) {
		this.text = text;
		this.value = value;
	}

	/**
	 * The number of the text, e.g. "1.5" of "1.5 km". Without a text it is built from value in
	 * km with one decimal.
	 */
	public String getDistance() {
		int pos = text == null ? -1 : text.trim().lastIndexOf(' ');
		return pos > 0 ? text.trim().substring(0, pos) : String.format(Locale.getDefault(), "%.1f", value / 1000d);
	}

	/**
	 * The unit of the text, e.g. "km" of "1.5 km"; "km" without a text.
	 */
	public String getDistanceMetric() {
		int pos = text == null ? -1 : text.trim().lastIndexOf(' ');
		return pos > 0 ? text.trim().substring(pos + 1) : "km";
	}

	@Override
	public String toString() {
		return "JSONDistance [text=" + text + ", value=" + value + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(text);
		dest.writeLong(value);
	}

	public static final Creator<JSONDistance> CREATOR = new Creator<JSONDistance>() {
		@Override
		public JSONDistance createFromParcel(Parcel source) {
			JSONDistance d = new JSONDistance();
			d.text = source.readString();
			d.value = source.readLong();
			return d;
		}

		@Override
		public JSONDistance[] newArray(int size) {
			return new JSONDistance[size];
		}
	};
}
