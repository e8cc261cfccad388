/*
 * Carries a point in time as display text, a time-zone name and a count of seconds since the
 * epoch, and it can be passed between Android components as a Parcelable. Values come from a
 * Calendar, from explicit fields, or from an empty placeholder. getDate turns the seconds back
 * into a Date.
 */
package com.selretec.travelloadv3.model.transit;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class JSONTime implements Parcelable
{
    public String text;
    public String timeZone;
    public long value;
    
    
    public JSONTime()
    {}
    
    public JSONTime(Calendar calendar)
    {
    	// The HH:mm text is formatted in the formatter's default time zone, while timeZone records
    	// the display name of the calendar's own zone.
    	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        text = sdf.format(calendar.getTime());
        timeZone = calendar.getTimeZone().getDisplayName();
        // Milliseconds are cut down to whole seconds, so 90500 ms becomes 90, and getDate later
        // gives back 90000 ms.
        value = calendar.getTimeInMillis() / 1000;
    }

    public JSONTime(String text, String timeZone, long value)
    {
        this.text = text;
        this.timeZone = timeZone;
        this.value = value;  
    }

    /**
     * This placeholder has empty strings and a value of 0, and getDate turns that value into the
     * epoch instant.
     */
    public static JSONTime noTime() {
    	JSONTime no = new JSONTime();
    	no.text = "";
    	no.timeZone = "";
    	no.value = 0;
    	
    	return no;
    }
	
    @Override
	public String toString() {
		return "JSONTime [text=" + text + ", timeZone=" + timeZone + ", value="
				+ value + "]";
	}
	/* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order text, timeZone, value must match the reads in the private Parcel constructor.
        dest.writeString(text);
        dest.writeString(timeZone);
        dest.writeLong(value);
    }
    
    public static final Creator<JSONTime> CREATOR = new Creator<JSONTime>() {
        @Override
        public JSONTime createFromParcel(Parcel source)
        {
            return new JSONTime(source);
        }

        @Override
        public JSONTime[] newArray(int size)
        {
            return new JSONTime[size];
        }

    };

    private JSONTime(Parcel in)
    {
        text = in.readString();
        timeZone = in.readString();
        value = in.readLong();
    }

	public Date getDate()
	{
		return new Date((value * 1000));
	}
}
