package com.selretec.travelloadv3.model;

import android.content.Context;
import android.location.Address;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.events.TLEventManager;
import com.selretec.travelloadv3.map.MapHelper;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

/**
 * I am the class that represents an event (<code>evn</code> XML tag).<br>
 * An event is an action that you have to do in the context of a Component (see {@link TLComponent}). For example let's take in the description
 * what you have to do with your flight to New York (airport check-in, luggage drop, gate opening, baggage collecting , taxi ride and so on).<br>
 * Everything is done inside an event section of the XML.<br>
 * As you can see from a Component you can have more than one event.<br>
 * Moreover for same component you can have some SHARED Events (events that are parts of different days) too.
 * So two Event (with ETP=OPEN and ETP=CLOS) can have same cid attribute.
 * 
 */
@Root(name="evn")
public class TLEvent implements Serializable, Cloneable {
	/**
	 * Changing this makes instances serialized with the current value unreadable.
	 */
	private static final long serialVersionUID = 5131031543820848830L;
	private static final String TAG = "TL.TLEvent.java";
	
	/**
	 *  cid field used in place of an Empty Event,for which there isn't any following Component detail.<br>
	 *  It is used in the Color Code Pane in place of a cid.
	 */
	public static final String CID_NO_CONTENT ="noContent";
	public static final String CTP_WALK = "WALK"; //pedonalmente
	public static final String CTP_DRIVE = "DRIVE"; //guida personale
	public static final String CTP_RESTAURANT = "RESTAURANT"; //ristorante
	public static final String CTP_GENERIC = "EVENT"; //evento generico	
	public static final String CTP_FLIGHT = "FLIGHT"; //volo
	public static final String CTP_HOTEL = "HOTEL"; //hotel
	public static final String CTP_CAR = "CAR"; //auto a noleggio
	public static final String CTP_EMPTY = "EMPTY"; //viaggio libero
	public static final String CTP_RAIL = "RAIL"; //treno
	public static final String CTP_RAILSHIP = "RAILSHIP"; //nave intermodale
	public static final String CTP_RAILWALK = "RAILWALK"; //pedonale/taxi intermodale
	public static final String CTP_RAILBUS = "RAILBUS"; //autobus intermodale
	public static final String CTP_RAILANDFLY = "RAILANDFLY"; //volo intermodale
	
	public static final String ETP_OPEN = "OPEN";
	public static final String ETP_CLOSE = "CLOS";
	public static final String ETP_JOIN = "JOIN";
	public static final String ETP_BANNER = "BANNER"; //evento banner
	
	
	@Attribute(required=false)
	//departure address code
	public String dac=""; //indica da quale posizione del coordinates array bisogna prendere la partenza
	@Attribute(required=false)
	//arrival address code
	public String aac=""; //indica la posizione del coordinates array dove si trova l'indirizzo di arrivo
	
    @Attribute(required=false)
    //departure location
	public String dlo; //luogo di partenza (se non trasporto)
    @Attribute(required=false)
    //arrival location
	public String alo; //luogo di arrivo (se non trasporto)
	
	@Attribute(required=false)
	public String sum=""; //summary
	
	@Attribute(required=false)
	public String mtn; //minute
	
    @Attribute(required=false)
    //actual departure time
	public String dti; //orario di partenza
    @Attribute(required=false)
    //actual arrival time
	public String ati; //orario di arrivo
	
    @Attribute(required=false)
	public String cid; //component identifier
    @Attribute(required=false)
	public String ctp; //component type
    @Attribute
	public String etp; //event type
    
	public int index;

	/**
	 * I am the name of the event (as configured in an itinerary).<br>
	 * I can be missing.<br>
	 * I can have a value for an EMPTY Event (useful to notify a walking of more than 1 km, for example as in <code>nam="Travel by rental car"</code>),
	 * still I am never present in BANNER Event, where I appear through a child TLBannerLocation instance (see {@link TLBannerLocation} and the loc member).
	 */
	@Attribute(required=false)
	public String nam="";
	
	@Attribute(required=false, name="new")
	public String isNew = "";
	
	/** I signal if I am a manually added Event (for shared day) **/
	@Attribute(required=false)
	public String man ="";
	
    @Attribute(required=false)
	public String cx2 = "";
    @Attribute(required=false)
	public String cx1 = "";
    @Attribute(required=false)
	public String aib = "";
    @Attribute(required=false)
	public String dib = "";
	
	/** I can be missing **/
	@ElementList(inline=true, required=false)
	public List<TLBannerLocation> loc = new ArrayList<TLBannerLocation>(0);
	
	/** The day in which I am **/
	public TLDay day;
	
	public TLEvent() {
		// These fields have no initialiser at declaration, or get one here again, so a freshly
		// constructed event holds no nulls. Methods below call equals, isEmpty and length on them
		// directly.
		aac = "";
		dac = "";
		alo = "";
		dlo = "";
		sum = "";
		mtn = "";
		ati = "";
		dti = "";
		cid = "";
		ctp = "";
		etp = "";
	}
	
	@Commit
	public void afterRead() {
		// Simple XML calls this after reading the element; it gives each banner location a
		// back-reference to this event.
		for (TLBannerLocation l: loc) {
			l.bannerEvent = this;
		}
	}
	
