/*
 * Keeps interstitial ad settings (delay, frequency and an internal timeout) in shared preferences
 * and refreshes them from a remote JSON endpoint. A singleton holding a Context seeds missing
 * defaults and starts an AsyncTask. The task skips the request if the last successful one was
 * within an hour, builds a GET query from app version, locale, screen size and OS level, and
 * parses the body as JSON. onPostExecute then runs on the main thread, writes the values and
 * stamps the request time. Every method picks the preference store the same way, by native
 * framework, so all reads and writes reach one file.
 */
package it.galsatia.redbitsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that requests remote configuration and updates local preferences: interstitial delay and frequency
 */
public class RBRemoteConfig {

    /**
     * Lazily created single instance; the Context given on the first call is the one kept for its
     * lifetime.
     */
    private static RBRemoteConfig mInstance = null;

    private Context context;

    private RBRemoteConfig(Context context) {
        this.context = context;
    }

    /**
     * Returns the shared instance, building it on the first call; later calls ignore their context
     * argument.
     */
    public static RBRemoteConfig getInstance(Context context) {
        if (mInstance == null) {
            synchronized (RBRemoteConfig.class) {
                if (mInstance == null) {
                    mInstance = new RBRemoteConfig(context);
                }
            }
        }
        return mInstance;
    }


