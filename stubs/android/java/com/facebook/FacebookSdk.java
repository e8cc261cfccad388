/*
 * Stands for FacebookSdk of the Facebook Android SDK (com.facebook), an outside library no registry
 * serves as a jar. Plain stand-in: nothing leaves the device.
 */
package com.facebook;

import android.content.Context;

/**
 * Holds the application context the SDK was initialized with.
 */
public final class FacebookSdk {

	private static Context applicationContext;

	private FacebookSdk() {
	}

	public static synchronized void sdkInitialize(Context context) {
		if (applicationContext == null) {
			applicationContext = context.getApplicationContext();
		}
	}

	public static synchronized boolean isInitialized() {
		return applicationContext != null;
	}
}
