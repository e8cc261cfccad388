/*
 * Checks how URLUtils builds its request addresses. The backend base comes from the user's server
 * preference, then the base setting, then the test or live default. Credentials come first in a
 * fixed order and are left out when unknown. Google requests follow their own base setting. The
 * app language is read once in setUp, so expected URLs carry whatever language is active.
 */
package com.selretec.travelloadv3.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selretec.travelloadv3.AppDriver;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

/** The backend and Google addresses follow their settings; the credentials travel as URLUtils' table says. */
@RunWith(RobolectricTestRunner.class)
public class URLUtilsTest {

	private String lang;

	@Before
	public void setUp() throws Exception {
		AppDriver.storeUser("anna@example.org", "secret");
		lang = TLApplication.getAppLanguage();
	}

	@After
	public void tearDown() {
		// Config.TESTSERVER is static, so it is reset to keep one test's value from leaking into
		// the next.
		Config.TESTSERVER = false;
	}

	@Test
	public void backendBaseComesFromServerPreferenceElseTheBaseSettingElseTheDefault() {
		// With or without a trailing slash, the preference yields the same ".../api/faq?" prefix.
		User.setPreference(User.PREF_SERVER, "http://127.0.0.1:8080/api");
		assertTrue(URLUtils.getFaqUrl().startsWith("http://127.0.0.1:8080/api/faq?"));
		User.setPreference(User.PREF_SERVER, "http://127.0.0.1:8080/api/");
		assertTrue(URLUtils.getFaqUrl().startsWith("http://127.0.0.1:8080/api/faq?"));
		// A blank preference falls back to the live default.
		User.setPreference(User.PREF_SERVER, " ");
		assertTrue(URLUtils.getFaqUrl().startsWith(Config.LIVE_SERVER + "faq?"));
		Config.TESTSERVER = true;
		User.getPrefs().edit().remove(User.PREF_SERVER).commit();
		assertTrue(URLUtils.getFaqUrl().startsWith(Config.TEST_SERVER + "faq?"));
		// The base setting takes precedence over the test default once the preference is gone.
		TLApplication.setPreference(Config.PREF_SERVER_BASE, "http://127.0.0.1:9/mti/");
		assertTrue(URLUtils.getFaqUrl().startsWith("http://127.0.0.1:9/mti/faq?"));
	}

	@Test
	public void credentialsFirstInTheirOrderAndOnlyWhenKnown() throws Exception {
		User.setPreference(User.PREF_SERVER, "http://h/mti/");
		// The e-mail is URL-encoded (so @ becomes %40), and so is the encrypted password.
		String user = "user=anna%40example.org&pw=" + URLEncoder.encode(User.getInstance().getEncryptedPassword(), "UTF-8");
		assertEquals("http://h/mti/currency?" + user + "&lang=" + lang + "&code=EUR", URLUtils.getCurrency("EUR"));

		User.getInstance().setUserID("u7");
		User.getInstance().setUsertoken("tok");
		// The user id and token follow the credentials as uid and cks, before lang.
		assertEquals("http://h/mti/ranges?" + user + "&uid=u7&cks=tok&lang=" + lang, URLUtils.getNamedItinerariesUrl());
		assertFalse("a null value is left out", URLUtils.getNamedItinerarySaveUrl(null, "Trip", "2030-05-01", "2030-05-03").contains("tid="));
		// Lost password carries no credentials: lang comes first, then the encoded e-mail.
		assertEquals("http://h/mti/lostpassword?lang=" + lang + "&email=anna%40example.org", URLUtils.getPasswordLostUrl("anna@example.org"));

		// As a virtual user with no stored password, user holds the virtual id and pw is omitted.
		User.getPrefs().edit().putString("TL.email", "vu123").putBoolean("TL.vuser", true).remove("TL.pwd").commit();
		assertTrue(URLUtils.getCurrency("EUR").startsWith("http://h/mti/currency?user=vu123&uid=u7&cks=tok&lang="));
	}

	@Test
	public void googleRequestsFollowTheGoogleBaseSetting() {
		assertTrue(URLUtils.getPlacesDetailsURL("r1").startsWith("https://maps.googleapis.com/maps/api/place/details/json?reference=r1&"));
		TLApplication.setPreference(Config.PREF_GOOGLE_BASE, "http://127.0.0.1:9/");
		// With a page token only pagetoken and key are sent, and "+" is encoded as %2B.
		assertEquals("http://127.0.0.1:9/maps/api/place/nearbysearch/json?pagetoken=t%2B1&key=" + Config.GOOGLE_API_KEY,
				URLUtils.getPlacesURL(0, 0, "", "car_rental", "t+1"));
		// The keyword is trimmed, and the radius is 10000.
		assertTrue(URLUtils.getPlacesURL(52.5, 13.4, " spa ", "lodging", null)
				.startsWith("http://127.0.0.1:9/maps/api/place/nearbysearch/json?location=52.5,13.4&radius=10000&keyword=spa&type=lodging&"));
	}
}
