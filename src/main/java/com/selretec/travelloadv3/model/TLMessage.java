/*
 * Holds a message parsed from XML attributes plus inline prp key/value properties, with the msg
 * text unescaped by Utils.unescape right after reading. The helpers search the property list by
 * key and compare the date prefix with today.
 */
package com.selretec.travelloadv3.model;

import com.selretec.travelloadv3.utils.Utils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.core.Commit;

public class TLMessage implements Serializable
{
    @SuppressWarnings("unused")
    private static final String TAG = "travelloadV3.TLMessage";

    private static final long serialVersionUID = -6020476528603775639L;

    @Attribute(required = false)
    public String               tid;

    @Attribute(required = false)
    public String               typ;

    @Attribute(required = false)
    public String               dat;

    @Attribute(required = false)
    public String               exp;

    @Attribute(required = false)
    public String               sub;

    @Attribute(required = false)
    public String               msg;

    @Attribute(required = false)
    public String               frm = "";

    @ElementList(entry = "prp", inline = true, required = false)
    public ArrayList<TLMessageProperty> properties;

    /**
     * Starts with an empty list so property lookups work when the XML has no prp entries.
     */
    public TLMessage()
    {
        properties = new ArrayList<TLMessageProperty>();
    }

    @Commit
    public void afterRead()
    {
        msg = Utils.unescape(msg);
    }

    /**
     * Key match ignores case and the first match wins, unlike getProperty, which matches the key
     * exactly.
     */
    public String getCompId()
    {
        for (TLMessageProperty prop : properties)
            if (prop.key.equalsIgnoreCase("compId")) { return prop.val; }
        return null;
    }

    public boolean hasWarning()
    {
        for (TLMessageProperty prop : properties)
        {
            // True only when some property has key "warn" and value "y", both in any case.
            if (prop.key.equalsIgnoreCase("warn") && prop.val.equalsIgnoreCase("y")) { return true; }
        }
        return false;
    }

    @Override
    public String toString()
    {
        return "TLMessage [tid=" + tid + ", typ=" + typ + ", dat=" + dat
                + ", exp=" + exp + ", sub=" + sub + ", msg=" + msg + ", props="
                + properties + "]";
    }

    public TLMessageProperty getProperty(String key)
    {
        for (TLMessageProperty tlMessageProperty : properties)
            if (tlMessageProperty.key.equals(key)) return tlMessageProperty;
        return null;
    }
    
    /***
     * @return <code>true</code> if date of the message is today
     */
    public boolean isToday()
    {
        // Today is formatted as yyyy-MM-dd in the default time zone, and Locale.US keeps the
        // digits ASCII; dat must be set and start with that form, e.g. today's date followed by a
        // time matches.
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String today = dateFormatter.format(new Date());
        return dat.startsWith(today);
    }
}
