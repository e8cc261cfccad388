/*
 * Stands for GCMRegistrar of the GCM client library (com.google.android.gcm, gcm.jar), an outside
 * library no registry serves. Plain stand-in for the push service: register hands out a registration
 * id and delivers it to the app's GCMIntentService (see GCMBaseIntentService for the contract); the
 * state is kept in SharedPreferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * Registers the device for push messages and keeps the registration state.
 */
public final class GCMRegistrar {
	private static final String TAG = GCMRegistrar.class.getSimpleName();

	/** Action of the intents that report a registration, an unregistration or an error. */
	public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	/** Action of the intents that carry a push message (its data are the extras). */
	public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	/** Extra holding the registration id handed out. */
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	/** Extra (the package name) present when the device was unregistered. */
	public static final String EXTRA_UNREGISTERED = "unregistered";
	/** Extra holding an error id. */
	public static final String EXTRA_ERROR = "error";
	/** Error when a sender id is empty. */
	public static final String ERROR_INVALID_SENDER = "INVALID_SENDER";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	/**
	 * Registers the device for the given senders. The result reaches the app's GCMIntentService:
	 * onRegistered with the id (the stored one if any, else a new one), or onError.
	 */
	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		Intent intent = newCallbackIntent(context);
		for (String senderId : senderIds) {
			if (senderId == null || senderId.length() == 0) {
				deliver(context, intent.putExtra(EXTRA_ERROR, ERROR_INVALID_SENDER));
				return;
			}
		}
		String regId = getRegistrationId(context);
		if (regId.length() == 0) {
			regId = UUID.randomUUID().toString();
		}
		deliver(context, intent.putExtra(EXTRA_REGISTRATION_ID, regId));
	}

	/** Unregisters the device; the app's GCMIntentService gets onUnregistered. */
	public static void unregister(Context context) {
		deliver(context, newCallbackIntent(context).putExtra(EXTRA_UNREGISTERED, context.getPackageName()));
	}

	/** The registration id, or "" when the device is not registered. */
	public static String getRegistrationId(Context context) {
		return getPrefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	/** Whether the app told its own server about the current registration id. */
	public static boolean isRegisteredOnServer(Context context) {
		return getPrefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPrefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).apply();
	}

	/** Stores the id; a changed id is not known to the app's server yet. Used by the service. */
	static void setRegistrationId(Context context, String regId) {
		SharedPreferences.Editor editor = getPrefs(context).edit().putString(PROPERTY_REG_ID, regId);
		if (!regId.equals(getRegistrationId(context))) {
			editor.putBoolean(PROPERTY_ON_SERVER, false);
		}
		editor.apply();
	}

	/** The class the results are sent to: the app package's GCMIntentService. */
	static String getServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}

	private static Intent newCallbackIntent(Context context) {
		return new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK).setClassName(context, getServiceClassName(context));
	}

	private static void deliver(Context context, Intent intent) {
		if (context.startService(intent) == null) {
			Log.e(TAG, "Could not start " + getServiceClassName(context));
		}
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
