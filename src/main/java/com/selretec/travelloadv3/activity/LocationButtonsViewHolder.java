/*
 * Wires the action buttons of a location card (favourite star, add event, share, street view,
 * Wikivoyage, weather, currency, rename and home) to the hosting fragment's activity. A holder is
 * built from an inflated view, stores itself as that view's tag and looks up each child.
 * setupButtons and setupFavouriteButton then attach click listeners built from the location's
 * city, country, address text and coordinates. Static helpers also work without a holder. The
 * favourite star is keyed by address text and toggles through FavouriteLocationList create and
 * delete tasks. It changes its icon before the task runs and switches it back on an exception, and
 * sharing and starring geocode the address text when no coordinates are given.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.contact.TLAddress;
import com.selretec.travelloadv3.model.AddEventData;
import com.selretec.travelloadv3.model.favourite.FavouriteLocationList;
import com.selretec.travelloadv3.utils.GeocoderHelperTask;
import com.selretec.travelloadv3.utils.URLUtils;

import java.util.List;

public class LocationButtonsViewHolder {

	private Context ctx;
	ImageView favourite;
	View addEvents;
	View share;
	public View streetView;
	View wikivoyage;
	View currency;
	View weather;
	View editFavourite;
	View homeFavourite;
	ViewGroup buttons;
	ViewGroup head;
	ViewGroup content;
	View root;

	private Fragment fragment;
	private FavouriteLocationListener favouriteLocationListener;

	public LocationButtonsViewHolder(Fragment fragment, View view,
			FavouriteLocationListener favouriteLocationListener) {
		root = view;
		// The tag lets code that holds only the view get this holder back through getTag.
		root.setTag(this);

		// ctx is taken once, when the holder is built, and several listeners cast it to
		// MainActivity or Activity, so the fragment must already be attached to an activity of
		// that kind.
		ctx = fragment.getActivity();
		this.fragment = fragment;
		this.favouriteLocationListener = favouriteLocationListener;

		favourite = (ImageView) view.findViewById(R.id.favourite);
		addEvents = view.findViewById(R.id.add_events);
		share = view.findViewById(R.id.share);
		streetView = view.findViewById(R.id.streetview);
		wikivoyage = view.findViewById(R.id.wikivoyage);
		currency = view.findViewById(R.id.currency);
		weather = view.findViewById(R.id.weather);
		editFavourite = view.findViewById(R.id.edit_favourite);
		homeFavourite = view.findViewById(R.id.home_favourite);

		buttons = (ViewGroup) view.findViewById(R.id.buttons);
		head = (ViewGroup) view.findViewById(R.id.header);
		content = (ViewGroup) view.findViewById(R.id.contentLinearLayout);
	}

	/**
	 * Call this after construction so the buttons react; the favourite star is not set here but by
	 * setupFavouriteButton. The parameters are final because the anonymous listeners below capture
	 * them.
	 */
	public void setupButtons(final LatLng location,
			final String addressFallback, final String cityName,
			final String countryCode, final String countryName,
			FavouriteLocationList.FavouriteLocation favouriteLocation) {
		addEvents.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TLApplication.track("My_Places_Use");
				showAddPopupMenu(ctx, addressFallback, location, v);
			}
		});
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TLApplication.track("My_Places_Share");
				LocationButtonsViewHolder.actionSendLocation(ctx, cityName,
						countryName, addressFallback, location, false);
			}
		});
		streetView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TLApplication.track("My_Places_Use");
				// Street view only acts inside MainActivity; in any other host the tap does
				// nothing.
				if (ctx instanceof MainActivity) {
					EventDetailsFragment.streetViewAction((MainActivity) ctx,
							location);
				}
			}

		});
		// The city name is preferred over the country name; for example, a null city and the
		// country "France" give "France".
		String cityCountryName;
		if (cityName != null) {
			cityCountryName = cityName;
		} else {
			cityCountryName = countryName;
		}
		// Wikivoyage is hidden only when there is neither a city or country name nor address text
		// to look up.
		if (cityCountryName != null || addressFallback != null) {
			wikivoyage.setVisibility(View.VISIBLE);
			wikivoyage.setOnClickListener(new WikivoyageClickListener(
					cityCountryName, addressFallback));
		} else {
			wikivoyage.setVisibility(View.GONE);
		}
		weather.setOnClickListener(new WeatherClickListener(cityName,
				countryCode, addressFallback));
		currency.setOnClickListener(new CurrencyClickListener());
		// Only an existing favourite can be renamed or made home, so both buttons are hidden when
		// none is given.
		if (favouriteLocation != null) {
			editFavourite.setOnClickListener(new EditFavouriteClickListener(
					favouriteLocation));
			homeFavourite.setOnClickListener(new HomeFavouriteClickListener(
					favouriteLocation));
		} else {
			editFavourite.setVisibility(View.GONE);
			homeFavourite.setVisibility(View.GONE);
		}
	}

	public void setupFavouriteButton(String title, Address address) {
		LocationButtonsViewHolder.setupFavouriteButton(fragment,
				favouriteLocationListener, favourite, title, address);
	}

	public void setupFavouriteButton(String title, String address,
			LatLng location) {
		LocationButtonsViewHolder.setupFavouriteButton(fragment,
				favouriteLocationListener, favourite, title, address, location);
	}

	/**
	 * An Address without a latitude gives a null location, so a later tap on the star geocodes the
	 * address text instead.
	 */
	public static void setupFavouriteButton(Fragment fragment,
			FavouriteLocationListener favouriteLocationListener,
			ImageView favouriteView, String title, Address address) {
		LatLng location = null;
		if (address.hasLatitude()) {
			location = new LatLng(address.getLatitude(), address.getLongitude());
		}
		setupFavouriteButton(fragment, favouriteLocationListener,
				favouriteView, title, TLAddress.getStringFromAddress(address),
				location);
	}

	/**
	 * The star is filled when the list already holds exactly this address string. A null address
	 * leaves the star unfilled, disabled and without a listener, and a null view makes the call do
	 * nothing.
	 */
	public static void setupFavouriteButton(Fragment fragment,
			FavouriteLocationListener favouriteLocationListener,
			ImageView favouriteView, String title, String address,
			LatLng location) {
		FavouriteLocationList favouriteLocationList = FavouriteLocationList
				.getInstance();
		if (favouriteView != null) {
			if (address != null) {
				favouriteView.setEnabled(true);
				favouriteView.setOnClickListener(new FavouriteImageClickListener(
						fragment, title, address, location,
						favouriteLocationListener));
				if (favouriteLocationList.containsAddressString(address)) {
					favouriteView.setImageResource(R.drawable.radio_fav_active);
				} else {
					favouriteView.setImageResource(R.drawable.radio_fav_normal);
				}
			} else {
				favouriteView.setImageResource(R.drawable.radio_fav_normal);
				favouriteView.setEnabled(false);
				favouriteView.setOnClickListener(null);
			}
		}
	}

	public static void showAddPopupMenu(final Context ctx,
			final String address, final LatLng location, View v) {
		// The menu opens only for non-empty address text or for coordinates other than exactly (0,
		// 0), so a location of (0, 0) counts as no location. Otherwise the tap is ignored.
		if ((address != null && !address.isEmpty())
				|| (location != null && (location.latitude != 0 || location.longitude != 0))) {
			PopupMenu popupMenu = new PopupMenu(ctx, v);
			popupMenu.inflate(R.menu.menu_add_events);
			popupMenu
					.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							AddEventData data = new AddEventData(address);
							if (location != null) {
								data.latitude = location.latitude;
								data.longitude = location.longitude;
							}
							MainActivity main = (MainActivity) ctx;
							boolean result = false;
							// The flight item is passed to onAddEventItemSelected as R.id.item2
							// and always counts as handled. Every other item goes to
							// onAddOptionsItemSelected, and its return value decides whether the
							// click is consumed.
							if (item.getItemId() == R.id.menu_flight) {
								main.onAddEventItemSelected(R.id.item2, data);
								result = true;
							} else {
								result = main.onAddOptionsItemSelected(item,
										data);
							}
							return result;
						}
					});
			popupMenu.show();
		}
	}

	/**
	 * When Ok is pressed, the typed text, empty or not, becomes the name on the object that was
	 * passed in. The update task then sends that same object.
	 */
	public static void showEditFavouriteDialog(final Fragment fragment,
			final FavouriteLocationList.FavouriteLocation location,
			final FavouriteLocationListener favouriteLocationListener) {
		TLApplication.track("My_Places_Rename");
		final EditText input = new EditText(fragment.getActivity());

		new AlertDialog.Builder(fragment.getActivity())
				.setTitle(R.string.places_favourite)
				.setMessage(R.string.places_favourite_edit).setView(input)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						location.nam = input.getText().toString();
						new FavouriteLocationList.CreateFavouriteTask(fragment,
								true, favouriteLocationListener,
								URLUtils.FavouriteAction.UPDATE, location).execute();
					}
				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// DO NOTHING
							}
						}).show();
	}

	/**
	 * The message is "City, Country" when both are non-empty and the address text otherwise. With
	 * coordinates, the share starts at once; without them, the address text is geocoded first, the
	 * first result is used, and an empty or null result shows a toast instead.
	 */
	public static void actionSendLocation(final Context context,
			final String cityName, final String countryName,
			final String addressFallback, final LatLng location,
			final boolean help) {
		String msg = addressFallback;
		if (cityName != null && countryName != null && !cityName.isEmpty()
				&& !countryName.isEmpty()) {
			msg = cityName + ", " + countryName;
		}
		final String finalMsg = msg;
		if (location != null) {
			startSendLocationActivity(context, finalMsg, location, help);
		} else {
			new GeocoderHelperTask(addressFallback, 1) {
				@Override
				protected void onPostExecute(List<Address> result) {
					super.onPostExecute(result);
					if (result == null || result.isEmpty()) {
						Toast.makeText(context, R.string.location_not_found,
								Toast.LENGTH_SHORT).show();
					} else {
						startSendLocationActivity(context, finalMsg,
								new LatLng(result.get(0).getLatitude(), result
										.get(0).getLongitude()), help);
					}
				}
			}.execute();
		}
	}

	/**
	 * With 48.85 and 2.35, the text "Paris, France" becomes "Paris, France" followed by a new line
	 * and the maps link ending in "place/48.85,2.35". In help mode a subject is added and the help
	 * text is put in front with a blank line. The intent goes through a chooser.
	 */
	private static void startSendLocationActivity(final Context context,
			String msg, LatLng location, boolean help) {
		if (location != null) {
			msg += "\nhttps://www.google.de/maps/preview/place/"
					+ location.latitude + "," + location.longitude;
		}
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		if (help) {
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
					context.getString(R.string.places_share_subject));
			msg = context.getString(R.string.places_share_text) + "\n\n" + msg;
		}
		sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
		context.startActivity(Intent.createChooser(sharingIntent,
				context.getString(R.string.share)));
	}

	/**
	 * This callback is passed to the favourite create, update and delete tasks.
	 */
	public static interface FavouriteLocationListener {
		public void onFavouriteLocationListChanged(FavouriteLocationList list);
	}

	/**
	 * Toggles one address string between favourite and not. It keeps the title, the address text
	 * and the optional coordinates from the time the button was set up.
	 */
	private static class FavouriteImageClickListener implements
			View.OnClickListener {

		private Fragment fragment;
		private String addressString;
		private String title;
		private LatLng location;
		private ImageView star;
		private FavouriteLocationListener favouriteLocationListener;

		public FavouriteImageClickListener(Fragment fragment, String title,
				String addressString, LatLng location,
				FavouriteLocationListener listener) {
			this.fragment = fragment;
			this.addressString = addressString;
			this.title = title;
			this.location = location;
			favouriteLocationListener = listener;
		}

		@Override
		public void onClick(View v) {
			// star is set from the clicked view on each click, and star() and unstar() rely on it,
			// so they may only run after onClick.
			star = (ImageView) v;
			FavouriteLocationList.FavouriteLocation foundFavourite = FavouriteLocationList
					.getInstance().getByAddressString(addressString);
			// An existing favourite is deleted. Otherwise it is created straight from the known
			// coordinates, or, when there are none, the first geocoding result is used.
			if (foundFavourite != null) {
				unstar(foundFavourite);
			} else if (location != null) {
				FavouriteLocationList.FavouriteLocation fav = new FavouriteLocationList.FavouriteLocation();
				fav.nam = title;
				fav.adr = addressString;
				fav.setLatLng(location);
				star(fav);
			} else {
				new GeocoderHelperTask(addressString, 1) {
					@Override
					protected void onPostExecute(List<Address> result) {
						super.onPostExecute(result);
						if (result == null || result.isEmpty()) {
							Toast.makeText(fragment.getActivity(),
									R.string.location_not_found,
									Toast.LENGTH_SHORT).show();
						} else {
							FavouriteLocationList.FavouriteLocation fav = FavouriteLocationList.FavouriteLocation
									.valueOf(result.get(0), title, false);
							// The original text replaces the geocoded address because favourites
							// are matched by this exact string, as in setupFavouriteButton.
							fav.adr = addressString;
							star(fav);
						}
					}
				}.execute();
			}
		}

		public void star(FavouriteLocationList.FavouriteLocation newFavourite) {
			TLApplication.track("My_Places_Add");
			// The list is checked again because it may have changed while geocoding ran; if the
			// address is now present, the tap removes it instead.
			FavouriteLocationList.FavouriteLocation foundFavourite = FavouriteLocationList
					.getInstance().getByAddressString(newFavourite.adr);
			if (foundFavourite == null) {
				// The icon turns active before the create task finishes. onException sets it back
				// to normal and then leaves the rest of the handling to the base task.
				star.setImageResource(R.drawable.radio_fav_active);
				new FavouriteLocationList.CreateFavouriteTask(fragment, false,
						favouriteLocationListener, URLUtils.FavouriteAction.CREATE,
						newFavourite) {
					@Override
					protected boolean onException(Exception exception,
							Fragment fragment, Activity activity) {
						star.setImageResource(R.drawable.radio_fav_normal);
						return super.onException(exception, fragment, activity);
					}
				}.execute();
			} else {
				unstar(foundFavourite);
			}
		}

		public void unstar(FavouriteLocationList.FavouriteLocation foundFavourite) {
			TLApplication.track("My_Places_Delete");
			// Works the other way round from star(): the icon is cleared at once and set back to
			// active if the delete, which is keyed by fid, throws.
			star.setImageResource(R.drawable.radio_fav_normal);
			new FavouriteLocationList.DeleteFavouriteTask(fragment, false,
					favouriteLocationListener, foundFavourite.fid) {
				@Override
				protected boolean onException(Exception exception,
						Fragment fragment, Activity activity) {
					star.setImageResource(R.drawable.radio_fav_active);
					return super.onException(exception, fragment, activity);
				}
			}.execute();
		}
	}

	/**
	 * With "Berlin" and "DE", the city and country code are used directly. With "DEU", which is
	 * not two letters, or with no city, the address text is used. With neither, a toast is shown.
	 */
	class WeatherClickListener implements View.OnClickListener {
		String cityName;
		String countryCode;
		private String addressFallback;

		public WeatherClickListener(String cityName, String countryCode,
				String addressFallback) {
			this.cityName = cityName;
			this.countryCode = countryCode;
			this.addressFallback = addressFallback;
		}

		@Override
		public void onClick(View v) {
			if (cityName != null && countryCode != null
					&& countryCode.length() == 2) {
				((MainActivity) ctx).showWeatherValidCities(cityName,
						countryCode);
			} else if (addressFallback != null) {
				((MainActivity) ctx).showWeatherValidCitiesFromAddress(
						fragment, addressFallback);
			} else {
				Toast.makeText(ctx, R.string.city_not_found,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Ignores the location and only opens MainActivity's currency screen.
	 */
	class CurrencyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			((MainActivity) ctx).openCurrency();
		}
	}

	class WikivoyageClickListener implements View.OnClickListener {

		String cityCountryName;
		private String addressFallback;

		public WikivoyageClickListener(String cityCountryName,
				String addressFallback) {
			this.cityCountryName = cityCountryName;
			this.addressFallback = addressFallback;
		}

		@Override
		public void onClick(View v) {
			// The name is preferred. setupButtons installs this listener only when the name or the
			// address text is non-null, so the address branch gets a non-null address.
			if (cityCountryName != null) {
				WikivoyageFragment.wikivoyageAction((Activity) ctx,
						cityCountryName);
			} else {
				WikivoyageFragment.wikivoyageActionFromAddress(fragment,
						addressFallback);
			}
		}
	}

	
	class HomeFavouriteClickListener implements View.OnClickListener {

		private FavouriteLocationList.FavouriteLocation favouriteLocation;

		public HomeFavouriteClickListener(FavouriteLocationList.FavouriteLocation favouriteLocation) {
			this.favouriteLocation = favouriteLocation;
		}

		@Override
		public void onClick(View v) {
			TLApplication.track("My_Places_Home");
			// The home flag is set on the shared favourite object itself, and then the whole
			// object is sent as an UPDATE.
			favouriteLocation.setHome(true);
			new FavouriteLocationList.CreateFavouriteTask(fragment, false, favouriteLocationListener,
					URLUtils.FavouriteAction.UPDATE, favouriteLocation).execute();
		}
	}

	class EditFavouriteClickListener implements View.OnClickListener {

		private FavouriteLocationList.FavouriteLocation location;

		public EditFavouriteClickListener(FavouriteLocationList.FavouriteLocation location) {
			this.location = location;
		}

		@Override
		public void onClick(View v) {
			showEditFavouriteDialog(fragment, location,
					favouriteLocationListener);
		}
	}

}
