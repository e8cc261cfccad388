/*
 * Holds one route parsed from a directions response: display and numeric distance and duration,
 * addresses, leg times as text, decoded points, per-step encoded polylines, steps, an index and a
 * traffic flow value. A route can be passed as a Parcelable, where writeToParcel and the Parcel
 * constructor must keep the same field order. It can also be stored as a Serializable file in the
 * external "routes" directory, named by the MD5 of an event cid; saveObject writes that file and
 * loadFromCache reads it back. Because points is transient, writeObject and readObject store it by
 * hand as latitude/longitude pairs. The nested Cache fetches and parses route JSON through the
 * file cache and prunes it against the cids of future itinerary events.
 */
package com.selretec.travelloadv3.map;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.util.Log;

import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.transit.JSONDistance;
import com.selretec.travelloadv3.model.transit.JSONDuration;
import com.selretec.travelloadv3.model.transit.JSONStep;
import com.selretec.travelloadv3.model.transit.JSONTime;
import com.selretec.travelloadv3.utils.BitmapUtils;
import com.selretec.travelloadv3.utils.Encrypt;
import com.selretec.travelloadv3.utils.cache.FileCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class JSONRoute implements JSONDirection, Serializable, Parcelable {
	/**
	 * Fixed so saved route files stay readable; changing it makes loadFromCache fail on older
	 * files, log the error and return null.
	 */
	private static final long serialVersionUID = -7392297766700008978L;
	private static final String TAG = "TL.JSONRoute";
	private static final String DIR_TYPE = "routes";
	public static final String STANDARD_DISTANCE_UNIT = "km";
	/**
	 * Flow value meaning no traffic data is known; parseJSON gives every new route this value.
	 */
	public static final int NO_TRAFFIC_FLOW = -1;
	public String name;
	public String startAddress;
	public String endAddress;
	public String departureTime;
	public String arrivaleTime;
	/**
	 * Display text of the leg distance, while distanceValue holds the number from the same JSON
	 * object, in metres (parseJSON divides it by 1000 for km).
	 */
	public String distance;
	public int distanceValue;
	public String duration;
	public int durationValue;
	public String copyrights;
	/**
	 * Position of this route in the response's routes array, set by parseJSON.
	 */
	public int index;
	/**
	 * Transient, so default serialization skips it; writeObject/readObject carry only latitude and
	 * longitude, while the Parcel path writes full Location objects.
	 */
	public transient ArrayList<Location> points = new ArrayList<Location>();
	/**
	 * One encoded polyline per step of the first leg, in step order: either the string as received
	 * or a re-encoding of the thinned points.
	 */
	public ArrayList<String> encodedRoute = new ArrayList<String>();
	private ArrayList<JSONStep> steps = new ArrayList<JSONStep>();
	public int flow;
	
	public JSONRoute() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so adding or moving a field in
	 * one without the other shifts every later read. The list field initialisers have already run,
	 * so the typed and plain list reads append into empty, non-null lists.
	 */
	private JSONRoute(Parcel in) {
		name = in.readString();
		startAddress = in.readString();
		endAddress = in.readString();
		departureTime = in.readString();
		arrivaleTime = in.readString();
		distance = in.readString();
		distanceValue = in.readInt();
		duration = in.readString();
		durationValue = in.readInt();
		in.readTypedList(points, Location.CREATOR);
		in.readStringList(encodedRoute);
		flow = in.readInt();
		copyrights = in.readString();
		in.readList(steps, JSONStep.class.getClassLoader());
		index = in.readInt();
	}

	public String toString() {
		return "JSONRoute [name=" + name + ", startAddress=" + startAddress
				+ ", endAddress=" + endAddress + ", departureTime="
				+ departureTime + ", arrivaleTime=" + arrivaleTime
				+ ", distance=" + distance + ", distanceValue=" + distanceValue
				+ ", duration=" + duration + ", durationValue=" + durationValue
				+ ", points=" + points + ", encodedRoute=" + encodedRoute
				+ ", flow=" + flow
				+ "]";
	}

	/**
	 * File cache of raw route JSON using the prefix "route-" and the suffix ".json". Instances
	 * come only from getCache, because the constructor is private.
	 */
	public static class Cache extends FileCache {

		private Cache() {
			super("route-", ".json");
		}

		public ArrayList<JSONRoute> load(String cid, int minDistance,
				String url, boolean forceDownload) throws IOException {
			Log.i(TAG, "Cached loading of "+ url);
			// load the JSON string through the file cache
			String json = super.loadString(cid, url, forceDownload);
			// The JSON is parsed again on every call, so minDistance thinning also applies to
			// cached text. Unparsable text gives an empty list, not an exception.
			return new ArrayList<JSONRoute>(JSONRouteUtils.parseJSON(json, minDistance));
		}

		public void cleanup() {
			// Builds the keep list from the cids of all future itinerary events and hands it to
			// FileCache.cleanup.
			List<String> keep = new LinkedList<String>();
			for (TLEvent e : TLItinerary.getFutureItinerary().cal.getAllEventsFuture())
				keep.add(e.cid);
			super.cleanup(keep);
		}
	}

	/**
	 * Returns null when no file exists for the cid or when reading fails (for example an I/O
	 * error, a missing class or a changed serialVersionUID); only the failure case is logged.
	 */
	public static JSONRoute loadFromCache(Context ctx, String cid) {
		JSONRoute out = null;
		File file = new File(ctx.getExternalFilesDir(DIR_TYPE), Encrypt.md5(cid));
		if (file.exists()) {
			FileInputStream fis = null;
			ObjectInputStream is = null;
			try {
				fis = new FileInputStream(file);
				is = new ObjectInputStream(fis);
				out = (JSONRoute) is.readObject();
				Log.v(TAG, "Route " + out.name + " with "+ out.distance +" length has "+ out.points.size() +" points.");
			} catch (Exception e) {
				Log.e(TAG, null, e);
			} finally {
				try {
					if (fis != null)
						fis.close();
					if (is != null)
						is.close();
				} catch (Exception ex) {
				}
			}
		}
		return out;
	}

	/**
	 * Writes the point count first, then two doubles per point, and readObject must read them in
	 * the same order. Only latitude and longitude survive, so a route loaded from disk has points
	 * with an empty provider and no other Location data.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeInt(points.size());
		for (Location pt : points) {
			out.writeDouble(pt.getLatitude());
			out.writeDouble(pt.getLongitude());
		}
	}

	private void readObject(java.io.ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		int len = in.readInt();
		points = new ArrayList<Location>(len);
		for (int i=0; i<len; ++i) {
			Location pt = new Location("");
			pt.setLatitude(in.readDouble());
			pt.setLongitude(in.readDouble());
			points.add(pt);
		}
	}
	
	public static void deleteRoutes(Context ctx) {
		BitmapUtils.deleteDirectory(ctx.getExternalFilesDir(DIR_TYPE));
	}

	/**
	 * Serialises this route to the same file loadFromCache reads for this cid, overwriting any
	 * earlier file. On failure the partly written file is deleted and false is returned. The
	 * directory comes from the application context, not from ctx.
	 */
	public boolean saveObject(Context ctx, String cid) {
		File sd = TLApplication.getAppContext().getExternalFilesDir(DIR_TYPE);
		File file = new File(sd, Encrypt.md5(cid));
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		boolean keep = true;
		try {
			fos = new FileOutputStream(file);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(this);
		} catch (Exception e) {
			Log.e(TAG, null, e);
			keep = false;
		} finally {
			try {
				if (oos != null)
					oos.close();
				if (fos != null)
					fos.close();
				if (!keep)
					file.delete();
			} catch (Exception ex) {
			}
		}
		return keep;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(startAddress);
		dest.writeString(endAddress);
		dest.writeString(departureTime);
		dest.writeString(arrivaleTime);
		dest.writeString(distance);
		dest.writeInt(distanceValue);
		dest.writeString(duration);
		dest.writeInt(durationValue);
		dest.writeTypedList(points);
		dest.writeStringList(encodedRoute);
		dest.writeInt(flow);
		dest.writeString(copyrights);
		dest.writeList(steps);
		dest.writeInt(index);
	}

	public static final Parcelable.Creator<JSONRoute> CREATOR = new Parcelable.Creator<JSONRoute>() {
		public JSONRoute createFromParcel(Parcel in) {
			return new JSONRoute(in);
		}

		public JSONRoute[] newArray(int size) {
			return new JSONRoute[size];
		}
	};
	
	@Override
	public JSONTime getArrivalTime() {
		return null;
	}
	@Override
	public JSONTime getDepartureTime() {
		return null;
	}
	@Override
	public JSONDistance getDistance() {
		// Builds a new JSONDistance on each call from the string and int fields, so changing the
		// returned object does not change this route.
		return new JSONDistance(distance, distanceValue);
	}
	@Override
	public JSONDuration getDuration() {
		return new JSONDuration(duration, durationValue);
	}
	@Override
	public ArrayList<JSONStep> getSteps() {
		// Returns the live list, so a caller's changes also reach writeToParcel and serialization.
		return steps;
	}
	@Override
	public String getStartAddress() {
		return startAddress;
	}
	@Override
	public String getEndAddress() {
		return endAddress;
	}
	@Override
	public String getCopyrights() {
		return copyrights;
	}
	
	/**
	 * Each call constructs a fresh Cache instance.
	 */
	public static JSONRoute.Cache getCache() {
		return new JSONRoute.Cache();
	}
	

	/**
	 * Column names for a traffic_flow table keyed by event cid, plus _ID and _COUNT from
	 * BaseColumns. The private constructor means the class is used only for its constants.
	 */
	public static class FlowColumns implements BaseColumns {
		public static final String TABLE_NAME = "traffic_flow";
		public static final String CID = "cid";
		public static final String FLOW = "flow";
		private FlowColumns() {}
	}
	
}
