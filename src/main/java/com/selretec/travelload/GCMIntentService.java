package com.selretec.travelload;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.selretec.travelloadv3.event.TLNotificationManager;
import com.selretec.travelloadv3.preference.PushFragment;
import com.selretec.travelloadv3.preference.PushManager;
import com.selretec.travelloadv3.preference.PushManager.PushFlag;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.URLUtils;

/**
 * Push service: registers the device for push messages, tells the own server the registration id
 * with the chosen push flags, and shows each push message as a notification. A push message
 * carries the extras "cid" (the event it is about, may be absent) and "msg" (the text).
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = GCMIntentService.class.getSimpleName();

	/** Sender id of the app's push project. */
	static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/** Push message extras. */
	public static final String EXTRA_CID = "cid";
	public static final String EXTRA_MESSAGE = "msg";

	/** Callback of the pending register or unregister call. */
	private static GCMCallback pendingCallback;

	/**
	 * Result of {@link GCMIntentService#register} and {@link GCMIntentService#unregister}, called
	 * on the service's worker thread.
	 */
	public interface GCMCallback {
		/** The PushManager.PushFlag bits to register with. */
		int getRegisterPushCode();

		void onRegistered();

		void onUnRegistered();

		void onError(String errorId);
	}

	/**
	 * Registers the device and then the id on the server with the callback's push code.
	 */
	public static void register(Context context, GCMCallback callback) {
		setCallback(callback);
		GCMRegistrar.register(context.getApplicationContext(), SENDER_ID);
	}

	/**
	 * Unregisters the device, and the id on the server.
	 */
	public static void unregister(Context context, GCMCallback callback) {
		setCallback(callback);
		GCMRegistrar.unregister(context.getApplicationContext());
	}

	/**
	 * Registers again with the stored push flags when the registration is incomplete or the app
	 * was updated ({@link PushManager#shouldUpdatePushRegistration()}).
	 */
	public static void updateRegistration(Context context) {
		if (PushManager.shouldUpdatePushRegistration()) {
			register(context, new PushFragment.SimpleGcmCallback(PushFlag.decode(PushManager.getPushFlags(), PushFlag.class)));
		}
	}

	private static synchronized void setCallback(GCMCallback callback) {
		pendingCallback = callback;
	}

	private static synchronized GCMCallback takeCallback() {
		GCMCallback callback = pendingCallback;
		pendingCallback = null;
		return callback;
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		GCMCallback callback = takeCallback();
		int pushCode = callback != null ? callback.getRegisterPushCode() : PushManager.getPushFlags();
		try {
			String url = URLUtils.getPushRegisterUrl(registrationId, pushCode);
			ErrorUtils.checkXMLError(HttpUtils.doHttpGet(url), url);
			GCMRegistrar.setRegisteredOnServer(context, true);
		} catch (Exception e) {
			Log.e(TAG, "Registration on server failed", e);
			GCMRegistrar.setRegisteredOnServer(context, false);
			if (callback != null) {
				callback.onError(e.toString());
			}
			return;
		}
		if (callback != null) {
			callback.onRegistered();
		}
	}

	/**
	 * Tells the server; the device counts as unregistered even when that fails.
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		GCMCallback callback = takeCallback();
		if (registrationId != null && !registrationId.isEmpty()) {
			try {
				String url = URLUtils.getPushUnregisterUrl(registrationId);
				ErrorUtils.checkXMLError(HttpUtils.doHttpGet(url), url);
			} catch (Exception e) {
				Log.w(TAG, "Unregistration on server failed", e);
			}
		}
		GCMRegistrar.setRegisteredOnServer(context, false);
		if (callback != null) {
			callback.onUnRegistered();
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String cid = intent.getStringExtra(EXTRA_CID);
		String message = intent.getStringExtra(EXTRA_MESSAGE);
		Log.i(TAG, "Push message for " + cid + ": " + message);
		if (message != null) {
			TLNotificationManager.showNotification(context, cid == null ? "" : cid, context.getString(R.string.app_name), message);
		}
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e(TAG, "Push registration error: " + errorId);
		GCMCallback callback = takeCallback();
		if (callback != null) {
			callback.onError(errorId);
		}
	}
}
