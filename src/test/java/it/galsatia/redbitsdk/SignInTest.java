package it.galsatia.redbitsdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import it.galsatia.redbitsdk.basegameutils.GameHelper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Play Games sign-in from the launcher: automatic, at the player's request, sign-out, errors. */
public class SignInTest extends SdkTestBase {

    @Test
    public void automaticSignInReachesTheManagerAndSignOutHolds() throws Exception {
        // Set before launch so that start signs in automatically. The launch clears it.
        RedBitFWProxy.getInstance(null).loginGameNetworkRequested = true;
        RedBitCocosGameActivity activity = launchGame();
        assertTrue(activity.isSignedIn());
        assertFalse(RedBitFWProxy.getInstance(null).loginGameNetworkRequested);

        activity.signOut();
        assertFalse(activity.isSignedIn());
        // After an explicit sign-out, a new start must not sign in again on its own.
        activity.getGameHelper().onStart(activity);
        idle(500);
        assertFalse(activity.isSignedIn());

        activity.beginUserInitiatedSignIn();
        idle(500);
        assertTrue(activity.isSignedIn());
    }

    @Test
    public void failedAutomaticSignInIsNotRetriedButThePlayerCanSignIn() throws Exception {
        setNetwork(false);
        RedBitFWProxy.getInstance(null).loginGameNetworkRequested = true;
        // Launched without an intent and with no network, so the automatic sign-in fails.
        ActivityController<RedBitCocosGameActivity> controller = launch(RedBitCocosGameActivity.class, null);
        RedBitCocosGameActivity activity = controller.get();
        idle(500);
        assertFalse(activity.isSignedIn());
        assertTrue(activity.hasSignInError());
        assertFalse(RedBitFWProxy.getInstance(null).loginGameNetworkRequested);

        setNetwork(true);
        // A full stop and restart must not retry the failed automatic sign-in.
        controller.pause().stop().restart().start();
        idle(500);
        assertFalse(activity.isSignedIn());

        // The result of the helper's own sign-in request: OK connects again, anything else fails
        activity.onActivityResult(GameHelper.RC_RESOLVE, Activity.RESULT_CANCELED, null);
        assertTrue(activity.hasSignInError());
        activity.onActivityResult(GameHelper.RC_RESOLVE, Activity.RESULT_OK, null);
        idle(500);
        assertTrue(activity.isSignedIn());
        assertFalse(activity.hasSignInError());
    }
}
