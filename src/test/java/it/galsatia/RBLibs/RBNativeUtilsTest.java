/*
 * Robolectric tests of RBNativeUtils, the JNI helper that starting RBAppActivity creates and
 * getJniInstance returns. Each test starts the activity through start, then calls the helper as
 * native code would. Dialog requests are read back with nextRequest, and what reached native code
 * is checked through NativeShadows.calls, in order.
 */
package it.galsatia.RBLibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.provider.Settings;

import com.facebook.share.widget.GameRequestDialog;

import it.galsatia.redbitsdk.AppLaunch;
import it.galsatia.redbitsdk.NativeShadows;
import it.galsatia.redbitsdk.SdkTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.xmlpull.v1.XmlPullParser;

/** The JNI helper as the game's native code uses it, from the activity that creates it. */
public class RBNativeUtilsTest extends SdkTestBase {

    /**
     * Set by start and read by nextRequest to inspect the activities it started.
     */
    private RBAppActivity activity;

    /**
     * setup() runs the activity through create, start and resume, and that is what creates the JNI
     * instance.
     */
    private RBNativeUtils start() {
        activity = Robolectric.buildActivity(RBAppActivity.class).setup().get();
        return (RBNativeUtils) RBNativeUtils.getJniInstance();
    }

    private Intent nextRequest() {
        // Takes the next activity started for a result. Each appRequest that opens a dialog needs
        // exactly one such call.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GameRequestDialog.REQUEST_CODE, started.requestCode);
        return started.intent;
    }

    @Test
    public void startCreatesTheJniInstanceAndLooksUpTheAdvertisingId() throws Exception {
        // Nothing has created the helper before the activity is built.
        assertNull(RBNativeUtils.getJniInstance());
        // Holds the serial AsyncTask queue so the lookup cannot finish before the first check
        CountDownLatch hold = new CountDownLatch(1);
        // The serial executor runs one task at a time. This blocking task is queued first, so the
        // lookup queued by start waits behind it.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { hold.await(); } catch (InterruptedException e) { }
        });
        RBNativeUtils utils;
        try {
            utils = start();
            assertNotNull(utils);
            assertNull(utils.getAdvertisingId());
        } finally {
            // Released in finally, so a failed assertion does not leave the queue blocked.
            hold.countDown();
        }
        AppLaunch.runUntilBackgroundWorkIsDone();
        String id = utils.getAdvertisingId();
        // The id must be lowercase hex in the 8-4-4-4-12 form.
        assertTrue(id, id != null && id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
    }

    @Test
    public void deviceAndAppFacts() {
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        try {
            // Default time zone and locale are JVM-wide, so they are restored in finally.
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Auckland"));
            Locale.setDefault(new Locale("it", "IT"));
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
            RBNativeUtils utils = start();

            assertEquals(app.getCacheDir().getAbsolutePath(), utils.getCachePath());
            assertEquals("a1b2c3d4e5f60789", utils.getPersistentId());
            assertEquals("Pacific/Auckland", utils.getTimeZone());
            // The country comes from the default locale, so it_IT gives IT.
            assertEquals("IT", utils.getCountry());
            assertEquals("1.0", utils.getAppVersion());
            // Build values are set after start, so the model is read at each call. A model that
            // already begins with the manufacturer is returned unchanged. Otherwise the two are
            // joined with a space, as in Acme X1.
            ShadowBuild.setManufacturer("Google");
            ShadowBuild.setModel("Google Pixel");
            assertEquals("Google Pixel", utils.getDeviceModel());
            ShadowBuild.setManufacturer("Acme");
            ShadowBuild.setModel("X1");
            assertEquals("Acme X1", utils.getDeviceModel());
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }

    @Test
    public void notBackedUpFolderIsExcludedByTheBackupRules() throws Exception {
        File dir = new File(start().getWritablePathNotBackedUp());
        assertTrue(dir.isDirectory());
        assertEquals(app.getFilesDir().getAbsoluteFile(), dir.getParentFile());
        // The name from the resources as aapt compiles them, not from the checked-in R
        assertEquals(app.getString(it.galsatia.redbitsdk.R.string.no_backup_dir), dir.getName());

        // Collects each exclude rule of backup_scheme as domain:path plus a space. A folder named
        // X must give exactly "file:X ".
        XmlResourceParser rules = app.getResources().getXml(R.xml.backup_scheme);
        StringBuilder excluded = new StringBuilder();
        for (int e = rules.next(); e != XmlPullParser.END_DOCUMENT; e = rules.next()) {
            if (e == XmlPullParser.START_TAG && rules.getName().equals("exclude")) {
                excluded.append(rules.getAttributeValue(null, "domain")).append(':')
                        .append(rules.getAttributeValue(null, "path")).append(' ');
            }
        }
        assertEquals("file:" + dir.getName() + " ", excluded.toString());
    }

    @Test
    public void safeWriteToFileKeepsTheOldContentOnFailure() throws Exception {
        RBNativeUtils utils = start();
        File file = new File(app.getFilesDir(), "save.json");
        assertTrue(utils.safeWriteToFile("{\"level\":3}", file.getAbsolutePath()));
        assertEquals("{\"level\":3}", Files.readString(file.toPath()));

        // Null content fails, and the file still holds the earlier content.
        assertFalse(utils.safeWriteToFile(null, file.getAbsolutePath()));
        assertEquals("{\"level\":3}", Files.readString(file.toPath()));
    }

    @Test
    public void gameRequestOutcomesReachNativeCode() {
        RBNativeUtils utils = start();
        utils.appRequest("u1,u2", "Lives", "Have a life!", "send", "obj1");
        Intent request = nextRequest();
        assertEquals("SEND", request.getStringExtra(GameRequestDialog.EXTRA_ACTION_TYPE));
        assertEquals("obj1", request.getStringExtra(GameRequestDialog.EXTRA_OBJECT_ID));
        // An OK result carrying request r1 must reach native code as "success r1".
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("request", "r1"));

        utils.appRequest("u1", "Lives", "Have a life!", "send", "obj1");
        shadowOf(activity).receiveResult(nextRequest(), Activity.RESULT_CANCELED, null);

        // An empty message starts no dialog and is reported as "failed". The list also checks the
        // order of all three outcomes.
        utils.appRequest("u1", "Lives", "", "send", "obj1");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Arrays.asList("success r1", "cancel", "failed"), NativeShadows.calls);
    }

    @Test
    public void requestActionsAndResultsBeforeAnyRequest() {
        RBNativeUtils utils = start();
        // With no request pending, a result is not taken and returns false.
        assertFalse(utils.onActivityResult(GameRequestDialog.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("request", "r0")));

        utils.appRequest("u1", "Join", "Play with me", "invite", "obj1");
        Intent invite = nextRequest();
        // For invite, the object id and action type are dropped even though obj1 was passed.
        assertNull(invite.getStringExtra(GameRequestDialog.EXTRA_OBJECT_ID));
        assertFalse(invite.hasExtra(GameRequestDialog.EXTRA_ACTION_TYPE));

        utils.appRequest("u1", "Lives", "Send me a life", "askfor", "obj2");
        Intent askFor = nextRequest();
        assertEquals("ASKFOR", askFor.getStringExtra(GameRequestDialog.EXTRA_ACTION_TYPE));
        assertEquals("obj2", askFor.getStringExtra(GameRequestDialog.EXTRA_OBJECT_ID));
        // None of these calls reached native code.
        assertTrue(NativeShadows.calls.isEmpty());
    }
}
