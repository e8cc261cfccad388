/*
 * Builds a vertical stack of centred views in code and fills it from one DayWeather in setup. The
 * icon and the condition text are looked up by name from the day's state. If either resource is
 * missing, both are cleared and a warning is logged, so no icon or text from an earlier setup
 * stays next to the new weekday.
 */
package com.selretec.travelloadv3.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.model.DayWeather;
import com.selretec.travelloadv3.utils.DateUtils;

/**
 * One forecast day: weekday, weather icon, condition, highest and lowest temperature and the
 * chance of rain.
 */
public class WeatherForecast extends LinearLayout {

	private static final String TAG = WeatherForecast.class.getSimpleName();

	private final TextView weekday;
	private final ImageView icon;
	private final TextView condition;
	private final TextView maxTemp;
	private final TextView minTemp;
	private final TextView risk;

	public WeatherForecast(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		weekday = addText();
		icon = new ImageView(context);
		addView(icon);
		condition = addText();
		maxTemp = addText();
		minTemp = addText();
		risk = addText();
	}

	/**
	 * Each view is added to this layout as it is created, so the call order in the constructor
	 * sets the top-to-bottom order.
	 */
	private TextView addText() {
		TextView tv = new TextView(getContext());
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(tv);
		return tv;
	}

	public void setup(DayWeather day) {
		weekday.setText(DateUtils.getWeekdayString(day.date));
		maxTemp.setText(getContext().getString(R.string.weather_data_tempMax, day.tMax));
		minTemp.setText(getContext().getString(R.string.weather_data_tempMin, day.tMin));
		risk.setText(getContext().getString(R.string.weather_rain) + " " + day.risk + " %");
		// the state names the resources, e.g. "3" gives weather_stage3_small and weather_data_cond3
		String pkg = getContext().getPackageName();
		int image = getResources().getIdentifier("weather_stage" + day.state + "_small", "drawable", pkg);
		int text = getResources().getIdentifier("weather_data_cond" + day.state, "string", pkg);
		// getIdentifier returns 0 for a name with no resource. Both must exist, so the icon and
		// the text always match.
		if (image != 0 && text != 0) {
			icon.setImageResource(image);
			condition.setText(text);
		} else {
			Log.w(TAG, "unknown weather state " + day.state);
			icon.setImageDrawable(null);
			condition.setText(null);
		}
	}
}