	/**
	 * I tell if I am the artificial no-content hint for the current day (my cid is {@link #CID_NO_CONTENT}).
	 * 
	 * @return
	 */
	public boolean isNoContentTodayHint() {
		return CID_NO_CONTENT.equals(cid);
	}
	
	/**
	 * I return my departure Date; I am valued either using the value of the ddt of the associate Component or if that is not available using an heuristic depending on the Event type.<br>
	 * 
	 * The fallback heuristic appends a time to the ddt of the Component: 12:00 in general, 18:00 for a HOTEL.<br>
	 * For a HOTEL, if the previous Event is not stationary and ends on my day, its arrival time plus 15 minutes is taken when that is later than 18:00.<br>
	 * In case there is a problem ErrorUtils.handleExceptions it's called and than a fresh Date is created (that is the current one!).
	 * 
	 * @return
	 */	
	@NonNull
    public Date getDepartureDate()
    {
    	Date retDate = null;
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.US);
    	Exception error = null;
    	try {
			// ddt must carry both date and time as "yyyy-MM-dd HH:mm". A date-only value makes
			// this throw and sends control to the fallback below, which appends a time.
			// getComponent needs day, day.calendar and its itinerary to be set.
			retDate = sdf.parse(getComponent().ddt);
		} catch (Exception e) {
			error = e;
		}
    	
    	if(error != null)
    	{
    		Date dateStart = null;
    		String hour = "12:00";
    		if(CTP_HOTEL.equals(ctp))
    		{
    			hour = "18:00";
    			TLEvent prevEvent = getPreviousEvent();
    			// Only a non-stationary previous event is consulted, and the && order means its
    			// end date is computed only in that case. This also keeps a HOTEL from recursing
    			// into a neighbouring HOTEL's own fallback.
    			if(prevEvent!=null && !prevEvent.isStationary() && DateUtils.isSameDay(day.getDate(), prevEvent.getEndDate()))
    			{
    				Calendar prevArrDt = Calendar.getInstance();
    				prevArrDt.setTime(prevEvent.getArrivalDate());
    				prevArrDt.add(Calendar.MINUTE, 15);
    				int hourNum = prevArrDt.get(Calendar.HOUR_OF_DAY);
    				// Strictly greater than 18, so only an arrival plus 15 minutes that lands at
    				// 19:00 or later replaces 18:00. For example, an arrival at 18:50 gives 19:05,
    				// which is used. An arrival at 18:30 gives 18:45, whose hour is 18, so 18:00
    				// stays. An arrival at 23:50 wraps to 00:05, whose hour is 0, so 18:00 stays
    				// too.
    				if(hourNum>18)
    				{
    					SimpleDateFormat sdfHour = new SimpleDateFormat("HH:mm",Locale.US);
    					String prevHour = sdfHour.format(prevArrDt.getTime());
    					hour = prevHour;
    				}
    			}
    		}
    		
    		try{
    			// The fallback still needs ddt to be a "yyyy-MM-dd" date. If it is null or
    			// malformed, the current time is returned, so callers always get a non-null Date.
    			dateStart = sdf.parse(getComponent().ddt+" "+hour);	
    		}catch(Exception e){
    			// The exception reported is the one from the first parse, not this one.
    			ErrorUtils.handleExceptions(null, "event: "+toString()+"\ncomponent: "+getComponent(), error);
    			dateStart = new Date();
    		}
    		retDate = dateStart;
    	}
        	
