package com.selretec.travelloadv3.utils;

import android.content.Context;
import android.util.Log;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.activity.TLApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * DateUtils
 * Utility class for handling date objects
 *
 */
public class DateUtils {

    public static final int D_DAY = 86400; //sec
    public static final String CHECK_IN_TIME = "18:00";
    public static final String CHECK_OUT_TIME = "08:00";
    private static final String TAG = "TL." + DateUtils.class.getSimpleName();

    /**
     * Checks if two date objects have same day
     * @param day1
     * @param day2
     * @return
     */
    public static boolean equalDays(Date day1, Date day2){

        Calendar d1 = Calendar.getInstance();
        d1.setTime(day1);

        Calendar d2 = Calendar.getInstance();
        d2.setTime(day2);

        return (d1.get(Calendar.YEAR) == d2.get(Calendar.YEAR)) &&
                (d1.get(Calendar.MONTH) == d2.get(Calendar.MONTH)) &&
                (d1.get(Calendar.DAY_OF_MONTH) == d2.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Returns a date object for a date string in the format "yyyy-MM-dd"
     * @param sDate
     * @return
     */
    public static Date getDateFromString(String sDate){
        Date date = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            date = format.parse(sDate);
        } catch (ParseException e) {
            ErrorUtils.handleExceptions(null, e);
            date = new Date();
        }
        return date;

    }

    /**
     * Returns a date object for a date string extended with time in the format "yyyy-MM-dd HH:mm"
     * @param sDate
     * @return
     */
    public static Date getDateTimeFromString(String sDate){
        Date date = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            date = format.parse(sDate);
        } catch (ParseException | NullPointerException e) {
            ErrorUtils.handleExceptions(null, e);
            date = new Date();
        }
        return date;

    }
    /**
     * Returns a date string in the format "yyyy-MM-dd" for a date object
     * @param date
     * @return
     */
    public static String getStringFromDate(Date date){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String sDate = "";
        try {
            sDate = format.format(date);
        } catch (Exception e) {
        }
        return sDate;

    }

    /**
     * Returns a time string in the format "HH:mm" for a date object
     * @param date
     * @return
     */
    public static String getTimeFromDate(Date date){
       SimpleDateFormat format = new SimpleDateFormat("HH:mm");
       String sDate = "";
        try {
            sDate = format.format(date);
        } catch (Exception e) {
        }
        return sDate;

    }
    /**
     * Returns a weekday date string for a date object
     * @param dayDate
     * @return
     */
    public static String getDateHeader(Date dayDate) {
        String sDate = getStringFromDate(dayDate);
        return getDateHeader(sDate);
    }

    /**
     * Returns a weekday date string in the format "eeee, dd. MMM yyyy" for a date string in the format "yyyy-MM-dd"
     * @param date
     * @return
     */
    public static String getDateHeader(String date) {
        return getWeekdayString(date) + ", " + getDateString(date);
    }

