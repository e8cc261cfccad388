/*
 * Shows the help screen built by HelpLayout and routes its button clicks, reported through
 * HelpOverlayCallback, to the hosting MainActivity. An arrow overlay is placed into an activity
 * container chosen by dual-pane mode. It is detached in onStop and reattached to the same parent
 * in onStart, so it is shown only while the fragment is started. The hide-close-button argument
 * decides whether the close view is hidden and how back presses are handled.
 */
package com.selretec.travelloadv3.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.HelpLayout;

public class HelpFragment extends Fragment implements HelpLayout.HelpOverlayCallback, OnBackPressedListener {
    private final static String TAG = "travelloadV3.HelpFragment";
    /**
     * getArguments must be set, because onViewCreated and onBackPressed read this key without a
     * null check.
     */
    public final static String EXTRA_HIDE_CLOSE_BUTTON = "extra_hideclose";

    private View helpArrowOverlay;
    /**
     * Holds the parent the overlay was removed from in the last onStop, until the next onStart
     * reattaches it.
     */
    private ViewGroup helpArrowParent;

    public HelpFragment() {

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        HelpLayout helpLayout = new HelpLayout(getActivity());
        helpLayout.setCallback(this);
        return helpLayout;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // The overlay is inflated without a parent, so it is attached only if the chosen container
        // exists in the activity.
        helpArrowOverlay = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.help_arrow_overlay, null);
        ViewGroup viewGroup;
        if (Utils.isDualPane()) {
            viewGroup = (ViewGroup) getActivity().findViewById(R.id.slave_map_fragment_container);
        } else {
            viewGroup = (ViewGroup) getActivity().findViewById(R.id.helpRelativeLayout);
        }
        if (viewGroup != null) {
            viewGroup.addView(helpArrowOverlay);
            ImageView arrow = (ImageView) viewGroup.findViewById(R.id.plusArrowImage);
            // In dual pane the arrow gets 80dp of right padding and 5 raw pixels of top padding;
            // in single pane it gets only 5dp of top padding.
            if(Utils.isDualPane()) {
                arrow.setPadding(0, 5, (int) Utils.dipToPx(80), 0);
            }else{
                arrow.setPadding(0, (int) Utils.dipToPx(5), 0, 0);
            }
        }
        view.findViewById(R.id.mailTextView).setOnClickListener(new Utils.OnForwardMailClickListener(this));

        if (getArguments().getBoolean(EXTRA_HIDE_CLOSE_BUTTON)) {
            getActivity().findViewById(R.id.textView9).setVisibility(View.GONE);
        }

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        // The overlay is reattached only when a parent was remembered and it is not already
        // attached, so the first start, where onViewCreated has just added it, does nothing. The
        // host activity must implement FragmentCallback.
        if (helpArrowOverlay != null && helpArrowParent != null && helpArrowOverlay.getParent() == null) {
            helpArrowParent.addView(helpArrowOverlay);
        }
        helpArrowParent = null;
        ((FragmentCallback) getActivity()).onMasterFragmentStart(R.id.menu_help);
        super.onStart();
    }

    @Override
    public void onStop() {
        //remove the overlay view from the activity
        if (helpArrowOverlay != null) {
            ViewGroup parent = (ViewGroup) helpArrowOverlay.getParent();
            if (parent != null) {
                parent.removeView(helpArrowOverlay);
            }
            helpArrowParent = parent;
        }
        super.onStop();
    }

    @Override
    public void onHelpButtonClick(int viewId) {
        // Every handled id requires the host to be a MainActivity; the close view also records
        // that the help screen was dismissed before opening the itinerary list.
        switch (viewId) {
            case R.id.button1:
                ((MainActivity) getActivity()).openPreferences();
                break;
            case R.id.textView9:
                User.getInstance().setHelpScreenDismissed();
                ((MainActivity) getActivity()).openItinerayList();
                break;
            case R.id.button2:
                ((MainActivity) getActivity()).showPremium();
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        //exit only while the close button is shown and the help screen was never dismissed
        if (getArguments().getBoolean(EXTRA_HIDE_CLOSE_BUTTON) || User.getInstance().didDismissHelpScreen()) {
            // Returning false leaves the back press to default handling; otherwise the activity
            // exits and true marks the press as handled.
            return false;
        } else {
            ((MainActivity) getActivity()).onBackPressedExit();
        }
        return true;
    }
}
