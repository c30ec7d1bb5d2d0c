package it.galsatia.redbitsdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * In-app billing hooks: binds the Play Store's billing service while the activity is started and
 * hands purchase results to the game through a local broadcast.
 */
public class RBIABManager {

	public static final String IABPurchaseResult = "IABPurchaseResult";
	/**
	 * The purchase flow must be started with this code. handleActivityResult passes over results
	 * with any other code.
	 */
	public static final int PURCHASE_REQUEST_CODE = 10001;

	// Response codes of the billing service
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Used when the result carries no data or no response code.
	 */
	private static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	private static RBIABManager mInstance = null;

	private Activity activity;
	private boolean billingAvailable = false;
	/**
	 * True only after bindService succeeded, so onStop unbinds only a real binding.
	 */
	private boolean bound = false;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			RBUtils.debugLog("RBIABManager::onServiceConnected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			RBUtils.debugLog("RBIABManager::onServiceDisconnected");
		}
	};

	private RBIABManager(Activity activity) {
		this.activity = activity;
	}

	public static RBIABManager getInstance(Activity activity) {
		if (mInstance == null) {
			synchronized (RBIABManager.class) {
				if (mInstance == null) {
					mInstance = new RBIABManager(activity);
				}
			}
		}
		return mInstance;
	}

	private static Intent billingServiceIntent() {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The explicit package is required, because bindService rejects implicit intents from API
		// 21.
		intent.setPackage("com.android.vending");
		return intent;
	}

	/**
	 * Finds whether the billing service is on the device.
	 */
	public void init() {
		billingAvailable = !activity.getPackageManager().queryIntentServices(billingServiceIntent(), 0).isEmpty();
		RBUtils.debugLog("RBIABManager::init billing available: " + billingAvailable);
	}

	public void onStart() {
		if (billingAvailable && !bound) {
			// A failed bind leaves bound false and is tried again on the next onStart.
			bound = activity.bindService(billingServiceIntent(), serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	public void onStop() {
		if (bound) {
			activity.unbindService(serviceConnection);
			bound = false;
		}
	}

	public void onDestroy() {
		onStop();
		// Stops later onStart calls from binding again.
		billingAvailable = false;
	}

	/**
	 * Takes only the result of a purchase request: the store's answer is broadcast to the game as
	 * IABPurchaseResult, with success true only for RESULT_OK, response code 0 and purchase data.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != PURCHASE_REQUEST_CODE) {
			return false;
		}
		int responseCode = (data != null) ? data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ERROR) : BILLING_RESPONSE_RESULT_ERROR;
		String purchaseData = (data != null) ? data.getStringExtra("INAPP_PURCHASE_DATA") : null;
		boolean success = resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK && purchaseData != null;
		RBUtils.debugLog("RBIABManager::handleActivityResult response " + responseCode + " success " + success);

		Intent result = new Intent(IABPurchaseResult);
		result.putExtra("success", success);
		result.putExtra("responseCode", responseCode);
		if (success) {
			result.putExtra("purchaseData", purchaseData);
		}
		// A local broadcast reaches only receivers registered in this process.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(result);
		return true;
	}
}
