package com.selretec.travelloadv3.event;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.activity.TLApplication;

/**
 * Shows and cancels the app's notifications, one per event cid. Tapping one opens MainActivity
 * with the extras {@link MainActivity#ARG_CID} and {@link MainActivity#ARG_TEXT}.
 */
public class TLNotificationManager {

	private static final String TAG = TLNotificationManager.class.getSimpleName();
	private static final String CHANNEL_ID = "travelload";

	/**
	 * Shows a notification for the event cid; one already shown for that cid is replaced.
	 */
	public static void showNotification(Context ctx, String cid, String title, String text) {
		Intent intent = new Intent(ctx, MainActivity.class);
		intent.putExtra(MainActivity.ARG_CID, cid);
		intent.putExtra(MainActivity.ARG_TEXT, text);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pending = PendingIntent.getActivity(ctx, cid.hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager manager = getManager(ctx);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, ctx.getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(ctx, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(ctx);
		}
		builder.setSmallIcon(R.drawable.notification_icon).setContentTitle(title).setContentText(text)
				.setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(pending).setAutoCancel(true)
				.setWhen(System.currentTimeMillis());
		manager.notify(TAG, cid.hashCode(), builder.build());
	}

	/** Removes the notification of the event cid, if shown. */
	public static void cancelNotification(String cid) {
		getManager(TLApplication.getAppContext()).cancel(TAG, cid.hashCode());
	}

	private static NotificationManager getManager(Context ctx) {
		return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
