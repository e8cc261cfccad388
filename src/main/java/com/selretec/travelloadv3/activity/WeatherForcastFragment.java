/*
 * Shows one city's weather, which comes in as a serializable fragment argument. onCreate reads it
 * into the weather field, and onCreateView inflates the layout and fills it through setupWeather
 * and setLastupdate. The reload menu item builds a NativeWeatherTask for the same city. When that
 * task finishes, it replaces the weather field and refills the view if the view still exists. The
 * task reference is kept so onDestroy can cancel it.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.model.CityWeather;
import com.selretec.travelloadv3.model.DayWeather;
import com.selretec.travelloadv3.parser.WeatherParser;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.Tracking;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.WeatherForecast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 * Use the {@link WeatherForcastFragment#newInstance} factory method to
 * create an instance of this fragment.
 * 
 */
public class WeatherForcastFragment extends Fragment {

	private static final String TAG = "travelloadV3.WeatherForcastFragment";
	private NativeWeatherTask weatherTask;

	// the fragment initialization parameters
	private static final String ARG_DATA = "weather";

	/**
	 * Set from the arguments in onCreate and replaced by reload results. onCreateView reads
	 * weather.timeStamp directly, so the fragment needs a non-null weather argument.
	 */
	private CityWeather weather;
	
	/**
	 * Use this factory method to create a new instance of this fragment using the provided parameters.
	 * 
	 * @param data
	 *            the weather data to show
	 * @return A new instance of fragment WeatherForcastFragment.
	 */
	public static WeatherForcastFragment newInstance(CityWeather data) {
		WeatherForcastFragment fragment = new WeatherForcastFragment();
		Bundle args = new Bundle();
		// Storing the data in the arguments bundle, not a field, lets the framework hand it back
		// when it recreates the fragment through the empty constructor.
		args.putSerializable(ARG_DATA, data);
		fragment.setArguments(args);
		return fragment;
	}

