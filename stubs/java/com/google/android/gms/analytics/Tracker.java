/* Stand-in for Google Analytics' Tracker: each hit is only written to the log (tag "GAv4") with
 * the current screen name and the hit's parameters. Nothing is sent anywhere. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	private static final String TAG = "GAv4";

	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		Log.i(TAG, "Hit screenName=" + screenName + " params=" + params);
	}
}
