package com.selretec.travelloadv3.utils;

/**
 * Build and server settings. The server addresses match the ones PreferenceFragment stores in
 * the "pref_server" preference.
 */
public class Config {

	/**
	 * True while the test server is chosen. Changed at runtime by the live/test switch in the
	 * account preferences.
	 */
	public static boolean TESTSERVER = false;

	/**
	 * Shows the live/test switch and the server field in the account preferences.
	 */
	public static final boolean TESTSERVER_SWITCH = true;

	/** Backend used when no "pref_server" is stored and TESTSERVER is false. */
	public static final String LIVE_SERVER = "https://server.example/mti/";

	/** Backend used when no "pref_server" is stored and TESTSERVER is true. */
	public static final String TEST_SERVER = "http://test.server.example/mti/";

	/** Application preference holding the backend base used when no "pref_server" is stored. */
	public static final String PREF_SERVER_BASE = "pref_server_base";

	/** Application preference holding the Google web services host (scheme and host, no path). */
	public static final String PREF_GOOGLE_BASE = "pref_google_base";

	/** Default of PREF_GOOGLE_BASE: the real Google host. */
	public static final String GOOGLE_BASE = "https://maps.googleapis.com";

	/** Key sent to the Google web services (placeholder, as in JSONRouteUtils). */
	public static final String GOOGLE_API_KEY = "YOUR_API_KEY";
}
