package com.selretec.travelload;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.selretec.travelloadv3.event.Reminder;
import com.selretec.travelloadv3.event.TLNotificationManager;
import com.selretec.travelloadv3.model.TLEvent;

import java.util.Date;

/**
 * Shows the stored {@link Reminder}s as notifications when they fall due. Each start shows the
 * reminders due since the last start (at most {@link #GRACE_MILLIS} late) and sets an alarm that
 * starts the service again at the next reminder.
 */
public class NotificationService extends Service {

	private static final String TAG = NotificationService.class.getSimpleName();
	private static final String PREFS = "notification.service";
	private static final String KEY_LAST_CHECK = "last_check";
	/** Reminders later than this are dropped rather than shown. */
	private static final long GRACE_MILLIS = 30 * 60 * 1000L;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		long now = System.currentTimeMillis();
		long from = Math.max(prefs.getLong(KEY_LAST_CHECK, 0), now - GRACE_MILLIS);
		Date next = null;
		for (Reminder r : Reminder.getAllReminders()) {
			long fire = r.getFireDate().getTime();
			if (fire > from && fire <= now) {
				TLNotificationManager.showNotification(this, r.getCid(), r.getTitle(), r.getText());
			} else if (fire > now && next == null) {
				next = r.getFireDate();
			}
		}
		prefs.edit().putLong(KEY_LAST_CHECK, now).apply();

		AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent pending = PendingIntent.getService(this, 0, new Intent(this, NotificationService.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		if (next != null) {
			alarms.set(AlarmManager.RTC_WAKEUP, next.getTime(), pending);
			Log.v(TAG, "Next reminder at " + next);
		} else {
			alarms.cancel(pending);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	/**
	 * The reminder text for an event minutesBefore its departure (30, 60, 120, 180, 240, 1440 or
	 * 2880): push_[drive_|rail_]&lt;time&gt;_alert of the event type, the flight text where the type
	 * has none. The event summary fills a %s of the text.
	 */
	public static String getNotificationText(Context ctx, TLEvent event, int minutesBefore) {
		String time = minutesBefore < 60 ? minutesBefore + "Minutes" : minutesBefore / 60 + "Hour";
		String type = TLEvent.CTP_DRIVE.equals(event.ctp) ? "drive_" : TLEvent.CTP_RAIL.equals(event.ctp) ? "rail_" : "";
		int resId = ctx.getResources().getIdentifier("push_" + type + time + "_alert", "string", ctx.getPackageName());
		if (resId == 0) {
			resId = ctx.getResources().getIdentifier("push_" + time + "_alert", "string", ctx.getPackageName());
		}
		return ctx.getString(resId, event.getSummary());
	}
}
