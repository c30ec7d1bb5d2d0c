package it.galsatia.redbitsdk;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;

/**
 * Application class of the game: sets up Parse and owns the Google Analytics tracker.
 */
public class RedBitApp extends Application {

	private Tracker globalTracker;

	@Override
	public void onCreate() {
		super.onCreate();
		// Parse is initialised here so it is ready before any activity runs.
		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
	}

	/**
	 * Synchronized so that concurrent first calls share one tracker instead of each creating one.
	 */
	public synchronized Tracker getGlobalTracker() {
		if (globalTracker == null) {
			globalTracker = GoogleAnalytics.getInstance(this).newTracker("YOUR_GA_TRACKING_ID");
		}
		return globalTracker;
	}
}
