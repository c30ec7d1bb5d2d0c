package it.galsatia.redbitsdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches the app the way Android does, under Robolectric, with the stand-in servers
 * of stubs/ (run it through stubs/start). Left out of `mvn test`: its name does not end in Test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so its network work is allowed from the start.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);

        // The launcher activity from the manifest, as the home screen would start it.
        Intent launchIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("AppLaunch: starting " + launchIntent.getComponent().getClassName());
        Class<? extends Activity> launcher = Class.forName(launchIntent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launchIntent).setup();

        runUntilBackgroundWorkIsDone();
        System.out.println("AppLaunch: background work done, pausing and stopping");
        controller.pause().stop();
    }

    /** Runs the main looper until no AsyncTask has run for a second, for at most 30 seconds. */
    public static void runUntilBackgroundWorkIsDone() throws InterruptedException {
        // On Android this executor is a ThreadPoolExecutor; its counts show running and waiting
        // tasks.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 30000;
        int quietRounds = 0;
        // Ten quiet rounds in a row, each sleeping 100 ms, make the second of quiet; any busy
        // round restarts the count.
        while (quietRounds < 10 && System.currentTimeMillis() < deadline) {
            // Moves the main looper's clock on so results posted back and delayed messages run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            // Busy while a pool task runs or waits, or the main looper still has a message due.
            boolean busy = executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quietRounds = busy ? 0 : quietRounds + 1;
        }
    }
}
