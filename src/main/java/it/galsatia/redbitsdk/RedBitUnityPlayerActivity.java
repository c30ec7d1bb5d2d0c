/*
 * A Unity-based activity that forwards its lifecycle callbacks to an RBActivityManager created in
 * onCreate. It holds no GameHelper, so the Play Games methods required by IRedBitActivity only log
 * an error and return null or false. Activity results go straight to the superclass and are not
 * offered to the manager's billing handler, which is where it differs from the Cocos activity.
 * Callers that need sign-in must use the Cocos activity.
 */
package it.galsatia.redbitsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import it.galsatia.redbitsdk.basegameutils.GameHelper;

@SuppressWarnings("unused")
public class RedBitUnityPlayerActivity extends UnityPlayerActivity implements IRedBitActivity {

    /**
     * Assigned in onCreate; every forwarder below dereferences it unchecked, so onCreate must run
     * before any of them.
     */
    private RBActivityManager activityManager = null;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        RBUtils.debugLog("RedBitUnityPlayerActivity::onCreate");
        // Created after super.onCreate, so the manager binds to an activity the Unity player has
        // already set up.
        activityManager = RBActivityManager.instantiate(this);
        
        activityManager.onCreate(b);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent goes only to the manager.
        activityManager.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        RBUtils.debugLog("RedBitUnityPlayerActivity::onStart");

        activityManager.onStart();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onResume() {
        super.onResume();
        RBUtils.debugLog("RedBitUnityPlayerActivity::onResume");
        activityManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        RBUtils.debugLog("RedBitUnityPlayerActivity::onPause");

        activityManager.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        RBUtils.debugLog("RedBitUnityPlayerActivity::onStop");

        activityManager.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RBUtils.debugLog("RedBitUnityPlayerActivity::onDestroy");

        activityManager.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        RBUtils.debugLog("RedBitUnityPlayerActivity::onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
        // Nothing is routed to the manager here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public GameHelper getGameHelper() {
        // Play Games is unavailable in this activity; callers must handle the null return.
        RBUtils.debugError("RedBitUnityPlayerActivity::getGameHelper invalid call");
        return null;
    }

    @Override
    public boolean isSignedIn() {
        RBUtils.debugError("RedBitUnityPlayerActivity::isSignedIn invalid call");
        // Always reports signed out.
        return false;
    }

    @Override
    public void beginUserInitiatedSignIn() {
        // Does nothing apart from the error log.
        RBUtils.debugError("RedBitUnityPlayerActivity::beginUserInitiatedSignIn invalid call");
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
