// Stand-in for the Google Maps SDK renderer (com.google.android.gms.maps): an icon is kept as
// its drawable resource id.
package com.google.android.gms.maps.model;

/**
 * A marker icon, made by {@link BitmapDescriptorFactory}.
 */
public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	/** The drawable resource the icon was made from. */
	public int getResourceId() {
		return resourceId;
	}
}
