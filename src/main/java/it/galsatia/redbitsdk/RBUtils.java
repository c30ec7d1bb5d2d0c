package it.galsatia.redbitsdk;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;

/**
 * Static helpers shared by the SDK: logging, analytics events, alerts, links and the local
 * "come back" notification.
 */
public class RBUtils {

	/**
	 * Same tag string as RedBitCocosGameActivity's TAG, so all SDK output can be filtered under
	 * one logcat tag.
	 */
	private static final String TAG = "rbdebug";

	// The "come back" notification fires one day after the game was left
	private static final long kLocalNotificationDelay = 24 * 60 * 60 * 1000L;

	public static void debugLog(String message) {
		Log.d(TAG, message);
	}

	public static void debugError(String message) {
		Log.e(TAG, message);
	}

	/**
	 * Sends the event with no label.
	 */
	public static void trackCrossPromotion(Context context, String category, String action) {
		trackCrossPromotion(context, category, action, null);
	}

	/**
	 * Sends an analytics event through the application's tracker; the label is left out when null.
	 */
	public static void trackCrossPromotion(Context context, String category, String action, String label) {
		// The application context is cast to RedBitApp, so the app's Application class must be
		// RedBitApp or a subclass, or this throws ClassCastException.
		HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action);
		if (label != null) {
			event.setLabel(label);
		}
		((RedBitApp) context.getApplicationContext()).getGlobalTracker().send(event.build());
	}

	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets this be called with a non-Activity context, such as the application
		// context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// With no app to handle the URL, this only logs; the caller gets no error.
			debugError("RBUtils::openUrl no activity for " + url);
		}
	}

	public static void displayAlert(Context context, String title, String message) {
		// The dialog needs a context that can host a window, such as an Activity.
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", null)
				.show();
	}

	/**
	 * Schedules the alarm that fires AlarmReceiver a day from now. The PendingIntent is always the
	 * same, so a new schedule replaces the one before.
	 */
	public static void scheduleLocalNotifications(Context context) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		// For example, scheduling at 10:00 and again at 15:00 leaves one alarm, at 15:00 the next
		// day.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device when the alarm fires. The delay is 86,400,000 ms.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + kLocalNotificationDelay, pendingIntent);
		debugLog("RBUtils::scheduleLocalNotifications scheduled");
	}
}
