// Stand-in for the Google Maps SDK renderer (com.google.android.gms.maps): plain options.
package com.google.android.gms.maps;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * Where a street view panorama opens.
 */
public final class StreetViewPanoramaOptions implements Parcelable {

	private LatLng position;

	public StreetViewPanoramaOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(position, flags);
	}

	public static final Parcelable.Creator<StreetViewPanoramaOptions> CREATOR =
			new Parcelable.Creator<StreetViewPanoramaOptions>() {
		@Override
		public StreetViewPanoramaOptions createFromParcel(Parcel in) {
			return new StreetViewPanoramaOptions().position(
					(LatLng) in.readParcelable(LatLng.class.getClassLoader()));
		}

		@Override
		public StreetViewPanoramaOptions[] newArray(int size) {
			return new StreetViewPanoramaOptions[size];
		}
	};
}
