/*
 * Models an itinerary read from XML by Simple XML and keeps it in two disk caches, one file for
 * the future itinerary and one file per named trip id. Parsed objects are shared through one
 * in-memory map keyed by the cache's up-to-date file name. Several root attributes are read from
 * and written to the User singleton instead of this object, and afterRead copies the date and
 * push-mail recipients out after parsing. getItinerary picks the future or a named itinerary from
 * a stored preference, and loading a named one first loads the future one to find its date range.
 */
package com.selretec.travelloadv3.model;

import android.util.Log;

import com.selretec.travelloadv3.parser.TLErrorException;
import com.selretec.travelloadv3.preference.PushManager;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.cache.FileCache;
import com.selretec.travelloadv3.utils.cache.FileCacheListener;
import com.selretec.travelloadv3.utils.cache.SingleFileCache;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.core.Commit;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.core.Persister;

public class TLItinerary implements Serializable
{
    private static final long serialVersionUID = -5513750932662048411L;

    private static final String TAG = TLItinerary.class.getSimpleName();

    /**
     * The preference holds either "future" or "named-" plus a trip id, e.g. "named-42" makes
     * getItinerary load named itinerary "42".
     */
    private static final String PREF_KEY_CURRENT_ITINERARY = "current_itinerary";
    private static final String PREF_VAL_FUTURE            = "future";
    private static final String PREF_VAL_NAMED             = "named-";

    // root attributes
    @Attribute(required = false)
    public String pre;

    @Attribute(required = false)
    public String adm;

    @Attribute(required = false)
    public String isp;

    /**
     * These annotated getter/setter pairs let Simple XML read and write the attribute through
     * User, so parsing any itinerary overwrites the user's id, token, managed flag and email/vuid,
     * and writing one emits the user's current values.
     */
    @Attribute(required = false)
    public String getUid()
    {
        return User.getInstance().getUserID();
    }

    @Attribute(required = false)
    public void setUid(String uid)
    {
        User.getInstance().setUserID(uid);
    }

    @Attribute(required = false)
    public String getCks()
    {
        return User.getInstance().getUsertoken();
    }

    @Attribute(required = false)
    public void setCks(String cks)
    {
        User.getInstance().setUsertoken(cks);
    }

    /**
     * getDat and setDat use different storage: setDat fills the private dat field, and getDat only
     * returns it after afterRead has copied dat into cal.lastUpdate.
     */
    @Attribute(required = false)
    public String getDat()
    {
        return cal.lastUpdate;
    }

    @Attribute(required = false)
    public void setDat(String dat)
    {
        this.dat = dat;
    }

    @Attribute(required = false)
    public boolean getTmu()
    {
        return User.getInstance().isManagedUser();
    }

    @Attribute(required = false)
    public void setTmu(boolean tmu)
    {
        User.getInstance().setManagedUser(tmu);
    }

    @Attribute(required = false)
    public String getVuid()
    {
        return User.getInstance().getEmailOrVuid();
    }

    /**
     * Null or empty values are ignored, so an itinerary without this attribute keeps the stored
     * email or vuid.
     */
    @Attribute(required = false)
    public void setVuid(String vuid)
    {
        if (vuid != null && !"".equals(vuid)) User.getInstance().setEmailOrVuid(vuid);
    }

    private String dat;

    // Child elements
    @Element(required = false)
    public TLCampaign cam;

    /**
     * Created eagerly and back-linked in the constructor, so an itinerary whose XML has no cal
     * element still has a usable calendar.
     */
    @Element(required = false)
    public TLCalendar cal = new TLCalendar();

    @ElementList(required = false)
    public List<TLComponent> det = new ArrayList<TLComponent>();

    @Element(required = false)
    public TLCities cty = new TLCities();

    @Element(required = false)
    public TLCountries cnt = new TLCountries();

    @Element(required = false)
    public Ens ens = new Ens();

    @ElementList(required = false)
    public List<TLTripNamedRange> tns = new ArrayList<TLTripNamedRange>();

    // the trip named range in context of which this itinerary is to be seen
    public TLTripNamedRange refNamedRange;

    public TLItinerary()
    {
        cal.itinerary = this;
    }

    /**
     * Runs once Simple XML has filled the fields; cal may be a fresh instance here, so its
     * back-link and lastUpdate are set again. Push addresses are reset to an empty array before
     * adding each rec address, so recipients from an earlier parse do not pile up.
     */
    @Commit
    public void afterRead()
    {
        cal.lastUpdate = dat;
        cal.itinerary = this;
        
        User user = User.getInstance();
        user.setPushEmailAdress(new String[0]);
        for (Rec rec : ens.rec)
        {
            user.addPushEmailAddress(rec.eml);
        }
        user.setPushEmailSelectedFlightsOnly(ens.isSelectedFlightsOnly());
    }

