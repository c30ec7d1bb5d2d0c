/*
 * Serves device and app facts to native code through one shared instance, which getJniInstance
 * hands out once the activity has created it with getInstance. Getters read cache and files paths,
 * Android ID, time zone, country, device model and app version. An AsyncTask fills in the
 * advertising ID in the background, so getAdvertisingId returns null until that finishes.
 * appRequest sets up the Facebook SDK and a game request dialog on first use; the dialog's outcome
 * reaches native code through static native callbacks once the activity forwards its result to
 * onActivityResult.
 */
package it.galsatia.RBLibs;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.AtomicFile;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helper class for native device APIs
 * Accessed using JNI*/
public class RBNativeUtils {

	/**
	 * Set by the first getInstance call and never cleared; getJniInstance returns null before
	 * that.
	 */
	private static RBNativeUtils mInstance;

	private RBAppActivity activity;
	/**
	 * Null until RequestAdIdTask completes, and stays null if the lookup fails.
	 */
	private String advert_id;
	/**
	 * Kept so a lookup that is pending or running is not started a second time.
	 */
	private RequestAdIdTask requestAdIdTask;
    /**
     * Created with requestDialog on the first appRequest; onActivityResult reports false while it
     * is null.
     */
    private CallbackManager callbackManager;
    private GameRequestDialog requestDialog;

	private RBNativeUtils(RBAppActivity context) {
		this.activity = context;
	}

    /**
     * Initialize the Facebook SDK if needed
     */
    private void initilizeFacebookIfNeeded(){
        if(!FacebookSdk.isInitialized()){
            FacebookSdk.sdkInitialize(this.activity);
        }
    }

    /**
     * Initialize the callback manager if needed
     */
    private void initilizeCallbackManagerIfNeeded(){
        // Manager, dialog and callback are built together once, so the callback is registered a
        // single time and later requests reuse requestDialog.
        if(callbackManager == null){
            callbackManager = CallbackManager.Factory.create();
            requestDialog = new GameRequestDialog(this.activity);

            // Register a callback for game request completion
            requestDialog.registerCallback(
                    callbackManager,
                    new FacebookCallback<GameRequestDialog.Result>() {
                        // Each outcome is passed to native code through one of the static native
                        // methods below.
                        @Override
                        public void onSuccess(GameRequestDialog.Result result) {
                            String id = result.getRequestId();
                            onGameRequestSuccess(id);
                        }

                        @Override
                        public void onCancel() {
                            onGameRequestCancel();
                        }

                        @Override
                        public void onError(FacebookException error) {
                            Log.e("rblibs",error.toString());
                            onGameRequestFailed();
                        }
                    }
            );

        }
    }

	/**
	 * Returns an instance of the RBNativeUtils class to be used in JNI
	 * @return instance
	 */
	static RBNativeUtils getInstance(RBAppActivity context) {
		// The outer test skips the lock once the instance exists; the inner test stops two threads
		// from both creating it. Later context arguments are ignored, so the instance keeps the
		// first activity.
		if (mInstance == null) {
			synchronized (RBNativeUtils.class) {
				if (mInstance == null) {
					mInstance = new RBNativeUtils(context);
				}
			}
		}
		return mInstance;
	}

	/**
	 * Returns an instance of the RBNativeUtils class to be used in JNI
	 * @return instance
	 */
	public static Object getJniInstance() {
		return mInstance;
	}

	/**
	 * Returns Cache absolute path without /
	 * @return String cache path
	 */
	public String getCachePath() {
		return this.activity.getApplicationContext().getCacheDir().getAbsolutePath();
	}

	public String getWritablePathNotBackedUp() {
		File nobak = new File(this.activity.getApplicationContext().getFilesDir(), activity.getString(R.string.no_backup_dir));
		// mkdir also returns false when the folder already exists, so the failure message is
		// logged on every call after the first; the path is returned either way.
		if(nobak.mkdir()) {
			Log.d("rblibs","No Backup directory creation successful");
		}
		else {
			Log.d("rblibs","No Backup directory creation failed");
		}
		return nobak.getAbsolutePath();
	}
	
	public String getAdvertisingId() {
		return this.advert_id;
	}
	
