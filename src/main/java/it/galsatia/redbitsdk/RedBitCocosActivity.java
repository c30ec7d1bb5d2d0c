/*
 * A Cocos2d-x activity that creates its RBActivityManager in onCreate and hands each later
 * lifecycle callback to it, after the superclass call. The IRedBitActivity sign-in methods only
 * log an error and return null or false, so callers must handle those values. getActivity and
 * getActivityManager give the SDK this activity and its manager.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import it.galsatia.redbitsdk.basegameutils.GameHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Plain Cocos2d-x activity that forwards lifecycle events to RBActivityManager. Play Games sign-in
 * is not available through this class.
 */
public class RedBitCocosActivity extends Cocos2dxActivity implements IRedBitActivity {

    /**
     * Null until onCreate. Every other callback uses it, so it relies on onCreate running first.
     */
    private RBActivityManager activityManager = null;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        RBUtils.debugLog("RedBitCocosActivity::onCreate");
        // Creates the manager bound to this activity before any other callback can reach it.
        activityManager = RBActivityManager.instantiate(this);

        // Gets the same saved-state bundle, null on a fresh start.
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
        RBUtils.debugLog("RedBitCocosActivity::onStart");

        activityManager.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        RBUtils.debugLog("RedBitCocosActivity::onResume");
        activityManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        RBUtils.debugLog("RedBitCocosActivity::onPause");

        activityManager.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        RBUtils.debugLog("RedBitCocosActivity::onStop");

        activityManager.onStop();
    }

    @Override
    protected void onDestroy() {
        // The superclass is torn down before the manager's onDestroy runs.
        super.onDestroy();
        RBUtils.debugLog("RedBitCocosActivity::onDestroy");

        activityManager.onDestroy();
    }

    @Override
    public GameHelper getGameHelper() {
        RBUtils.debugError("RedBitCocosActivity::getGameHelper invalid call");
        // Callers must check for null, since no helper exists here.
        return null;
    }

    @Override
    public boolean isSignedIn() {
        RBUtils.debugError("RedBitCocosActivity::isSignedIn invalid call");
        return false;
    }

    @Override
    public void beginUserInitiatedSignIn() {
        RBUtils.debugError("RedBitCocosActivity::beginUserInitiatedSignIn invalid call");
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
