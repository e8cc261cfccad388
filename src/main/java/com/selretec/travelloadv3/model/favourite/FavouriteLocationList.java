/*
 * Keeps the user's favourite locations as a list mapped to XML, holds one shared copy in a static
 * field, and provides background tasks that fetch, create or delete favourites on a server.
 * getInstance fills the shared copy from the local cache file on first use. Each task's
 * onPostExecute replaces the shared copy with the list the task produced. The create and delete
 * tasks send their request, check the reply for an XML error, then force a fresh download of the
 * whole list, so the shared copy matches the server after a change. Lookups match favourites by
 * their exact address string, while equals and hashCode use only the id.
 */
package com.selretec.travelloadv3.model.favourite;

import android.app.Activity;
import android.location.Address;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.activity.LocationButtonsViewHolder;
import com.selretec.travelloadv3.contact.TLAddress;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.parser.TLErrorException;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.cache.SingleFileCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;
import org.xml.sax.SAXException;

/**
 * Simple XML maps the root element fls to this class. Each flo child becomes one
 * FavouriteLocation, and the inline setting means no wrapper element surrounds the entries.
 */
@Root(name="fls")
public class FavouriteLocationList
{
	/**
	 * If the XML has no entries, the empty list set by the constructor stays in place rather than
	 * becoming null.
	 */
	@ElementList(required=false,inline=true,entry="flo")
	public List<FavouriteLocation> favourites;
	
	/**
	 * This shared copy is set by a successful getInstance read or by any task's onPostExecute, and
	 * it stays null until one of these runs.
	 */
	static private FavouriteLocationList instance;
	
	/**
	 * A new cache object is returned on every call. All callers use the same file name, so they
	 * read and write the same stored XML.
	 */
	static public SingleFileCache getCache()
	{
		return new SingleFileCache("locationfavourites.xml");
	}
	
	public FavouriteLocationList()
	{
		favourites = new ArrayList<FavouriteLocation>();
	}
	
	/**
	 * Every attribute is kept as a string exactly as it appears in the XML. Coordinates and the
	 * home flag are only turned into typed values through the accessors below.
	 */
	public static class FavouriteLocation
	{
		@Attribute
		public String fid;

		@Attribute
		public String nam;

		@Attribute
		public String adr;
		
		/**
		 * The latitude and longitude are stored as decimal text, which getLatLng parses and
		 * setLatLng and valueOf write with String.valueOf.
		 */
		@Attribute
		String lat;
		
		@Attribute
		String lon;

		/**
		 * This flag holds "y" for the home location and "n" otherwise. isHome treats null, or any
		 * value other than "y", as not home.
		 */
		@Attribute
		String hom;
		
		public boolean isHome() {
			return "y".equals(hom);
		}

		/**
		 * This throws if lat or lon is missing or is not a number that Double.valueOf can parse.
		 */
		public LatLng getLatLng() {
			return new LatLng(Double.valueOf(lat), Double.valueOf(lon));
		}

		@Override
		public boolean equals(Object obj)
		{
			if (!(obj instanceof FavouriteLocation))
				return false;
			
			FavouriteLocation compareFavourtie = (FavouriteLocation) obj;
			
			// Two favourites are equal when their fid values are equal, and two null fids also
			// count as equal. This rule matches hashCode, which returns 0 for a null fid.
			return (fid == null) ? (compareFavourtie.fid == null) : fid.equals(compareFavourtie.fid);
		}

		@Override
		public int hashCode()
		{
			return (fid == null) ? 0 : fid.hashCode();
		}
		
		
		/**
		 * No fid is set here, so favourites built this way stay equal to each other under equals
		 * until fid is assigned. The coordinates come from the Address even when it has none, so
		 * isValidAddress can be checked first.
		 */
		static public FavouriteLocation valueOf(Address address, String title, boolean asHome) 
		{
			FavouriteLocation fl = new FavouriteLocation();
			
			fl.nam = title;
			fl.adr = TLAddress.getStringFromAddress(address);
			fl.lat = String.valueOf(address.getLatitude());
			fl.lon = String.valueOf(address.getLongitude());
			fl.hom = (asHome ? "y" : "n");
			
			return fl;
		}
		
