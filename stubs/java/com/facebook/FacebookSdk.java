/* Stand-in for the Facebook SDK's FacebookSdk: keeps the application context and remembers that
 * the SDK was initialized. No app id, no server. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	private static Context applicationContext;
	private static boolean initialized = false;

	private FacebookSdk() {
	}

	public static synchronized boolean isInitialized() {
		return initialized;
	}

	public static synchronized void sdkInitialize(Context context) {
		applicationContext = context.getApplicationContext();
		initialized = true;
	}
}
