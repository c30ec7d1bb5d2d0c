package it.galsatia.redbitsdk.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Play Games sign-in for a game activity: automatic sign-in on start (a limited number of times),
 * sign-in at the player's request, sign-out, and the results told to a GameHelperListener.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Tag for the messages written by debugLog, which logs only after enableDebugLog(true).
     */
    static final String TAG = "GameHelper";

    // Request code of the helper's own sign-in request
    public static final int RC_RESOLVE = 9001;

    // Key of the invitation in the connection hint
    public static final String EXTRA_INVITATION_ID = "invitation_id";

    public interface GameHelperListener {
        void onSignInFailed();
        void onSignInSucceeded();
    }

    private Activity mActivity;
    private int mRequestedClients;
    private GoogleApiClient mGoogleApiClient = null;
    private GameHelperListener mListener = null;
    private boolean mDebugLog = false;

    // Automatic sign-in: attempts made since the last successful connection, and the maximum
    private int mAutoSignInAttempts = 0;
    private int mMaxAutoSignInAttempts = 3;
    // False after the player signed out, until a sign-in at the player's request
    private boolean mConnectOnStart = true;

    private String mInvitationId = null;
    private SignInFailureReason mSignInFailureReason = null;

    /**
     * setup must run before onStart, onStop or any sign-in call, since they all use the client it
     * builds.
     */
    public GameHelper(Activity activity, int clientsToUse) {
        mActivity = activity;
        mRequestedClients = clientsToUse;
    }

    public void enableDebugLog(boolean enabled) {
        mDebugLog = enabled;
    }

    /**
     * Takes effect at the next onStart; a value of 0 or less stops automatic sign-in completely.
     */
    public void setMaxAutoSignInAttempts(int max) {
        mMaxAutoSignInAttempts = max;
    }

    /**
     * Builds the API client; call once, from the activity's onCreate.
     */
    public void setup(GameHelperListener listener) {
        mListener = listener;
        debugLog("Setup: requested clients " + mRequestedClients);
        // Both callbacks go to this helper, so connection results reach the listener through
        // onConnected and onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(mActivity, this, this).build();
    }

    public GoogleApiClient getApiClient() {
        return mGoogleApiClient;
    }

    public boolean isSignedIn() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    /**
     * Signs in automatically while automatic attempts remain and the player has not signed out.
     */
    public void onStart(Activity activity) {
        // The activity is replaced on every start, so dialogs are built on the current one.
        mActivity = activity;
        if (mConnectOnStart && mAutoSignInAttempts < mMaxAutoSignInAttempts) {
            // The attempt is counted before connecting, and only onConnected sets the count back
            // to 0. With max 3, three starts that fail leave no more automatic sign-in until a
            // connection succeeds.
            mAutoSignInAttempts++;
            debugLog("onStart: automatic sign-in, attempt " + mAutoSignInAttempts);
            mGoogleApiClient.connect();
        } else {
            debugLog("onStart: not attempting automatic sign-in");
        }
    }

    public void onStop() {
        debugLog("onStop: disconnecting");
        mGoogleApiClient.disconnect();
    }

    /**
     * Signs in at the player's request, whatever the automatic attempts.
     */
    public void beginUserInitiatedSignIn() {
        debugLog("beginUserInitiatedSignIn");
        // Undoes signOut for later starts. The attempt count is left as it is, so a used-up count
        // still blocks automatic sign-in.
        mConnectOnStart = true;
        mSignInFailureReason = null;
        // Already connected: success is reported at once instead of connecting.
        if (mGoogleApiClient.isConnected()) {
            notifyListener(true);
        } else {
            mGoogleApiClient.connect();
        }
    }

    public void signOut() {
        debugLog("signOut");
        // Keeps onStart from connecting again until beginUserInitiatedSignIn.
        mConnectOnStart = false;
        mGoogleApiClient.disconnect();
    }

    public void reconnectClient() {
        debugLog("reconnectClient");
        mGoogleApiClient.disconnect();
        mGoogleApiClient.connect();
    }

    /**
     * Takes the result of the helper's own sign-in request: RESULT_OK connects again, anything else
     * is a failure.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Results of other requests are the activity's and are ignored here.
        if (requestCode != RC_RESOLVE) {
            return;
        }
        debugLog("onActivityResult: sign-in request result " + responseCode);
        if (responseCode == Activity.RESULT_OK) {
            mGoogleApiClient.connect();
        } else {
            // There is no service error here, so the -1 sentinel goes with the activity's result
            // code.
            mSignInFailureReason = new SignInFailureReason(SignInFailureReason.NO_SERVICE_ERROR_CODE, responseCode);
            notifyListener(false);
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        debugLog("onConnected");
        // A null hint means no invitation. The id is replaced on every connection, so an old one
        // never survives.
        mInvitationId = (connectionHint != null) ? connectionHint.getString(EXTRA_INVITATION_ID) : null;
        mSignInFailureReason = null;
        // A success restores the full number of automatic attempts.
        mAutoSignInAttempts = 0;
        notifyListener(true);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        debugLog("onConnectionSuspended, cause " + cause + ": reconnecting");
        // Reconnects at once, whatever the cause.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        debugLog("onConnectionFailed: " + result);
        // The reason carries no activity result, and no resolution or retry is started here.
        mSignInFailureReason = new SignInFailureReason(result.getErrorCode());
        notifyListener(false);
    }

    private void notifyListener(boolean success) {
        // Before setup there is no listener, and results are dropped.
        if (mListener == null) {
            return;
        }
        if (success) {
            mListener.onSignInSucceeded();
        } else {
            mListener.onSignInFailed();
        }
    }

    public String getInvitationId() {
        return mInvitationId;
    }

    public boolean hasSignInError() {
        return mSignInFailureReason != null;
    }

    public SignInFailureReason getSignInError() {
        return mSignInFailureReason;
    }

    public Dialog makeSimpleDialog(String text) {
        return new AlertDialog.Builder(mActivity).setMessage(text)
                .setNeutralButton(android.R.string.ok, null).create();
    }

    public Dialog makeSimpleDialog(String title, String text) {
        return new AlertDialog.Builder(mActivity).setTitle(title).setMessage(text)
                .setNeutralButton(android.R.string.ok, null).create();
    }

    void debugLog(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }

    /**
     * Why a sign-in failed: the service's error code, and the result code of the sign-in request
     * when that is where it failed.
     */
    public static class SignInFailureReason {
        /**
         * -100 marks a failure that did not come from an activity result; toString then leaves the
         * result code out.
         */
        public static final int NO_ACTIVITY_RESULT_CODE = -100;
        public static final int NO_SERVICE_ERROR_CODE = -1;

        private int mServiceErrorCode;
        private int mActivityResultCode;

        public SignInFailureReason(int serviceErrorCode) {
            this(serviceErrorCode, NO_ACTIVITY_RESULT_CODE);
        }

        public SignInFailureReason(int serviceErrorCode, int activityResultCode) {
            mServiceErrorCode = serviceErrorCode;
            mActivityResultCode = activityResultCode;
        }

        public int getServiceErrorCode() {
            return mServiceErrorCode;
        }

        @Override
        public String toString() {
            return "SignInFailureReason(serviceErrorCode=" + mServiceErrorCode
                    + (mActivityResultCode == NO_ACTIVITY_RESULT_CODE ? ")" : ",activityResultCode=" + mActivityResultCode + ")");
        }
    }
}