    /**
     * sel is compared exactly with "true"; a missing attribute or any other spelling, such as
     * "TRUE", means false.
     */
    static class Ens implements Serializable
    {
        private static final long serialVersionUID = -6128567291947246373L;

        @Attribute(required = false)
        String sel = "false";
        
        @ElementList(inline = true,required = false)
        List<Rec> rec = new ArrayList<Rec>();
        
        public boolean isSelectedFlightsOnly (){
            return "true".equals(sel);
        }
    }

    static class Rec implements Serializable
    {
        private static final long serialVersionUID = -775658927045446676L;

        @Attribute(required = false)
        String                    eml;
    }

    /**
     * Exactly one of isNamedItinerary and isFutureItinerary is true, decided only by whether
     * refNamedRange is set.
     */
    public boolean isNamedItinerary()
    {
        return refNamedRange != null;
    }

    public boolean isFutureItinerary()
    {
        return refNamedRange == null;
    }

    public List<TLDay> getItineraryDays(boolean banners)
    {
        return isFutureItinerary() ? cal.getDaysFuture(banners) : cal.getDaysAllTime(banners);
    }

    /**
     * Without a named range both start and end are the moment of the call, which
     * getNewEventDefaultStartDate relies on.
     */
    public Date getStartDate()
    {
        return refNamedRange != null ? refNamedRange.getStartDate() : new Date();
    }

    public Date getEndDate()
    {
        return refNamedRange != null ? refNamedRange.getEndDate() : new Date();
    }

    /***************************************************************************
     * Current itinerary functionality
     **************************************************************************/

    public static TLItinerary getItinerary()
    {
        User.getInstance();
        // Falls back to "future" when no preference is stored; an unknown value is logged and also
        // falls back to the future itinerary.
        String currentItinerary = User.getPreference(PREF_KEY_CURRENT_ITINERARY, PREF_VAL_FUTURE);
        TLItinerary res = null;
        if (PREF_VAL_FUTURE.equals(currentItinerary))
        {
            res = getFutureItinerary();
        }
        else if (currentItinerary.startsWith(PREF_VAL_NAMED))
        {
            // Strips the prefix, e.g. "named-42" becomes trip id "42".
            res = getNamedItinerary(currentItinerary.substring(PREF_VAL_NAMED.length()));
        }
        else
        {
            Log.e(TAG, "No such itinerary in cache: " + currentItinerary + ", defaulting to future itinerary.");
            res = getFutureItinerary();
        }
        return res;
    }

    public static void setCurrentItineraryFuture()
    {
        User.getInstance();
        User.setPreference(PREF_KEY_CURRENT_ITINERARY, PREF_VAL_FUTURE);
    }

    public static void setCurrentItineraryNamed(String tid)
    {
        User.getInstance();
        User.setPreference(PREF_KEY_CURRENT_ITINERARY, PREF_VAL_NAMED + tid);
    }

    /***************************************************************************
     * future itinerary cache
     **************************************************************************/

    public static synchronized TLItinerary getFutureItinerary()
    {
        // Never throws and never returns null: any failure is reported through ErrorUtils and an
        // empty TLItinerary is returned.
        TLItinerary res;
        try
        {
            res = getFutureItinerary(null, false, null);
        }
        catch (Exception e)
        {
            ErrorUtils.handleExceptions(null, e);
            res = new TLItinerary();
        }
        return res;
    }

    /**
     * Builds the download URL from the lastUpdate of the currently cached future copy and the
     * deleted events, then loads through the main method.
     */
    public static synchronized TLItinerary getFutureItinerary(boolean force, Set<TLEvent> deletedEvents) throws TLErrorException, IOException
    {
        TLCalendar cal = getFutureItinerary().cal;
        String url = URLUtils.getDetails(cal != null ? cal.lastUpdate : null, deletedEvents);
        return getFutureItinerary(url, force, null);
    }

    /**
     * Passes no last update or deleted events and always forces a download.
     */
    public static synchronized TLItinerary getFutureItineraryInitial() throws TLErrorException, IOException
    {
        String url = URLUtils.getDetails(null, null);
        return getFutureItinerary(url, true, null);
    }

