package com.selretec.travelloadv3.parser;

import com.selretec.travelloadv3.model.CityWeather;
import com.selretec.travelloadv3.model.DayWeather;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.core.Persister;

/**
 * Reads the weather feeds. The city search answers
 * <pre>
 * &lt;xml&gt;&lt;cty nam="Berlin" url="https://weather.example/forecast?id=DE0010385"/&gt;...&lt;/xml&gt;
 * </pre>
 * where url is the city's forecast page and its weather id; it carries "id=" followed by the
 * ISO-2 country code. The forecast of one city answers
 * <pre>
 * &lt;weather tmp="12" lmn="605"&gt;&lt;day dat="2024-05-01" sta="3" min="8" max="15" rsk="20"/&gt;...&lt;/weather&gt;
 * </pre>
 * with the current temperature, the local time in minutes after midnight and one day per date.
 */
public class WeatherParser extends BaseFeedParser {

	public WeatherParser(String feedUrl) {
		super(feedUrl);
	}

	/**
	 * @return the found cities' names mapped to their forecast URLs
	 */
	public HashMap<String, String> parseCities() throws Exception {
		HashMap<String, String> cities = new HashMap<String, String>();
		for (City city : new Persister().read(Cities.class, getXml(), false).cities) {
			cities.put(city.nam, city.url);
		}
		return cities;
	}

	/**
	 * @return the forecast of the city, its days keyed by date
	 */
	public CityWeather parseCityWeather(String name, String weatherId) throws Exception {
		Forecast forecast = new Persister().read(Forecast.class, getXml(), false);
		CityWeather weather = new CityWeather();
		weather.name = name;
		weather.WetterComId = weatherId;
		weather.timeStamp = new Date();
		weather.currentTemperature = forecast.tmp;
		weather.currentLocalMinutes = forecast.lmn;
		for (DayWeather day : forecast.days) {
			weather.weatherData.put(day.date, day);
		}
		return weather;
	}

	static class Cities {
		@ElementList(inline = true, entry = "cty", required = false)
		List<City> cities = new ArrayList<City>();
	}

	static class City {
		@Attribute
		String nam;

		@Attribute
		String url;
	}

	static class Forecast {
		@Attribute(required = false)
		String tmp = "";

		@Attribute(required = false)
		String lmn = "";

		@ElementList(inline = true, required = false)
		List<DayWeather> days = new ArrayList<DayWeather>();
	}
}
