/*
 * Wraps Unity Ads as a singleton listener and relays its callbacks as local broadcasts.
 * Construction initializes the SDK with the context cast to Activity, so the first getInstance
 * call must pass an Activity. showIncentVideo plays a video when one is available or shows an
 * alert. An unskipped video broadcasts a reward of 50 under UnityAdsReward, and fetch outcomes go
 * out as UnityAdsFetchCompleted or UnityAdsFetchFailed to receivers registered with
 * LocalBroadcastManager.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

public class RBUnityAdsManager implements IUnityAdsListener {
    /**
     * Broadcast action strings; receivers must register for these exact values.
     */
    public static final String UnityAdsFetchCompleted = "UnityAdsFetchCompleted";
    public static final String UnityAdsFetchFailed = "UnityAdsFetchFailed";
    public static final String UnityAdsReward = "UnityAdsReward";

    private static RBUnityAdsManager mInstance = null;

    private Context context;

    private RBUnityAdsManager(Context context) {
        this.context = context;
        // Throws ClassCastException if the context is not an Activity.
        UnityAds.init((Activity)context, "YOUR_UNITY_GAME_ID", this);
    }

    static RBUnityAdsManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (RBUnityAdsManager.class) {
                if (mInstance == null) {
                    mInstance = new RBUnityAdsManager(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * The log line reports canShow() and canShowAds() together, but the result depends on
     * canShowAds() alone.
     */
    public boolean canShowAds() {
        RBUtils.debugLog("canShowAds: "+(UnityAds.canShow() && UnityAds.canShowAds()));
        return UnityAds.canShowAds();
    }

    public void showIncentVideo() {
        if (canShowAds()) {
            UnityAds.show();
        } else {
            RBUtils.displayAlert(context,"No more Videos for today","Come back tomorrow!");
        }
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onVideoStarted() {
    }

    @Override
    public void onVideoCompleted(String rewardItemKey, boolean skipped) {
        // Skipped videos send nothing; the "reward" extra is a float, so receivers must read it
        // with getFloatExtra.
        if (!skipped) {
            float numberOfCoins = 50;
            Intent intent = new Intent(UnityAdsReward);
            intent.putExtra("reward", numberOfCoins);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    @Override
    public void onFetchCompleted() {
        RBUtils.debugLog("fetchcompleted");
        Intent intent = new Intent(UnityAdsFetchCompleted);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onFetchFailed() {
        RBUtils.debugLog("fetchfailed");
        Intent intent = new Intent(UnityAdsFetchFailed);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
