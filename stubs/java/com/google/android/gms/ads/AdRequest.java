/* Stand-in for Google Mobile Ads' AdRequest: an empty request object and the network error code.
 * Carries no targeting data. It answers AdView's and InterstitialAd's loads on the main thread
 * after a short delay: loaded when the network is connected, else a network error. */
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class AdRequest {

	public static final int ERROR_CODE_NETWORK_ERROR = 2;

	private static final long LOAD_DELAY_MS = 200;

	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}

	/** Runs onLoaded then listener.onAdLoaded, or reports a network error, about 200 ms later. */
	void answer(final Context context, final Runnable onLoaded, final AdListener listener) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
				if (info != null && info.isConnected()) {
					onLoaded.run();
					if (listener != null) listener.onAdLoaded();
				} else {
					if (listener != null) listener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
				}
			}
		}, LOAD_DELAY_MS);
	}
}