	public String getPersistentId() {
		return Settings.Secure.getString(this.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Returns TimeZone ID of device
	 * @return String
	 */
	public String getTimeZone() {
		TimeZone tz = TimeZone.getDefault();
		return tz.getID();
	}

	public String getCountry() {
		return Locale.getDefault().getCountry();
	}

	public void loadAdvertistingIdIfNeeded(){
		// An empty ID counts as missing, so a blank result is fetched again on the next call.
		if(advert_id == null || advert_id.length() == 0) {
            // If task was not instatiated or was instatiated but finished, create new task
			if (requestAdIdTask == null || requestAdIdTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
				// An AsyncTask can be executed only once, so a finished task is replaced with a
				// new instance.
				requestAdIdTask = new RequestAdIdTask();
				requestAdIdTask.execute();
			}
		}
	}

    /**
     * Every action except invite sets objectId, and only askfor and send set an action type. For
     * example, invite sends no object and no type, while an unknown action sends the object with
     * no type. action must not be null.
     */
    public void appRequest(String recipients, String title, String message, String action, String objectId){
        this.initilizeFacebookIfNeeded();
        this.initilizeCallbackManagerIfNeeded();
        // Build App Request dialog
        GameRequestContent.Builder builder = new GameRequestContent.Builder();
        // If not invite add object id
        if(!action.equals("invite")) builder.setObjectId(objectId);
        // Set action type
        if(action.equals("askfor")){
            builder.setActionType(GameRequestContent.ActionType.ASKFOR);
        } else if (action.equals("send")){
            builder.setActionType(GameRequestContent.ActionType.SEND);
        }
        // Set receipents, title, message
        builder.setTo(recipients)
            .setTitle(title)
            .setMessage(message);


        GameRequestContent content = builder.build();

        // Show dialog
        requestDialog.show(content);
    }

	public String getDeviceModel() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// This avoids repeating the maker: manufacturer Maker with model Maker X1 gives Maker X1,
		// while model X1 gives Maker X1 too.
		if (model.startsWith(manufacturer)) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}

	public String getAppVersion() {
		// Stays empty when the package lookup throws, so callers get an empty string on that path.
		String appVersion = "";
		try {
			PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			appVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e){}
		return appVersion;
	}

/**
 * Write text file safely using AtomicFile
 * @param dataToWrite
 * @param absolutePathFileName
 * @return true if written
 */
    public boolean safeWriteToFile(String dataToWrite, String absolutePathFileName)
    {
        // Through AtomicFile, the target takes the new data only once finishWrite succeeds;
        // failWrite drops a partial write so the old contents remain.
        boolean res = false;
        AtomicFile atomicFile = new AtomicFile(new File(absolutePathFileName));
        FileOutputStream fos = null;

        try
        {
            fos = atomicFile.startWrite();
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            fos.write(dataToWrite.getBytes());
            atomicFile.finishWrite(fos);
            res = true;
        }
        catch (IOException e)
        {
            atomicFile.failWrite(fos);
            Log.d("rblibs", "safeWriteToFile exception: " + e.getMessage());
        }
        catch (Exception e)
        {
            // The broad catch also covers runtime errors such as a null dataToWrite, so these end
            // in false too.
            atomicFile.failWrite(fos);
            Log.d("rblibs", "safeWriteToFile exception: " + e.getMessage());
        }
        return res;
    }

    boolean onActivityResult(final int requestCode, final int resultCode, final Intent data){
        // True means the Facebook SDK consumed the result and passed it on to the dialog callback.
        return (this.callbackManager == null ) ? false : this.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * These are implemented in native code; the dialog callback calls one of them for each
     * finished request.
     */
    public static native void onGameRequestSuccess(String requestId);
    public static native void onGameRequestCancel();
    public static native void onGameRequestFailed();
	/**
	 * Task that gets the Advertising ID
	 */
	class RequestAdIdTask extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... params) {
			// Each catch leaves adInfo null, so the next step yields a null ID instead of failing
			// the task.
			AdvertisingIdClient.Info adInfo = null;
			try {
			    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
			} catch (GooglePlayServicesNotAvailableException e) {
			    // Google Play services is not available entirely.
			    e.printStackTrace();
			} catch (GooglePlayServicesRepairableException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			String id = null;
			try{ id = adInfo.getId(); } catch(NullPointerException e) {e.printStackTrace();} // adInfo stays null if the lookup failed
			return id;
		}

		@Override
	    protected void onPostExecute(String advertId){
			// Runs on the main thread after doInBackground. A null result leaves advert_id null,
			// so a later loadAdvertistingIdIfNeeded call tries again.
			advert_id = advertId;
		}
		
	}

}
