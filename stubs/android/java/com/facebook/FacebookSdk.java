/*
 * Stands for FacebookSdk of the Facebook Android SDK (com.facebook), an outside library no registry
 * serves as a jar. Plain stand-in: nothing leaves the device.
 */
package com.facebook;

import android.content.Context;

/**
 * Sets up the SDK; the stand-in has nothing to set up.
 */
public final class FacebookSdk {

	public static void sdkInitialize(Context context) {
	}
}