	    public boolean contains(String searchTerm) {

	        // An empty search term matches every favourite
	        if (searchTerm == null || searchTerm.isEmpty()) {
	            return true;
	        }

	        // Case-insensitive match against name or address
	        String term = searchTerm.toLowerCase();

	        // Lower-casing uses the default locale. A null nam or adr would throw here, because
	        // only the search term is checked for null.
	        return (nam.toLowerCase().contains(term) || adr.toLowerCase().contains(term));
	    }

		/**
		 * This writes the coordinates back in the same text form that getLatLng parses.
		 */
		public void setLatLng(LatLng latLng) 
		{
			this.lat = String.valueOf(latLng.latitude);
			this.lon = String.valueOf(latLng.longitude);
		}

		public void setHome(boolean isHome) 
		{
			if (isHome) {
				hom = "y";
			} else {
				hom = "n";
			}
		}
	}
	
	/**
	 * A failed read is not stored, so it returns a fresh empty list and the next call tries the
	 * cache file again. The read's false flag turns off strict mode, so XML elements or attributes
	 * that are not mapped do not cause a failure.
	 */
	static public FavouriteLocationList getInstance()
	{
		if (instance != null)
			return instance;
 
		
		try {
			// With a null URL and no forced download, this reads only what is already in the local
			// file.
			String xml = getCache().loadString(null, false);
			
			instance = new Persister().read(FavouriteLocationList.class, xml, false);			
			return instance;
			
		} catch (Exception e) {
			e.printStackTrace();
			return new FavouriteLocationList();
		}
	}
	
	/**
	 * Subclasses still have to supply the rest of the SimpleAsyncTask contract. onPostExecute here
	 * only replaces the shared list.
	 */
	static public abstract class GetFavouriteTask extends SimpleAsyncTask<Void, Void, FavouriteLocationList>
	{
		private boolean forceDownload;
		
		public GetFavouriteTask(Fragment fragment, boolean showProgressDialog, boolean forceDownload)
		{
			super(fragment, showProgressDialog);
			
			this.forceDownload = forceDownload;
		}
		
		@Override
		protected FavouriteLocationList doInBackground() throws Exception
		{
			return getFavourites(forceDownload);
		}

		/**
		 * This loads the list through the cache for the favourites URL. When forceDownload is
		 * true, the cache goes to the network instead of reusing stored data. An error reply
		 * raises before parsing, and parsing is non-strict.
		 */
		public static FavouriteLocationList getFavourites(boolean forceDownload) throws IOException, TLErrorException, SAXException, Exception {
			String url = URLUtils.getFavouriteGetUrl();
			
			String data = FavouriteLocationList.getCache().loadString(url, forceDownload);
			
			ErrorUtils.checkXMLError(data, url);
			
			return new Persister().read(FavouriteLocationList.class, data, false);
		}
	
		@Override
		protected void onPostExecute(FavouriteLocationList result, Fragment fragment, Activity activity)
		{
			FavouriteLocationList.instance = result;
		}
	}
	
	static public class CreateFavouriteTask extends SimpleAsyncTask<Void, Void, FavouriteLocationList>
	{
		private LocationButtonsViewHolder.FavouriteLocationListener listener = null;
		private URLUtils.FavouriteAction action;
		private FavouriteLocation favourite;
		
		public CreateFavouriteTask(Fragment fragment, boolean showProgressDialog, LocationButtonsViewHolder.FavouriteLocationListener listener, URLUtils.FavouriteAction action, FavouriteLocation favourite)
		{
			super(fragment, showProgressDialog);
			
			this.listener = listener;
			this.action = action;
			this.favourite = favourite;
		}

		/**
		 * In demo mode the user is shown a message and the task is cancelled before it runs.
		 * cancel(false) does not interrupt anything, and super.onPreExecute still runs afterwards.
		 */
		@Override
		protected void onPreExecute() {
			if (User.getInstance().isDemoMode()) {
				Toast.makeText(activity, R.string.demo_message, Toast.LENGTH_SHORT).show();
				cancel(false);
			}
			super.onPreExecute();
		}

