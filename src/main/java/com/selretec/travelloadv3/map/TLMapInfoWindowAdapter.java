/*
 * Supplies a custom info window for map markers. One layout is inflated once in the constructor
 * and reused: each getInfoWindow call refills its badge, title and snippet from the marker being
 * shown and returns the same view. The public resId chooses the badge for every window rendered
 * after it is set, with zero falling back to the default pin.
 */
package com.selretec.travelloadv3.map;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.selretec.travelload.R;

public class TLMapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
{
    private static final String TAG = "travelloadV3.TLMapInfoWindowAdapter";

    private Context context;
    private Fragment fragment;
    private final View window;
    /**
     * Badge drawable for rendered windows; 0 means pin_default. Because it is one shared field, it
     * applies to whichever marker renders next, not to a particular marker.
     */
    public int resId = 0;

    public TLMapInfoWindowAdapter(Context context,Fragment fragment)
    {
        this.context = context;
        this.fragment = fragment;
        // Inflated with no parent, since the map takes the returned view itself; the single
        // instance is refilled for every marker.
        window = LayoutInflater.from(context).inflate(R.layout.map_info_window, null);
    }


    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        render(marker,window);
        return  window;
    }


    private void render(Marker marker,View view)
    {
        if(resId != 0)
        {
            ((ImageView)view.findViewById(R.id.badge)).setImageResource(resId);
        }
        else
        {
            ((ImageView)view.findViewById(R.id.badge)).setImageResource(R.drawable.pin_default);
        }
        TextView title = (TextView)view.findViewById(R.id.title);
        title.setText(marker.getTitle());

        TextView snippet = (TextView) view.findViewById(R.id.snippet);
        snippet.setText(marker.getSnippet());

    }
}
