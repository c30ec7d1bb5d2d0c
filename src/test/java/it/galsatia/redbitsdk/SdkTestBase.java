/*
 * Gives every test a freshly reset SDK. Before each test, the static self-typed instance fields of
 * the SDK singletons are nulled, permissions are granted, the StubServer is started through the
 * system class loader, and recorded native calls and logs are cleared; after each test Parse is
 * torn down. Subclasses call setUpSdk again inside a test to start a new run with fresh singletons
 * while keeping preferences. The helpers launch activities, control connectivity, advance the main
 * looper, and read preferences, logs and the server's reports.
 */
package it.galsatia.redbitsdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.parse.Parse;

import it.galsatia.RBLibs.RBNativeUtils;
import it.galsatia.redbitsdk.admob.RBAdMobManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Common ground of the tests: a fresh SDK (its process-wide singletons reset), the app's
 * permissions, the stand-in server of stubs/, and a way to run the app until its background work
 * is done.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * Classes whose static fields of their own type hold the process-wide instance; every such
     * field is nulled before a test.
     */
    private static final Class<?>[] SINGLETONS = { RBActivityManager.class, RBRemoteConfig.class, RBAdMobManager.class,
            RBUnityAdsManager.class, RBNativeUtils.class, RedBitFWProxy.class, RBCustomAlertView.class, RBIABManager.class };

    protected Application app;

    @Before
    public void setUpSdk() throws Exception {
        for (Class<?> singleton : SINGLETONS) {
            for (Field field : singleton.getDeclaredFields()) {
                // Only static fields typed exactly as the class are cleared, so other static state
                // in these classes is left as it is.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == singleton) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Robolectric hands each test a new Application, so it is fetched after the reset.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // One server for the whole JVM, whichever Robolectric sandbox asks for it
        ClassLoader.getSystemClassLoader().loadClass("StubServer").getMethod("start").invoke(null);
        // Recorded native calls are static and would otherwise carry over from the previous test.
        NativeShadows.calls.clear();
        ShadowLog.clear();
    }

    @After
    public void resetParse() throws Exception {
        // RedBitApp initializes Parse once per Application, and Robolectric makes one for each test.
        // Parse's command cache is dropped first: it has no connectivity notifier to let go here.
        Field queue = Parse.class.getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    @SuppressWarnings("unchecked")
    protected static List<String> serverReports() throws Exception {
        // Uses the same reflective route as setUpSdk and returns the list of reports the server
        // has received; tests compare it by index against a count taken earlier.
        return (List<String>) ClassLoader.getSystemClassLoader().loadClass("StubServer").getMethod("reports").invoke(null);
    }

    protected static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        // setup() takes the activity through create, start, resume and visible; some tests pass a
        // null intent.
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    protected RedBitCocosGameActivity launchGame() throws InterruptedException {
        // The package's own launch intent, so the activity starts as Android would start it.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        RedBitCocosGameActivity activity = launch(RedBitCocosGameActivity.class, intent).get();
        // Waits until background tasks are quiet, so fetched campaigns and config are in place
        // before the test checks them.
        AppLaunch.runUntilBackgroundWorkIsDone();
        return activity;
    }

    protected void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected Wi-Fi info, or no active network at all when connected is false.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** A private field of RBActivityManager, made accessible. */
    protected static Field field(String name) throws NoSuchFieldException {
        Field field = RBActivityManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    protected static void idle(long millis) {
        // Advances the main looper's clock by millis, running every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected SharedPreferences prefs() {
        // The default preferences hold the SDK's own keys, such as rb_appExecutionTime.
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    protected SharedPreferences cocosPrefs() {
        // The Cocos2dx preference file opened in mode 0, MODE_PRIVATE, where the remote config
        // values are written.
        return app.getSharedPreferences("Cocos2dxPrefsFile", 0);
    }

    /** The messages logged under the tag, oldest first. */
    protected static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
