/*
 * Turns coordinates or a place name into Android Address objects, either as a background AsyncTask
 * or through static methods that must run off the main thread, because they end up in
 * HttpUtils.doHttpGet. Both lookups try the platform Geocoder first. When it is absent or throws,
 * they fall back to a JSON geocoding web service, whose reply is parsed into Address objects. Name
 * lookups go through a static in-memory cache shared by every instance and caller. A name lookup
 * can also report its first address to a collection URL.
 */
package com.selretec.travelloadv3.utils;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.selretec.travelloadv3.activity.TLApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * One instance does a single lookup, with the direction chosen by the constructor used.
 */
public class GeocoderHelperTask extends AsyncTask<Void, Void, List<Address>> {

    static final String TAG = GeocoderHelperTask.class.getSimpleName();

    /**
     * The coordinates are read only when locationName is null.
     */
    private double lat;
    private double lon;

    private String locationName;

    private int maxResults;

    //cache for getFromLocationName
    static Map<String, List<Address>> name2AddressMemoryCache = new HashMap<>();

    /**
     * JSON keys read by parseAddressFromGoogleMapsJson; note that longitude is stored under "lng".
     */
    private static String RESULTS = "results";
    private static String FORMATTED_ADDRESS = "formatted_address";
    private static String GEOMETRY = "geometry";
    private static String LOCATION = "location";

    private static String LAT = "lat";
    private static String LON = "lng";


    /**
     * Builds a reverse lookup, so locationName stays null and doInBackground takes the coordinate
     * path.
     */
    public GeocoderHelperTask(double lat, double lon, int maxResults) {
        this.lat = lat;
        this.lon = lon;
        this.maxResults = maxResults;
    }

    /**
     * Builds a forward lookup; if locationName is null here, doInBackground instead
     * reverse-geocodes the default coordinates 0.0, 0.0.
     */
    public GeocoderHelperTask(String locationName, int maxResults) {
        this.locationName = locationName;
        this.maxResults = maxResults;
    }

    @Override
    protected List<Address> doInBackground(Void... voids) {

        if (locationName == null) {
            return getFromLocation(lat, lon, maxResults);
        } else {
            // Runs with sendToServer false, so the task itself never reports to the collection
            // URL.
            return getFromLocationName(locationName, maxResults, false);
        }
    }

    /**
     * Has no cache. A platform result, including null or an empty list, is returned as is; only an
     * absent Geocoder or an exception reaches the web fallback.
     */
    public static List<Address> getFromLocation(double lat, double lon, int maxResults) {


        try {
            if (Geocoder.isPresent()) {
                Geocoder geocoder = new Geocoder(TLApplication.getAppContext(), Locale.getDefault());
                return geocoder.getFromLocation(lat, lon, maxResults);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // An empty list comes back here when the web request or JSON parsing fails.
        return fetchAddressesUsingGoogleMap( getUrl( lat, lon ), maxResults );

    }

    public static List<Address> getFromLocationName(String locationName, int maxResults, boolean sendToServer) {
        if (locationName == null) {
            throw new IllegalArgumentException("locationName must not be null");
        }


        List<Address> result = null;

        // The cache is keyed by the exact string, and empty platform Geocoder results are cached too,
        // so a name that found nothing there is not looked up again.
        result = name2AddressMemoryCache.get(locationName);

        if (result == null) {

            try {

                if (Geocoder.isPresent()) {
                    //Android Geocoder
                    Geocoder geocoder = new Geocoder(TLApplication.getAppContext(), Locale.getDefault());
                    // Platform lookups can throw IOException when the backing service is
                    // unreachable, which drops to the web fallback below.
                    result = geocoder.getFromLocationName(locationName, maxResults);
                    if (result == null)
                        result = new ArrayList<>();
                    name2AddressMemoryCache.put(locationName, result);

                    if (sendToServer) {
                        sendToServer( locationName, result );
                    }

                    // Returns even when the platform found nothing, so the web service is not
                    // tried in that case.
                    return result;
                }

            }
            catch (Exception e) {
                e.printStackTrace();
            }

            //fall back to the Google Maps geocoding web service
            result = fetchAddressesUsingGoogleMap( getUrl( locationName ), maxResults );

            // Only non-empty web results are cached, so a failed or empty web lookup is retried on
            // the next call.
            if (!result.isEmpty())
                name2AddressMemoryCache.put(locationName, result);

            if (sendToServer) {
                sendToServer( locationName, result );
            }

        }

        return result;



    }

    /**
     * Only the first address is reported, and only when there is one; an IOException is printed
     * and otherwise ignored, so a failed report never fails the lookup.
     */
    private static void sendToServer(String locationName, List<Address> result) {
        if (result != null && result.size() > 0) {
            try {
                HttpUtils.doHttpGet(URLUtils.getCollectAddressUrl(locationName, result.get(0)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static List<Address> fetchAddressesUsingGoogleMap(final String googleMapUrl, int maxResults) {

        List<Address> newAddresses;

        try {

            String response = HttpUtils.doHttpGet( googleMapUrl );

            final JSONObject jsonObject = new JSONObject( response );

            newAddresses = parseAddressFromGoogleMapsJson(jsonObject, maxResults);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any network or JSON failure yields an immutable empty list, which callers do not
            // cache.
            newAddresses = Collections.emptyList();
        }

        return newAddresses;

    }

    /**
     * The coordinates are appended as plain Java double strings, for example 48.1,11.5, and the
     * language comes from the default locale.
     */
    public static String getUrl( double lat, double lon) {
        String url = URLUtils.getGoogleApiUrl() + "geocode/json?latlng=" + lat + "," + lon +
                "&language=" + Locale.getDefault().getLanguage() + "&sensor=false";
        return url;
    }
    /**
     * The name is passed through URLUtils.encodeString before it goes into the query.
     */
    public static String getUrl( String locationName) {
        String url = URLUtils.getGoogleApiUrl() + "geocode/json?address=" + URLUtils.encodeString(locationName)
                + "&language=" + Locale.getDefault().getLanguage() + "&sensor=true";
        return url;
    }


    /**
     * maxResults only sets the list's initial capacity; the number of addresses comes from the
     * length of the "results" array.
     */
    private static List<Address> parseAddressFromGoogleMapsJson(JSONObject jsonObject, int maxResults) {
        List<Address> adresses = new ArrayList<>( maxResults );
        int nbResults = maxResults;

        try {
            // If "results" is missing, nbResults stays at maxResults, each loop pass then fails
            // and is logged, and an empty list is returned.
            nbResults = jsonObject.getJSONArray(RESULTS).length();
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        // A result missing any field is logged and skipped, so the list can hold fewer entries
        // than the array.
        for(int i = 0; i < nbResults; i++) {
            try {
                Address adr = new Address(Locale.getDefault());
                adr.setFeatureName(jsonObject.getJSONArray(RESULTS).getJSONObject(i).getString(FORMATTED_ADDRESS));
                adr.setLatitude(jsonObject.getJSONArray(RESULTS).getJSONObject(i).getJSONObject(GEOMETRY).getJSONObject(LOCATION).getDouble(LAT));
                adr.setLongitude(jsonObject.getJSONArray(RESULTS).getJSONObject(i).getJSONObject(GEOMETRY).getJSONObject(LOCATION).getDouble(LON));
                adr.setAddressLine(0, adr.getFeatureName());
                adresses.add(adr);
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

        return adresses;
    }

}
