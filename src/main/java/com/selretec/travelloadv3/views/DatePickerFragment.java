/*
 * Shows a month calendar with the events of the chosen day listed below it and an OK button that
 * closes the picker. newInstance stores a copy of the start Calendar, the minimum date and
 * Caldroid settings in the arguments. onCreateView reads them back, wraps the calendar view in a
 * vertical layout with the event list and the button, and installs a selection listener. Each
 * selected day updates the shared calendar field, reloads the list from TLEventManager for the
 * user's selected calendars, and reports year, month and day to the OnDateChangeListener. Long
 * presses on the arrows and a tap on the month title offer jumps of one to three years, and a
 * custom grid adapter styles today, disabled and selected cells.
 */
package com.selretec.travelloadv3.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.events.TLEventManager;
import com.selretec.travelloadv3.events.UserCalendar;
import com.selretec.travelloadv3.events.UserEvent;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CaldroidListener;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DatePickerFragment extends CaldroidFragment {
    private static final String TAG = "travelloadV3.DatePickerFragment";
    private static final String ARG_CALENDAR = "calendar";
    private static final String ARG_MIN_DATE = "min_date";

    /**
     * The chosen day; it is changed in place on each selection and read by reloadData.
     */
    private Calendar calendar;
    private Date     minDate;
    private ListView            listView;
    private EventAdapter        eventAdapter;
    /**
     * Set only by newInstance, so an instance the system recreates has no listener.
     */
    private OnDateChangeListener dateChangeListener;


    public static DatePickerFragment newInstance(Date minDate, Calendar cal, OnDateChangeListener l) {
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.dateChangeListener = l;

        Bundle args = new Bundle();
        // Cloned because the picker later calls setTime on the Calendar it reads back from these
        // arguments, and that must leave the caller's Calendar unchanged.
        args.putSerializable(ARG_CALENDAR, (Calendar) cal.clone());
        // These two keys are Caldroid's own arguments: weeks start on Monday, and a month shows
        // only the rows it needs rather than always six.
        args.putInt("startDayOfWeek", CaldroidFragment.MONDAY);
        args.putSerializable("sixWeeksInCalendar", false);
        args.putSerializable(ARG_MIN_DATE, minDate);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(Bundle bundle) {
        // A non-null bundle means the fragment is being restored; it then pops the back stack,
        // closing the restored picker, which has no listener.
        if (bundle != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }

        super.onCreate(bundle);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View caldroidView = super.onCreateView(inflater, container, savedInstanceState);


        if (getArguments() != null) {
            calendar = (Calendar) getArguments().getSerializable(ARG_CALENDAR);
            minDate = (Date) getArguments().getSerializable(ARG_MIN_DATE);
        }

        // Falls back to the current time when no calendar came through the arguments.
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(caldroidView);

        listView = new ListView(getActivity());
        // A height of 0 with weight 1 lets the list take all the height left between the calendar
        // and the button.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        lp.weight = 1.0f;
        listView.setLayoutParams(lp);

        layout.addView(listView);

        Button b = new Button(getActivity());
        b.setText(R.string.ok);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Utils.toPx(10), 0, Utils.toPx(10), Utils.toPx(8));
        b.setLayoutParams(lp);
        b.setBackgroundResource(R.drawable.add_button);
        b.setTextColor(Utils.getColor(R.color.white));
        b.setOnClickListener(new OnOkClickListener());
        layout.addView(b);


        if (minDate != null) {
            // Example: a minimum on the 10th with the 5th selected makes the 5th the minimum, so
            // the preselected day is not shown as disabled.
            if (minDate.after(calendar.getTime())) {
                // The minimum date must not lie after the selected date
                minDate = calendar.getTime();
            }

            setMinDate(minDate);
        }


        // Equal start and end select a single day; moveToDate then brings its month into view.
        setSelectedDates(calendar.getTime(), calendar.getTime());
        moveToDate(calendar.getTime());

        setCaldroidListener(new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                // Updates the shared field so that reloadData and later reloads use the new day.
                calendar.setTime(date);

                reloadDataForList(date);

                // Call listener for selected date
                if (dateChangeListener != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    // The month is Calendar's zero-based value, so March is reported as 2.
                    dateChangeListener.onSelectedDayChange(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                }
                setSelectedDates(date, date);

                refreshView();
            }
        });

        // Fills the list once for the preselected day, since the listener only fires on later
        // selections.
        reloadDataForList(calendar.getTime());
        refreshView();

        // The left arrow offers earlier years, while the title and the right arrow offer later
        // ones; the arrows react to long presses only, so their normal click is left untouched.
        caldroidView.findViewById(R.id.calendar_left_arrow).setOnLongClickListener(new OnYearLongClickListener(false));
        caldroidView.findViewById(R.id.calendar_month_year_textview).setOnClickListener(new OnYearLongClickListener(true));
        caldroidView.findViewById(R.id.calendar_right_arrow).setOnLongClickListener(new OnYearLongClickListener(true));

        return layout;
    }


    @Override
    public void onStart() {
        // Hides any open soft keyboard and asks for a new layout pass before the fragment starts.
        Utils.hideKeyboard(getActivity(), listView);
        getView().requestLayout();

        super.onStart();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_today) {
            jumpToToday();
        }

        return super.onOptionsItemSelected(item);
    }


    public void jumpToToday() {
        Date today = new Date();
        // Today is picked as a tap on it would pick it: the list and the listener follow.
        getCaldroidListener().onSelectDate(today, null);
        moveToDate(today);
        refreshView();
    }


    public void reloadData() {
        reloadDataForList(calendar.getTime());
    }


    private void reloadDataForList(Date date) {
        // Events from each calendar the user has selected are merged into one list for the given
        // day, in the order TLEventManager returns the calendars.
        ArrayList<UserCalendar> userCals = TLEventManager.getCalendars();
        ArrayList<UserEvent> events = new ArrayList<>();
        for (UserCalendar c : userCals) {
            if (UserCalendar.isCalendarSelected(getActivity(), c.id)) {
                ArrayList<UserEvent> e = TLEventManager.getEvents(getActivity(), c, date);
                events.addAll(e);
            }
        }


        // The first call creates the adapter and attaches it; later calls replace its contents, so
        // the same adapter stays attached.
        if (eventAdapter == null) {
            eventAdapter = new EventAdapter(getActivity(), events);
            listView.setAdapter(eventAdapter);
        } else {
            eventAdapter.setEvents(events);
        }
    }


    @Override
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        // Caldroid asks for a grid adapter for each month it shows; returning the custom adapter
        // applies its cell styling to every month.
        return new CaldroidCustomAdapter(getActivity(), month, year, getCaldroidData(), extraData);
    }


    public interface OnDateChangeListener {
        void onSelectedDayChange(int y, int m, int d);
    }


    private class EventAdapter extends BaseAdapter {
        /**
         * The list given to the constructor is kept and later emptied and refilled by setEvents,
         * so the adapter owns it.
         */
        private final ArrayList<UserEvent> events;
        private final LayoutInflater       inflater;
        private final Context              context;


        public EventAdapter(Context context, ArrayList<UserEvent> events) {
            super();

            this.events = events;
            this.context = context;
            inflater = LayoutInflater.from(context);
        }


        public void setEvents(ArrayList<UserEvent> events) {
            // Clears before copying, so passing the adapter's own list here would leave it empty.
            this.events.clear();
            this.events.addAll(events);

            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return events.size();
        }


        @Override
        public Object getItem(int position) {
            return events.get(position);
        }


        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_datepicker_event, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            UserEvent event = (UserEvent) getItem(position);

            // INVISIBLE rather than GONE keeps the width of the time column, so titles of all-day
            // events line up with the rest.
            holder.time.setVisibility(event.allDay ? View.INVISIBLE : View.VISIBLE);

            holder.fromTime.setText(DateUtils.getTimeFromDate(event.start));
            holder.toTime.setText(DateUtils.getTimeFromDate(event.end));
            holder.title.setText(event.title);
            // A null or empty location shows the cal_noAddress text instead.
            holder.location.setText(event.location != null && event.location.length() > 0 ? event.location : context.getString(R.string.cal_noAddress));

            Drawable circle = context.getResources().getDrawable(R.drawable.calendar_circle);
            // mutate gives this drawable its own state, so the colour filter tints only this row's
            // circle and not others loaded from the same resource.
            circle = circle.mutate();
            circle.setColorFilter(event.color, PorterDuff.Mode.MULTIPLY);

            holder.circle.setImageDrawable(circle);

            return convertView;
        }


        private class ViewHolder {
            TextView    fromTime;
            TextView    toTime;
            TextView    title;
            TextView    location;
            ImageView   circle;
            View        time;

            public ViewHolder(View root) {
                time = root.findViewById(R.id.time);

                fromTime = (TextView) root.findViewById(R.id.time_from);
                toTime = (TextView) root.findViewById(R.id.time_to);
                title = (TextView) root.findViewById(R.id.title);
                location = (TextView) root.findViewById(R.id.location);
                circle = (ImageView) root.findViewById(R.id.icon);
            }
        }
    }


    /**
     * Only closes the picker; each date was already reported when it was tapped.
     */
    class OnOkClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            getFragmentManager().popBackStack();
        }
    }


    private final class OnYearLongClickListener implements View.OnLongClickListener, View.OnClickListener {
        /**
         * true offers later years, false earlier ones.
         */
        private boolean forward;


        public OnYearLongClickListener(boolean forward) {
            this.forward = forward;
        }


        @Override
        public boolean onLongClick(View v) {
            showYearPopup(v);

            // Returning true consumes the long press, so no click follows it.
            return true;
        }


        @Override
        public void onClick(View v) {
            showYearPopup(v);
        }


        public void showYearPopup(View v) {
            PopupMenu popup = new PopupMenu(getActivity(), v);
            Menu menu = popup.getMenu();

            // Item ids 1 to 3 are the year offsets; with year Y and forward set, the menu lists
            // Y+1, Y+2 and Y+3.
            for (int i = 1; i <= 3; i++) {
                String s = String.valueOf(forward ? (year + i) : (year - i));
                menu.add(0, i, 0, s);
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Calendar cal = Calendar.getInstance();
                    // month is one-based here, hence the minus one for Calendar; day 15 is simply
                    // a day inside that month. Example: id 2 going backward from year Y shows the
                    // same month in Y-2.
                    cal.set(year, month - 1, 15);
                    cal.add(Calendar.YEAR, forward ? item.getItemId() : -item.getItemId());

                    moveToDate(cal.getTime());

                    return true;
                }
            });

            popup.show();
        }
    }


    private class CaldroidCustomAdapter extends CaldroidGridAdapter {
        public CaldroidCustomAdapter(Context context, int month, int year, Map<String, Object> caldroidData, Map<String, Object> extraData) {
            super(context, month, year, caldroidData, extraData);
        }


        /**
         * Later steps override earlier ones for the background: plain or today first, then
         * disabled, then selected.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cellView = super.getView(position, convertView, parent);

            int topPadding = cellView.getPaddingTop();
            int leftPadding = cellView.getPaddingLeft();
            int bottomPadding = cellView.getPaddingBottom();
            int rightPadding = cellView.getPaddingRight();

            DateTime dateTime = this.datetimeList.get(position);

            if (dateTime.equals(this.getToday())) {
                cellView.setBackgroundResource(R.color.main_alpha);
            } else {
                cellView.setBackgroundResource(R.drawable.cell_bg);
            }


            // A cell is disabled when it lies before the minimum, after the maximum or in
            // disableDates; today keeps a highlighted look even when disabled.
            if ((this.minDateTime != null && dateTime.lt(this.minDateTime)) || (maxDateTime != null && dateTime.gt(maxDateTime)) || (disableDates != null && disableDates.indexOf(dateTime) != -1)) {
                cellView.setBackgroundResource(R.drawable.disable_cell);

                if (dateTime.equals(this.getToday())) {
                    cellView.setBackgroundResource(R.drawable.datepicker_today_selected);
                }
            }

            // Selection overrides every earlier background.
            if (this.selectedDates != null && this.selectedDates.indexOf(dateTime) != -1) {
                if (dateTime.equals(this.getToday())) {
                    cellView.setBackgroundResource(R.drawable.datepicker_today_selected);
                } else {
                    cellView.setBackgroundResource(R.drawable.datepicker_selected);
                }
            }

            // setBackgroundResource can replace the padding with the drawable's own, so the
            // padding read earlier is put back.
            cellView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);

            return cellView;
        }
    }
}
