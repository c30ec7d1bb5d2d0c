/*
 * Exercises the AdMob banner and interstitial and the Unity Ads rewarded video against a launched
 * game. One receiver collects every local broadcast for the actions a test subscribes to into
 * received, and it is unregistered after each test. Helpers find the banner among the content
 * view's children and read its vertical gravity. Network loss is simulated with setNetwork plus a
 * connectivity broadcast. Reports sent to the StubServer are polled because they arrive off the
 * main thread.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.support.v4.content.LocalBroadcastManager;
import android.view.*;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import it.galsatia.redbitsdk.admob.RBAdMobManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** AdMob banner and interstitial, Unity Ads rewarded videos. */
public class AdsTest extends SdkTestBase {

    /**
     * Broadcasts for every action registered through listen, in arrival order; tests index into it
     * by position.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    /**
     * Adds another filter for the same receiver, so several actions feed one list.
     */
    private void listen(String action) {
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(action));
    }

    @After
    public void stopListening() {
        // Removes the receiver after each test so it does not keep collecting into a later test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Scans only the direct children of the content view and returns the first AdView, or null
     * when none is attached, which is how removal is checked.
     */
    private static AdView banner(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof AdView) return (AdView) content.getChildAt(i);
        }
        return null;
    }

    /**
     * Masks off the horizontal bits so TOP or BOTTOM compares cleanly; it assumes FrameLayout
     * layout params and throws ClassCastException otherwise.
     */
    private static int verticalGravity(View view) {
        return ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK;
    }

    @Test
    public void bannerShowsAtTheBottomOnceLoadedUntilHidden() throws Exception {
        RedBitCocosGameActivity activity = launchGame();
        listen(RBAdMobManager.AdMobBannerLoad);
        RBAdMobManager admob = RBAdMobManager.getInstance(activity);
        admob.displayBanner(true);
        AdView banner = banner(activity);
        assertEquals(Gravity.BOTTOM, verticalGravity(banner));
        // The banner is attached at once but stays invisible until its ad has loaded.
        assertEquals(View.INVISIBLE, banner.getVisibility());

        // Half a second of looper time is enough for the load: the banner turns visible, reports a
        // positive height and sends exactly one load broadcast.
        idle(500);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(admob.getBannerHPoints() > 0);
        assertEquals(1, received.size());

        // Hiding detaches the banner entirely; showing it again with false places it at the top.
        admob.hideBanner();
        assertNull(banner(activity));
        admob.displayBanner(false);
        assertEquals(Gravity.TOP, verticalGravity(banner(activity)));
    }

    @Test
    public void bannerLoadsWhenTheNetworkComesBack() throws Exception {
        RedBitCocosGameActivity activity = launchGame();
        setNetwork(false);
        RBAdMobManager.getInstance(activity).displayBanner(true);
        // While offline, the connectivity broadcast does not lead to a load, so the banner stays
        // invisible.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle(500);
        assertEquals(View.INVISIBLE, banner(activity).getVisibility());

        setNetwork(true);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle(500);
        assertEquals(View.VISIBLE, banner(activity).getVisibility());

        // A paused game stops waiting for the network
        RBAdMobManager.getInstance(activity).hideBanner();
        setNetwork(false);
        RBAdMobManager.getInstance(activity).displayBanner(true);
        // After onPause the manager no longer reacts to the network returning, so the banner is
        // still invisible below.
        activity.getActivityManager().onPause();
        setNetwork(true);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle(500);
        assertEquals(View.INVISIBLE, banner(activity).getVisibility());
    }

    @Test
    public void interstitialIsShownAfterTheRemoteDelayAndReported() throws Exception {
        // Reports already on the server from earlier tests are skipped by starting the search at
        // this index.
        int seen = serverReports().size();
        RedBitCocosGameActivity activity = launchGame();
        listen(RBAdMobManager.AdMobInterstitialLoad);
        RBAdMobManager admob = RBAdMobManager.getInstance(activity);
        setNetwork(false);
        admob.loadInterstitial();
        // The offline attempt still sends a report, ending in r=0, while no load broadcast
        // arrives.
        awaitReport(seen, "cmd=interstitial d=0.5 r=0");
        assertTrue(received.isEmpty());

        setNetwork(true);
        admob.loadInterstitial();
        idle(300);
        assertEquals(1, received.size());
        ShadowLog.clear();
        // Logs are cleared so the check below sees only what displaying the interstitial logged.
        admob.displayInterstitial();
        idle(400);
        assertFalse(logs("rbdebug").contains("sendInterstitialInfo"));
        // After display, a report ending in r=1 reaches the server.
        awaitReport(seen, "cmd=interstitial d=0.5 r=1");
    }

    /**
     * Polls up to 50 rounds, each advancing the looper 100 ms and sleeping 100 ms of real time, so
     * about 5 seconds for a report sent from another thread; only reports after index seen count,
     * matched by suffix.
     */
    private static void awaitReport(int seen, String report) throws Exception {
        for (int i = 0; i < 50; i++) {
            idle(100);
            List<String> reports = serverReports();
            for (String sent : reports.subList(seen, reports.size())) {
                if (sent.endsWith(report)) return;
            }
            Thread.sleep(100);
        }
        fail("no report " + report);
    }

    @Test
    public void unityAdsFetchAtLaunchThenRewardAVideo() throws Exception {
        // Both actions are subscribed before launch, since the fetch completes during launch and
        // its broadcast must be the first one received.
        listen(RBUnityAdsManager.UnityAdsFetchCompleted);
        listen(RBUnityAdsManager.UnityAdsReward);
        RedBitCocosGameActivity activity = launchGame();
        assertEquals(RBUnityAdsManager.UnityAdsFetchCompleted, received.get(0).getAction());

        RBUnityAdsManager.getInstance(activity).showIncentVideo();
        idle(100);
        assertEquals(RBUnityAdsManager.UnityAdsReward, received.get(1).getAction());
        // The reward broadcast carries an amount of 50 as a float extra.
        assertEquals(50f, received.get(1).getFloatExtra("reward", 0), 0);
    }

    @Test
    public void withoutNetworkTheVideoIsReplacedByAnAlert() throws Exception {
        // Without a network, asking for a video shows an alert with this title instead.
        setNetwork(false);
        RedBitCocosGameActivity activity = launchGame();
        RBUnityAdsManager.getInstance(activity).showIncentVideo();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("No more Videos for today", shadowOf(alert).getTitle());
    }
}
