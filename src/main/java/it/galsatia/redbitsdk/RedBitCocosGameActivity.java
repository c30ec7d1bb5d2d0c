/*
 * Hosts a Cocos2d-x GL view and forwards each Android lifecycle callback to two collaborators: a
 * GameHelper for Google Play Games sign-in and an RBActivityManager created in onCreate. The
 * GameHelper is built lazily from mRequestedClients and mDebugLog, so those values must be set
 * before onCreate runs, for example through the constructor. Activity results are offered first to
 * the manager's billing handler and reach GameHelper and the superclass only when that handler
 * does not consume them. GameHelper reports sign-in outcomes back through the listener methods,
 * which pass them on to the manager.
 */
package it.galsatia.redbitsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import it.galsatia.redbitsdk.basegameutils.GameHelper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Base class for Cocos-based games with Google Play Games services.
 */
@SuppressWarnings("unused")
public class RedBitCocosGameActivity extends Cocos2dxActivity implements GameHelper.GameHelperListener, IRedBitActivity {
    private static final String TAG = "rbdebug";

    /**
     * Stays null until getGameHelper first runs, which is why most helper methods below check it
     * before use.
     */
    private GameHelper gHelper;

    /**
     * Assigned in onCreate; the lifecycle forwarders dereference it without a null check, so they
     * depend on onCreate having run first.
     */
    private RBActivityManager activityManager = null;

    /**
     * The clients we want to request. Determines which features are accessible from the game.
     */
    protected int mRequestedClients = CLIENT_GAMES;
    /**
     * Read only when the GameHelper is first built; enableDebugLog pushes later changes to a
     * helper that already exists.
     */
    protected boolean mDebugLog = false;

    /**
     * Leaves mRequestedClients at CLIENT_GAMES.
     */
    public RedBitCocosGameActivity() {}

    /**
     * Sets the clients to request: games, plus and/or appstate.
     * @param requestedClients is the new set of clients
     */
    protected void setRequestedClients(int requestedClients) { mRequestedClients = requestedClients; }

    /**
     * Sets the client flags before onCreate builds the helper, so the choice made here is the one
     * that takes effect.
     */
    public RedBitCocosGameActivity(int requestedClients) { setRequestedClients(requestedClients); }

    /**
     * The client constants are bit flags that callers combine with OR; for example, CLIENT_GAMES |
     * CLIENT_PLUS gives 3.
     */
    public static final int CLIENT_GAMES = 1;
    public static final int CLIENT_PLUS = 2;
    public static final int CLIENT_APPSTATE = 4;
    public static final int CLIENT_ALL = 15;

    /**
     * Builds the helper once and returns that same instance on every later call. It allows at most
     * one automatic sign-in attempt, so changing mRequestedClients after the first call has no
     * effect.
     */
    @Override
    public GameHelper getGameHelper() {
        if (gHelper == null) {
            gHelper = new GameHelper(this, mRequestedClients);
            gHelper.enableDebugLog(mDebugLog);
            gHelper.setMaxAutoSignInAttempts(1);
        }
        return gHelper;
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // The EGL config asks for 5-6-5 RGB colour, no alpha, a 16-bit depth buffer and an 8-bit
        // stencil buffer.
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
    	// create a stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        RBUtils.debugLog("RedBitCocosGameActivity::onCreate");
        // getGameHelper is called here for its side effect of assigning gHelper. setup must run
        // before onStart, which uses gHelper without a null check.
        if (gHelper == null) {
            getGameHelper();
        }
        gHelper.setup(this);

        // The manager is bound to this activity and has to exist before any of the forwarders
        // below are called.
        activityManager = RBActivityManager.instantiate(this);
        
        activityManager.onCreate(b);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent goes only to the manager.
        activityManager.onNewIntent(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The manager writes its state into the bundle before the superclass saves, so both share
        // the same bundle.
        activityManager.onSaveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // The superclass restores first, and then the manager reads its own state back from the
        // same bundle.
        super.onRestoreInstanceState(savedInstanceState);

        activityManager.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        RBUtils.debugLog("RedBitCocosGameActivity::onStart");
        // Starts the Play Games connection each time the activity becomes visible; it is paired
        // with gHelper.onStop.
        gHelper.onStart(this);

        activityManager.onStart();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onResume() {
        super.onResume();
        RBUtils.debugLog("RedBitCocosGameActivity::onResume");
        activityManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        RBUtils.debugLog("RedBitCocosGameActivity::onPause");

        activityManager.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        RBUtils.debugLog("RedBitCocosGameActivity::onStop");
        
        if (gHelper != null) {
            gHelper.onStop();
        }

        activityManager.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RBUtils.debugLog("RedBitCocosGameActivity::onDestroy");

        activityManager.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        RBUtils.debugLog("RedBitCocosGameActivity::onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
        // The billing handler gets the first claim on the result. If there is no billing manager,
        // or its handler returns false, the result goes to GameHelper and then to the superclass.
        // A result that billing consumes reaches neither of them.
        if(activityManager.getIabManager() == null || !activityManager.getIabManager().handleActivityResult(requestCode, resultCode, data)) {
            RBUtils.debugLog("onActivityResult not handled by iabManager passing to super class");
            if (gHelper != null) {
                gHelper.onActivityResult(requestCode, resultCode, data);
            }
    
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        activityManager.onWindowFocusChanged(hasFocus);
    }

    /**
     * Called by GameHelper as its listener; the outcome is handed to the manager.
     */
    @Override
    public void onSignInFailed() {
        activityManager.onSignInFailed();
    }

    @Override
    public void onSignInSucceeded() {
        activityManager.onSignInSucceeded();
    }

    protected GoogleApiClient getApiClient() {
        return gHelper != null ? gHelper.getApiClient() : null;
    }

    @Override
    public boolean isSignedIn() {
        // Reports signed out when no helper exists.
        return gHelper != null ? gHelper.isSignedIn() : false;
    }

    @Override
    public void beginUserInitiatedSignIn() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // Sign-in starts only when a network is connected or connecting. Otherwise the call does
        // nothing, and no failure callback is raised from here.
        boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
        if (isConnected && gHelper != null) {
            gHelper.beginUserInitiatedSignIn();
        }
    }

    protected void signOut() {
    	if (gHelper != null) {
            gHelper.signOut();
        }
    }

    protected void showAlert(String message) {
        if (gHelper != null) {
            gHelper.makeSimpleDialog(message).show();
        }
    }

    protected void showAlert(String title, String message) {
        if (gHelper != null) {
            gHelper.makeSimpleDialog(title, message).show();
        }
    }

    /**
     * The flag is stored so that a helper created later picks it up, and it is also applied to any
     * current helper.
     */
    protected void enableDebugLog(boolean enabled) {
    	mDebugLog = enabled;
        if (gHelper != null) {
            gHelper.enableDebugLog(enabled);
        }
    }

    /**
     * The tag argument is ignored.
     */
    @Deprecated
    protected void enableDebugLog(boolean enabled, String tag) {
        enableDebugLog(enabled);
    }

    protected String getInvitationId() {
        // Returns an empty string rather than null when no helper exists.
        return gHelper != null ? gHelper.getInvitationId() : "";
    }    

    protected void reconnectClient() {
        if (gHelper != null) {
            gHelper.reconnectClient();
        }
    }

    protected boolean hasSignInError() {
        return gHelper != null ? gHelper.hasSignInError() : false;
    }

    protected GameHelper.SignInFailureReason getSignInError() {
        // Returns null when no helper exists.
        return gHelper != null ? gHelper.getSignInError() : null;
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