	public WeatherForcastFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			weather = (CityWeather) getArguments().getSerializable(ARG_DATA);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Tracking.track(Tracking.TRACK_KEYS.WEATHER);
		View view = inflater.inflate(R.layout.fragment_weather_forcast, container, false);
		setupWeather(view, weather);
		setLastupdate(view, weather.timeStamp);
		return view;
	}

	@Override
	public void onDestroy() {
		// Cancels a reload built from the menu, with interruption requested, so its result is not
		// applied after destruction.
		if (weatherTask != null) {
			weatherTask.cancel(true);
		}
		super.onDestroy();
	}

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == R.id.menu_reload) {
	        // Uses the current weather's name, id and index to build the reload. The reference is
	        // kept for cancellation in onDestroy.
	        weatherTask = new NativeWeatherTask(weather.name, weather.WetterComId, weather.index);
        }
        return super.onOptionsItemSelected(item);
    }

	private class NativeWeatherTask extends SimpleAsyncTask<Void, Void, CityWeather> {

		private final String name;
		private final String weatherId;
		private final int cityId;
		
		public NativeWeatherTask(String name, String weatherId, int cityId) {
			super(WeatherForcastFragment.this, true);
			this.name = name;
			this.weatherId = weatherId;
			this.cityId = cityId;
		}

		@Override
		protected CityWeather doInBackground() throws Exception {
			WeatherParser parser = new WeatherParser(URLUtils.getWeatherUrl(weatherId));			
			CityWeather result = parser.parseCityWeather(name, weatherId);
			// The parser is given only the name and weather id, so the city index is copied onto
			// the result before it is persisted.
			result.index = cityId;
            TLApplication.getDB().persistWeather(result);
			return result;
		}

		@Override
		protected void onPostExecute(CityWeather result, final Fragment fragment, final Activity activity) {
			// Skips the update when nothing was parsed or the fragment's view has already been
			// destroyed.
			if (result != null && WeatherForcastFragment.this.getView() != null) {
				weather = result;
				setupWeather(WeatherForcastFragment.this.getView(), weather);
				setLastupdate(WeatherForcastFragment.this.getView(), weather.timeStamp);
			}
		}

	}

	/**
	 * Pads to two digits for the clock display: 7 becomes "07" and 12 stays "12".
	 */
	private String addLeadingZero(int number) {
		if (number < 10)
			return "0" + number;
		else
			return String.valueOf(number);
	}
	
	private void setupWeather(View root, CityWeather weather) {
		
		// With no data, the layout keeps whatever its inflated defaults show.
		if (weather == null || weather.weatherData.size() == 0) {
			return;
		}

        try {
            TextView name = (TextView) root.findViewById(R.id.textView1);
            TextView dateTime = (TextView) root.findViewById(R.id.textView2);
            ImageView stateImage = (ImageView) root.findViewById(R.id.imageView1);
            TextView currTemp = (TextView) root.findViewById(R.id.textView3);
            TextView maxTemp = (TextView) root.findViewById(R.id.textView4);
            TextView minTemp = (TextView) root.findViewById(R.id.textView5);
            TextView date = (TextView) root.findViewById(R.id.textView6);
            TextView risk = (TextView) root.findViewById(R.id.textView7);

            Set<String> keys = weather.weatherData.keySet();
            // The first key in sorted order is treated as the current day, and the next three keys
            // feed the forecast views.
            List<String> sortedKeys = Utils.asSortedList(keys);

            name.setText(weather.name);
            DayWeather today = weather.weatherData.get(sortedKeys.get(0));
            // The day's date is split on "-" and shown in reverse order, so a yyyy-MM-dd value
            // appears as dd.MM.yyyy.
            String[] dateStringcomponents = today.date.split("-");
            if (weather.currentLocalMinutes.length() != 0) {
                int lMin = 0;
                try {
                    // The value is minutes since midnight: 605 gives 605/60 = 10 and 605%60 = 5,
                    // shown as 10:05. A value that fails to parse falls back to 0, shown as 00:00.
                    lMin = Integer.parseInt(weather.currentLocalMinutes);
                } catch (Exception e) {
                    Log.e(TAG, "parse currentLocalMinutes", e);
                }
                dateTime.setText(String.format(getString(R.string.weather_time), dateStringcomponents[2], dateStringcomponents[1], dateStringcomponents[0],
                        addLeadingZero(lMin / 60), addLeadingZero(lMin % 60)));
            } else {
                dateTime.setText(dateStringcomponents[2] + "." + dateStringcomponents[1] + "." + dateStringcomponents[0]);
            }
            // The icon is looked up by the name weather_stage<state>_big. If no such drawable
            // exists, getIdentifier returns 0 and getDrawable throws. The outer catch then logs
            // it, and the remaining views stay unfilled.
            stateImage.setImageDrawable(getResources().getDrawable(getResources().getIdentifier(String.format("weather_stage%1$s_big", today.state), "drawable", getActivity().getPackageName())));
            date.setText(getString(getResources().getIdentifier("weather_data_cond" + today.state, "string", getActivity().getPackageName())));
            String t = weather.currentTemperature;
            // An empty current temperature hides the view, but its text is still set below.
            if (t.isEmpty()) {
                currTemp.setVisibility(View.GONE);
            }
            currTemp.setText(String.format(getString(R.string.weather_data_temp), t));
            maxTemp.setText(String.format(getString(R.string.weather_data_tempMax), today.tMax));
            minTemp.setText(String.format(getString(R.string.weather_data_tempMin), today.tMin));
            risk.setText(getString(R.string.weather_rain) + " " + today.risk + " %");

            // Each extra day fills one forecast view in order. With fewer keys, the remaining
            // forecast views are left untouched.
            if (sortedKeys.size() > 1 && sortedKeys.get(1) != null) {
                WeatherForecast forecast = ((WeatherForecast) root.findViewById(R.id.forecast1));
                forecast.setup(weather.weatherData.get(sortedKeys.get(1)));
            }
            if (sortedKeys.size() > 2 && sortedKeys.get(2) != null) {
                WeatherForecast forecast = ((WeatherForecast) root.findViewById(R.id.forecast2));
                forecast.setup(weather.weatherData.get(sortedKeys.get(2)));
            }
            if (sortedKeys.size() > 3 && sortedKeys.get(3) != null) {
                WeatherForecast forecast = ((WeatherForecast) root.findViewById(R.id.forecast3));
                forecast.setup(weather.weatherData.get(sortedKeys.get(3)));
            }
        } catch (Exception e) {
            // Any failure is logged, and whatever was filled before it stays on screen.
            Log.e(TAG, "", e);
        }
	}

	private void setLastupdate(View root, Date d) {
		TextView lastUpdate = (TextView) root.findViewById(R.id.textView8);
		// Without a timestamp, the last-update line is hidden entirely.
		if (d == null) {
			lastUpdate.setVisibility(View.GONE);
		} else {
			// Data not fetched today is shown in red as a staleness cue, and same-day data is
			// shown in the grey font colour.
			if (!DateUtils.equalDays(d, new Date())) {
				lastUpdate.setTextColor(getResources().getColor(R.color.red));
			} else {
				lastUpdate.setTextColor(getResources().getColor(R.color.main_grayout_font));
			}

			// The timestamp is rendered as day.month.year hours:minutes in the default locale and
			// time zone, then inserted into the stats_date template.
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			lastUpdate.setText(String.format(getString(R.string.stats_date), sdf.format(d)));
		}
	}
	
}
