/*
 * Shows the mail-forwarding help text and makes its email view start the forward action through
 * Utils.OnForwardMailClickListener.
 */
package com.selretec.travelloadv3.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.utils.Utils;

public class HelpForwardMailFragment extends Fragment {

    public HelpForwardMailFragment() {

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_help_forward_mail, null);
        // The id comes from the Google Play services R class, so the layout must declare that same
        // id for this lookup to find the view.
        View textViewForwardMail = root.findViewById(com.google.android.gms.R.id.email);
        textViewForwardMail.setOnClickListener(new Utils.OnForwardMailClickListener(this));
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