    	return retDate;   	
    }
	
	/**
	 * I am a stationary event such as a hotel, a car or a restaurant reservation.
	 * 
	 * @return
	 */	
	public boolean isStationary() {
		// Only CAR, HOTEL and RESTAURANT count; the HOTEL time fallbacks skip stationary
		// neighbours.
		return CTP_CAR.equals(ctp) || CTP_HOTEL.equals(ctp) || CTP_RESTAURANT.equals(ctp);
	}
	
	/**
	 * I return my arrival Date; I am valued either using the value of the adt of the associate Component or if that is not available using an heuristic depending on the Event type.<br>
	 * 
	 * The fallback heuristic appends a time to the adt of the Component: 12:00 in general, 08:00 for a HOTEL.<br>
	 * For a HOTEL, if the next Event is not stationary and starts on my day, its departure time minus 30 minutes is taken when that is earlier than 08:00.<br>
	 * In case there is a problem ErrorUtils.handleExceptions it's called and than a fresh Date is created (that is the current one!).<br>
	 * 
	 * @return
	 */	
	@NonNull
    public Date getArrivalDate()
    {
    	Date retDate = null;
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.US);
    	Exception error = null;
    	try {
			retDate = sdf.parse(getComponent().adt);
		} catch (Exception e) {
			error = e;
		}
    	
    	if(error != null)
    	{
    		Date dateEnd = null;
    		String hour = "12:00";
    		if(CTP_HOTEL.equals(ctp))
    		{
    			hour = "08:00";
    			
    			TLEvent nextEvent = getNextEvent();
    			// Mirrors the departure case: only a non-stationary next event starting on this
    			// day is consulted, so a neighbouring HOTEL never triggers its own fallback from
    			// here.
    			if(nextEvent!=null && !nextEvent.isStationary() && DateUtils.isSameDay(day.getDate(), nextEvent.getStartDate()))
    			{
    				Calendar nextEvtDep = Calendar.getInstance();
    				nextEvtDep.setTime(nextEvent.getDepartureDate());
    				nextEvtDep.add(Calendar.MINUTE, -30);
    				int hourNum = nextEvtDep.get(Calendar.HOUR_OF_DAY);
    				// For example, a next departure at 07:10 minus 30 minutes gives 06:40, which
    				// is used. A departure at 08:20 gives 07:50, also used since its hour is 7. A
    				// departure at 08:40 gives 08:10, so 08:00 stays. A departure at 00:10 wraps
    				// to 23:40 of the day before, whose hour is 23, so 08:00 stays.
    				if(hourNum<8)
    				{
    					SimpleDateFormat sdfHour = new SimpleDateFormat("HH:mm",Locale.US);
    					String prevHour = sdfHour.format(nextEvtDep.getTime());
    					hour = prevHour;
    				}
    			}
    		}
    		
    		try{
    			dateEnd = sdf.parse(getComponent().adt+" "+hour);	
    		}catch(Exception e){
    			ErrorUtils.handleExceptions(null, "event: "+toString()+"\ncomponent: "+getComponent(), error);
    			dateEnd = new Date();
    		}
    		retDate = dateEnd;
    	}

    	return retDate;   	
    }
	
	public Date getStartDate(){		
        // A CLOS event starts at the Component's arrival time; every other etp starts at
        // departure. etp must not be null.
        return etp.equals(ETP_CLOSE)?getArrivalDate():
        	getDepartureDate();		
    }
	
	public Date getEndDate() {
		
        // An OPEN event ends at departure, all others at arrival. HOTEL and CAR then get 15 extra
        // minutes, so a hotel arrival at 08:00 ends at 08:15.
        Date end = getArrivalDate();
        if (etp.equals(ETP_OPEN)) {
            end = getDepartureDate();
        }
        if (ctp.equals(CTP_HOTEL) || ctp.equals(CTP_CAR)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(end);
            calendar.add(Calendar.MINUTE, 15);
            end = calendar.getTime();
        } 
        return end;
    }
	
	/**
	 * I return my formatted start date time String:
	 * 
	 * <ul>
	 * <li>using "HH:mm" de local format for the current device;</li>
	 * <li>using an empty String if the <code>ctp</code> value is <code>CTP_EMPTY</code>;</li>
	 * <li>using the <code>"-"</code> String if the dti and ati fields aren't set.</li>
	 * </ul>
	 *
	 * @return
     */
	public String getStartTimeString(){
		
		String retDate;
		if (CTP_EMPTY.equals(ctp)) {
			retDate = "";
			
		} else if(dti.isEmpty() && ati.isEmpty()){
			// "-" is shown only when both dti and ati are empty. Otherwise the time comes from
			// getStartDate, which may be a fallback hour.
			retDate = "-";
		} else {
			// HH:mm =24 ore, hh:mm = 12 ore
	        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm",Locale.getDefault());        
	        retDate = sdf.format(getStartDate());	        
		} 
		return retDate;
	}
	
	/**
	 * I return my formatted end date time String:
	 * 
	 * <ul>
	 * <li>using "HH:mm" de local format for the current device;</li>
	 * <li>using an empty String if the <code>ctp</code> value is <code>CTP_EMPTY</code>;</li>
	 * <li>using the <code>"-"</code> String if the dti and ati fields aren't set.</li>
	 * </ul>
	 *
	 * @return
	 */
	public String getEndTimeString(){
		
		String retDate;
		if (CTP_EMPTY.equals(ctp)) {
			retDate = "";
		} else if(dti.isEmpty() && ati.isEmpty()){
			retDate = "-";
		} else {
			// HH:mm =24 ore, hh:mm = 12 ore
	        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm",Locale.getDefault());        
	        retDate = sdf.format(getEndDate());	        
		} 
		return retDate;
	}
	
	public LatLng getDepartureLocation() {
		return TLApplication.getDB().getLocation(this).get("dep");
	}
	
	public LatLng getArrivalLocation() {
		return TLApplication.getDB().getLocation(this).get("arr");
	}
	
	public LatLng getStartLocation() {
		LatLng dep = getDepartureLocation();
		if (dep == null) {
			return getArrivalLocation();
		}
		return dep;
	}
	
	/**
	 * I return the arrival location if present, otherwise the departure location.
	 * 
	 * @return
	 */
	public LatLng getEndLocation() {
		LatLng arr = getArrivalLocation();
		if (arr == null) {
			return getDepartureLocation();
		}
		return arr;
	}
	
	public String getStartLocationString() {
		String ret;
		
		// The side is chosen by etp, not by which data exists: a CLOS event starts from its
		// arrival address, every other etp from departure.
		if (isEtpClose()) {
			ret = getArrivalAddressString();
		} else {
			ret = getDepartureAddressString();
		}
		
		return ret;
	}
	
	public String getEndLocationString() {
		String ret;
		
		// An OPEN event ends at its departure address; every other etp ends at arrival.
		if (isEtpOpen()) {
			ret = getDepartureAddressString();
		} else {
			ret = getArrivalAddressString();
		}
		
		return ret;
	}

	@Override
	public String toString() {
		return "TLEvent [etp=" + etp + ", ctp=" + ctp + ", cid=" + cid
				+ ", dti=" + dti + ", ati=" + ati + ", mtn=" + mtn + ", sum="
				+ sum + ", dlo=" + dlo + ", alo=" + alo + ", dib=" + dib
				+ ", aib=" + aib + ", cx1=" + cx1 + ", cx2=" + cx2 + ", dac="
				+ dac + ", aac=" + aac + ", man=" + man + ", isNew=" + isNew
				+ "]";
	}
	
	/**
	 * I return my description by proxing to the the relative TLEventManager utilty method, see:<br>
	 * <code>getEventDescription(TLEvent event)</code>
	 * 
	 * @return
	 */
	public String getCompleteDescription() {
		return TLEventManager.getEventDescription(TLEvent.this);
	}
	
	/**
	* Create a simple description: <code>Date</code>, <code>Action</code>, <code>Location</code></br>
	* 
	* @return
	*/
	public String getSimpleDescription(){
		
		Context ctx = TLApplication.getAppContext();
		TLComponent component = getComponent();
		String desc = "";
		// Nome dell'evento
		desc+=getSummary()+"\n";

		// Data in cui si svolge l'evento			
		boolean isSameDay = DateUtils.isSameDay(getDepartureDate(), getArrivalDate());
 		DateFormat dateFormat;
 		
 		// Within a single day only the date is shown and the times follow as a range. Across days,
 		// each date carries its time and an end line replaces the range.
 		if(isSameDay)
 			dateFormat = SimpleDateFormat.getDateInstance();
 		else
 			dateFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);
 		try {
			// A CLOS event omits the start date. Each block swallows its own exceptions, so a
			// failing part just drops out of the text.
			if (!ETP_CLOSE.equals(etp)) {
	 			String startDate = dateFormat.format(getDepartureDate());			
				desc+=ctx.getString(R.string.date)+": ";
				desc+=startDate+"\n";
			}
		} catch (Exception e) {
		} 
 		
 		if(isSameDay)
 		{
 			try {
				String time = DateUtils.getTimeFromDate(getDepartureDate())+" - "+DateUtils.getTimeFromDate(getArrivalDate());			
				desc+=ctx.getString(R.string.time)+": ";
				desc+=time+"\n";
			} catch (Exception e) {
			}
 		}
 		else {
 			try {
				String endDate = dateFormat.format(getArrivalDate());			
				desc+=ctx.getString(R.string.end)+": ";
				desc+=endDate+"\n";
			} catch (Exception e) {
			}  			
 		}
		
		// The location line always uses the departure address, whatever the etp.
		String startLocation = getDepartureAddressString();
		desc+=ctx.getString(R.string.location_general)+": "+startLocation;
				
		return desc;
	}
	
	public boolean isRail(){
		return CTP_RAIL.equals(ctp)|| CTP_RAILWALK.equals(ctp) || CTP_RAILBUS.equals(ctp) ||  CTP_RAILSHIP.equals(ctp) || CTP_RAILANDFLY.equals(ctp);
	}
	
	public boolean isWalkDrive(){
		return CTP_WALK.equals(ctp) || CTP_DRIVE.equals(ctp);
	}
	
	public boolean isManuallyAdded(boolean xmlFlagOnly) {
		boolean ret = false;
		// EMPTY events are never manual. With xmlFlagOnly only man="y" counts. Otherwise WALK,
		// DRIVE, RESTAURANT and EVENT always count as manual and the rest fall back to the flag.
		if (!CTP_EMPTY.equals(ctp)) {
			if (xmlFlagOnly) {
				ret = "y".equals(man);
			} else if (CTP_WALK.equals(ctp) || CTP_DRIVE.equals(ctp) || CTP_RESTAURANT.equals(ctp) || CTP_GENERIC.equals(ctp)) {
				ret = true;
			} else {
				ret = "y".equals(man);
			}
		}
		return ret;
	}
	
	/**
	 * I tell if I am a new Event (tagged with the "new" attribute).
	 * 
	 * @return
	 */
	public boolean isNew(){
		return "y".equals(isNew);
	}
	
	/**
	 * I tell if I have enough data to support the Rail Statistics
	 * @return
	 */
	public boolean hasEnoughDataForRailStats() {
		boolean hasEnoughData = false;
		// All four fields must be non-empty. They must also be non-null, which the constructor
		// provides.
		hasEnoughData = dlo.length() > 0 && alo.length() > 0 && dti.length() > 0 && ati.length() > 0;
		return hasEnoughData;
	}
	
	@Override
	public boolean equals(Object e)  //Cosi posso usare un list.contains
	{
		if(! (e instanceof TLEvent))
			return false;
		// Equality and hash come from toString, so they cover only the fields listed there; nam,
		// index, loc and day are ignored. Changing any listed field changes the hash, so an event
		// must not be mutated while it sits in a hash-based collection.
		return toString().equals(((TLEvent)e).toString());
	}
	
	@Override
	public int hashCode() {
		return toString().hashCode();
	}
	
	/**
	 * Usata per shared days
	 */
	public TLEvent getOpposite() {
		// A JOIN event is its own opposite. Otherwise the calendar is scanned for the first event
		// with the same cid and a different etp. If none exists the event itself is returned, so
		// callers never get null. Requires day to be set.
		if (etp.equals(ETP_JOIN)) {
			return this;
		}
		TLCalendar calendar = day.calendar;
	    Iterator<TLEvent> it = calendar.getAllEvents().iterator();
	    while (it.hasNext()) {
	    	TLEvent evt = it.next();
	    	if (evt.cid.equals(this.cid)) {
				if (!evt.etp.equals(this.etp)) {
					return evt;
				}
			}
		}
	    return this;
	}
	
	public TLEvent getOpenEvent() {
		if (etp.equals(ETP_OPEN)) {
			return this;
		}
		// For a CLOS this yields the first same-cid event that is not CLOS. For a JOIN or an
		// unpaired event it yields the event itself.
		return getOpposite();
	}
	
	public TLEvent getCloseEvent() {
		if (etp.equals(ETP_CLOSE)) {
			return this;
		}
		return getOpposite();
	}

	public Address getAddress(boolean departure){
		// The feature name comes from dlo or alo only. Latitude and longitude are set only when
		// the database has coordinates for that side.
		Address addr = new Address(Locale.getDefault());
		String loc = departure ? dlo : alo;
		addr.setFeatureName(loc);
		HashMap<String, LatLng> coords =  TLApplication.getDB().getLocation(this);
		LatLng pos = departure ? coords.get("dep") : coords.get("arr");
		if (pos!=null) {
			addr.setLatitude(pos.latitude);
			addr.setLongitude(pos.longitude);
		}

		//TODO CompleteText e Locality?
		return addr;
	}
	
	public TLEvent getNextEvent(){
		// Returns null for an event not attached to a calendar.
		if (day == null || day.calendar == null){
			return null;
		}
		return day.calendar.getNextEvent(TLEvent.this);
	}
	
	public TLEvent getPreviousEvent(){
		if (day == null || day.calendar == null){
			return null;
		}
		return day.calendar.getPreviousEvent(TLEvent.this);
	}
	
	public String getSummary(){
		
		String summary = sum;
		// WALK and DRIVE ignore sum and build the summary from type and cities. Others use sum, or
		// the type name when sum is empty.
		if(isWalkDrive())//se è un evento walk o drive, il summary viene creato in maniera diversa
		{
			summary = getSummaryDestination();
		}
		else if(summary.isEmpty())
			summary=getComponentTypeName();
	
		return summary;
	}
	
	public String getSummaryDestination(){
		TLCityData cityDeparture = getDepartureCity();
		TLCityData cityArrival = getArrivalCity();
		Context ctx = TLApplication.getAppContext();
		String type = getComponentTypeName();
		String summary = type;
		
		if(cityDeparture !=null && cityArrival != null){
			
			// A matching simple city name reads as "in <city>", a different one as "to <city>".
			// With only a departure city, the type name stands alone.
			if(cityDeparture.getSimpleName().equals(cityArrival.getSimpleName())){
				summary+=" "+ctx.getString(R.string.in_location)+" "+cityArrival.getSimpleName();
			}
			else
				summary+=" "+ctx.getString(R.string.to_location)+" "+cityArrival.getSimpleName();
		}
		else if(cityArrival != null)
			summary+=" "+ctx.getString(R.string.to_location)+" "+cityArrival.getSimpleName();
		
		return summary;
	}
	
	public String getComponentTypeName() {
		
		String answer = "";
		Context ctx = TLApplication.getAppContext();
		
		// Matching is case-insensitive. EMPTY and any unknown ctp give an empty string and log an
		// error with a stack trace.
		if ("WALK".equalsIgnoreCase(ctp)) {
			answer = ctx.getString(R.string.walk);
		} else if ("DRIVE".equalsIgnoreCase(ctp)) {
			answer = ctx.getString(R.string.drive);
		} else if ("FLIGHT".equalsIgnoreCase(ctp)) {
			answer = ctx.getString(R.string.flight);
		} else if ("CAR".equalsIgnoreCase(ctp)) {
			answer = ctx.getString(R.string.car);
		} else if ("HOTEL".equalsIgnoreCase(ctp)) {
			answer = ctx.getString(R.string.hotel);
		} else if ("RESTAURANT".equalsIgnoreCase(ctp)) {
			answer = ctx.getString(R.string.restaurant);
		} else if ("EVENT".equalsIgnoreCase(ctp)) {
			answer = ctx.getString(R.string.generic);
		} else if ("RAIL".equalsIgnoreCase(ctp)) {
			answer = ctx.getString(R.string.rail);
		} else if ("RAILBUS".equalsIgnoreCase(ctp)) {
			answer = ctx.getString(R.string.bus);
		} else if ("RAILSHIP".equalsIgnoreCase(ctp)) {
			answer = ctx.getString(R.string.ship);
		} else if ("RAILWALK".equalsIgnoreCase(ctp)) {
			answer = ctx.getString(R.string.walk);
		} else if ("RAILANDFLY".equalsIgnoreCase(ctp)) {
			answer = ctx.getString(R.string.flight);
		} else {
			Log.e(TAG, "No such CTP: " + ctp, new Throwable());
		}

		return answer;
	}
	
	public int getMapIcon(){
		
		// EMPTY is not listed here, so it keeps pin_default and logs an error.
		int resource = R.drawable.pin_default;
		
		//controllo l'icona in base al tipo di componente
		if("WALK".equalsIgnoreCase(ctp))
			resource = R.drawable.map_walk;
		else if("DRIVE".equalsIgnoreCase(ctp))
			resource = R.drawable.map_drive;
		else if("FLIGHT".equalsIgnoreCase(ctp))
			resource = R.drawable.map_departure;
		else if("CAR".equalsIgnoreCase(ctp))
			resource = R.drawable.map_rental_car;
		else if("HOTEL".equalsIgnoreCase(ctp))
			resource = R.drawable.map_hotel;
		else if("RESTAURANT".equalsIgnoreCase(ctp))
			resource = R.drawable.map_restaurant;
		else if("EVENT".equalsIgnoreCase(ctp))
			resource = R.drawable.map_generic;
		else if("RAIL".equalsIgnoreCase(ctp))
			resource = R.drawable.map_rail;
		else if("RAILBUS".equalsIgnoreCase(ctp))
			resource = R.drawable.map_bus;
		else if("RAILSHIP".equalsIgnoreCase(ctp))
			resource = R.drawable.map_ship;
		else if("RAILWALK".equalsIgnoreCase(ctp))
			resource = R.drawable.map_walk;
		else if("RAILANDFLY".equalsIgnoreCase(ctp))
			resource = R.drawable.map_departure;
		else{
			Log.e(TAG, "No such CTP: " + ctp, new Throwable());
		}
		
		return resource;
	}
	
	public int getIconBig() {
		int ret;

		if ("WALK".equalsIgnoreCase(ctp)) {
			ret = R.drawable.walk_big;
		} else if ("DRIVE".equalsIgnoreCase(ctp)) {
			ret = R.drawable.drive_big;
		} else if ("FLIGHT".equalsIgnoreCase(ctp)) {
			ret = R.drawable.flight_big;
		} else if ("CAR".equalsIgnoreCase(ctp)) {
			ret = R.drawable.car_big;
		} else if ("HOTEL".equalsIgnoreCase(ctp)) {
			ret = R.drawable.hotel_big;
		} else if ("RESTAURANT".equalsIgnoreCase(ctp)) {
			ret = R.drawable.restaurant_big;
		} else if ("EVENT".equalsIgnoreCase(ctp)) {
			ret = R.drawable.generic_big;
		} else if ("RAIL".equalsIgnoreCase(ctp)) {
			ret = R.drawable.rail_big;
		} else if ("RAILBUS".equalsIgnoreCase(ctp)) {
			ret = R.drawable.bus_big;
		} else if ("RAILSHIP".equalsIgnoreCase(ctp)) {
			ret = R.drawable.ship_big;
		} else if ("RAILWALK".equalsIgnoreCase(ctp)) {
			ret = R.drawable.walk_big;
		} else if ("RAILANDFLY".equalsIgnoreCase(ctp)) {
			ret = R.drawable.rail_big;
		} else if (CTP_EMPTY.equalsIgnoreCase(ctp)) {
			ret = R.drawable.no_content_big;
		} else {
			Log.e(TAG, "No such CTP: " + ctp, new Throwable());
			// An unknown ctp returns 0, which Android treats as no resource; callers must check
			// before using it.
			ret = 0;
		}

		return ret;
	}

	public int getIconSmall() {
		int ret;

		if ("WALK".equalsIgnoreCase(ctp)) {
			ret = R.drawable.walk_small;
		} else if ("DRIVE".equalsIgnoreCase(ctp)) {
			ret = R.drawable.drive_small;
		} else if ("FLIGHT".equalsIgnoreCase(ctp)) {
			ret = R.drawable.flight_small;
		} else if ("CAR".equalsIgnoreCase(ctp)) {
			ret = R.drawable.car_small;
		} else if ("HOTEL".equalsIgnoreCase(ctp)) {
			ret = R.drawable.hotel_small;
		} else if ("RESTAURANT".equalsIgnoreCase(ctp)) {
			ret = R.drawable.restaurant_small;
		} else if ("EVENT".equalsIgnoreCase(ctp)) {
			ret = R.drawable.generic_small;
		} else if ("RAIL".equalsIgnoreCase(ctp)) {
			ret = R.drawable.rail_small;
		} else if ("RAILBUS".equalsIgnoreCase(ctp)) {
			ret = R.drawable.bus_small;
		} else if ("RAILSHIP".equalsIgnoreCase(ctp)) {
			ret = R.drawable.ship_small;
		} else if ("RAILWALK".equalsIgnoreCase(ctp)) {
			ret = R.drawable.walk_small;
		} else if ("RAILANDFLY".equalsIgnoreCase(ctp)) {
			ret = R.drawable.rail_small;
		} else if (CTP_EMPTY.equalsIgnoreCase(ctp)) {
			ret = R.drawable.no_content_small;
		} else {
			Log.e(TAG, "No such CTP: " + ctp, new Throwable());
			ret = 0;
		}

		return ret;
	}

	public int getIconWhite() {
		int ret;

		if ("WALK".equalsIgnoreCase(ctp)) {
			ret = R.drawable.walk_white;
		} else if ("DRIVE".equalsIgnoreCase(ctp)) {
			ret = R.drawable.drive_white;
		} else if ("FLIGHT".equalsIgnoreCase(ctp)) {
			ret = R.drawable.flight_white;
		} else if ("CAR".equalsIgnoreCase(ctp)) {
			ret = R.drawable.car_white;
		} else if ("HOTEL".equalsIgnoreCase(ctp)) {
			ret = R.drawable.hotel_white;
		} else if ("RESTAURANT".equalsIgnoreCase(ctp)) {
			ret = R.drawable.restaurant_white;
		} else if ("EVENT".equalsIgnoreCase(ctp)) {
			ret = R.drawable.generic_white;
		} else if ("RAIL".equalsIgnoreCase(ctp)) {
			ret = R.drawable.rail_white;
		} else if ("RAILBUS".equalsIgnoreCase(ctp)) {
			ret = R.drawable.bus_white;
		} else if ("RAILSHIP".equalsIgnoreCase(ctp)) {
			ret = R.drawable.ship_white;
		} else if ("RAILWALK".equalsIgnoreCase(ctp)) {
			ret = R.drawable.walk_white;
		} else if ("RAILANDFLY".equalsIgnoreCase(ctp)) {
			ret = R.drawable.rail_white;
		} else if (CTP_EMPTY.equalsIgnoreCase(ctp)) {
			ret = R.drawable.no_content_white;
		} else {
			Log.e(TAG, "No such CTP: " + ctp, new Throwable());
			ret = 0;
		}

		return ret;
	}
	
	public ArrayList<TLEventMapMarker> getMapMarkers() {
		final ArrayList<TLEventMapMarker> mapMarkers =
				new ArrayList<TLEventMapMarker>();
		// No markers are made for banners or for events lacking all coordinates. Because start and
		// end each fall back to the other side, an event with only one known position still gets
		// two markers at that same point.
		if (isBanner() || getStartLocation() == null || getEndLocation() == null) {
			return mapMarkers;
		}

		// Departure marker. Its title, snippet and position are read on each call, not captured
		// when the list is built.
		mapMarkers.add(new TLEventMapMarker() {
			private transient Marker marker;
			private TLEvent event = TLEvent.this;

			@Override
			public String getTitle() {
				return getSummary();
			}

			@Override
			public String getSnippet() {
				return getDepartureAddressString();
			}

			@Override
			public String getAddressString() {
				return getDepartureAddressString();
			}

			@Override
			public int getDrawableResId() {
				return getMapIcon();
			}

			@Override
			public double getLat() {
				return getStartLocation().latitude;
			}

			@Override
			public double getLon() {
				return getStartLocation().longitude;
			}

			@Override
			public void setMarker(Marker marker) {
				this.marker = marker;
			}

			@Override
			public Marker getMarker() {
				return marker;
			}

			@Override
			public TLEvent getEvent() {
				return event;
			}
		});

		// Arrival marker, built the same way from the end location and the arrival address.
		mapMarkers.add(new TLEventMapMarker() {
			private transient Marker marker;
			private TLEvent event = TLEvent.this;

			@Override
			public String getTitle() {
				return getSummary();
			}

			@Override
			public String getSnippet() {
				return getArrivalAddressString();
			}

			@Override
			public String getAddressString() {
				return getArrivalAddressString();
			}

			@Override
			public int getDrawableResId() {
				return getMapIcon();
			}

			@Override
			public double getLat() {
				return getEndLocation().latitude;
			}

			@Override
			public double getLon() {
				return getEndLocation().longitude;
			}

			@Override
			public void setMarker(Marker marker) {
				this.marker = marker;
			}

			@Override
			public Marker getMarker() {
				return marker;
			}

			@Override
			public TLEvent getEvent() {
				return event;
			}
		});

		return mapMarkers;
	}
	
	/**
	 * Ritorno true se l'event ha etp = "OPEN"
	 */
	public boolean isEtpOpen() {
		return ETP_OPEN.equalsIgnoreCase(etp);
	}
	
	/**
	 * Ritorno true se l'event ha etp = "CLOS"
	 */
	public boolean isEtpClose() {
		return ETP_CLOSE.equalsIgnoreCase(etp);
	}
	
	/**
	 * Ritorno true se l'event ha etp = "JOIN"
	 */
	public boolean isEtpJoin() {
		return ETP_JOIN.equalsIgnoreCase(etp);
	}
	
	/**
	 * I return the Component that contains the details for this Event.
	 * 
	 * @return
	 */
	public TLComponent getComponent() {
		// Requires day, its calendar and its itinerary to be set; the lookup is by cid.
		return day.calendar.itinerary.getComponent(cid);
	}
	
	public boolean isBanner(){
		return ETP_BANNER.equals(etp);
	}
	
	public String getDuration() {
		
		TLComponent comp = getComponent();
		String startDate = comp.ddt;
		String arrivalDate = comp.adt;
		Date depDate =  DateUtils.getDateFromString(startDate);	
		Date arrDate =   DateUtils.getDateFromString(arrivalDate);	
		
		return DateUtils.difference(depDate,arrDate);
	}
	
	public String getDepartureAddressString() {
		TLData data = getDepartureAddressData();
		// Prefers the typed Component data. Without it, dlo is used, or alo when dlo is empty.
		return data != null ? data.val : (!dlo.isEmpty() ? dlo : alo);
	}
	
	public String getArrivalAddressString() {
		TLData data = getArrivalAddressData();
		// Prefers the typed Component data. Without it, alo is used, or dlo when alo is empty.
		return data != null ? data.val : (!alo.isEmpty() ? alo : dlo);
	}
	
	public TLData getDepartureAddressData() {
		LinkedHashMap<String, TLData> data = getComponent().getDataFields();
		TLData address = null;
		
		if (CTP_FLIGHT.equals(ctp)) {
			address = data.get("departure.airport");
		} else if (isWalkDrive()) {
			address = data.get("from.address");
		} else if (isRail()) {
			address = data.get("departure.station");
		} else if (CTP_CAR.equals(ctp)) {
			address = data.get("pickup.address");
		} else if (CTP_HOTEL.equals(ctp)) {
			address = data.get("address");
		} else if (CTP_RESTAURANT.equals(ctp)) {
			address = data.get("address");
		} else if (CTP_GENERIC.equals(ctp)) {
			// An EVENT prefers a plain "address" entry over "from.address". ctp values not listed
			// here, such as EMPTY, give null.
			TLData hotelAddress = data.get("address");
			TLData genericAddress = data.get("from.address");
			
			address = hotelAddress != null ? hotelAddress : genericAddress;
		}
		
		return address;
	}
	
	public TLData getArrivalAddressData() {
		LinkedHashMap<String, TLData> data = getComponent().getDataFields();
		TLData address = null;
		
		if (CTP_FLIGHT.equals(ctp)) {
			address = data.get("arrival.airport");
		} else if (isWalkDrive()) {
			address = data.get("to.address");
		} else if (isRail()) {
			address = data.get("arrival.station");
		} else if (CTP_CAR.equals(ctp)) {
			address = data.get("dropoff.address");
		} else if (CTP_HOTEL.equals(ctp)) {
			address = data.get("address");
		} else if (CTP_RESTAURANT.equals(ctp)) {
			address = data.get("address");
		} else if (CTP_GENERIC.equals(ctp)) {
			TLData hotelAddress = data.get("address");
			TLData genericAddress = data.get("to.address");
			
			address = hotelAddress != null ? hotelAddress : genericAddress;
		}
		
		return address;
	}

	public TLCityData getDepartureCity() {
		
		TLData depAdd = getDepartureAddressData();
		TLCityData city = null;
		if(depAdd!=null)
		{
			String index = depAdd.cix;
			city = day.calendar.itinerary.getCity(index);
		}
		return city;
	}
	
	public TLCityData getArrivalCity() {
		
		TLData arrivalAdd = getArrivalAddressData();
		TLCityData city= null;
		if(arrivalAdd!=null) 
		{
			String ind = arrivalAdd.cix;
			city = day.calendar.itinerary.getCity(ind);
		}
		return city;
	}
		
	public ArrayList<TLCityData> getCities() {
		
		// Departure city first, then arrival; a city shared by both ends appears twice.
		ArrayList<TLCityData> result = new ArrayList<TLCityData>(2); 
		
		TLCityData cityDep = getDepartureCity();
		if(cityDep!=null)
			result.add(cityDep);
		
		TLCityData cityArr = getArrivalCity();
		if(cityArr!=null)
			result.add(cityArr);
		
		return result;
	}
	
	public static class MapEventComparator implements Comparator<TLEvent> {
		@Override
		public int compare(TLEvent lhs, TLEvent rhs) {
			// Times compare as plain strings, so the order is chronological only when all dti/ati
			// values share one fixed-width format. dti is preferred over ati. When either side has
			// no time, or the times tie, etp decides alphabetically: BANNER, CLOS, JOIN, OPEN.
			String lTime = !"".equals(lhs.dti) ? lhs.dti : lhs.ati;
			String rTime = !"".equals(rhs.dti) ? rhs.dti : rhs.ati;
			
			// Sorting based on dti - ati
			if (!"".equals(lTime) && !"".equals(rTime)) {
				int compare = lTime.compareTo(rTime);
				if (compare != 0) {
					return compare;
				}
			}
			
			return lhs.etp.compareTo(rhs.etp);
		}			
	}

	/**
	 * I tell if this instance happens in the current date.
	 * 
	 * @return
     */
	public boolean isToday() {
		// Compares against the device's current date in its default time zone.
		Date today = DateUtils.getDateFromString(day.ymd);
		return android.text.format.DateUtils.isToday(today.getTime());
	}

	public interface TLEventMapMarker extends MapHelper.MapMarker {
		TLEvent getEvent();
	}

	public String getAirlineIata() {
		// Takes the first two characters of the Component's "flight" value. That entry must exist
		// and hold at least two characters.
		return getComponent().getData("flight").val.substring(0, 2);
	}
	
	/**
	 * I return my Component's Data instance named according to the argument given, or null if I cannot find it.
	 * 
	 * @param name
	 * @return
	 */
	public TLData getComponentData(final String name) {
		final TLComponent component = getComponent();
		// Only a missing Component is handled here; getComponent itself still needs day to be set.
		if (component == null) {
			return null;
		}
		
		return component.getData(name);
	}
}
