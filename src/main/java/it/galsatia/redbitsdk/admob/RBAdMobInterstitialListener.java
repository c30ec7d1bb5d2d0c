package it.galsatia.redbitsdk.admob;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdListener;

/**
 * Listener of RBAdMobManager's interstitial: tells the game when one is loaded, and reports each
 * show or failed load to the stats server.
 */
public class RBAdMobInterstitialListener extends AdListener {

	private RBAdMobManager manager;

	public RBAdMobInterstitialListener(RBAdMobManager manager) {
		this.manager = manager;
	}

	@Override
	public void onAdLoaded() {
		// This is a local broadcast, so only receivers registered with LocalBroadcastManager for
		// this action in this app get it.
		Intent loaded = new Intent(RBAdMobManager.AdMobInterstitialLoad);
		LocalBroadcastManager.getInstance(manager.getContext()).sendBroadcast(loaded);
	}

	@Override
	public void onAdOpened() {
		// An opened ad is reported as result 1 and a failed load as 0. Closing or leaving the ad
		// sends nothing.
		manager.sendInterstitialInfo(true);
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		manager.sendInterstitialInfo(false);
	}
}
