/*
 * Covers the cross-promotion flow. At launch the SDK requests campaigns from the ad service and
 * caches the JSON in preferences and the images in the files directory; a later resume shows an
 * interstitial dialog. pauseAndResume drives the manager through pause, stop and resume,
 * optionally back-dating ON_PAUSE_TIME, and returns whatever dialog has appeared after three
 * seconds. AdManager is also driven directly to check campaign order, repeat caps, counter resets,
 * cache lifetime and the rejection of a campaign id that leaves the files directory.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import it.galsatia.redbitsdk.campaignmanagement.AdManager;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Cross-promotion interstitials: campaigns fetched, cached and shown on a later resume. */
public class CrossPromotionTest extends SdkTestBase {

    /**
     * Prefix of the rbdebug line logged for each campaign request; its presence in the logs shows
     * a fetch happened.
     */
    private static final String REQUEST = "ServerRequestAsyncTask: http://cloud.adservice.example/service/1/";

    /** Pauses and stops the game, then resumes it, as if 3 minutes later when later is set. */
    private Dialog pauseAndResume(RBActivityManager manager, boolean later) {
        manager.onPause();
        manager.onStop();
        if (later) {
            // Back-dating the pause by three minutes passes the two-minute gap a resume needs
            // before an interstitial may show.
            prefs().edit().putLong("ON_PAUSE_TIME", System.currentTimeMillis() - 3 * 60000).commit();
        }
        manager.onResume();
        // Two seconds in, nothing may be on screen yet; one more second passes the timeout, and
        // the dialog, if any, is returned.
        idle(2000);
        assertNull(ShadowDialog.getLatestDialog()); // the remote internal_interstitial_timeout is 2.5 s
        idle(1000);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstLaunchCachesCampaignsThenALaterResumeShowsOneThatCloses() throws Exception {
        RedBitCocosGameActivity activity = launchGame();
        // The request must carry the screen height and width as h and w query parameters, in the
        // form &h=<height>&w=<width>&.
        String screen = "&h=" + activity.getActivityManager().getScreenHeight() + "&w=" + activity.getActivityManager().getScreenWidth() + "&";
        assertTrue(logs("rbdebug").stream().anyMatch(line -> line.startsWith(REQUEST) && line.contains(screen)));
        // The raw campaign JSON is cached in preferences under CACHED_JSON.
        assertTrue(prefs().getString("CACHED_JSON", "").contains("\"campaign_id\":\"1001\""));
        // An image file named after each campaign id is stored in the files directory.
        for (String shown : new String[] { "1001", "1002", "1003" }) {
            assertTrue(shown, new File(activity.getFilesDir(), shown).isFile());
        }
        assertFalse(new File(activity.getFilesDir(), "1004").exists()); // status 0
        assertFalse(prefs().getBoolean("FIRST_EXECUTION", true));
        // Even after two more seconds, the first launch shows no interstitial.
        idle(2000);
        assertNull(ShadowDialog.getLatestDialog());

        Dialog dialog = pauseAndResume(activity.getActivityManager(), true);
        assertTrue(dialog.isShowing());
        // Showing the dialog also sets the manager's on-screen flag and logs a View event for the
        // first campaign's package.
        assertTrue(activity.getActivityManager().isInterstitialOnScreen());
        assertTrue(logs("GAv4").toString().contains("&ea=it.example.promo.one, &el=View}"));
        // The close button is absent at first and appears only after two more seconds.
        assertNull(dialog.findViewById(R.id.close_button_id));

        idle(2000);
        View close = dialog.findViewById(R.id.close_button_id);
        assertNotNull(close);
        close.performClick();
        // The dialog closes between 900 and 1100 ms after the click, and only then is the
        // on-screen flag cleared.
        idle(900);
        assertTrue(dialog.isShowing());
        idle(200);
        assertFalse(dialog.isShowing());
        assertFalse(activity.getActivityManager().isInterstitialOnScreen());
    }

    @Test
    public void tapOnTheInterstitialOpensTheStore() throws Exception {
        Dialog dialog = pauseAndResume(launchGame().getActivityManager(), true);
        idle(2000);
        // The interstitial image is the first child of the dialog's content view.
        View image = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a single tap.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(400); // past the double-tap timeout

        // The tap opens the campaign's store page, logs a Click event and dismisses the dialog.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=it.example.promo.one", store.getDataString());
        assertTrue(logs("GAv4").toString().contains("&ea=it.example.promo.one, &el=Click}"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void statusOneCampaignsComeFirstUntilCappedThenCountersReset() throws Exception {
        RedBitCocosGameActivity activity = launchGame();
        // A separate AdManager over the cached campaigns, so picks can be checked without showing
        // anything.
        AdManager ads = new AdManager(activity);

        // Status-1 campaign 1001 is picked first; picking it counts one repeat and stamps
        // TIMESTAMP.
        assertEquals("1001", ads.getInterstitialToShow().get_campaignId());
        assertEquals(1, prefs().getInt("REPEAT_COUNTER_1001", 0));
        assertTrue(prefs().getLong("TIMESTAMP", 0) > 0);

        // Raising 1001's counter to 3 caps it, so the next pick moves on to 1002.
        prefs().edit().putInt("REPEAT_COUNTER_1001", 3).commit();
        assertEquals("1002", ads.getInterstitialToShow().get_campaignId());
        assertEquals(1, prefs().getInt("REPEAT_COUNTER_1002", 0));

        // With 1002 at 2 and TIMESTAMP removed, showInterstitialIfNeeded resets the counters:
        // afterwards 1002's key is gone and 1001's counter stands at 1.
        prefs().edit().putInt("REPEAT_COUNTER_1002", 2).remove("TIMESTAMP").commit();
        ads.showInterstitialIfNeeded();
        assertEquals(1, prefs().getInt("REPEAT_COUNTER_1001", 0));
        assertFalse(prefs().contains("REPEAT_COUNTER_1002"));
    }

    @Test
    public void nothingIsShownWithinTwoMinutesOfThePauseOrThirtyOfTheLastOne() throws Exception {
        RBActivityManager manager = launchGame().getActivityManager();
        // Without back-dating, the resume falls within two minutes of the pause and nothing shows.
        assertNull(pauseAndResume(manager, false));

        // A last interstitial 29 minutes ago blocks the next one even after a long pause; at 31
        // minutes one is shown.
        prefs().edit().putLong("TIMESTAMP", System.currentTimeMillis() - 29 * 60000).commit();
        assertNull(pauseAndResume(manager, true));

        prefs().edit().putLong("TIMESTAMP", System.currentTimeMillis() - 31 * 60000).commit();
        assertNotNull(pauseAndResume(manager, true));
    }

    @Test
    public void campaignIdThatLeavesFilesDirIsSkipped() throws Exception {
        RedBitCocosGameActivity activity = launchGame();
        AdManager ads = new AdManager(activity);
        ShadowLog.clear();
        // A campaign id with a parent-directory step, which would put its download outside the
        // files directory.
        ads.parseJson("[{\"campaign_id\":\"../x\",\"status\":1,\"repeat\":1,\"protocol\":\"it.example.promo.x\","
                + "\"store_url\":\"market://details?id=it.example.promo.x\","
                + "\"image_portrait\":\"http://cloud.adservice.example/images/1001_portrait.png\","
                + "\"image_landscape\":\"http://cloud.adservice.example/images/1001_landscape.png\"}]");
        // Parsing starts background downloads, so the test waits for them before checking the file
        // system.
        AppLaunch.runUntilBackgroundWorkIsDone();

        // No file x appears beside the files directory, and the skip is logged.
        assertFalse(new File(activity.getFilesDir().getParentFile(), "x").exists());
        assertTrue(logs("rbdebug").contains("AdManager::parseJson Invalid campaign id. Skipping download"));
    }

    @Test
    public void cachedCampaignsAreUsedForADayThenFetchedAgain() throws Exception {
        RedBitCocosGameActivity activity = launchGame();
        ShadowLog.clear();
        // A cache written 23 hours ago is still within a day, so it is used without a request.
        long yesterday = System.currentTimeMillis() - 23 * 3600000L;
        prefs().edit().putLong("CACHED_JSON_DATE", yesterday).commit();
        new AdManager(activity);
        AppLaunch.runUntilBackgroundWorkIsDone();
        assertTrue(logs("rbdebug").contains("AdManager::AdManager Using cached ads JSON"));
        assertFalse(logs("rbdebug").toString().contains(REQUEST));
        assertEquals(yesterday, prefs().getLong("CACHED_JSON_DATE", 0)); // reading the cache keeps its date

        // A two-day-old cache is fetched again, which logs a request and moves CACHED_JSON_DATE
        // forward.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 3600000L;
        prefs().edit().putLong("CACHED_JSON_DATE", twoDaysAgo).commit();
        new AdManager(activity);
        AppLaunch.runUntilBackgroundWorkIsDone();
        assertTrue(logs("rbdebug").toString().contains(REQUEST));
        assertTrue(prefs().getLong("CACHED_JSON_DATE", 0) > twoDaysAgo);
    }
}
