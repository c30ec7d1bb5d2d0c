package it.galsatia.RBLibs;

import android.content.Intent;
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

public class RBNativeUtils {
	private RBAppActivity activity;
	private CallbackManager callbackManager;
	private GameRequestDialog requestDialog;
	private static RBNativeUtils mInstance= null;
	private RequestAdIdTask requestAdIdTask;
	private String advert_id;
	
	class RequestAdIdTask extends AsyncTask<Void, Void, String> {
	    @Override
	    protected String doInBackground(Void... params) {
	    	AdvertisingIdClient.Info idInfo = null;
	        try {
				idInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
			} catch (GooglePlayServicesNotAvailableException e) {
				e.printStackTrace();
			} catch (GooglePlayServicesRepairableException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	        
	        String advertId = null;
	        // idInfo is still null if any of the three lookups above threw, so the
	        // NullPointerException is what turns a failed lookup into a null result.
	        try{
	            advertId = idInfo.getId();
	        }catch (NullPointerException e){
	            e.printStackTrace();
	        }
	        return advertId;
	    }

	    @Override
	    protected void onPostExecute(String advid) {
	    	advert_id = advid;
	    }
	}

	
	private RBNativeUtils(RBAppActivity context) {
		activity = context;
	}
	
	private void initilizeFacebookIfNeeded() {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(activity);
        }
	}
	
	private void initilizeCallbackManagerIfNeeded() {
		// Runs once: the dialog and its callback are created together, so a non-null
		// callbackManager implies requestDialog exists.
		if(callbackManager!=null) return;
		callbackManager = CallbackManager.Factory.create();
		requestDialog = new GameRequestDialog(activity);
        requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
        	   public void onSuccess(GameRequestDialog.Result result) {
        	      String id = result.getRequestId();
        	      RBNativeUtils.onGameRequestSuccess(id);
        	   }

        	   public void onCancel() {
        		  RBNativeUtils.onGameRequestCancel();
        	   }

        	   public void onError(FacebookException error) {
        			Log.e("rblibs", error.toString());	
        			RBNativeUtils.onGameRequestFailed();
        	   }

        	});
	}

	/**
	 * The first caller's activity is kept for the life of the process; later calls ignore their
	 * argument.
	 */
	static RBNativeUtils getInstance(RBAppActivity context) {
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
	 * Returns null until getInstance has been called once.
	 */
	public static Object getJniInstance() {
		return mInstance;
	}

	public String getCachePath() {
		return activity.getApplicationContext().getCacheDir()
				.getAbsolutePath();
	}

	public String getWritablePathNotBackedUp() {
		File noBakDir = new File(activity.getApplicationContext()
				.getFilesDir(), activity.getString(R.string.no_backup_dir));
		// mkdir returns false when the directory already exists, so the "failed" log is normal
		// after the first run; the path is returned either way.
		if (noBakDir.mkdir()) {
			Log.d("rblibs", "No Backup directory creation successful");
		} else {
			Log.d("rblibs", "No Backup directory creation failed");
		}
		return noBakDir.getAbsolutePath();
	}
	
	public String getAdvertisingId() {
		return advert_id;
	}
	
	public String getPersistentId() {
		return Settings.Secure.getString(activity.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}
	
	public String getTimeZone() {
		return TimeZone.getDefault().getID();
	}

	public String getCountry() {
		return Locale.getDefault().getCountry();
	}
	
	public void loadAdvertistingIdIfNeeded() {
		if(advert_id != null && advert_id.length() != 0) return;
		// Skips starting a second task while one is pending or running; a finished task with an
		// empty or null result lets a new attempt start.
		if(requestAdIdTask != null && !requestAdIdTask.getStatus().equals(RequestAdIdTask.Status.FINISHED)) return;
		
		requestAdIdTask = new RequestAdIdTask();
		requestAdIdTask.execute();
	}
	
	public void appRequest(String recipients, String title, String message, String action, String object_id) {
		initilizeFacebookIfNeeded();
		initilizeCallbackManagerIfNeeded();
        
        GameRequestContent.Builder builder = new GameRequestContent.Builder();
        
        // Every action except "invite" carries object_id, and an action other than "askfor" or
        // "send" sets no action type at all.
        if(!action.equals("invite")) builder.setObjectId(object_id);

        if(action.equals("askfor")) {
        	builder.setActionType(GameRequestContent.ActionType.ASKFOR);
        } else if (action.equals("send")) {
        	builder.setActionType(GameRequestContent.ActionType.SEND);       	
        }
		
	    builder.setTo(recipients).setTitle(title).setMessage(message);
	    
	    GameRequestContent content = builder.build();
	    // Succeeds only after initilizeCallbackManagerIfNeeded has created requestDialog; the
	    // outcome comes back through the native callbacks registered there.
	    requestDialog.show(content);
	}
	
    public native static void onGameRequestSuccess(String requestId);
    public native static void onGameRequestFailed();
    public native static void onGameRequestCancel();
    
	public String getDeviceModel() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids doubling the maker's name, e.g. manufacturer "Acme" and model "Acme X1" give
		// "Acme X1", not "Acme Acme X1".
		if (model.startsWith(manufacturer)) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}

	public String getAppVersion() {
		String res = "";
		try {
			res = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// An empty string means the package lookup failed.
		return res;
	}
	
	public boolean safeWriteToFile(String content, String filePath) {
		FileOutputStream stream = null;
		AtomicFile atomicFile = new AtomicFile(new File(filePath));
		boolean res = false;
		try {
			stream = atomicFile.startWrite();
			// getBytes uses the platform default charset.
			stream.write(content.getBytes());
			// The target file is replaced only here; on any exception failWrite discards the
			// partial write and the old content stays.
			atomicFile.finishWrite(stream);
			res = true;
		} catch (IOException e) {
			atomicFile.failWrite(stream);
			Log.d("rblibs", "safeWriteToFile exception: " + e.getMessage());
		} catch (Exception e) {
			atomicFile.failWrite(stream);
			Log.d("rblibs", "safeWriteToFile exception: " + e.getMessage());
	    }
		return res;
	}

	boolean onActivityResult(int requestCode, int resultCode, Intent i) {
		// Returns false until a game request has been made, because callbackManager is created
		// lazily by appRequest.
		if(callbackManager == null) return false;
		return callbackManager.onActivityResult(requestCode, resultCode, i);
	}
}
