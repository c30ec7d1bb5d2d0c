/*
 * Lists what a host activity exposes to shared code: its Activity, sign-in state and helper,
 * UI-thread posting and activity manager.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;

import it.galsatia.redbitsdk.basegameutils.GameHelper;

public interface IRedBitActivity {

	public Activity getActivity();
	public boolean isSignedIn();
	public GameHelper getGameHelper();
	public void beginUserInitiatedSignIn();
	public void runOnUiThread(Runnable action);
	public RBActivityManager getActivityManager();
}