    /**
     * Returns the date string format "eeee" for a date string in the format "yyyy-MM-dd"
     * @param date
     * @return
     */
    public static String getWeekdayString(String date) {
        String sDate = date;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date day = format.parse(date);
            format.applyPattern("EEEE");
            sDate = format.format(day);

            if (date.equalsIgnoreCase(getStringFromDate(new Date()))){
               sDate = TLApplication.getAppContext().getString(R.string.itin_today) + " - " + sDate;
            }
        } catch (Exception e) {
            Log.e(TAG, "getHeader: " + date);
            sDate = date;
        }
        return sDate;
    }
    /**
     * Returns the date string format "dd. MMM yyyy" for a date string in the format "yyyy-MM-dd"
     * @param date
     * @return
     */
    public static String getDateString(String date) {
        String sDate = date;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date day = format.parse(date);
            format.applyPattern("dd. MMM yyyy");
            sDate = format.format(day);
        } catch (Exception e) {
            Log.e(TAG, "getHeader: " + date);
        }
        return sDate;
    }
    /**
     * Returns the date string format "eeee" for a date object
     * @param date
     * @return
     */
    public static String getWeekdayString(Date date) {
        String sDate = getStringFromDate(date);
        return getWeekdayString(sDate);
    }
    /**
     * Returns the date string format "dd. MMM yyyy" for a date object
     * @param date
     * @return
     */
    public static String getDateString(Date date) {
        String sDate = getStringFromDate(date);
        return getDateString(sDate);
    }

    /**
     * Returns the weekday date string in the format "eeee, dd. MMM yyyy" for a date object
     * @param date
     * @return
     */
    public static String getWeekdayDateString(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEEE, ");
        return format.format(date) + getDateString(date);
    }
    /**
     * Adds a number of days to a date object
     * @param date
     * @param days
     * @return
     */
    public static Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days);
        return cal.getTime();

    }

    /**
     * Adds a number of hours to a date object
     * @param date
     * @param hours
     * @return
     */
    public static Date addHours(Date date, int hours) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.HOUR, hours);
        return cal.getTime();

    }

    /**
     * Adds a number of minutes to a date object
     * @param date
     * @param minutes
     * @return
     */
    public static Date addMinutes(Date date, int minutes) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MINUTE, minutes);
        return cal.getTime();

    }

    /**
     * Returns date time string in the format "yyyy-MM-dd%20HH:mm" for a date object
     * @param date
     * @return
     */
    public static String getURLDateTimeWithoutSeconds(Date date){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd%20HH:mm", Locale.US);
        String sDate = "";
        try {
            sDate = format.format(date);
        } catch (Exception e) {
            Log.e(TAG, "getURLDateTimeWithoutSeconds: " + date, e);
        }
        return sDate;

    }
    /**
     * Returns date time string in JSON format "yyyy-MM-dd HH:mm" for a date object
     * @param date
     * @return
     */
    public static String getJSONDateTimeWithoutSeconds(Date date){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        String sDate = "";
        try {
            sDate = format.format(date);
        } catch (Exception e) {
            Log.e(TAG, "getJSONDateTimeWithoutSeconds: " + date, e);
        }
        return sDate;

    }

    /**
     * Returns date string in JSON format "yyyy-MM-dd" for a date object
     * @param date
     * @return
     */
    public static String getJSONDateWithoutTime(Date date){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String sDate = "";
        try {
            sDate = format.format(date);
        } catch (Exception e) {
            Log.e(TAG, "getJSONDateWithoutSeconds: " + date, e);
        }
        return sDate;

    }

    /**
     * Returns dureation string in format "HH:mm" between two date objects
     * @param date1
     * @param date2
     * @return
     */
    public static String difference(Date date1, Date date2) {
        StringBuilder diff = new StringBuilder();

        if (date1 != null && date2 != null) {
            long diffInSec = (date2.getTime() - date1.getTime()) / 1000;
            // Calculate difference in hours
            int hour = (int)(diffInSec / 3600);
            int modHour = (int)(diffInSec % 3600);
            int min = modHour / 60;
            // Build date
            Context ctx = TLApplication.getAppContext();
            if (hour > 23) {
                // Show in day format if it is over one day
                int day = hour / 24;
                int modHourForDay = hour % 24;
                // If day not equally
                if (modHourForDay != 0) {
                    diff.append(day).append(" ").append(ctx.getString(R.string.duration_day)).append(" ")
                            .append(modHourForDay).append(" ").append(" ").append(ctx.getString(R.string.duration_hour));
                } else {
                    diff.append(day).append(" ").append(ctx.getString(R.string.duration_day));
                }
            } else {
                // Less than 1D
                // Check for minutes
                if (min < 10) {
                    diff.append(hour).append(":0").append(min);
                } else {
                    diff.append(hour).append(":").append(min);
                }
            }
            return diff.toString();
        } else {
            return "";
        }
    }

    /**
     * Checks if a date string in the format "yyyy-MM-dd" is in the past
     * @param sDate
     * @return
     */
    public static boolean isPastDate(String sDate) {
        Date date = DateUtils.getDateFromString(sDate);
        return DateUtils.isPastDate(date);

    }
    /**
     * Checks if a date is in the past
     * @param date
     * @return
     */
    public static boolean isPastDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime().after(date);
    }

    /**
     * Returns the number of days in between two dates
     * @param startDate
     * @param endDate
     * @return
     */
    public static long daysBetweenDays(Date startDate, Date endDate) {

        Calendar sCal = Calendar.getInstance();
        sCal.setTime(startDate);
        Calendar eCal = Calendar.getInstance();
        eCal.setTime(endDate);

        long daysBetween = 0;
        int y1 = sCal.get(Calendar.YEAR),
                y2 = eCal.get(Calendar.YEAR);
        int m1 = sCal.get(Calendar.MONTH),
                m2 = eCal.get(Calendar.MONTH);
        while ((y2-y1)*12 + (m2 - m1) > 12) {
            if (sCal.get(Calendar.MONTH) == 0
                    && sCal.get(Calendar.DAY_OF_MONTH) == sCal.getActualMinimum(Calendar.DAY_OF_MONTH)) {
                daysBetween += sCal.getActualMaximum(Calendar.DAY_OF_YEAR);
                sCal.add(Calendar.YEAR, 1);
            } else {
                int diff = sCal.getActualMaximum(Calendar.DAY_OF_YEAR) + 1 - sCal.get(Calendar.DAY_OF_YEAR);
                sCal.add(Calendar.DAY_OF_YEAR, diff);
                daysBetween += diff;
            }
            y1 = sCal.get(Calendar.YEAR);
        }
        while (((m2-m1) % 12) > 1) {
            daysBetween += sCal.getActualMaximum(Calendar.DAY_OF_MONTH);
            sCal.add(Calendar.MONTH, 1);
            m1 = sCal.get(Calendar.MONTH);
        }
        while (sCal.before(eCal)) {
            sCal.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween++;
        }
        return daysBetween;
    }
    /**
     * Returns date from string with system time zone
     *
     * @param s
     *            String to parse
     * @return Date with system time zone
     */
    public static Date getDateWithSystemTimeZone(String s) {
        Date result = new Date();
        if (s != null && s.length() != 0) {
            SimpleDateFormat format = new SimpleDateFormat();
            // check with date
            if (s.length() == 19) {
                format.applyPattern("yyyy-MM-dd HH:mm:ss");
            } else if (s.length() == 16) {
                format.applyPattern("yyyy-MM-dd HH:mm");
            } else {
                format.applyPattern("yyyy-MM-dd");
            }

            try {
                result = format.parse(s);
                // Add timezone offset to date
                TimeZone tz = TimeZone.getDefault();
                long time = result.getTime() + tz.getOffset(result.getTime());
                result = new Date(time);
            } catch (Exception e) {
                Log.e(TAG, "getDateWithSystemTimeZone: " + s, e);
            }
        }
        return result;
    }
    /**
     * Returns time part of date in the format "HH:mm" as a float, e.g. 8:30 as 8.5 or 9:05 as 9.083
     *
     * @param date The time of this date is used
     * @return FloatTime representation of time from date
     */
    public static float getFloatTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        return hours + minutes / 60f;
    }

    public static float getFloatTime(String date) {
        float result = 0f;
        if (date != null && date.length() != 0 && date.contains(":")) {
            try {
                String[] parts = date.split(":", -1);
                int hours = Integer.parseInt(parts[0]);
                int minutes = Integer.parseInt(parts[1]);
                result = hours + minutes / 60f;
            } catch (NumberFormatException e) {
                Log.e(TAG, "getFloatTime: " + date, e);
            }
        }
        return result;
    }

    /**
     * Set hours and minutes of string (format HH:mm) to date
     * @param day Date to modify
     * @param timeString to set
     * @return Modified date
     */
    public static Date setHourseToDate(Date day, String timeString) {
        if (timeString != null && timeString.length() != 0) {
            // Set from time
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(day);

            // Set hours and minutes
            String[] parts = timeString.split(":");
            if (parts.length == 2) {
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
                cal.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
            }
            day = cal.getTime();
        }

        return day;
    }

    /**
     * Returns a calendar object for the first millisecond of a day
     * @param date
     * @return
     */
    public static Calendar getStartOfDay(Date date) {
        Calendar c = GregorianCalendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c;
    }

    /**
     * Returns a calendar object for the last millisecond of a day
     * @param date
     * @return
     */
    public static Calendar getEndOfDay(Date date) {
        Calendar c = GregorianCalendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);

        return c;
    }
    /**
     * Returns the date time in milliseconds for 02:00:01 of the following day
     * @param date
     * @return
     */
    public static long getDTAllDayEnd(Date date) {
        Calendar c = GregorianCalendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 2);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 1);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTimeInMillis();
    }
    /**
     * Returns a date object for year, month, day
     * @param year
     * @param month
     * @param day
     * @return
     */
    public static Date getDate(int year, int month, int day){
        Calendar c = GregorianCalendar.getInstance();
        c.set(year, month, day);
        return c.getTime();
    }

    /**
     * Returns first day date of month from date
     * @param date
     * @return
     */
    public static Date getFirstDayOfMonth(Date date){
        Calendar c = GregorianCalendar.getInstance();
        c.setTime(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /**
     * Returns Julian day for year, month (1-12), and day of month
     * @param y year
     * @param m month (1-12)
     * @param d day of month
     * @return Julian day
     */
    public static int julianDay(int y, int m, int d) {
        int a = (14 - m) / 12;
        int y_ = y + 4800 - a;
        int m_ = m + 12 * a - 3;

        return d + (153 * m_ + 2) / 5 + 365 * y_ + y_ / 4 - y_ / 100 + y_ / 400 - 32045;
    }

    /**
     * Returns Julian day for Calendar
     * @param cal Calendar Object
     * @return Julian day
     */
    public static int julianDay(Calendar cal) {
        return julianDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Returns Julian day for a date
     * @param date Date Object
     * @return Julian day
     */
    public static int julianDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return julianDay(cal);
    }

    /**
     * Returns if dat1 and date2 are same days
     * @param date1
     * @param date2
     * @return
     */
    public static boolean isSameDay(Date date1, Date date2) {
        return julianDay(date1) == julianDay(date2);
    }
}
