/* Stand-in for Google Mobile Ads' InterstitialAd: "loads" an ad on the main thread after a short
 * delay if the network is connected; show() only reports the ad as opened. No ad server, no
 * full-screen activity. */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	private final Context context;
	private String adUnitId;
	private AdListener adListener;
	private boolean loaded = false;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.adListener = listener;
	}

	public void loadAd(AdRequest request) {
		request.answer(context, new Runnable() {
			@Override
			public void run() {
				loaded = true;
			}
		}, adListener);
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded) return;
		loaded = false;
		// Never followed by onAdClosed, unlike the real ad's dismissal.
		if (adListener != null) adListener.onAdOpened();
	}
}