		@Override
		protected FavouriteLocationList doInBackground() throws Exception
		{
			// The request carries every field of the favourite, so getLatLng can throw here if the
			// coordinates are not set.
			String url = URLUtils.getFavouriteCreateUrl(action, favourite.fid, favourite.nam, favourite.adr, favourite.getLatLng(), favourite.isHome());
			
			String data = HttpUtils.doHttpGet(url);
			
			ErrorUtils.checkXMLError(data, url);
			
			// The list is downloaded again after the change instead of being edited locally, so
			// the result and the shared copy come from the server.
			return GetFavouriteTask.getFavourites(true);
		}
	
		@Override
		protected void onPostExecute(FavouriteLocationList result, Fragment fragment, Activity activity)
		{
			FavouriteLocationList.instance = result;
			
			if (listener != null) {
				listener.onFavouriteLocationListChanged(result);
			}
		}

		@Override
		protected boolean onException(Exception e,Fragment fragment, Activity activity)
		{
			// Only error code 1004 whose message mentions "invalid name" is handled here, with a
			// short toast and a return of true. Every other exception goes to the superclass
			// handler.
			if (e instanceof TLErrorException) {
				final TLErrorException te = (TLErrorException) e;
				
				if ("1004".equals(te.getCode()) && te.getMessage().contains("invalid name")) {
					Toast.makeText(activity, R.string.http_err_name, Toast.LENGTH_SHORT).show();				
					return true;
				}
			}
			
			return super.onException(e, fragment, activity);
		}
	}
	
	static public class DeleteFavouriteTask extends SimpleAsyncTask<Void, Void, FavouriteLocationList>
	{
		/**
		 * This is the server id of the favourite to delete. It is passed unchanged to build the
		 * delete URL.
		 */
		private String fid;
			
		LocationButtonsViewHolder.FavouriteLocationListener listener = null;
		
		public DeleteFavouriteTask(Fragment fragment, boolean showProgressDialog, LocationButtonsViewHolder.FavouriteLocationListener listener, String fid)
		{
			super(fragment, showProgressDialog);
			
			this.fid = fid;
			this.listener = listener;
		}

		@Override
		protected FavouriteLocationList doInBackground() throws Exception
		{
			String url = URLUtils.getFavouriteDeleteUrl(fid);
				
			String data = HttpUtils.doHttpGet(url);
			
			ErrorUtils.checkXMLError(data, url);
			
			// As with create, a forced download after deleting gives the listener the list as the
			// server now holds it.
			return GetFavouriteTask.getFavourites(true);
		}
	
		@Override
		protected void onPostExecute(FavouriteLocationList result, Fragment fragment, Activity activity)
		{
			FavouriteLocationList.instance = result;
			
			if (listener != null)
				listener.onFavouriteLocationListChanged(result);
		}
	}

	/**
	 * Containment is checked by address string, not by equals. A favourite with a different fid
	 * but the same adr therefore counts as contained.
	 */
	public boolean contains(FavouriteLocation fl) {
		return (getByAddressString(fl.adr) != null);
	}

	public boolean containsAddress(Address address) {
		return (getByAddressString(TLAddress.getStringFromAddress(address)) != null);
	}

	public boolean containsAddressString(String adr) {
		return (getByAddressString(adr) != null);
	}

	public FavouriteLocation getByAddress(Address address) {
		return getByAddressString(TLAddress.getStringFromAddress(address));
	}

	/**
	 * A linear scan returns the first favourite whose adr matches exactly, which is
	 * case-sensitive. It returns null when there is no match or the list is empty.
	 */
	public FavouriteLocation getByAddressString(String adr) {
		for (FavouriteLocation fl : favourites) {
			if (fl.adr.equals(adr)) {
				return fl;
			}
		}
		return null;
	}

	/**
	 * An address is valid only if it is not null and carries both a latitude and a longitude.
	 */
	public static boolean isValidAddress(Address address) {
		return (address != null) && address.hasLatitude() && address.hasLongitude();
	}
}
