/*
 * Shows weather entry points as a list in one of two modes chosen by the arguments bundle:
 * itinerary cities grouped under country headers plus a favorite city, or the cities a weather
 * search matched. onCreate reads the mode and its data, onCreateView builds the matching list, and
 * row clicks either hand off to MainActivity or start CityTask. CityTask searches cities by name
 * and then opens another list fragment, a web forecast, or NativeWeatherTask. NativeWeatherTask
 * downloads a forecast and stores it under an integer id; the favorite uses FavoriteItem.CITY_ID,
 * so a later tap can reuse it.
 */
package com.selretec.travelloadv3.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.model.CityWeather;
import com.selretec.travelloadv3.model.Country;
import com.selretec.travelloadv3.model.TLCityData;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.parser.WeatherParser;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.ExceptionAsyncTask;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.views.Item;
import com.selretec.travelloadv3.views.SectionItem;
import com.selretec.travelloadv3.views.TLProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class WeatherFragment extends Fragment {

    private static final String TAG = WeatherFragment.class.getName();
    /**
     * Preference file and keys holding the favorite city's name and country code, read by
     * getFavoriteItem and written by setFavoriteItem.
     */
    private static final String PREF_WEATHER = "WEATHER";
    private static final String PREF_COUNTRY_CODE = "fav_country";
    private static final String PREF_CITY = "fav_city";

    public WeatherFragment() {
    }

    private static final String ARG_CITY_LIST = "city_list";
    private static final String ARG_COUNTRY = "country";
    private static final String ARG_COUNTRY_NAME = "country_code";
    private static final String ARG_CITY_MAP = "city_map";
    private static final String ARG_CITY_ID = "city_id";
    private static final String ARG_STATE = "state";
    /**
     * Selects which list onCreateView builds; it stays STAT_CITY_LIST when no arguments were set.
     */
    private int state = 0;

    private static final int STAT_CITY_LIST = 0;
    private static final int STAT_WEATHER_CITY_LIST = 1;

    /**
     * Data for the itinerary mode; filled only when state is STAT_CITY_LIST.
     */
    private ArrayList<TLCityData> cityList;
    /**
     * Data for the search-result mode: header text, map from display name to the value a row
     * opens, and the id the chosen forecast is stored under.
     */
    private String countryName;
    private HashMap<String, String> cities;
    private int cityId;
    /**
     * Country lookup by ISO2 code, loaded when the itinerary list is built and used for its
     * section headers.
     */
    private HashMap<String, Country> countries;


    public static WeatherFragment newInstance() {
        // Uses the current itinerary's city data as the list source.
        return newInstance(TLItinerary.getItinerary().cty.datas);
    }

    public static WeatherFragment newInstance(ArrayList<TLCityData> cities) {
        WeatherFragment fragment = new WeatherFragment();
        Bundle args = new Bundle();
        args.putInt(WeatherFragment.ARG_STATE, STAT_CITY_LIST);
        args.putSerializable(WeatherFragment.ARG_CITY_LIST, cities);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The country_code argument is stored under ARG_COUNTRY_NAME and becomes the list header;
     * cityId is carried through to the forecast task and compared with FavoriteItem.CITY_ID when a
     * row is tapped.
     */
    public static WeatherFragment newInstance(String country, String country_code, HashMap<String, String> cities, int cityId) {
        WeatherFragment fragment = new WeatherFragment();
        Bundle args = new Bundle();
        args.putInt(WeatherFragment.ARG_STATE, STAT_WEATHER_CITY_LIST);
        args.putString(WeatherFragment.ARG_COUNTRY, country);
        args.putString(WeatherFragment.ARG_COUNTRY_NAME, country_code);
        args.putSerializable(WeatherFragment.ARG_CITY_MAP, cities);
        args.putInt(WeatherFragment.ARG_CITY_ID, cityId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            state = getArguments().getInt(WeatherFragment.ARG_STATE);
            // An unknown state leaves every data field null, and onCreateView then returns an
            // empty View.
            switch (state) {
                case STAT_CITY_LIST:
                    cityList = (ArrayList<TLCityData>) getArguments().getSerializable(ARG_CITY_LIST);
                    break;
                case STAT_WEATHER_CITY_LIST:
                    countryName = getArguments().getString(ARG_COUNTRY_NAME);
                    cities = (HashMap<String, String>) getArguments().getSerializable(ARG_CITY_MAP);
                    cityId = getArguments().getInt(ARG_CITY_ID);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        switch (state) {
            case STAT_CITY_LIST:
                view = getCityList(inflater, container);
                break;
            case STAT_WEATHER_CITY_LIST:
                view = getWeatherCityList(inflater, container);
                break;
            default:
                view = new View(getActivity());
                break;
        }
        return view;
    }


    /**
     * The host activity must implement FragmentCallback; it is told the weather menu entry is
     * active each time the fragment starts.
     */
    @Override
    public void onStart() {
        ((FragmentCallback) getActivity()).onMasterFragmentStart(R.id.menu_weather);
        super.onStart();
    }

    private View getCityList(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_weather_list, container, false);

        // Groups are filled in iteration order, so sorting first fixes the order of cities inside
        // each country group.
        Collections.sort(cityList);

        countries = Country.getIso2Country();
        HashMap<String, ArrayList<CityItem>> country2CitiesMap = new HashMap<String, ArrayList<CityItem>>();
        // Groups cities by country code and skips cities without one; CityItem equality is by
        // simple name, so two entries with the same name in one country give a single row.
        for (TLCityData city : cityList) {
            if (city.ctr != null) {
                ArrayList<CityItem> list = country2CitiesMap.get(city.ctr);
                if (list == null) {
                    list = new ArrayList<>();
                }
                CityItem cityItem = new CityItem(city, inflater);
                if (!list.contains(cityItem)) {
                    list.add(cityItem);
                }
                country2CitiesMap.put(city.ctr, list);
            }

        }
        // Groups are ordered by country code, not by the displayed country name; a code missing
        // from the ISO table gets an empty header.
        ArrayList<String> keys = new ArrayList<String>(country2CitiesMap.keySet());
        Collections.sort(keys);
        ArrayList<Item> items = new ArrayList<Item>();

        for (String key : keys) {
            Country c = countries.get(key);
            items.add(new SectionItem(c != null ? c.name : "", null));
            items.addAll(country2CitiesMap.get(key));
        }

        // The favorite section always comes last, after all country groups.
        if (cityList != null) {
            items.add(new SectionItem(getActivity().getString(R.string.favorite), null));

            items.add(getFavoriteItem(inflater));
        }

        ListView lv = (ListView) view.findViewById(android.R.id.list);
        lv.setAdapter(new WeatherListAdapter(getActivity(), items));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                WeatherListAdapter adapter = (WeatherListAdapter) adapterView.getAdapter();
                Item item = (Item) adapter.getItem(i);

                if (item instanceof CityItem) {
                    TLCityData city = ((CityItem) item).city;
                    ((MainActivity) getActivity()).showWeatherValidCities(city);
                }
                // A favorite tap tries, in order: a native forecast already stored under
                // FavoriteItem.CITY_ID (only in native mode), then the saved favorite URL, then a
                // fresh CityTask search by the stored name and country.
                if (item instanceof FavoriteItem) {
                    FavoriteItem fav = (FavoriteItem) item;
                    if (User.getInstance().showNativeWeather()) {
                        CityWeather weather = TLApplication.getDB().loadWeather(FavoriteItem.CITY_ID);
                        if (weather != null) {
                            ((MainActivity) getActivity()).showWeatherForecastNativeView(weather);
                            return;
                        }

                    }
                    if (getFavouriteWeatherUrl() != null) {
                        ((MainActivity) getActivity()).showWeatherForecastWebView(getFavouriteWeatherUrl());
                    } else {
                        // The search runs under FavoriteItem.CITY_ID, so picking from its result
                        // list rewrites the favorite.
                        new CityTask((MainActivity) getActivity(), fav.getCity(), fav.getCountry(), FavoriteItem.CITY_ID).execute();
                    }
                }
            }
        });

        // A long press on the favorite row opens the dialog for choosing a new favorite; returning
        // true consumes the press, so no click follows.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                WeatherListAdapter adapter = (WeatherListAdapter) adapterView.getAdapter();
                Item item = (Item) adapter.getItem(i);

                if (item instanceof FavoriteItem) {
                    Log.v(TAG, "choose fav");
                    handleFavoriteSearch();
                    return true;
                }

                return false;
            }
        });
        return view;
    }

    /**
     * Returns null until setFavouriteWeatherUrl has stored a URL, which happens when a city is
     * picked from a list opened for the favorite.
     */
    private String getFavouriteWeatherUrl() {
        SharedPreferences pref = TLApplication.getAppContext().getSharedPreferences("weather", Context.MODE_PRIVATE);
        return pref.getString("favourite_url", null);

    }

    /**
     * commit writes synchronously and returns whether it succeeded; the caller ignores the result.
     */
    private boolean setFavouriteWeatherUrl(String url) {
        SharedPreferences pref = TLApplication.getAppContext().getSharedPreferences("weather", Context.MODE_PRIVATE);
        return pref.edit().putString("favourite_url", url).commit();
    }


    /**
     * Builds a header row followed by one row per matched city, sorted by name.
     */
    private View getWeatherCityList(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_weather_list, container, false);
        TLApplication.track(R.layout.fragment_weather_list);

        ArrayList<Item> items = new ArrayList<Item>();
        items.add(new SectionItem(countryName, null));
        ArrayList<String> keys = new ArrayList<String>(cities.keySet());
        Collections.sort(keys);
        for (String key : keys) {
            items.add(new WeatherCityItem(key, cities.get(key), inflater));
        }

        ListView lv = (ListView) view.findViewById(android.R.id.list);
        lv.setAdapter(new WeatherListAdapter(getActivity(), items));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                WeatherListAdapter adapter = (WeatherListAdapter) adapterView.getAdapter();
                Item item = (Item) adapter.getItem(i);

                if (item instanceof WeatherCityItem) {
                    WeatherCityItem weatherCityItem = ((WeatherCityItem) item);
                    // Only a list opened for the favorite slot rewrites the stored favorite name,
                    // country and URL, and it does so before the forecast opens.
                    if (cityId == FavoriteItem.CITY_ID) {
                        setFavoriteItem(weatherCityItem.name, weatherCityItem.country);
                        setFavouriteWeatherUrl(weatherCityItem.url);
                    }
                    // In native mode the map value is passed to NativeWeatherTask as the weather
                    // id; otherwise it is opened as a URL in the web view.
                    if (User.getInstance().showNativeWeather()) {
                        new NativeWeatherTask((MainActivity) getActivity(), weatherCityItem.name, weatherCityItem.url, cityId).execute();
                    } else {
                        Log.d(TAG, "open url " + weatherCityItem.url);
                        ((MainActivity) getActivity()).showWeatherForecastWebView(weatherCityItem.url);
                    }
                }
            }
        });


        return view;
    }

    /**
     * Asks for a city name and searches it with no country code under the favorite id; the
     * favorite changes only once a city is picked from the resulting list.
     */
    private void handleFavoriteSearch() {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        View loginView = inflater.inflate(R.layout.dialog_weather_fav, null);
        TLApplication.track(R.layout.dialog_weather_fav);
        final EditText city = (EditText) loginView.findViewById(R.id.city);
        new android.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.favorite)
                .setView(loginView)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String cityname = city.getText().toString();
                        // An empty name starts no search; the dialog still closes because
                        // AlertDialog buttons dismiss it after their listener runs.
                        if (cityname.length() > 0) {
                            dialog.dismiss();
                            // Hides the keyboard the EditText may have opened before the next
                            // screen appears.
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(city.getWindowToken(), 0);

                            new CityTask((MainActivity) getActivity(), cityname, null, FavoriteItem.CITY_ID).execute();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    private FavoriteItem getFavoriteItem(LayoutInflater inflater) {
        // The defaults apply until setFavoriteItem has stored a choice.
        SharedPreferences prefs = getActivity().getSharedPreferences(PREF_WEATHER, Context.MODE_PRIVATE);
        return new FavoriteItem(prefs.getString(PREF_CITY, "Rio de Janeiro"), prefs.getString(PREF_COUNTRY_CODE, "br"), inflater);
    }

    private void setFavoriteItem(String city, String country) {
        SharedPreferences prefs = TLApplication.getAppContext().getSharedPreferences(PREF_WEATHER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_CITY, city);
        editor.putString(PREF_COUNTRY_CODE, country);
        editor.commit();
    }

    /**
     * Searches weather cities by name and an optional two-letter country code off the UI thread,
     * then routes by the number of matches in onPostExecute.
     */
    public static class CityTask extends ExceptionAsyncTask<Void, Void, HashMap<String, String>> {

        private AlertDialog progressDialog = null;
        private MainActivity mainActivity;
        private final String cityName;
        private final String cityCountryCode;
        private final int cityId;
        private HashMap<String, Country> countries;

        public CityTask(MainActivity mainActivity, String cityName, String cityCountryCode, int id) {
            this.mainActivity = mainActivity;
            this.cityName = cityName;
            this.cityCountryCode = cityCountryCode;
            this.cityId = id;
            // A code that is not two characters is passed to ErrorUtils.handleExceptionsSilent,
            // and the search still runs with that code.
            if (cityCountryCode != null && cityCountryCode.length() != 2) {
                ErrorUtils.handleExceptionsSilent("", new RuntimeException("Invalid country code: " + cityCountryCode));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is shown before the background work starts and is dismissed in
            // onPostExecute.
            progressDialog = TLProgressDialog.show(mainActivity);
        }


        @Override
        protected HashMap<String, String> doInBackground() throws Exception {
            // Runs on the background thread: the search URL is built from name and code, and
            // WeatherParser turns it into a map of city name to weather value.
            String url = URLUtils.getWeatherCities(cityName, cityCountryCode);
            WeatherParser parser = new WeatherParser(url);
            HashMap<String, String> cities = parser.parseCities();
            countries = Country.getIso2Country();
            return cities;
        }

        @Override
        protected void onPostExecute(Exception exception, HashMap<String, String> result) {
            // Dismiss can throw if the dialog's window is already gone; the failure is ignored so
            // that result handling still runs.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }

            // Results are handled only when ErrorUtils.handleExceptions returns false for the
            // given exception.
            if (!ErrorUtils.handleExceptions(mainActivity, mainActivity.getSupportFragmentManager(), "", exception)) {
                if (result != null) {
                    // Two or more matches open the choice list and carry cityId with them, so a
                    // favorite search stays a favorite search; the header name is looked up from
                    // the code, or is empty without one.
                    if (result.size() > 1) {
                        String countryName = "";
                        if (cityCountryCode != null) {
                            Country c = Country.getByIso(cityCountryCode);
                            if (c != null) {
                                countryName = c.name;
                            }
                        }
                        mainActivity.showWeatherValidCities(cityCountryCode, countryName, result, cityId);
                    } else if (result.size() == 1) {
                        ArrayList<String> keys = new ArrayList<String>(result.keySet());
                        if (User.getInstance().showNativeWeather()) {
                            String s = result.get(keys.get(0));
                            new NativeWeatherTask(mainActivity, keys.get(0), result.get(keys.get(0)), cityId).execute();
                        } else {
                            mainActivity.showWeatherForecastWebView(result.get(keys.get(0)));
                        }

                    } else {
                        // Zero matches show the no-result alert.
                        ErrorUtils.showAlert(mainActivity.getSupportFragmentManager(), R.string.http_err_no_result);
                    }

                }
            }
        }
    }

    /**
     * Fetches one city's forecast by weather id, stores it locally under cityId and shows it in
     * the native view.
     */
    private static class NativeWeatherTask extends ExceptionAsyncTask<Void, Void, CityWeather> {

        private AlertDialog progressDialog = null;
        private MainActivity mainActivity;
        private final String name;
        private final String weatherId;
        private final int cityId;

        public NativeWeatherTask(MainActivity mainActivity, String name, String weatherId, int cityId) {
            this.mainActivity = mainActivity;
            this.name = name;
            this.weatherId = weatherId;
            this.cityId = cityId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = TLProgressDialog.show(mainActivity);
        }


        @Override
        protected CityWeather doInBackground() throws Exception {
            // WeatherParser reads the forecast at the URL built from the weather id and labels it
            // with the given name.
            WeatherParser parser = new WeatherParser(URLUtils.getWeatherUrl(weatherId));
            CityWeather result = parser.parseCityWeather(name, weatherId);
            // Tagging the result with cityId ties the stored record to that id; the favorite row
            // later reads it back with loadWeather(FavoriteItem.CITY_ID).
            result.index = cityId;

            // replace any weather already stored for this city id
            TLApplication.getDB().deleteWeather(cityId);
            TLApplication.getDB().persistWeather(result);

            return result;
        }

        @Override
        protected void onPostExecute(Exception exception, CityWeather result) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            // The native view opens only when no exception was handled and a forecast came back.
            if (!ErrorUtils.handleExceptions(mainActivity, mainActivity.getSupportFragmentManager(), "", exception)) {
                if (result != null) {
                    mainActivity.showWeatherForecastNativeView(result);
                }
            }
        }
    }

    /**
     * Serves a mixed list of header and city rows; each Item inflates its own row, and the adapter
     * only decides on dividers.
     */
    private class WeatherListAdapter extends BaseAdapter {
        private final ArrayList<Item> list;
        private LayoutInflater inflater;

        public WeatherListAdapter(Context ctx, ArrayList<Item> list) {
            this.list = list;
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Every item returns an ItemType ordinal, so the number of ItemType values bounds the type
         * range the ListView recycles by.
         */
        @Override
        public int getItemViewType(int position) {
            return list.get(position).getViewType();
        }

        @Override
        public int getViewTypeCount() {
            return Item.ItemType.values().length;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Item item = (Item) getItem(i);
            View ret = item.getView(inflater, view, viewGroup);
            // A divider shows only between two consecutive rows of the same city class, so the
            // last row, and a city row followed by a header or the favorite, get none. Each item's
            // getView hides the divider first, so a recycled row never keeps a stale one.
            if (i + 1 < getCount()) {
                Item nextItem = (Item) getItem(i + 1);
                if (item instanceof CityItem && nextItem instanceof CityItem) {
                    ret.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                }
                if (item instanceof WeatherCityItem && nextItem instanceof WeatherCityItem) {
                    ret.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                }
            }
            return ret;
        }
    }

    /**
     * Row for one search match; name and url are the key and value from the search result map.
     */
    private class WeatherCityItem implements Item {

        String name;
        String url;
        String country;
        private final LayoutInflater inflater;

        public WeatherCityItem(String name, String url, LayoutInflater inflater) {
            this.name = name;
            this.url = url;
            this.inflater = inflater;
            // Takes the two-letter flag code from the value. In native mode it is the last two
            // characters, so a value ending in "de" gives "de". Otherwise it is the two characters
            // after "id=", so "x?id=FR9" gives "FR". If "id=" is absent, indexOf returns -1, pos
            // becomes 2, and characters 2–3 are taken.
            if (User.getInstance().showNativeWeather()) {
                country = url.substring(url.length() - 2, url.length());
            } else {
                int pos = url.indexOf("id=") + 3;
                country = url.substring(pos, pos + 2);
            }
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.item_city, parent, false);
            // Looks up the flag drawable named by the lowercased code; getIdentifier returns 0
            // when none exists, which leaves the row without an icon. Locale.US keeps the
            // lowercasing independent of the device language.
            int img = getResources().getIdentifier(country.toLowerCase(Locale.US), "drawable", TLApplication.getAppContext().getPackageName());
            convertView.findViewById(R.id.divider).setVisibility(View.GONE);
            TextView tv = (TextView) convertView.findViewById(R.id.name);
            tv.setCompoundDrawablesWithIntrinsicBounds(img, 0, 0, 0);
            tv.setText(name);
            return convertView;
        }

        @Override
        public int getViewType() {
            return Item.ItemType.CITY.ordinal();
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

    }

    /**
     * Row for one itinerary city; a click passes its TLCityData to
     * MainActivity.showWeatherValidCities.
     */
    private class CityItem implements Item {

        private final TLCityData city;
        private final LayoutInflater inflater;

        public CityItem(TLCityData city, LayoutInflater inflater) {
            this.city = city;
            this.inflater = inflater;
        }


        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.item_city, parent, false);
            convertView.findViewById(R.id.divider).setVisibility(View.GONE);
            TextView tv = (TextView) convertView.findViewById(R.id.name);
            // Same flag lookup as the search rows, keyed by the city's country code; getCityList
            // only creates these rows for cities with a non-null code.
            tv.setCompoundDrawablesWithIntrinsicBounds(getResources().getIdentifier(city.ctr.toLowerCase(Locale.US), "drawable", TLApplication.getAppContext().getPackageName()), 0, 0, 0);
            tv.setText(city.getSimpleName());
            return convertView;
        }

        @Override
        public int getViewType() {
            return Item.ItemType.CITY.ordinal();
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        /**
         * Equality and hash use only the simple name, so list.contains in getCityList drops
         * repeats even when the other city data differs.
         */
        @Override
        public boolean equals(Object o) {
            boolean equals = false;
            if (o instanceof CityItem) {
                CityItem other = (CityItem) o;
                equals = city.getSimpleName().equals(other.city.getSimpleName());
            }
            return equals;
        }

        @Override
        public int hashCode() {
            return city.getSimpleName().hashCode();
        }
    }

    /**
     * Row for the stored favorite city; tap and long press on it are handled by the listeners set
     * up in getCityList.
     */
    private class FavoriteItem implements Item {

        /**
         * Sentinel id for the favorite: it marks a search as choosing the favorite and keys the
         * favorite's stored native forecast.
         */
        public static final int CITY_ID = -100;
        private final String city;
        private final String countryCode;
        private final LayoutInflater inflater;

        public FavoriteItem(String city, String country, LayoutInflater inflater) {
            this.city = city;
            this.countryCode = country;
            this.inflater = inflater;
        }


        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.item_city, parent, false);
            convertView.findViewById(R.id.divider).setVisibility(View.GONE);
            TextView tv = (TextView) convertView.findViewById(R.id.name);
            // The flag comes from the stored country code, which is "br" until a favorite has been
            // chosen.
            tv.setCompoundDrawablesWithIntrinsicBounds(getResources().getIdentifier(countryCode.toLowerCase(Locale.US), "drawable", TLApplication.getAppContext().getPackageName()), 0, 0, 0);
            tv.setText(city);
            return convertView;
        }

        @Override
        public int getViewType() {
            return Item.ItemType.CITY.ordinal();
        }

        public String getCity() {
            return city;
        }

        public String getCountry() {
            return countryCode;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }
    }

}
