/*
 * Dialog that turns push reminders on or off at fixed lead times: 30, 60 and 120 minutes, plus
 * 1440 and 2880 minutes (24 and 48 hours). The reminder type comes from the fragment arguments and
 * decides which labels are shown; the current states are read from PushManager when the view is
 * built, and every toggle writes the full set of checked lead times back to PushManager.
 */
package com.selretec.travelloadv3.preference;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.model.TLCalendar;
import com.selretec.travelloadv3.model.TLItinerary;

import java.util.ArrayList;

/**
 * A dialog to choose the reminder times for push notifications
 */
public class ReminderFragment extends DialogFragment implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "travelloadV3.ReminderFragment";

    private static final String ARGS_TYPE = "type";

    private Switch switch30;
    private Switch switch1;
    private Switch switch2;
    private Switch switch24;
    private Switch switch48;
    private PushManager.ReminderType type;
    private TLCalendar cal;

    /**
     * The type is stored by its enum name so it survives fragment recreation and is restored with
     * valueOf in onCreate.
     */
    public static ReminderFragment newInstance(PushManager.ReminderType type) {
        ReminderFragment fragment = new ReminderFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_TYPE, type.name());
        fragment.setArguments(args);
        return fragment;
    }

    public ReminderFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default to flight reminders
        type = PushManager.ReminderType.FLIGHT;
        cal = TLItinerary.getFutureItinerary().cal;
        // Without the argument the dialog keeps the FLIGHT default.
        if (getArguments().containsKey(ARGS_TYPE)) {
            type = PushManager.ReminderType.valueOf(getArguments().getString(ARGS_TYPE));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(type.resid);
        View view = inflater.inflate(R.layout.fragment_reminder, container, false);

        // The fields are named by lead time, not by view id: switch30 is bound to the first switch
        // and switch48 to the fifth.
        switch30 = (Switch) view.findViewById(R.id.switch1);
        switch1 = (Switch) view.findViewById(R.id.switch2);
        switch2 = (Switch) view.findViewById(R.id.switch3);
        switch24 = (Switch) view.findViewById(R.id.switch4);
        switch48 = (Switch) view.findViewById(R.id.switch5);


        // Only flight reminders make the flight_switches view visible and label the fourth and
        // fifth switches; other types label just the first three from push_drive_times.
        if (type == PushManager.ReminderType.FLIGHT) {
            String[] titles = getResources().getStringArray(R.array.push_flight_times);
            switch30.setText(titles[0]);
            switch1.setText(titles[1]);
            switch2.setText(titles[2]);
            switch24.setText(titles[3]);
            switch48.setText(titles[4]);
            view.findViewById(R.id.flight_switches).setVisibility(View.VISIBLE);
        } else {
            String[] titles = getResources().getStringArray(R.array.push_drive_times);
            switch30.setText(titles[0]);
            switch1.setText(titles[1]);
            switch2.setText(titles[2]);
        }

        // States are set before the listeners are attached, so filling the dialog does not fire
        // onCheckedChanged and write the settings straight back.
        switch30.setChecked(PushManager.isReminderEnabled(type, 30));
        switch1.setChecked(PushManager.isReminderEnabled(type, 60));
        switch2.setChecked(PushManager.isReminderEnabled(type, 120));
        switch24.setChecked(PushManager.isReminderEnabled(type, 1440));
        switch48.setChecked(PushManager.isReminderEnabled(type, 2880));

        switch30.setOnCheckedChangeListener(this);
        switch1.setOnCheckedChangeListener(this);
        switch2.setOnCheckedChangeListener(this);
        switch24.setOnCheckedChangeListener(this);
        switch48.setOnCheckedChangeListener(this);

        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Rebuilds the whole list from all five switches instead of applying only the changed one;
        // for example, with the first and fourth switches on, PushManager receives [30, 1440].
        ArrayList<Integer> times = new ArrayList<>();

        if (switch30.isChecked()) times.add(30);
        if (switch1.isChecked()) times.add(60);
        if (switch2.isChecked()) times.add(120);
        if (switch24.isChecked()) times.add(1440);
        if (switch48.isChecked()) times.add(2880);

        PushManager.setReminderEnabled(type, times);
    }
}
