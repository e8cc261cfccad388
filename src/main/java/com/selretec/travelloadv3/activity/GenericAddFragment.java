/*
 * Lets the user enter a generic event (name, place, optional second place, start and end time,
 * notes) and posts it to the server as a trip batch. Two Calendar fields, from and to, hold the
 * chosen interval: onCreate seeds them, initArguments overrides them from the serialized
 * arguments, and the date, time and duration listeners change them before
 * ViewHolder.updateDateTime reconciles and shows them. The path checkbox switches between a single
 * location with preset durations and a start/end location pair, and the location chooser reports
 * back through the two onAddressSelected callbacks. The add button runs AddGenericTask, which
 * validates on the UI thread, builds and posts the JSON in the background, then asks MainActivity
 * to replace the edited event or refresh the itinerary.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.model.AddEventData;
import com.selretec.travelloadv3.model.PlacesResult;
import com.selretec.travelloadv3.model.TLComponent;
import com.selretec.travelloadv3.model.TLData;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.parser.AddTripCmdBatchPost;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.JSONTripEditUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.ClearableEditText;
import com.selretec.travelloadv3.views.DatePickerFragment;
import com.selretec.travelloadv3.views.EventAddable;
import com.selretec.travelloadv3.views.RadioButtonCenter;
import com.selretec.travelloadv3.views.TimePickerDialogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class GenericAddFragment extends Fragment implements EventAddable, LocationChooserFragment.LocationChooserCallback {

    private static final String TAG = GenericAddFragment.class.getSimpleName();

    /**
     * Preset durations in minutes for the first radio buttons of the duration group, taken in
     * order by initViews.
     */
    private static final int[] durationMin = {5, 15, 30, 60, 90};
    /**
     * Preset durations in hours for the radio buttons after the minute presets; initViews
     * multiplies each by 60, so the seventh button (index 6) gets 4 hours and a tag of 240.
     */
    private static final int [] durationHrs = {2, 4, 8, 16, 24};

    /**
     * Created with the fragment, but its view references are filled only by findViews in
     * onCreateView, so none of its methods may run before the view exists.
     */
    private ViewHolder viewHolder = new ViewHolder();
    /**
     * Read from the arguments by initArguments; once non-null it also marks that its prefill has
     * already run.
     */
    private AddEventData eventData;
    /**
     * Start of the event being entered; every listener changes it, and AddGenericTask reads it
     * when it builds the JSON.
     */
    private Calendar from;
    /**
     * End of the event; the listeners and the day rollover in updateDateTime keep it after from.
     */
    private Calendar to;
    /**
     * Event being edited, if any; when it is non-null after a successful post,
     * MainActivity.replaceEvent gets it instead of a plain itinerary refresh.
     */
    private TLEvent editEvent;
    /**
     * Coordinates for city2, set only when the chooser returns them and cleared whenever a
     * text-only address replaces city2.
     */
    private LatLng latLngArrival;
    /**
     * Coordinates for city, set only when the chooser returns them and cleared whenever a
     * text-only address replaces city.
     */
    private LatLng latLngDeparture;
    int page;
    SparseArray<ArrayList<PlacesResult>> pageCache;
    SparseArray<String> pageTokens;

    private static final String ARG_NAME = "name";
    private static final String ARG_CITY = "city";

    /**
     * Puts both values into the argument bundle as serializables so they survive recreation; an
     * eventData with neither address nor event is still accepted and only reported through
     * ErrorUtils.handleExceptionsSilent.
     */
    public static GenericAddFragment newInstance(final AddEventData eventData, final TLEvent editEvent){
        GenericAddFragment fragment = new GenericAddFragment();
        if (eventData != null && eventData.event == null && eventData.address == null) {
            ErrorUtils.handleExceptionsSilent("eventData given, but no address and no event", new RuntimeException());
        }
        Bundle args = new Bundle();
        args.putSerializable("event_data", eventData);
        args.putSerializable("edit_event", editEvent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        from = TLItinerary.getNewEventDefaultStartDate();
        //automatically add 1 hour
        from.add(Calendar.HOUR_OF_DAY, 1);
        //and round
        from.set(Calendar.MINUTE, 0);

        // The end copies the rounded start and adds one hour, so a default start of 14:37 gives
        // from 15:00 and to 16:00; initArguments may overwrite both.
        to = Calendar.getInstance();
        to.setTime(from.getTime());
        to.add(Calendar.HOUR_OF_DAY, 1);
        to.set(Calendar.MINUTE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_generic_add, null);
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        // findViews must run before initViews, and initViews before initArguments, so the path
        // checkbox listener is already attached when an edited event's prefill checks it, and that
        // listener then calls updateViews.
        viewHolder.findViews(view);
        viewHolder.initViews();
        initArguments();

        // Restored texts are applied after initArguments, so on recreation from saved state they
        // win over the argument prefill.
        if (savedInstanceState != null){
            viewHolder.city.setText(savedInstanceState.getString(ARG_CITY));
            viewHolder.name.setText(savedInstanceState.getString(ARG_NAME));
        }

        return view;
    }

    @Override
    public void onResume(){
        super.onResume();

        // Refreshes dates, times, duration presets and visibility from from, to and the path
        // checkbox each time the fragment comes back to the foreground.
        viewHolder.updateViews();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time unless the host implements FragmentCallback.
        if (!(activity instanceof FragmentCallback)){
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The views are null if onCreateView has not run, so each text is saved only when its view
        // exists.
        if (viewHolder.city != null)
            outState.putString(ARG_CITY, viewHolder.city.getText().toString());
        if (viewHolder.name != null)
            outState.putString(ARG_NAME, viewHolder.name.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            // The calendar menu item opens the same begin-date picker as the date header and
            // passes the item's action view for hiding the keyboard; the event still goes on to
            // super.
            case R.id.menu_calendar:

                new OnBeginDateClickListener().onClick(item.getActionView());

                break;
        }

        return super.onOptionsItemSelected(item);

    }

    private void initArguments(){
        if (getArguments() != null){

            // The null checks make the prefill run only the first time the arguments are read by
            // this instance, so a recreated view does not reset from and to to the argument
            // values.
            if (eventData == null) {
                eventData = (AddEventData) getArguments().getSerializable("event_data");
                if (eventData != null) {
                    // Address case: the event starts now and lasts two hours, e.g. 10:15 to 12:15,
                    // at that address.
                    if (eventData.address != null) {
                        viewHolder.city.setText(eventData.address);
                        from.setTime(new Date());
                        to.setTime(from.getTime());
                        to.add(Calendar.HOUR_OF_DAY, 2);
                    } else if (eventData.event != null) {
                        // Adding before an event: the new interval ends at that event's start and
                        // begins two hours earlier, at its start location; otherwise it begins at
                        // the event's end and lasts two hours, at its end location.
                        if (eventData.isAddBefore()) {
                            viewHolder.city.setText(eventData.event.getStartLocationString());
                            to.setTime(eventData.event.getStartDate());
                            from.setTime(to.getTime());
                            from.add(Calendar.HOUR_OF_DAY, -2);
                        } else {
                            viewHolder.city.setText(eventData.event.getEndLocationString());
                            from.setTime(eventData.event.getEndDate());
                            to.setTime(from.getTime());
                            to.add(Calendar.HOUR_OF_DAY, 2);
                        }
                    }
                }
            }

            if (editEvent == null) {
                editEvent = (TLEvent) getArguments().getSerializable("edit_event");
                if (editEvent != null) {
                    if (!"".equals(editEvent.dlo)) {
                        viewHolder.city.setText(editEvent.dlo);
                    } else { // Fall back to the arrival location
                        viewHolder.city.setText(editEvent.alo);
                    }
                    // An edited event takes its interval from its departure and arrival dates,
                    // overriding any times set from eventData above.
                    from.setTime(editEvent.getDepartureDate());
                    to.setTime(editEvent.getArrivalDate());

                    TLComponent comp = editEvent.getComponent();
                    if (comp != null) {

                        TLData data = comp.getData("name");
                        if (data != null) {
                            viewHolder.name.setText(data.val);
                        } else {
                            // Fall back to the event summary
                            viewHolder.name.setText(editEvent.sum);
                        }

                        data = comp.getData("notes");
                        if (data != null) {
                            viewHolder.notes.setText(data.val);
                        }

                        // Location values in the component override the dlo/alo text in order,
                        // address then from.address, so from.address is shown when both exist.
                        data = comp.getData("address");
                        if (data != null) {
                            viewHolder.city.setText(data.val);
                        }
                        data = comp.getData("from.address");
                        if (data != null) {
                            viewHolder.city.setText(data.val);
                        }
                        // A stored destination turns the form into a path: checking the box fires
                        // its listener, which calls updateViews to show the second location and
                        // hide the presets.
                        data = comp.getData("to.address");
                        if (data != null) {
                            viewHolder.city2.setText(data.val);
                            viewHolder.pathCheckBox.setChecked(true);
                        }
                    }

                }
            }

        }
    }

    @Override
    public void onAddressSelected(int requestType, String address) {

        // Pops the entries above STACK_GENERIC_ADD (flag 0 keeps that entry itself) to close the
        // location chooser and return to this form.
        getFragmentManager().popBackStackImmediate(MainActivity.STACK_GENERIC_ADD, 0);

        // 101 = arrival location request
        if (requestType == LocationChooserFragment.REQUEST_END) {
            viewHolder.city2.setText(address);
            // A text-only result clears the stored coordinates so they can never be paired with a
            // different address.
            latLngArrival = null;
        } else {
            viewHolder.city.setText(address);
            latLngDeparture = null;
        }
    }

    @Override
    public void onAddressSelected(int requestType, String address, double latitude, double longitude) {
        // Delegates first, which clears the coordinates, and only then stores the new ones; the
        // other order would throw them away.
        onAddressSelected(requestType, address);

        if (requestType == LocationChooserFragment.REQUEST_END) {
            latLngArrival = new LatLng(latitude, longitude);
        } else {
            latLngDeparture = new LatLng(latitude, longitude);
        }
    }

    /**
     * Opens the date picker on to; the chosen day replaces only the year, month and day of to and
     * keeps its time.
     */
    private final class OnEndDateClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            Utils.hideKeyboard(getActivity(), v);
            ((MainActivity) getActivity()).showDatePicker(to, new DatePickerFragment.OnDateChangeListener() {
                @Override
                public void onSelectedDayChange(int year, int month, int dayOfMonth) {
                    to.set(year, month, dayOfMonth);
                    // With a path, an end moved before the start pulls the start to one hour
                    // before the end; without a path, updateDateTime moves the end back to the
                    // start's day unless the end-date button is checked.
                    if (viewHolder.pathCheckBox.isChecked() && to.before(from)) {
                        from.setTime(to.getTime());
                        from.add(Calendar.HOUR, -1);
                    }
                    viewHolder.updateViews();
                }
            });
        }
    }

    /**
     * Opens the date picker on from and keeps its time of day; the date header, the start date
     * button and the calendar menu item all use it.
     */
    private final class OnBeginDateClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            Utils.hideKeyboard(getActivity(), v);
            ((MainActivity) getActivity()).showDatePicker(from, new DatePickerFragment.OnDateChangeListener() {
                @Override
                public void onSelectedDayChange(int year, int month, int dayOfMonth) {
                    from.set(year, month, dayOfMonth);
                    // With a path, a start moved past the end pushes the end to one hour after it,
                    // e.g. a start of 18:00 on a later day gives an end of 19:00 that day.
                    if (viewHolder.pathCheckBox.isChecked() && from.after(to)) {
                        to.setTime(from.getTime());
                        to.add(Calendar.HOUR, 1);
                    }
                    viewHolder.updateViews();
                }
            });
        }
    }

    private final class OnBeginTimeClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            // The dialog opens at the current from value, and its listener copies the returned
            // Calendar's instant into from.
            TimePickerDialogFragment tdf = TimePickerDialogFragment.newInstance(R.string.time, from);
            tdf.setListener(new TimePickerDialogFragment.TimePickerDialogListener() {
                @Override
                public void onTimeChanged(Calendar cal) {
                    from.setTime(cal.getTime());
                    // With a path, an end before the new start moves to one hour after it; without
                    // a path, updateDateTime moves the end to the start's day instead.
                    if (viewHolder.pathCheckBox.isChecked() && to.before(from)) {
                        to.setTime(from.getTime());
                        to.add(Calendar.HOUR, 1);
                    }
                    // Calls updateDateTime rather than updateViews, so visibility and the presets'
                    // scroll position stay as they are.
                    viewHolder.updateDateTime();
                }
            });
            tdf.show(getFragmentManager(), "arr time picker");
        }
    }

    private final class OnEndTimeClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            TimePickerDialogFragment tdf = TimePickerDialogFragment.newInstance(R.string.time, to);
            tdf.setListener(new TimePickerDialogFragment.TimePickerDialogListener() {
                @Override
                public void onTimeChanged(Calendar cal) {
                    to.setTime(cal.getTime());
                    if (viewHolder.pathCheckBox.isChecked() && to.before(from)) {
                        // With a path, an end before the start pulls the start to one hour before
                        // the new end.
                        from.setTime(to.getTime());
                        from.add(Calendar.HOUR, -1);
                    }
                    viewHolder.updateDateTime();
                }
            });
            tdf.show(getFragmentManager(), "arr time picker");
        }
    }
    /**
     * Sets the end to start plus a fixed number of minutes. E.g. 24 hours from 09:00 gives 09:00
     * the next day; updateDateTime moves it to the start day, finds it not later and adds the day
     * back. The span is exactly 1440, so the end-date button stays unchecked and the 1440-minute
     * preset is checked.
     */
    private final class OnDurationClickListener implements View.OnClickListener{

        private int minutes;

        public OnDurationClickListener(int minutes){
            this.minutes = minutes;
        }

        @Override
        public void onClick(View view) {
            to.setTime(from.getTime());
            to.add(Calendar.MINUTE, minutes);
            viewHolder.updateDateTime();
        }
    }

    /**
     * Holds the form's view references and the code that binds them to from, to and the path
     * checkbox; the fragment calls findViews, initViews and then updateViews.
     */
    class ViewHolder {

        LinearLayout dateContainer;
        ClearableEditText name;
        ClearableEditText city;
        private ClearableEditText city2;
        EditText notes;
        private ViewGroup startDateButtonContainer;
        private ViewGroup endDateButtonContainer;
        private TextView startDateButtonText;
        private TextView endDateButtonText;
        Button beginTimeButton;
        private Button beginTimeButton2;
        Button endTimeButton;
        private Button endTimeButton2;
        private HorizontalScrollView durationContainer;
        private RadioGroup durationRadioGroup;
        private RadioButtonCenter endDateRadioButton;
        private CheckBox pathCheckBox;
        private ViewGroup secondLocationContainer;
        TextView infoText;
        Button addButton;

        /**
         * The casts rely on the layout's view types; the searchView lookup serves only to switch
         * off its animation cache.
         */
        void findViews(View view){
            dateContainer = (LinearLayout) view.findViewById(R.id.date_container);
            name = (ClearableEditText) view.findViewById(R.id.name);
            city = (ClearableEditText) view.findViewById(R.id.city);
            city2 = (ClearableEditText) view.findViewById(R.id.city2);
            notes = (EditText) view.findViewById(R.id.notes);

            startDateButtonContainer = (ViewGroup) view.findViewById(R.id.start_date_button_container);
            endDateButtonContainer = (ViewGroup) view.findViewById(R.id.end_date_button_container);
            startDateButtonText = (TextView) view.findViewById(R.id.start_date_button_text);
            endDateButtonText = (TextView) view.findViewById(R.id.end_date_button_text);
            beginTimeButton = (Button) view.findViewById(R.id.beginTime);
            beginTimeButton2 = (Button) view.findViewById(R.id.beginTime2);
            endTimeButton = (Button) view.findViewById(R.id.endTime);
            endTimeButton2 = (Button) view.findViewById(R.id.endTime2);
            durationContainer = (HorizontalScrollView) view.findViewById(R.id.duration_container);
            durationRadioGroup = (RadioGroup) view.findViewById(R.id.duration_radiogroup);
            endDateRadioButton = (RadioButtonCenter) view.findViewById(R.id.RadioButtonEndDate);
            pathCheckBox = (CheckBox) view.findViewById(R.id.path_checkbox);
            secondLocationContainer = (ViewGroup) view.findViewById(R.id.second_location_container);
            infoText = (TextView) view.findViewById(R.id.infobox);
            addButton = (Button) view.findViewById(R.id.button_search);

            ViewGroup searchView = (ViewGroup) view.findViewById(R.id.searchView);
            searchView.setAnimationCacheEnabled(false);
        }

        void initViews(){

            dateContainer.setOnClickListener(new OnBeginDateClickListener());

            city.setEditId(R.id.clearable1);
            // Touching the location field opens the location chooser instead of editing it;
            // returning true consumes every touch so the EditText's own touch handling never runs,
            // and only ACTION_DOWN acts, so one tap opens the chooser once.
            city.getEditText().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        // Clears any mandatory-field error left by isValid before a new location
                        // is picked.
                        city.getEditText().setError(null);
                        // 102 = single location, 100 = start location of a path
                        int request = 102;
                        // The request code decides which onAddressSelected branch stores the
                        // result; any code other than REQUEST_END lands in city and
                        // latLngDeparture.
                        if (pathCheckBox.isChecked()){
                            request = LocationChooserFragment.REQUEST_START;
                        }

                        ((MainActivity) getActivity()).openLocationChooser(
                                request, city.getText().toString(),
                                GenericAddFragment.this);
                    }
                    return true;
                }
            });
            // The second location always uses REQUEST_END, so its result lands in city2 and
            // latLngArrival.
            city2.getEditText().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        city2.getEditText().setError(null);

                        ((MainActivity) getActivity()).openLocationChooser(
                                LocationChooserFragment.REQUEST_END, city2.getText().toString(),
                                GenericAddFragment.this);
                    }
                    return true;
                }
            });

            name.setEditId(R.id.clearable2);
            name.setHint(R.string.generic_tip);
            name.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);

            notes.setHint(R.string.generic_desc);

            // Skips the group's last child; the first five children get minute presets and the
            // rest hour presets, so the group can hold at most eleven children before durationHrs
            // runs out.
            for (int i = 0; i < durationRadioGroup.getChildCount() - 1; i++) {

                String duration;
                int minutes;

                if (i < durationMin.length) {
                    duration = getString(R.string.generic_duration_min, durationMin[i]);
                    minutes = durationMin[i];
                } else {
                    duration = getString(R.string.generic_duration_hrs, durationHrs[i - durationMin.length]);
                    // Example: index 7 reads durationHrs[2] = 8, is labelled in hours and is
                    // tagged 480 minutes.
                    minutes = durationHrs[i - durationMin.length] * 60;
                }

                RadioButtonCenter radioButton = (RadioButtonCenter) durationRadioGroup.getChildAt(i);
                radioButton.setText(duration);
                radioButton.setOnClickListener(new OnDurationClickListener(minutes));
                // The tag keeps the minutes so updateDateTime can find the preset that matches the
                // current span.
                radioButton.setTag(minutes);
            }

            startDateButtonContainer.setOnClickListener(new OnBeginDateClickListener());
            endDateButtonContainer.setOnClickListener(new OnEndDateClickListener());
            endDateRadioButton.setOnClickListener(new OnEndDateClickListener());

            beginTimeButton.setOnClickListener(new OnBeginTimeClickListener());
            beginTimeButton2.setOnClickListener(new OnBeginTimeClickListener());
            endTimeButton.setOnClickListener(new OnEndTimeClickListener());
            endTimeButton2.setOnClickListener(new OnEndTimeClickListener());

            // Every toggle rebuilds the whole layout state; the second location text is kept when
            // the box is unchecked, but AddGenericTask reads it only while the box is checked.
            pathCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton compoundButton, boolean isChecked) {
                    viewHolder.updateViews();
                }
            });

            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TLApplication.track("Add_Generic_Event");
                    // Validation happens inside the task's onPreExecute, not here.
                    new AddGenericTask().execute();
                }
            });

        }

        /**
         * Reconciles the dates first. Then it shows either the path controls (second time buttons,
         * second location) or the single-location controls (first time buttons, duration presets).
         * Last, it scrolls the checked duration preset into view.
         */
        void updateViews(){

            updateDateTime();

            if (pathCheckBox.isChecked()) {
                beginTimeButton.setVisibility(View.GONE);
                beginTimeButton2.setVisibility(View.VISIBLE);
                endTimeButton.setVisibility(View.GONE);
                endTimeButton2.setVisibility(View.VISIBLE);
                durationContainer.setVisibility(View.GONE);
                secondLocationContainer.setVisibility(View.VISIBLE);

                city.setHint(R.string.location_start);
                city2.setHint(R.string.location_end);

            } else {
                beginTimeButton.setVisibility(View.VISIBLE);
                beginTimeButton2.setVisibility(View.GONE);
                endTimeButton.setVisibility(View.VISIBLE);
                endTimeButton2.setVisibility(View.GONE);
                durationContainer.setVisibility(View.VISIBLE);
                secondLocationContainer.setVisibility(View.GONE);

                city.setHint(R.string.location_general);
            }

            // Only the first checked radio is scrolled to; the scroll is posted to the main
            // thread's queue so it runs after the current work, once the newly shown container has
            // had a chance to lay out.
            for (int i = 0; i < durationRadioGroup.getChildCount(); i++) {
                final RadioButtonCenter radio = (RadioButtonCenter) durationRadioGroup.getChildAt(i);
                if (radio.isChecked()) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            Rect scrollBounds = new Rect();
                            durationContainer.getHitRect(scrollBounds);
                            // Scrolls only when the button is off-screen or partly clipped,
                            // leaving Utils.toPx(100) of room to the left of it.
                            if (!radio.getLocalVisibleRect(scrollBounds) || scrollBounds.width() < radio.getWidth()) {
                                durationContainer.scrollTo(radio.getLeft() - Utils.toPx(100), 0);
                            }
                        }
                    });
                    break;
                }
            }
        }

        /**
         * Normalizes to, writes every date and time label, then derives the span in minutes to
         * decide which duration control is checked.
         */
        private void updateDateTime(){

            // Without a path or a chosen end date, move the end to the start day (or the day after if it is not later).
            if (!pathCheckBox.isChecked() && !endDateRadioButton.isChecked()) {
                // Example: from 22:00 and to 01:00 on the same day; to keeps 01:00, is not after
                // 22:00, and so moves to 01:00 the next day, a span of 180 minutes.
                to.set(Calendar.YEAR, from.get(Calendar.YEAR));
                to.set(Calendar.DAY_OF_YEAR, from.get(Calendar.DAY_OF_YEAR));

                if (!to.after(from)) {
                    to.add(Calendar.DAY_OF_MONTH, 1);
                }
            }

            ((TextView) dateContainer.findViewById(R.id.date_header_title)).setText(DateUtils.getWeekdayString(from.getTime()));
            ((TextView) dateContainer.findViewById(R.id.date_header_title_right)).setText(DateUtils.getDateString(from.getTime()));

            startDateButtonText.setText(DateUtils.getWeekdayDateString(from.getTime()));
            endDateButtonText.setText(DateUtils.getWeekdayDateString(to.getTime()));

            // If the end day differs from the begin day, show both as a range, the begin without its year.
            if (!pathCheckBox.isChecked() && DateUtils.julianDay(from) != DateUtils.julianDay(to)) {
                // Builds both formats from the locale's short date pattern with a weekday prefix;
                // the regex strips the year letters and one neighbouring non-word character, so
                // M/d/yy gives EEE, M/d/yy for the end and EEE, M/d for the start.
                SimpleDateFormat sdfFrom = (SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.SHORT,
                        Locale.getDefault());
                String patternTo = "EEE, " + sdfFrom.toPattern();
                String patternFrom = patternTo.replaceAll("\\W?[Yy]+\\W?", "");
                // For country DE a trailing dot is added, so dd.MM.yy gives the start pattern EEE,
                // dd.MM. with the day and month closed by a dot.
                if ("de".equalsIgnoreCase(Locale.getDefault().getCountry())) {
                    patternFrom = patternFrom + ".";
                }
                SimpleDateFormat sdfFrom1 = new SimpleDateFormat(patternFrom, Locale.getDefault());
                SimpleDateFormat sdfTo = new SimpleDateFormat(patternTo, Locale.getDefault());
                startDateButtonText.setText(sdfFrom1.format(from.getTime()) + " - " + sdfTo.format(to.getTime()));
            }

            beginTimeButton.setText(DateUtils.getTimeFromDate(from.getTime()));
            beginTimeButton2.setText(DateUtils.getTimeFromDate(from.getTime()));
            endTimeButton.setText(DateUtils.getTimeFromDate(to.getTime()));
            endTimeButton2.setText(DateUtils.getTimeFromDate(to.getTime()));

            // Span in whole minutes, truncated toward zero; more than 1440 (one day) checks the
            // end-date button, so 1441 minutes checks it and exactly 1440 does not.
            int durationMinutes = (int) ((to.getTimeInMillis() - from.getTimeInMillis()) / 1000 / 60);
            endDateRadioButton.setChecked(durationMinutes > 1440);

            // A preset is checked only when its tag equals the span exactly (an int difference
            // below 1 is zero), so a 45-minute span leaves every preset unchecked.
            if (!endDateRadioButton.isChecked()) {
                for (int i = 0; i < durationRadioGroup.getChildCount() - 1; i++) {
                    RadioButtonCenter radioButton = (RadioButtonCenter) durationRadioGroup.getChildAt(i);
                    radioButton.setChecked(Math.abs((int) radioButton.getTag() - durationMinutes) < 1);
                }
            }
        }

    }

    /**
     * Captures and validates the form on the UI thread in onPreExecute, builds and posts the event
     * JSON in doInBackground, and reports the outcome in onPostExecute.
     */
    private class AddGenericTask extends SimpleAsyncTask<Void, Void, Boolean> {

        /**
         * Trimmed copies of the texts taken in onPreExecute; city2 stays null unless the path box
         * is checked.
         */
        private String name;
        private String city;
        private String city2;

        public AddGenericTask() {
            super(GenericAddFragment.this, true);
        }

        @Override
        protected void onPreExecute() {

            name = viewHolder.name.getText().toString().trim();
            city = viewHolder.city.getText().toString().trim();

            if (viewHolder.pathCheckBox.isChecked()) {
                city2 = viewHolder.city2.getText().toString().trim();
            }

            // Any invalid field calls cancel(false) before super.onPreExecute runs.
            if (!isValid()){
                cancel(false);
            }

            super.onPreExecute();
        }

        /**
         * Checks every mandatory field instead of stopping at the first, so all empty ones show an
         * error together; city2 is checked only with a path, the only case in which it is
         * non-null.
         */
        private boolean isValid(){

            boolean valid = true;

            if (name.isEmpty()) {
                viewHolder.name.getEditText().setError(getString(R.string.mandatory_field));
                valid = false;
            }
            if (city.isEmpty()){
                viewHolder.city.getEditText().setError(getString(R.string.mandatory_field));
                valid = false;
            }
            if (viewHolder.pathCheckBox.isChecked() && city2.isEmpty()){
                viewHolder.city2.getEditText().setError(getString(R.string.mandatory_field));
                valid = false;
            }
            return  valid;
        }
        @Override
        public Boolean doInBackground() throws Exception {

            // Departure coordinates go with city and arrival coordinates with city2; either may be
            // null when the address came without coordinates, and the second also when no path is
            // set. Notes are read from the view here, untrimmed.
            JSONObject genericEventObj = JSONTripEditUtils.getJsonEventGeneric(
                    //name
                    name,
                    //address
                    city,
                    //checkin
                    GenericAddFragment.this.from.getTime(),
                    //checkout
                    GenericAddFragment.this.to.getTime(),
                    //address coordinates
                    GenericAddFragment.this.latLngDeparture,
                    //address2
                    city2,
                    //address2 coordinates
                    GenericAddFragment.this.latLngArrival,
                    null,
                    //text (notes)
                    viewHolder.notes.getText().toString(),
                    null,
                    null);

            // The single event is wrapped in a trips object and sent as one batch; the task's
            // result is just the response's isOk flag.
            JSONObject trips = JSONTripEditUtils.createTrips(genericEventObj);

            return new AddTripCmdBatchPost().addTrips(trips).isOk();

        }

        @Override
        public void onPostExecute(Boolean aBoolean, Fragment fragment, Activity activity) {
            // False and null both count as failure: only the server error dialog is shown, and the
            // form stays open.
            if (!Boolean.TRUE.equals(aBoolean)) {
                ErrorUtils.showInfo(getFragmentManager(), R.string.server_err);
                return;
            }
            // An edit asks MainActivity to replace the old event; a new event only requests an
            // itinerary update.
            if (GenericAddFragment.this.editEvent != null) {
                ((MainActivity) getActivity()).replaceEvent(GenericAddFragment.this.editEvent);
            } else {
                ((MainActivity) getActivity()).onItineraryRequestUpdate(true);
            }
        }
    }
}
