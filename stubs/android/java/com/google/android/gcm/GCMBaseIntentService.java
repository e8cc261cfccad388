/*
 * Stands for GCMBaseIntentService of the GCM client library (com.google.android.gcm, gcm.jar), an
 * outside library no registry serves. Plain stand-in for the push service's callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the app's push service. Contract:
 * <ul>
 * <li>The subclass is {@code <app package>.GCMIntentService} (here com.selretec.travelload.GCMIntentService),
 * has a public no-argument constructor and is declared in the manifest as a {@code <service>}.</li>
 * <li>{@link GCMRegistrar#register(Context, String...)} and {@link GCMRegistrar#unregister(Context)}
 * return at once; the result comes later by {@code context.startService} of an intent with action
 * {@link GCMRegistrar#INTENT_FROM_GCM_REGISTRATION_CALLBACK} to that class. A push message is an intent
 * with action {@link GCMRegistrar#INTENT_FROM_GCM_MESSAGE} whose extras are the message data.</li>
 * <li>onHandleIntent (on the IntentService worker thread, not the UI thread) stores the state and then
 * calls: onRegistered(ctx, regId) after the id is stored (isRegistered true, isRegisteredOnServer
 * false if the id is new); onUnregistered(ctx, oldRegId) after the id is cleared; onError(ctx, errorId)
 * (e.g. GCMRegistrar.ERROR_INVALID_SENDER for an empty sender id); onMessage(ctx, intent). ctx is the
 * application context. The subclass calls GCMRegistrar.setRegisteredOnServer itself.</li>
 * <li>Under Robolectric startService only records the intent; a test runs it with
 * {@code Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1)}.</li>
 * </ul>
 */
public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Context context = getApplicationContext();
		if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(intent.getAction())) {
			String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
			if (error != null) {
				onError(context, error);
			} else if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED)) {
				String oldRegId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldRegId);
			} else {
				String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			}
		} else if (GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}

	/** The device got the registration id. */
	protected abstract void onRegistered(Context context, String registrationId);

	/** The device is no longer registered; registrationId is the id it had ("" if none). */
	protected abstract void onUnregistered(Context context, String registrationId);

	/** A push message arrived; its data are the intent's extras. */
	protected abstract void onMessage(Context context, Intent intent);

	/** Registering or unregistering failed. */
	protected abstract void onError(Context context, String errorId);
}