    /**
     * All static future loaders are synchronized on the class, so one future load runs at a time.
     * This listener is injected into getCachedItinerary, whose own listener calls it only after
     * the new XML passed the error check and a trial parse.
     */
    public static synchronized TLItinerary getFutureItinerary(String url, boolean forceDownload, final FileCacheListener<String, TLErrorException> injectedListener) throws TLErrorException, IOException
    {
        SingleFileCache cache = getFutureCache();
        final FileCacheListener<String, TLErrorException> listener = new FileCacheListener<String, TLErrorException>()
        {
            @Override
            public boolean onWriteCache(String newValue) throws TLErrorException
            {
                // callback to caller
                if (injectedListener != null) injectedListener.onWriteCache(newValue);
                // inner workings: remove in-memory cache because xml was
                // updated
                clearItineraryCaches(false);
                return true;
            }
        };
        TLItinerary itin = getCachedItinerary(cache.getCache(), "", url, forceDownload, listener);
        // Set on whatever object came back, including a memory-cached or empty fallback instance;
        // when the cache reports it was updated on this load, push reminders are refreshed.
        itin.cal.isFutureCalendar = true; // set flag that this itinerary
                                          // is future cal
        if (cache.getCache().isCacheUpdatedOnLastLoad()) PushManager.updateReminders(null);

        return itin;
    }

    /**
     * A new cache object is built on each call, always on the same file name.
     */
    public static SingleFileCache getFutureCache()
    {
        return new SingleFileCache("itinerary-future.xml");
    }

    /***************************************************************************
     * named itinerary cache
     **************************************************************************/

    public static TLItinerary getNamedItinerary(String tid)
    {
        // Any failure yields an empty itinerary whose refNamedRange is null, so it then reports
        // itself as a future itinerary.
        TLItinerary res;
        try
        {
            res = getNamedItinerary(tid, null, false);
        }
        catch (Exception e)
        {
            Log.i(TAG, "Could not read from cache. This is ok if the cache is still empty. " + e.getMessage());
            res = new TLItinerary();
        }
        return res;
    }

    /**
     * One lock object per trip id, created lazily while holding the map's own monitor because
     * HashMap is not thread-safe; entries are never removed.
     */
    private static Map<String, Object>    namedItineraryLocks = new HashMap<String, Object>(); 
    /**
     * Shared by future and named itineraries and keyed by getFileNameUpToDate, so different trip
     * ids can load concurrently.
     */
    private static Map<String, TLItinerary> itineraryMemoryCache = new ConcurrentHashMap<String, TLItinerary>();
    public static TLItinerary getNamedItinerary(String tid, String url, boolean forceDownload) throws TLErrorException, IOException
    {
        // Loaded before taking the per-tid lock because the named range comes from the future
        // itinerary's tns list; if tid is not listed there, refNamedRange stays null.
        TLItinerary futureCal = getFutureItinerary();
        Object lock;
        synchronized (namedItineraryLocks)
        {
            lock = namedItineraryLocks.get(tid);
            if (lock == null) namedItineraryLocks.put(tid, lock = new Object());
        }
        synchronized (lock)
        {
            TLItinerary named = getCachedItinerary(getNamedCache(), tid, url, forceDownload, null);
            // The object may come from the shared memory cache, so this also sets the range on the
            // cached instance.
            named.refNamedRange = futureCal.getNamedRange(tid);
            return named;
        }
    }

    public static FileCache getNamedCache()
    {
        return new FileCache("itinerary-named-", ".xml");
    }

