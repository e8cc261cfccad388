// Stand-in for the Google Maps SDK renderer (com.google.android.gms.maps): a plain value class.
package com.google.android.gms.maps.model;

/**
 * The panorama shown.
 */
public final class StreetViewPanoramaLocation {
}
