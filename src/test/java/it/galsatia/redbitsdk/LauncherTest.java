/*
 * Verifies what launching RedBitCocosGameActivity sets up: the manager singleton and screen size,
 * the splash overlay and its timing, the remote config stored in the Cocos2dx preferences and its
 * hourly refresh, URLs carried by push data, and screen-view hits. Each test launches the game,
 * then checks preferences, views, started activities or the GAv4 log. The splash test writes the
 * manager's private startTime by reflection to control when checkSplash removes the overlay.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowManager;

import it.galsatia.redbitsdk.admob.RBAdMobManager;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;

/** The launcher's start, remote config, push-opened URLs and analytics screen views. */
public class LauncherTest extends SdkTestBase {

    @Test
    public void launcherStartWiresTheManager() throws Exception {
        // Taken before launch so the stored execution time can be shown to come from this launch.
        long before = System.currentTimeMillis();
        RedBitCocosGameActivity activity = launchGame();

        RBActivityManager manager = activity.getActivityManager();
        assertTrue(manager == RBActivityManager.getInstance());
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, manager.getScreenWidth());
        assertEquals(app.getResources().getDisplayMetrics().heightPixels, manager.getScreenHeight());
        assertTrue(prefs().getLong("rb_appExecutionTime", 0) >= before);
        // The launcher keeps the screen on through its window flags.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertNotNull(manager.getIabManager());
    }

    @Test
    public void splashCoversTheGameForAtLeastTwoSecondsUntilChecked() throws Exception {
        RedBitCocosGameActivity activity = launchGame();
        RBActivityManager manager = activity.getActivityManager();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(manager.isSplashOnScreen());
        RBAdMobManager.getInstance(activity).displayBanner(true);
        // Showing a banner while the splash is up still leaves the splash as the topmost child of
        // the content view.
        assertEquals("splash", content.getChildAt(content.getChildCount() - 1).getTag());

        // Checked half a second after the start: it goes when 2 seconds have passed
        Field startTime = field("startTime");
        // With the start 500 ms back, checkSplash waits the remaining 1500 ms: still shown at 1400
        // ms, gone at 1600 ms, and its view removed.
        startTime.set(manager, System.currentTimeMillis() - 500);
        manager.checkSplash();
        idle(1400);
        assertTrue(manager.isSplashOnScreen());
        idle(200);
        assertFalse(manager.isSplashOnScreen());
        assertNull(content.findViewWithTag("splash"));

        // Checked after 2 seconds: it goes at once
        setUpSdk();
        manager = launchGame().getActivityManager();
        // With two seconds already elapsed, checkSplash removes the splash at once.
        startTime.set(manager, System.currentTimeMillis() - 2000);
        manager.checkSplash();
        assertFalse(manager.isSplashOnScreen());
    }

    @Test
    public void remoteConfigIsStoredThenFetchedAtMostHourly() throws Exception {
        launchGame();
        // The launch fetched the remote values and stored them in the Cocos2dx preferences, along
        // with the request date.
        assertEquals(3f, cocosPrefs().getFloat("rb_interstitialFrequency", -1), 0);
        assertEquals(2500L, cocosPrefs().getLong("rb_internalInterstitialTimeout", -1));
        long requested = cocosPrefs().getLong("rb_lastRemoteConfigRequestDate", 0);
        assertTrue(requested > 0);

        // Within the hour nothing is fetched: a value the app changed stays
        cocosPrefs().edit().putFloat("rb_interstitialFrequency", 9).commit();
        // A second load within the hour keeps the value the app wrote, so no fetch overwrote it.
        RBRemoteConfig.getInstance(app).loadRemoteConfig();
        AppLaunch.runUntilBackgroundWorkIsDone();
        assertEquals(9f, cocosPrefs().getFloat("rb_interstitialFrequency", -1), 0);

        // A negative value leaves the setting as it is; the others are stored
        RBRemoteConfig.RemoteConfigTask task = new RBRemoteConfig.RemoteConfigTask();
        // Called directly, the task's background step returns null here, so its result handling is
        // fed a hand-made response next.
        assertNull(task.doInBackground(app));
        task.onPostExecute(new JSONObject("{\"status\":\"OK\",\"interstitial_delay\":-1,\"interstitial_frequency\":4,\"internal_interstitial_timeout\":2}"));
        // The delay of -1 is ignored and 0.5 remains; frequency 4 is stored as is; the timeout of
        // 2 is stored as 2000 in the long setting.
        assertEquals(0.5f, cocosPrefs().getFloat("rb_interstitialDelay", -1), 0);
        assertEquals(4f, cocosPrefs().getFloat("rb_interstitialFrequency", -1), 0);
        assertEquals(2000L, cocosPrefs().getLong("rb_internalInterstitialTimeout", -1));
    }

    @Test
    public void pushUrlIsOpenedOnceOnResumeAndTracked() throws Exception {
        Intent push = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The push extras hold a JSON object whose url is opened at launch.
        push.putExtra("com.parse.Data", "{\"url\":\"http://example.com/news\"}");
        RedBitCocosGameActivity activity = launch(RedBitCocosGameActivity.class, push).get();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("http://example.com/news"), opened.getData());
        // The opened URL is also tracked as a Push event.
        assertTrue(logs("GAv4").toString().contains("&ec=Push, &ea=http://example.com/news"));

        // The URL is consumed: a further pause and resume opens nothing.
        activity.getActivityManager().onPause();
        activity.getActivityManager().onResume();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void badPushDataIsIgnored() throws Exception {
        RedBitCocosGameActivity activity = launchGame();
        Intent push = new Intent();
        // Data that is not JSON arrives through onNewIntent; the resume must neither open anything
        // nor throw.
        push.putExtra("com.parse.Data", "not json");
        activity.getActivityManager().onNewIntent(push);
        activity.getActivityManager().onResume();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void screenViewsCarryTheNameTheGameSets() throws Exception {
        RedBitCocosGameActivity activity = launchGame();
        // The launch sends a screen view named Start.
        assertTrue(logs("GAv4").contains("Hit screenName=Start params={&t=screenview}"));

        RBActivityManager manager = activity.getActivityManager();
        // The name set while stopped is used by the screen view sent on start: exactly one Game
        // hit within the 200 ms.
        manager.onStop();
        manager.setGAScreenName("Game");
        manager.onStart();
        Thread.sleep(200); // the timer's hits run on its own thread, the first after 2 minutes
        assertEquals(1, java.util.Collections.frequency(logs("GAv4"), "Hit screenName=Game params={&t=screenview}"));
    }
}
