/*
 * Holds the single manager that a host activity forwards its lifecycle callbacks to. It starts the
 * SDK services: push data, remote config, ads, billing, analytics and orientation tracking.
 * instantiate must run before getInstance returns anything but null. onCreate must run before
 * onResume, onPause and the splash and size methods, because they use what it sets up. A push URL
 * found by onCreate or onNewIntent is opened once by the next onResume. Shared preferences record
 * the first-run state and timestamps across launches.
 */
package it.galsatia.redbitsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.ParseAnalytics;
import com.unity3d.ads.android.UnityAds;

import it.galsatia.redbitsdk.admob.RBAdMobManager;
import it.galsatia.redbitsdk.campaignmanagement.AdManager;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RBActivityManager {

	/**
	 * The first instantiate call fixes the activity, and later calls ignore their argument.
	 */
	private static RBActivityManager instance = null;

	// Immersive sticky full screen, set on API 19+ at creation and whenever focus returns
	private static final int kImmersiveFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	private IRedBitActivity		redBitActivity;
	private RBCustomAlertView	rbCustomAlertView;
	private RBUnityAdsManager	unityAdsManager;
	private RBIABManager		iabManager;
	private RBAdMobManager		adMobManager;
	private AdManager			internalInterstitialManager;
	private RedBitFWProxy 		proxy;

	private OrientationEventListener orientationListener;

	//Parse notification
	private boolean 	openUrl 				= false;
	private String 	urlToOpen;

	//Login flag
	private boolean	userLoggedIn 			= false;

	//Popup flag
	private boolean	popupDisplayed 			= false;
	private boolean	interstitialDisplayed 	= false;

	//Screen sizes
	private int 	screenHeight;
	private int 	screenWidth;
	private int 	screenHeightPixel;
	private int 	screenWidthPixel;

	//Rotation
	private long    lastOrientationChange   = 0;

	//Cocos extras
	private ImageView	splash;
	private long 		startTime;

	//Google Analytics
	private Tracker 	gaTracker;
	private Timer 		gaTimer;
	private TimerTask 	gaScreenTask;
	private String 		gaScreenName 	= "Start";

	//Application flags
	private boolean isFirstExecution = true;

	private RBActivityManager(IRedBitActivity redBitActivity){
		this.redBitActivity = redBitActivity;
	}

	/**
	 * Because the instance is kept, a recreated activity passed in here does not replace the
	 * stored redBitActivity.
	 */
	public static RBActivityManager instantiate(IRedBitActivity redBitActivity) {
		if (instance == null)
			instance = new RBActivityManager(redBitActivity);
		return instance;
	}

	public static RBActivityManager getInstance() { return instance; }

	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {

		//Controllo eventuali dati push
		Bundle extras = redBitActivity.getActivity().getIntent().getExtras();
		// This only sets openUrl and urlToOpen; onResume is what acts on them.
		checkParsePushData(extras);

		//Setup screen size
		DisplayMetrics displaymetrics = new DisplayMetrics();
		redBitActivity.getActivity().getWindowManager().getDefaultDisplay().getMetrics(
				displaymetrics);
		// These getMetrics sizes also serve as the fallback values in setRealDeviceSizeInPixels.
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;


		//Check application launch
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
		// The key is missing on a first run, so the value defaults to true. onStop writes false,
		// so rb_appExecutionTime is overwritten on each launch until the first onStop completes.
		isFirstExecution = settings.getBoolean("rb_isFirstExecution", true);
		if(isFirstExecution==true){
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("rb_appExecutionTime", System.currentTimeMillis());
			editor.commit(); 
		}

		//Keep screen on 
		redBitActivity.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			redBitActivity.getActivity().getWindow().getDecorView().setSystemUiVisibility(kImmersiveFlags);		
		}

		//Splash over the Cocos game's view until the game calls checkSplash or removeSplash
		if (RBAppConstants.kNativeFramework == RBAppConstants.FRAMEWORK_TYPE.COCOS_2D_X || RBAppConstants.kNativeFramework == RBAppConstants.FRAMEWORK_TYPE.COCOS_2D_X_GAME_CENTER) {
			splash = new ImageView(redBitActivity.getActivity());
			splash.setBackgroundColor(Color.BLACK);
			// The black full-screen view covers the game. startTime lets checkSplash keep the view
			// up for at least 2000 ms.
			splash.setTag("splash");
			redBitActivity.getActivity().addContentView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			startTime = System.currentTimeMillis();
		}

		//Track push for Parse
		ParseAnalytics.trackAppOpenedInBackground(redBitActivity.getActivity().getIntent());

		//Init Remote Config
		RBRemoteConfig.getInstance(redBitActivity.getActivity()).initDefaultsIfNeeded();

		//Assegno il proxy delle callback
		proxy = RedBitFWProxy.getInstance(redBitActivity);

		//Init interstitial manager if the network is available
		if((isNetworkAvailable())&&
				(internalInterstitialManager==null)){
			// If there is no network now, the manager stays null. onResume tries again, and the
			// other users check for null.
			internalInterstitialManager = new AdManager(redBitActivity); 
		}		

		//Init Custom Alert View
		rbCustomAlertView = RBCustomAlertView.getInstance(redBitActivity.getActivity());
		rbCustomAlertView.init();

		//Init AdMob
		adMobManager = RBAdMobManager.getInstance(redBitActivity.getActivity());

		//Init UnityAds
		unityAdsManager = RBUnityAdsManager.getInstance(redBitActivity.getActivity());

		//Init store features
		iabManager = RBIABManager.getInstance(redBitActivity.getActivity());
		iabManager.init();

		//Screen orientation listener
		orientationListener = new OrientationEventListener(redBitActivity.getActivity(),
				SensorManager.SENSOR_DELAY_NORMAL) {

			// orientation is in degrees, 0 to 359, or ORIENTATION_UNKNOWN. For example, 90 sends
			// 4, 180 sends 2, 270 sends 3, and both 10 and 350 send 1.
			public void onOrientationChanged(int orientation) {

		    	long now = System.currentTimeMillis();
		    	// Changes closer than 1000 ms to the last reported one are dropped to avoid floods
		    	// while the device turns; an unknown orientation (device lying flat) is not sent.
		    	if(orientation != ORIENTATION_UNKNOWN && now - lastOrientationChange > 1000)
		    	{
		    		// The timestamp moves only when a value is actually sent, so a steady stream
		    		// of readings still gets through once per second.
		    		lastOrientationChange = now;

		    		//Send orientation to the proxy (1..4 by rotation angle)
		    		if ((orientation >= 45) && (orientation < 135)) {
		    			proxy.orientationChanged(4);		
		    		} else if ((orientation >= 135) && (orientation < 225)) {
		    			proxy.orientationChanged(2);			
		    		} else if ((orientation >= 225) && (orientation < 315)) {
		    			proxy.orientationChanged(3);					
		    		} else  {	
		    			proxy.orientationChanged(1);	
		    		}
		    	}
			}
		};

		//Controllo se posso captare l'orientamento
		if (orientationListener.canDetectOrientation()) {
			RBUtils.debugLog("RBActivityManager.onCreate::"+
		" Can detect orientation");
			// onPause disables the listener, and onResume enables it again.
			orientationListener.enable();
		} else {
			RBUtils.debugLog("RBActivityManager.onCreate::"+
		"Cannot detect orientation");
			orientationListener.disable();
		}
	}

	public void onStart() {

		//Track di default della partenza della Activity
		sendGAScreenView();
		// Sends one screen view now, then the timer sends one every 2 minutes.
		scheduleGAScreenHit();

		// iabManager is null until onCreate has run.
		if (iabManager != null)
			iabManager.onStart();
	}

	public void onNewIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		checkParsePushData(extras);
	}

	public void onResume(){

		//Riattivo il sensore di orientamento, fermato in onPause
		if (orientationListener.canDetectOrientation())
			orientationListener.enable();

		//Controllo se presente eventuale push da aprire
		if ((openUrl)&&(urlToOpen != null)){
			// The URL is copied and the flags are cleared before it is opened, so a push URL is
			// opened only once. On that resume the usual remote-config, ad and alert work is
			// skipped.
			String tempUrl = urlToOpen;
			openUrl = false;
			urlToOpen = null;
			RBUtils.trackCrossPromotion(redBitActivity.getActivity(), "Push",tempUrl);
			RBUtils.openUrl(redBitActivity.getActivity(), tempUrl);
		} else {

			//Load remote config updates
			RBRemoteConfig.getInstance(redBitActivity.getActivity()).loadRemoteConfig();

			if((isNetworkAvailable())&&
					(internalInterstitialManager==null)){
				internalInterstitialManager = new AdManager(redBitActivity); 
			}

			adMobManager.onResume();

			// Points Unity Ads at the current activity instance.
			UnityAds.changeActivity(redBitActivity.getActivity());
			rbCustomAlertView.displayAlertViewIfNeeded();

			if(internalInterstitialManager != null){
				internalInterstitialManager.showInterstitialIfNeeded();
			}
		}
	}

	public void onPause(){

		//Store pause timestamp
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
		SharedPreferences.Editor editor = prefs.edit(); 
		// The pause time is stored in milliseconds under ON_PAUSE_TIME.
		editor.putLong("ON_PAUSE_TIME", System.currentTimeMillis());
		editor.commit();

		adMobManager.onPause();

		//Il sensore di orientamento non serve in background
		orientationListener.disable();
	}

	public void onStop() {
		if((isNetworkAvailable())&&(internalInterstitialManager != null)){
			// setFirstExecution is called only when both a network and a manager are present.
			internalInterstitialManager.setFirstExecution();
		}

		RBUtils.scheduleLocalNotifications(redBitActivity.getActivity());

		if (iabManager != null)
			iabManager.onStop();

		//Stop Google Analytics
		if(gaTimer != null){
			// A cancelled Timer cannot be reused, so the next onStart builds a new one through
			// scheduleGAScreenHit.
			gaTimer.cancel();
			gaTimer = null;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
		SharedPreferences.Editor editor = prefs.edit(); 
		// Later launches read false here, so onCreate stops overwriting rb_appExecutionTime.
		editor.putBoolean("rb_isFirstExecution",false);
		editor.commit();
	}

	protected void onDestroy() {

		if (iabManager != null)
			iabManager.onDestroy();
		// This ends the whole process after billing cleanup, so no code after it runs.
		System.exit(0); 
	}

	@SuppressLint("NewApi")
	public void onWindowFocusChanged(boolean hasFocus) {
		if((hasFocus)&&(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)){		   
			// The immersive flags are applied again each time the window gains focus.
			redBitActivity.getActivity().getWindow().getDecorView().setSystemUiVisibility(kImmersiveFlags);	
		}
	}

	public void onSaveInstanceState(Bundle outState) {

	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {

	}

	private void checkParsePushData(Bundle extras){
		// Only a JSON string extra under "com.parse.Data" is read, and only its "url" key is used.
		// Data without "url" leaves the current state as it is. Malformed JSON is logged and
		// ignored.
		if ((extras != null)&&(extras.containsKey("com.parse.Data"))){
			try{
				JSONObject obj = new JSONObject(extras.getString("com.parse.Data"));
				if(obj.has("url")){
					openUrl = true;
					urlToOpen = obj.getString("url");
				}
			} catch (JSONException je){
				RBUtils.debugLog("RBActivityManager::checkParsePushData "+je.getMessage());
			}	
		}	
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) redBitActivity.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Returns false when there is no active network or when it is not connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public void removeSplash(){

		if(splash!=null){
			((ViewGroup) splash.getParent()).removeView(splash);
			splash = null;
		}
	}

	public void checkSplash(){

		if(splash!=null){
			//controllo se la splash è attiva da almeno 2 secondi
			long endTime = System.currentTimeMillis();
			// Splashes shown less than 2000 ms ago are removed when 2000 ms have passed; older
			// ones are removed at once.
			if((endTime-startTime)<2000){
				//aspetto il delta
				new Handler().postDelayed(new Runnable() {
					public void run() {
						removeSplash();
					}
				}, 2000-(endTime-startTime));
			} else {
				removeSplash();
			}
		}
	}

	public boolean isSplashOnScreen(){
		// Stays true until removeSplash has run.
		return (splash != null);
	}

	public void scheduleGAScreenHit(){

		gaScreenTask = new TimerTask() {
			// The task runs on the Timer's background thread, not on the UI thread.
			public void run() {
				RBUtils.debugLog("RBActivityManager:: Sending GA screen view: "+gaScreenName);
				sendGAScreenView();
			}
		};
		gaTimer = new Timer();
		// First hit and period are 2*60*1000 = 120000 ms.
		gaTimer.scheduleAtFixedRate(gaScreenTask, 2*60*1000, 2*60*1000);
	}

	public void sendGAScreenView(){
		if(gaTracker == null){
			// The tracker is fetched lazily from the application object, which must be a RedBitApp
			// or the cast throws.
			gaTracker = ((RedBitApp)redBitActivity.getActivity().getApplication()).getGlobalTracker();
		}

		RBUtils.debugLog("RBActivityManager::sendGAScreenView -> "+gaScreenName);
		// Each hit uses the current gaScreenName, so setGAScreenName changes what later periodic
		// hits report.
		gaTracker.setScreenName(gaScreenName);
		gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public void onSignInFailed(){
		userLoggedIn = false;
		// Failure and success both clear the proxy's loginGameNetworkRequested flag.
		proxy.loginGameNetworkRequested = false;
	}

	public void onSignInSucceeded(){
		userLoggedIn = true;
		proxy.loginGameNetworkRequested = false;
	}

	public void setPopupDisplayed(boolean newValue){
		popupDisplayed = newValue;
	}

	public void setInterstitialDisplayed(boolean newValue){
		interstitialDisplayed = newValue;
	}

	void setRealDeviceSizeInPixels() {

		WindowManager windowManager = redBitActivity.getActivity().getWindowManager();
		Display display = windowManager.getDefaultDisplay();

		// The getMetrics sizes are the starting values. Reflection overwrites them on API 14 to 16
		// with getRawWidth and getRawHeight, and on API 17 and later with getRealSize. If
		// reflection fails, the starting values are kept without notice.
		screenWidthPixel = screenWidth;
		screenHeightPixel = screenHeight;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
			try {
				screenWidthPixel =   (Integer) Display.class.getMethod("getRawWidth").invoke(display);
				screenHeightPixel =  (Integer) Display.class.getMethod("getRawHeight").invoke(display);
			} catch (Exception ex) {}
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			try {
				Point realSize = new Point();
				// getRealSize writes the full display size into realSize.
				Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
				screenWidthPixel = realSize.x;
				screenHeightPixel =  realSize.y;
			} catch (Exception ex) {}			
		}
	}
	
	public int getScreenWidth(){
		return screenWidth;
	}
	
	public int getScreenHeight(){
		return screenHeight;
	}

	public double getScreenInches(){

		//compute screen diagonal
		setRealDeviceSizeInPixels();
		DisplayMetrics dm = new DisplayMetrics();
	    redBitActivity.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The diagonal is sqrt((widthPx/xdpi)^2 + (heightPx/ydpi)^2). For example, 1080x1920 px at
        // 480 dpi gives 2.25 and 4 inches, so sqrt(5.0625+16) ≈ 4.59 inches. xdpi is a float, so
        // the division is not integer division.
        double x = Math.pow(screenWidthPixel/dm.xdpi,2);
        double y = Math.pow(screenHeightPixel/dm.ydpi,2);
        double screenInches = Math.sqrt(x+y);

        return screenInches;
	}
	
	public Activity getActivity(){
		return redBitActivity.getActivity();
	}

	public RBIABManager getIabManager() {
		return iabManager;
	}
	
	/**
	 * Both pixel sizes stay 0 until setRealDeviceSizeInPixels runs, which getScreenInches
	 * triggers.
	 */
	public int getScreenWidthPixel(){
		return this.screenWidthPixel;
	}

	public int getScreenHeightPixel(){
		return this.screenHeightPixel;
	}

	public boolean isInterstitialOnScreen() {
		// Returns false when the interstitial manager was never created.
		return internalInterstitialManager != null && internalInterstitialManager.isInterstitialOnScreen();
	}

	public String getGAScreenName() {
		return this.gaScreenName;
	}
	
	public void setGAScreenName(String gaScreenName) {
		this.gaScreenName = gaScreenName;
	}
}
