// Stand-in for the Google Maps SDK renderer (com.google.android.gms.maps): a line kept as a
// plain object by its GoogleMap; nothing is drawn.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * A line on a map, made by {@link GoogleMap#addPolyline(PolylineOptions)}.
 */
public final class Polyline {
}
