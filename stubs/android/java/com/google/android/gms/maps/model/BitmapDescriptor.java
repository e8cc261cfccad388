// Stand-in for the Google Maps SDK renderer (com.google.android.gms.maps): icons are not drawn.
package com.google.android.gms.maps.model;

/**
 * A marker icon, made by {@link BitmapDescriptorFactory}.
 */
public final class BitmapDescriptor {
}
