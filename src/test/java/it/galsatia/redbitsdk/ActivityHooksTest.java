/*
 * Checks, under Robolectric, how the game activities drive the shared RBActivityManager at each
 * lifecycle step. Each test launches an activity through the SdkTestBase helpers and either calls
 * the manager directly or goes through lifecycle calls. It then inspects Android shadows (alarms,
 * notifications, sensors, dialogs, started activities), the preferences, local broadcasts or the
 * native calls recorded by NativeShadows. Some tests call setUpSdk again mid-test to reset the SDK
 * singletons and start a second run against the same preferences.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.OrientationEventListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** What the activities hand to the manager: stop, activity results, orientation, resume. */
public class ActivityHooksTest extends SdkTestBase {

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void stopSchedulesTheComeBackNotificationThatReopensTheLauncher() throws Exception {
        ActivityController<RedBitCocosGameActivity> controller = launch(RedBitCocosGameActivity.class, null);
        // The alarm is looked for only after pause and stop, the point at which the test expects
        // it to be scheduled.
        controller.pause().stop();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The trigger time must lie one day ahead, within a minute either way, to allow for the
        // time spent launching and stopping.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - DAY) < 60000);

        // Firing the alarm's PendingIntent by hand and running the looper lets its receiver post
        // notification 1, whose icon and tap target are then checked.
        alarm.operation.send();
        idle(0);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(R.drawable.icon_notification, notification.getSmallIcon().getResId());
        assertEquals(RedBitCocosGameActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void purchaseResultsGoToTheBillingManagerFirst() throws Exception {
        RedBitCocosGameActivity activity = launch(RedBitCocosGameActivity.class, null).get();
        final List<Intent> results = new ArrayList<Intent>();
        // Collects each purchase-result broadcast in arrival order, so the two results below can
        // be told apart by position.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { results.add(intent); }
        }, new IntentFilter(RBIABManager.IABPurchaseResult));

        // A successful purchase response: code 0 and purchase data JSON that is expected back
        // unchanged in the broadcast.
        Intent bought = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"coins\"}");
        // Three results in turn: an OK purchase, the same purchase with response code 7, and a
        // request code other than the purchase one.
        activity.onActivityResult(RBIABManager.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, bought);
        activity.onActivityResult(RBIABManager.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, new Intent(bought).putExtra("RESPONSE_CODE", 7));
        activity.onActivityResult(1, Activity.RESULT_OK, bought);
        idle(0);

        // Only the two results carrying the purchase request code are broadcast; the request code
        // 1 result is not. The code 7 one carries success false and no purchase data.
        assertEquals(2, results.size());
        assertTrue(results.get(0).getBooleanExtra("success", false));
        assertEquals("{\"productId\":\"coins\"}", results.get(0).getStringExtra("purchaseData"));
        assertFalse(results.get(1).getBooleanExtra("success", true));
        assertNull(results.get(1).getStringExtra("purchaseData"));
    }

    @Test
    public void orientationBandsReachTheGameAtMostOnceASecondWhileInTheForeground() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // An accelerometer is registered first so the manager has a sensor for its orientation
        // listener to attach to.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<RedBitCocosGameActivity> controller = launch(RedBitCocosGameActivity.class, null);
        RBActivityManager manager = controller.get().getActivityManager();
        // The manager's listener is fetched by reflection so angles can be fed to it without
        // moving the device.
        OrientationEventListener listener = (OrientationEventListener) field("orientationListener").get(manager);
        Field last = field("lastOrientationChange");
        for (int angle : new int[] { 90, 180, 270, 0, 135 }) {
            // Zeroing the time of the last change before each call lifts the one-second throttle,
            // so all five angles get through.
            last.set(manager, 0L);
            listener.onOrientationChanged(angle);
        }
        // Not reset this time: coming within a second of the previous change, this one is dropped
        // and adds nothing to the calls.
        listener.onOrientationChanged(90);
        // Traced from the inputs: 90 gives 4, 180 gives 2, 270 gives 3, 0 gives 1, and 135 falls
        // in the same band as 180, giving 2.
        assertEquals(Arrays.asList("orientation 4", "orientation 2", "orientation 3", "orientation 1", "orientation 2"),
                NativeShadows.calls);

        // The sensor is let go in the background and taken again on resume
        assertEquals(1, sensors.getListeners().size());
        // Exactly one listener before and after, none in between, so a duplicate registration on
        // resume would fail the count.
        controller.pause().stop();
        assertTrue(sensors.getListeners().isEmpty());
        controller.restart().resume();
        assertEquals(1, sensors.getListeners().size());
    }

    @Test
    public void rateAlertComesAfterThreeDaysOncePerRunUntilThePlayerChooses() throws Exception {
        // A returning player whose first execution was two days ago is still too early for the
        // alert, so no dialog appears.
        prefs().edit().putBoolean("rb_isFirstExecution", false)
                .putLong("rb_appExecutionTime", System.currentTimeMillis() - 2 * DAY).commit();
        launch(RedBitCocosGameActivity.class, null).get();
        assertNull(ShadowDialog.getLatestDialog());

        // Moving the execution time four days back and resetting the singletons makes the next
        // launch a new run past the three-day mark.
        prefs().edit().putLong("rb_appExecutionTime", System.currentTimeMillis() - 4 * DAY).commit();
        setUpSdk();
        ActivityController<RedBitCocosGameActivity> controller = launch(RedBitCocosGameActivity.class, null);
        // A second resume within the same run must not add another alert: exactly one dialog is
        // shown.
        controller.pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // The positive button starts the store page for this app's package.
        assertEquals(Uri.parse("market://details?id=it.seltator.slitheringsnakes"), shadowOf(app).getNextStartedActivity().getData());

        // A further run after the choice: the shown-dialog count stays at one, so no new alert
        // appears.
        setUpSdk();
        launch(RedBitCocosGameActivity.class, null);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void otherActivitiesForwardToTheManagerWithoutSignIn() throws Exception {
        for (Class<? extends IRedBitActivity> type : Arrays.asList(RedBitCocosActivity.class,
                RedBitUnityPlayerActivity.class, RedBitUnityPlayerNativeActivity.class)) {
            // Each activity type gets fresh SDK singletons and empty preferences, so state left by
            // the previous iteration cannot satisfy the checks.
            setUpSdk();
            prefs().edit().clear().commit();
            @SuppressWarnings("unchecked")
            ActivityController<? extends Activity> controller = launch((Class<? extends Activity>) type, null);
            IRedBitActivity activity = (IRedBitActivity) controller.get();
            // Launching the activity alone must register it with the manager and record the first
            // execution time.
            assertTrue(RBActivityManager.getInstance().getActivity() == activity);
            assertTrue(prefs().getLong("rb_appExecutionTime", 0) > 0);
            // These activities give neither a signed-in state nor a game helper.
            assertFalse(activity.isSignedIn());
            assertNull(activity.getGameHelper());

            controller.pause().stop();
            // Stopping marks the first execution as over; the default true would come back if
            // nothing were written.
            assertFalse(prefs().getBoolean("rb_isFirstExecution", true));
        }
    }
}
