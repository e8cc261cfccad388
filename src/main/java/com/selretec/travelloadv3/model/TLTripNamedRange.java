/*
 * Describes a named trip with id, name and start/end strings, all four required by Simple XML and
 * converted to dates by DateUtils.
 */
package com.selretec.travelloadv3.model;

import com.selretec.travelloadv3.utils.DateUtils;

import java.io.Serializable;
import java.util.Date;

import org.simpleframework.xml.Attribute;

public class TLTripNamedRange implements Serializable
{
    private static final long serialVersionUID = -3725756199205054261L;

    @Attribute
    public String             tid;

    @Attribute
    public String             nam;

    @Attribute
    public String             sta;

    @Attribute
    public String             end;

    public Date getStartDate()
    {
        return DateUtils.getDateFromString(sta);
    }

    public Date getEndDate()
    {
        return DateUtils.getDateFromString(end);
    }

    /**
     * True when the trip ends today or later, since the end is compared with the start of today.
     */
    public boolean isFuture()
    {
        return !getEndDate().before(DateUtils.getStartOfDay(new Date()).getTime());
    }

    public boolean containsDate(Date date)
    {
        // Inclusive on whole days: the start is widened to the start of its day and the end to the
        // end of its day.
        return !date.before(DateUtils.getStartOfDay(getStartDate()).getTime()) && !date.after(DateUtils.getEndOfDay(getEndDate()).getTime());
    }

    @Override
    public String toString()
    {
        return "TLTripNamedRange [tid=" + tid + ", nam=" + nam + ", sta=" + sta + ", end=" + end + "]";
    }

}
