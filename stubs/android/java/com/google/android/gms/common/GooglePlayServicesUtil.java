/*
 * Stands for GooglePlayServicesUtil of Google Play services (com.google.android.gms.common), an
 * outside library no registry serves. Plain stand-in: the services are reported available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Availability check of Google Play services and the dialog that helps the user fix a problem.
 */
public final class GooglePlayServicesUtil {

	private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	/** The stand-in services are always present: answers SUCCESS. */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * A dialog explaining the error, whose button opens the services in the store with the given
	 * request code; null for SUCCESS.
	 */
	public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode) {
		String message;
		switch (errorCode) {
			case ConnectionResult.SUCCESS:
				return null;
			case ConnectionResult.SERVICE_MISSING:
				message = "This app needs Google Play services, which are missing on this device.";
				break;
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				message = "This app needs a newer version of Google Play services.";
				break;
			case ConnectionResult.SERVICE_DISABLED:
				message = "This app needs Google Play services, which are disabled.";
				break;
			default:
				message = "Google Play services are not working on this device.";
				break;
		}
		return new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + PLAY_SERVICES_PACKAGE)), requestCode);
					}
				})
				.create();
	}
}
