/*
 * Robolectric shadows that take the place of the native game callbacks and append each call, as a
 * short string, to the shared calls list, which tests compare with the sequence they expect.
 */
package it.galsatia.redbitsdk;

import it.galsatia.RBLibs.RBNativeUtils;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Plays the game's native code: records each call the Java side makes to it. */
public class NativeShadows {

    /**
     * Static, so it keeps entries between calls; SdkTestBase.setUpSdk clears it before each test.
     */
    public static final List<String> calls = new ArrayList<String>();

    @Implements(RBNativeUtils.class)
    public static class Utils {
        @Implementation
        public static void onGameRequestSuccess(String requestId) { calls.add("success " + requestId); }

        @Implementation
        public static void onGameRequestCancel() { calls.add("cancel"); }

        @Implementation
        public static void onGameRequestFailed() { calls.add("failed"); }
    }

    @Implements(RedBitFWProxy.class)
    public static class Proxy {
        @Implementation
        public static void onOrientationChanged(int orientation) { calls.add("orientation " + orientation); }
    }
}
