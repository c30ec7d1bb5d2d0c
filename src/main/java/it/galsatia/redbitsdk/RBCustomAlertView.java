/*
 * Decides whether to show the rate alert and keeps the player's answer in the default shared
 * preferences. init copies the stored answer into the singleton. displayAlertViewIfNeeded then
 * checks, in order, the in-memory shown flag, that answer and the first-launch time before it
 * builds the dialog. Rate and No thanks both go through saveChoice, which updates the field and
 * the preferences together.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Rate-this-game alert. It is shown once three days have passed since the first launch
 * (rb_appExecutionTime, kept by RBActivityManager), at most once per run, until the player chooses
 * Rate or No thanks; Later asks again on a later run.
 */
public class RBCustomAlertView {

	private static final String CHOICE_KEY = "rb_customAlertChoice";
	private static final int CHOICE_NONE = 0;
	private static final int CHOICE_RATE = 1;
	private static final int CHOICE_NEVER = 2;
	/**
	 * 3 days in milliseconds: 3 × 86,400,000 = 259,200,000.
	 */
	private static final long kDelayAfterFirstLaunch = 3 * 24 * 60 * 60 * 1000L;

	private static RBCustomAlertView mInstance = null;

	private Activity activity;
	private int choice = CHOICE_NONE;
	private boolean displayedThisRun = false;

	private RBCustomAlertView(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The first caller's activity is kept for the life of the process, and later arguments are
	 * ignored.
	 */
	public static RBCustomAlertView getInstance(Activity activity) {
		if (mInstance == null) {
			synchronized (RBCustomAlertView.class) {
				if (mInstance == null) {
					mInstance = new RBCustomAlertView(activity);
				}
			}
		}
		return mInstance;
	}

	/**
	 * Loads what the player chose before.
	 */
	public void init() {
		// Must run before displayAlertViewIfNeeded. Otherwise choice stays CHOICE_NONE and a
		// player who already chose Rate or No thanks sees the alert again.
		choice = getPreferences().getInt(CHOICE_KEY, CHOICE_NONE);
	}

	public void displayAlertViewIfNeeded() {
		long firstLaunch = getPreferences().getLong("rb_appExecutionTime", 0);
		// A first-launch value of 0 means the key was never written. Example: a first launch two
		// days ago gives 172,800,000 < 259,200,000, so the method returns.
		if (displayedThisRun || choice != CHOICE_NONE || firstLaunch == 0
				|| System.currentTimeMillis() - firstLaunch < kDelayAfterFirstLaunch) {
			return;
		}
		// Set before the dialog opens, so a second call in the same process returns even while the
		// dialog is still up.
		displayedThisRun = true;

		// Later has no listener, so nothing is saved and the alert comes back in a later process.
		new AlertDialog.Builder(activity)
				.setTitle("Rate this game")
				.setMessage("If you enjoy playing, please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						saveChoice(CHOICE_RATE);
						RBUtils.openUrl(activity, "market://details?id=" + activity.getPackageName());
					}
				})
				.setNeutralButton("Later", null)
				.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						saveChoice(CHOICE_NEVER);
					}
				})
				.show();
	}

	private void saveChoice(int newChoice) {
		choice = newChoice;
		// commit writes synchronously, so the choice is on disk before the click handler goes on.
		getPreferences().edit().putInt(CHOICE_KEY, newChoice).commit();
	}

	private SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}
}
