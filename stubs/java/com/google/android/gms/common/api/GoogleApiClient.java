/* Stand-in for Google Play services' GoogleApiClient (Play Games sign-in): connect() answers on
 * the main thread after a short delay, connected if the network is connected, else a
 * NETWORK_ERROR failure. No Play services, no account. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

	private static final long CONNECT_DELAY_MS = 200;

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final Context context;
		private final ConnectionCallbacks callbacks;
		private final OnConnectionFailedListener listener;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
			this.context = context;
			this.callbacks = callbacks;
			this.listener = listener;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, callbacks, listener);
		}
	}

	private final Context context;
	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Runnable pendingConnect;
	private boolean connected = false;

	private GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
		this.context = context;
		this.callbacks = callbacks;
		this.listener = listener;
	}

	public void connect() {
		if (connected || pendingConnect != null) return;

		pendingConnect = new Runnable() {
			@Override
			public void run() {
				pendingConnect = null;
				if (isNetworkConnected()) {
					connected = true;
					if (callbacks != null) callbacks.onConnected(null);
				} else {
					if (listener != null) listener.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR));
				}
			}
		};
		handler.postDelayed(pendingConnect, CONNECT_DELAY_MS);
	}

	public void disconnect() {
		if (pendingConnect != null) {
			handler.removeCallbacks(pendingConnect);
			pendingConnect = null;
		}
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return pendingConnect != null;
	}

	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