    /**
     * Initialize default values for interstitial delay and intestitial frequency if they are not already set
     */
    public void initDefaultsIfNeeded() {
        SharedPreferences settings;
        // This store choice must match the task's, or defaults and downloaded values would land in
        // different preference files.
        if (RBAppConstants.kNativeFramework == RBAppConstants.FRAMEWORK_TYPE.COCOS_2D_X || RBAppConstants.kNativeFramework == RBAppConstants.FRAMEWORK_TYPE.COCOS_2D_X_GAME_CENTER) {
            settings = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        } else {
            settings = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor editor = settings.edit();

        // check keys
        float interstitial_delay = settings.getFloat("rb_interstitialDelay", -1);
        float interstitial_frequency = settings.getFloat("rb_interstitialFrequency", -1);

        // Example: on first launch delay becomes 0.5 and frequency 5; a stored remote delay of 2
        // is left untouched.
        if (interstitial_delay < 0) {
            editor.putFloat("rb_interstitialDelay", 0.5f);
        }
        if (interstitial_frequency < 0) {
            editor.putFloat("rb_interstitialFrequency", 5);
        }
        // commit writes synchronously, so the defaults exist before this method returns.
        editor.commit();
    }


    /**
     * load remote config from server
     */
    public void loadRemoteConfig() {
        // A fresh task per call, since an AsyncTask instance runs only once; the context travels
        // as the execute parameter.
        RemoteConfigTask task = new RemoteConfigTask();
        task.execute(context);
    }

    /**
     * Background task to download remote config from server
     */
    public static class RemoteConfigTask extends AsyncTask<Context, Void, JSONObject> {
        private Context context;

        @Override
        protected JSONObject doInBackground(Context... params) {
            // Kept in a field so onPostExecute can reach the same preferences.
            this.context = params[0];

            SharedPreferences settings;
            if (RBAppConstants.kNativeFramework == RBAppConstants.FRAMEWORK_TYPE.COCOS_2D_X || RBAppConstants.kNativeFramework == RBAppConstants.FRAMEWORK_TYPE.COCOS_2D_X_GAME_CENTER) {
                settings = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
            } else {
                settings = PreferenceManager.getDefaultSharedPreferences(context);
            }
            // Seconds since the epoch; the default 0 lets the very first request through.
            long lastRequestDate = settings.getLong("rb_lastRemoteConfigRequestDate", 0);
            long now = System.currentTimeMillis() / 1000;
            // One hour in seconds. Example: last request at 1000 and now 4600 gives 3600 <= 3600,
            // so null is returned and nothing changes; at 4601 the request goes ahead.
            long timeout = 60 * 60;

            // each 1 hour
            if (now - lastRequestDate <= timeout) {
                // too early
                return null;
            }
            JSONObject jObj = null;
            String language = java.util.Locale.getDefault().getLanguage();
            String localeCountry = java.util.Locale.getDefault().getISO3Country();

            /*
            *Send request to server
             */

            String versionName = "";
            // If the package is not found, versionName stays empty and the query carries "v=" with
            // no value.
            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }

            // Pixel width and height of the default display are sent as w and h.
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = wm.getDefaultDisplay();

            display.getMetrics(metrics);

            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            String url = "http://cloud.example/product/generic/remote_config.php?os="+ "AND"+"&c="+ "YOUR_APP_CODE"+"&v="+versionName+"&l="+language+"&sdk_ver="+"1.1.3"+"&country="+localeCountry
                    +"&w="+width+"&h="+height+"&os_ver="+ Build.VERSION.SDK_INT;
            RBUtils.debugLog("RemoteConfigTask: "+url);
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpGet request = new HttpGet(url);
                HttpResponse response = httpclient.execute(request);
                HttpEntity ent = response.getEntity();
                // Lines are joined without separators, which JSON parsing does not need.
                InputStreamReader isr = new InputStreamReader(ent.getContent());
                BufferedReader reader = new BufferedReader(isr);
                StringBuilder builder = new StringBuilder();
                String aux = "";

                while ((aux = reader.readLine()) != null) {
                    builder.append(aux);
                }

                String JSONResp = builder.toString();
                RBUtils.debugLog("RemoteConfigTask: "+JSONResp);
                jObj = new JSONObject(JSONResp);

            } catch (Exception e) {
                // Any network, HTTP or parse failure yields null, which onPostExecute treats as no
                // update.
                jObj = null;
            } finally {
                // closes the connection, and with it the response stream the reader wraps
                httpclient.getConnectionManager().shutdown();
            }


            return jObj;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            try {
                // A missing "status" throws JSONException, caught below; a status other than "OK"
                // leaves the preferences and the last request time unchanged, so the next call
                // retries at once.
                if (result != null && result.getString("status").equals("OK")) {

                    // Update defaults in shared preferences
                    float interstitial_delay;
                    float interstitial_frequency;
                    double internal_interstitial_timeout;


                    // getDouble throws if a key is absent, so all three keys must be present or
                    // nothing is written.
                    interstitial_delay = (float)result.getDouble("interstitial_delay");
                    interstitial_frequency = (float)result.getDouble("interstitial_frequency");
                    internal_interstitial_timeout = result.getDouble("internal_interstitial_timeout");

                    RBUtils.debugLog("RemoteConfigTask: "+interstitial_delay+" "+interstitial_frequency+" "+internal_interstitial_timeout);

                    SharedPreferences settings;
                    if (RBAppConstants.kNativeFramework == RBAppConstants.FRAMEWORK_TYPE.COCOS_2D_X || RBAppConstants.kNativeFramework == RBAppConstants.FRAMEWORK_TYPE.COCOS_2D_X_GAME_CENTER) {
                        settings = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
                    } else {
                        settings = PreferenceManager.getDefaultSharedPreferences(context);
                    }

                    SharedPreferences.Editor editor = settings.edit();

                    // Negative values are skipped, keeping the previous setting.
                    if (interstitial_delay >= 0) editor.putFloat("rb_interstitialDelay", interstitial_delay);
                    if (interstitial_frequency >= 0) editor.putFloat("rb_interstitialFrequency", interstitial_frequency);
                    // Example: 2.5 seconds is stored as 2500; this value has no sign check.
                    editor.putLong("rb_internalInterstitialTimeout",(long) (1000.0*internal_interstitial_timeout)); // convert to milliseconds

                    long now = System.currentTimeMillis()/1000;
                    // Only this success path stamps the time, so only an "OK" response starts the
                    // one-hour wait.
                    editor.putLong("rb_lastRemoteConfigRequestDate", now);

                    editor.commit();
                }

            } catch (JSONException e) {
                RBUtils.debugLog("RBRemoteConfig::onPostExecute "+e.getMessage());

            } catch (Exception e) {
                RBUtils.debugLog("RBRemoteConfig::onPostExecute "+e.getMessage());

            }

        }
    }

}
