/* Stand-in for the Unity Ads SDK's UnityAds: init "fetches" an ad, answering on the main thread
 * after a short delay (fetched if the network is connected); show() plays the ad at once through
 * the listener. No server, no video. */
package com.unity3d.ads.android;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {

	private static final long FETCH_DELAY_MS = 200;

	private static Activity activity;
	private static IUnityAdsListener listener;
	private static boolean fetched = false;

	public static boolean init(Activity newActivity, String gameId, IUnityAdsListener newListener) {
		activity = newActivity;
		listener = newListener;
		fetched = false;

		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isNetworkConnected(activity)) {
					fetched = true;
					if (listener != null) listener.onFetchCompleted();
				} else {
					if (listener != null) listener.onFetchFailed();
				}
			}
		}, FETCH_DELAY_MS);
		return true;
	}

	public static void changeActivity(Activity newActivity) {
		activity = newActivity;
	}

	public static boolean canShow() {
		return fetched;
	}

	public static boolean canShowAds() {
		return fetched;
	}

	public static boolean show() {
		if (!fetched) return false;
		if (listener != null) {
			listener.onShow();
			listener.onVideoStarted();
			listener.onVideoCompleted("reward", false);
			listener.onHide();
		}
		return true;
	}

	private static boolean isNetworkConnected(Context context) {
		if (context == null) return false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