    /**
     * If the cache says no download will happen, a memory hit is returned without reparsing;
     * otherwise the XML is loaded with a validating listener, parsed, and stored in memory only
     * when parsing succeeded. A parse failure is reported with the XML text and an empty itinerary
     * is returned without caching it.
     */
    private static TLItinerary getCachedItinerary(FileCache cache, String id, final String url, boolean forceDownload, final FileCacheListener<String, TLErrorException> injectedListener) throws TLErrorException, IOException
    {
        TLItinerary res = null;
        if (!cache.willDownload(url, id, forceDownload))
        {
          res = itineraryMemoryCache.get(cache.getFileNameUpToDate(id));
          if (res != null) return res;
        }
        FileCacheListener<String, TLErrorException> listener = new FileCacheListener<String, TLErrorException>()
        {
            @Override
            public boolean onWriteCache(String newValue) throws TLErrorException
            {
                // Validates XML before it is written: a Simple XML PersistenceException becomes
                // TLErrorException "-101", while other failures return false and skip the injected
                // listener.
                ErrorUtils.softCheckXMLError(newValue, url);
                try
                {
                    // The result is discarded; this is only a trial parse, so each downloaded
                    // document is parsed twice.
                    new Persister().read(TLItinerary.class, newValue, false);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "", e);
                    if (e instanceof PersistenceException)
                    {
                        throw new TLErrorException("-101", "", "", e);
                    }
                    return false;
                }
                // callback to caller
                if (injectedListener != null) injectedListener.onWriteCache(newValue);
                return true;
            }
        };
        final String xml = cache.loadString(id, url, forceDownload, listener);
        ErrorUtils.softCheckXMLError(xml, url);
        try
        {
            long start = System.currentTimeMillis();
            res = new Persister().read(TLItinerary.class, xml, false);
            itineraryMemoryCache.put(cache.getFileNameUpToDate(id), res); // Cache this doc if parsing succeeded
            Log.v(TAG, "Parsing " + cache.getFileNameUpToDate(id) + " took " + (System.currentTimeMillis() - start) + "ms for " + res.det.size() + " components");
        }
        catch (Exception e)
        {
            ErrorUtils.handleExceptions(null, "Failed to parse cached itinerary " + cache.getFileNameUpToDate(id) + "\n" + xml, e);
            res = new TLItinerary();
        }
        return res;
    }

    public static void clearItineraryCaches(boolean historic)
    {
        // The memory map is always emptied completely, future entry included, whatever historic
        // is.
        clearMemoryCache(true);

        getFutureCache().cleanup();
        // With historic set all named files are cleaned up; otherwise the named cache only gets
        // setUpdateNeeded with an empty set.
        if (historic)
            getNamedCache().cleanup(null);
        else
            getNamedCache().setUpdateNeeded(Collections.<String> emptySet());
    }

    /**
     * With historic false the future entry is kept and only named entries are dropped; with true
     * everything is dropped. The key is read before clear so the future object can be put back.
     */
    public static void clearMemoryCache(boolean historic)
    {
        TLItinerary future = null;
        String futureMemCacheKey = getFutureCache().getFileNameUpToDate();
        if (!historic) future = itineraryMemoryCache.get(futureMemCacheKey);
        itineraryMemoryCache.clear();
        if (!historic && future != null) itineraryMemoryCache.put(futureMemCacheKey, future);
    }

    /***************************************************************************
     * utility methods for views
     **************************************************************************/

    public static Calendar getNewEventDefaultStartDate()
    {
        // Inside the current named range the default is now; otherwise the current hour and minute
        // are moved onto the range's start day, e.g. a trip starting next week and a call at 15:30
        // give that start day at 15:30. For a future itinerary the start is now, so the result is
        // about now.
        TLItinerary itin = getItinerary();
        Calendar result;
        if (itin.getStartDate().before(new Date()) && itin.getEndDate().after(new Date()))
        {
            result = Calendar.getInstance();
        }
        else
        {
            result = Calendar.getInstance();
            int hour = result.get(Calendar.HOUR_OF_DAY);
            int minute = result.get(Calendar.MINUTE);
            result.setTime(itin.getStartDate());
            result.set(Calendar.HOUR_OF_DAY, hour);
            result.set(Calendar.MINUTE, minute);
        }
        return result;
    }

    /***************************************************************************
     * filtering operational data
     **************************************************************************/

    public TLCalendar getCalendarFilteredByCid(String cidPrefix)
    {
        // Builds a detached calendar holding copies of only those days that have events whose cid
        // starts with cidPrefix; days without a match are left out. A throwaway itinerary is
        // attached so the calendar's back-links resolve.
        TLCalendar cal = new TLCalendar();

        List<TLDay> days = new LinkedList<TLDay>();
        List<TLDay> originalDays = this.cal.getDaysAllTime(false);

        for (TLDay originalDay : originalDays)
        {
            TLDay day = null;
            for (TLEvent e : originalDay.getEvents(false))
            {
                if (e.cid.startsWith(cidPrefix))
                {
                    // The day copy is created on the first matching event only, so no empty days
                    // are added.
                    if (day == null)
                    {
                        day = new TLDay(originalDay);
                        day.calendar = cal;
                        days.add(day);
                    }
                    day.add(e);
                }
            }
        }

        cal.itinerary = new TLItinerary();
        cal.itinerary.cal = cal;

        cal.setDays(days);

        return cal;
    }

    /**
     * Linear search returning the first component with this cid, or null; cid must not be null.
     */
    public TLComponent getComponent(String cid)
    {
        for (TLComponent comp : det)
            if (cid.equals(comp.cid)) return comp;
        return null;
    }

    public TLCountries getCountries()
    {
        return cnt;
    }

    public TLEvent getEvent(String cid)
    {
        return cal.getEvent(cid);
    }

    public TLCalendar getCalendar()
    {
        return cal;
    }

    /**
     * Matches the city's cid against cix and returns the first hit or null.
     */
    public TLCityData getCity(String cix)
    {
        for (TLCityData city : cty.datas)
            if (city.cid.equals(cix)) return city;
        return null;
    }

    public ArrayList<TLCityData> getCities()
    {
        return cty.datas;
    }

    /**
     * Returns the first range with this tid or null; getNamedItinerary uses it to attach a range.
     */
    public TLTripNamedRange getNamedRange(String tid)
    {
        for (TLTripNamedRange range : tns)
            if (range.tid.equals(tid)) { return range; }
        return null;
    }

    /**
     * Only the exact string "true" marks an admin.
     */
    public boolean isAdmin()
    {
        return "true".equals(adm);
    }

}
