/*
 * The native-activity Unity variant of the same host: it forwards lifecycle callbacks to an
 * RBActivityManager built in onCreate. It has no GameHelper, so getGameHelper, isSignedIn and
 * beginUserInitiatedSignIn only log an error and return null, false or nothing. Activity results
 * pass straight to UnityPlayerNativeActivity without being offered to the manager's billing
 * handler. In every other respect it mirrors RedBitUnityPlayerActivity.
 */
package it.galsatia.redbitsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerNativeActivity;

import it.galsatia.redbitsdk.basegameutils.GameHelper;

public class RedBitUnityPlayerNativeActivity extends UnityPlayerNativeActivity implements IRedBitActivity {
    /**
     * Set in onCreate; the forwarders use it without null checks, so they rely on onCreate having
     * run first.
     */
    private RBActivityManager activityManager = null;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        RBUtils.debugLog("RedBitUnityPlayerNativeActivity::onCreate");

        // Created only after super.onCreate, so the manager binds to an initialised activity.
        activityManager = RBActivityManager.instantiate(this);
        activityManager.onCreate(b);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the manager receives the new intent.
        activityManager.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        RBUtils.debugLog("RedBitUnityPlayerNativeActivity::onStart");

        activityManager.onStart();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onResume() {
        super.onResume();
        RBUtils.debugLog("RedBitUnityPlayerNativeActivity::onResume");
        activityManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        RBUtils.debugLog("RedBitUnityPlayerNativeActivity::onPause");

        activityManager.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        RBUtils.debugLog("RedBitUnityPlayerNativeActivity::onStop");

        activityManager.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RBUtils.debugLog("RedBitUnityPlayerNativeActivity::onDestroy");

        activityManager.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        RBUtils.debugLog("RedBitUnityPlayerNativeActivity::onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
        
        // Results skip the manager and its billing handler entirely.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public GameHelper getGameHelper() {
        RBUtils.debugError("RedBitUnityPlayerNativeActivity::getGameHelper invalid call");
        // No Play Games support exists here, so callers have to cope with a null return.
        return null;
    }

    @Override
    public boolean isSignedIn() {
        RBUtils.debugError("RedBitUnityPlayerNativeActivity::isSignedIn invalid call");
        // Always returns false, whatever the actual account state.
        return false;
    }

    @Override
    public void beginUserInitiatedSignIn() {
        // A no-op apart from logging the error.
        RBUtils.debugError("RedBitUnityPlayerNativeActivity::beginUserInitiatedSignIn invalid call");
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public RBActivityManager getActivityManager() {
        return activityManager;
    }
}
