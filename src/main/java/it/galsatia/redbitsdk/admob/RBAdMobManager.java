/*
 * A process-wide singleton that manages one AdMob banner and one interstitial for the context
 * passed on the first getInstance call. Banners are attached invisible to the activity's content
 * FrameLayout and shown only when the inner listener reports a load; a successful load, or the
 * loss of a shown banner, is announced through a local broadcast. The class is also its own
 * BroadcastReceiver: when offline at display time or after a network error, it registers for
 * connectivity changes and onReceive retries the load. The interstitial display delay is read from
 * shared preferences, and sendInterstitialInfo reports the delay and outcome over HTTP on a
 * background task.
 */
package it.galsatia.redbitsdk.admob;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import it.galsatia.redbitsdk.RBAppConstants;
import it.galsatia.redbitsdk.RBUtils;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RBAdMobManager extends BroadcastReceiver 
{
	/**
	 * Holds the first context given to getInstance; later calls return this instance regardless of
	 * the context they pass.
	 */
	private static RBAdMobManager	mInstance = null;
	
	/**
	 * Local broadcast action names; AdMobBannerLoad is sent from the banner listener.
	 */
	public static final String AdMobBannerLoad = "AdMobBannerLoad";
	public static final String AdMobInterstitialLoad = "AdMobInterstitialLoad";
	
	private Context				context;
	private AdView adView;
	private InterstitialAd interstitial;
	
	/**
	 * Banner height in pixels taken from getHeight on load and reset to 0 on failure;
	 * getBannerHPoints returns it unconverted.
	 */
	private int bannerH = 0;
	
	private RBAdMobManager(Context context)
	{
		this.context = context;
	}
	
	/**
	 * The double null check lets only the first caller construct the instance, so its context is
	 * the one kept.
	 */
	public static RBAdMobManager getInstance(Context context)
	{
		if (mInstance == null)
		{
			synchronized (RBAdMobManager.class) 
			{
				if (mInstance == null)
				{
					mInstance = new RBAdMobManager(context);
				}
			}
		}
		
		return mInstance;
	}
	public Context getContext()
	{
		return this.context;
	}
	public void sendInterstitialInfo(boolean showed)
	{
		SharedPreferences settings;			
		// Cocos builds read Cocos2dxPrefsFile and other builds read the default preferences; the
		// delay defaults to 0.5 seconds.
		if (RBAppConstants.kNativeFramework == RBAppConstants.FRAMEWORK_TYPE.COCOS_2D_X || RBAppConstants.kNativeFramework == RBAppConstants.FRAMEWORK_TYPE.COCOS_2D_X_GAME_CENTER)
			settings = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		else
			settings = PreferenceManager.getDefaultSharedPreferences(this.context);	
		float d = settings.getFloat("rb_interstitialDelay", 0.5f);
		
		RBUtils.debugLog("sendInterstitialInfo");
		RemoteStatsTask remoteStatsTask = new RemoteStatsTask(context);
		
		Bundle bdl = new Bundle();
		bdl.putFloat("delay", d);
		// The outcome is encoded as 1 when shown and 0 when not.
		bdl.putInt("result", showed?1:0);
		
		// The HTTP request runs on the AsyncTask worker thread, off the calling thread.
		remoteStatsTask.execute(bdl);
	}
	public void loadInterstitial()
	{
		// The ad object is created once and reused, and each call issues a fresh load on it.
		if(interstitial == null)
		{
			interstitial = new InterstitialAd(this.context);
			interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			interstitial.setAdListener( new RBAdMobInterstitialListener(this) );
		}
		
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		interstitial.loadAd(adRequestBuilder.build());
	}
	public void displayInterstitial()
	{
		// Does nothing until a load has completed, so loadInterstitial must be called well before
		// this.
		if (interstitial != null && interstitial.isLoaded()) {
			SharedPreferences settings = (RBAppConstants.kNativeFramework == RBAppConstants.FRAMEWORK_TYPE.COCOS_2D_X || RBAppConstants.kNativeFramework == RBAppConstants.FRAMEWORK_TYPE.COCOS_2D_X_GAME_CENTER) ? context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE) : PreferenceManager.getDefaultSharedPreferences(this.context);
			float d = settings.getFloat("rb_interstitialDelay", 0.5f);
			
			// For example, the default 0.5 becomes a 500 ms delay. The no-argument Handler binds
			// to the calling thread's Looper, so this must run on a Looper thread.
			if(d > 0.0f)
			{
				Handler h = new Handler();
				h.postDelayed(new Runnable(){
					public void run(){
						interstitial.show();
					}
				}, (long)(d * 1000));
			}
			else
			{
				interstitial.show();
			}
		}
	}
	/**
	 * A new banner is built only when there is none or the current one is not visible; a hidden one
	 * is removed first. The context must be an Activity.
	 */
	public void displayBanner(boolean atBottom)
	{
		if (adView == null || adView.getVisibility() != View.VISIBLE) 
		{
			// Detaches any previous banner so that only one AdView sits in the layout.
			hideBanner();
			adView = new AdView(this.context);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
			
			Activity a = (Activity)this.context;
			FrameLayout fl = (FrameLayout)a.getWindow().getDecorView().findViewById(android.R.id.content);

			FrameLayout.LayoutParams params;
			if(atBottom)
				params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			else
				params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			adView.setLayoutParams(params);
			// Kept invisible until onAdLoaded. onReceive treats INVISIBLE as a sign that a load is
			// still pending.
			adView.setVisibility(View.INVISIBLE);
			adView.setAdListener(new RBAdMobBannerListener());
			fl.addView(adView);
			// A view tagged "splash" is kept above the new banner.
			View splashBlackView = fl.findViewWithTag("splash");
			if (splashBlackView != null)
			{	
				splashBlackView.bringToFront();
			}	
			
			AdRequest adRequest = new AdRequest.Builder().build();
			ConnectivityManager cm = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
			
			if (isConnected) 
			{
				adView.loadAd(adRequest);
			} 
			else 
			{
				// wait for connectivity before loading the banner
				try 
				{ this.context.unregisterReceiver(this); } 
				catch (IllegalArgumentException ex) 
				{ /* not registered */ }
			
				// Unregistering first prevents this receiver from being registered twice on the
				// same context.
				this.context.registerReceiver(this, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
			}
		}
	}
	public void hideBanner()
	{	
		if(adView != null)
		{
			ViewGroup v = (ViewGroup)adView.getParent();
			// Removing the view and clearing the field lets the next displayBanner build a fresh
			// banner.
			v.removeView(adView);
			adView = null;
		}
	}
	public double getBannerHPoints()
	{
		return bannerH;
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
			
		// Retries only while a banner exists and is still invisible, then unregisters, so each
		// registration yields at most one retry.
		if (isConnected && adView != null && adView.getVisibility() == View.INVISIBLE) 
		{
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			
			try { context.unregisterReceiver(this); } catch (IllegalArgumentException ex) { /* not registered */ }
		}
	}
	public void onPause()
	{
		if(adView != null)
		{
			adView.pause();
		}
		
		// A pending connectivity retry is cancelled here. It is not restored in onResume and comes
		// back only when displayBanner or a network failure registers the receiver again.
		try { context.unregisterReceiver(this); } catch (IllegalArgumentException ex) { /* not registered */ }
	}
	public void onResume()
	{
		if(adView != null)
		{
			adView.resume();
		}
	}
	
	/**
	 * As an inner class it reads and writes the manager's adView and bannerH.
	 */
	private class RBAdMobBannerListener extends AdListener 
	{
		@Override
		public void onAdLoaded()
		{	
			if (adView != null)
			{
				bannerH = adView.getHeight();
				adView.setVisibility(View.VISIBLE);
				Intent loaded = new Intent(AdMobBannerLoad);
				LocalBroadcastManager.getInstance(context).sendBroadcast(loaded);
			}
		}

		@Override
		public void onAdFailedToLoad(int error) 
		{
			if (adView != null) 
			{
				adView.setVisibility(View.INVISIBLE);

				// A broadcast is sent only when a banner with a nonzero height is lost, going from
				// nonzero to 0; failures while bannerH is already 0 stay silent.
				if (bannerH > 0)
				{
					bannerH = 0;
					Intent loaded = new Intent(AdMobBannerLoad);
					LocalBroadcastManager.getInstance(context).sendBroadcast(loaded);
				}else{
					bannerH = 0;
				}	
			}
			
			// Only network errors re-arm the connectivity receiver; any other error leaves the
			// banner invisible with no retry.
			if (error == AdRequest.ERROR_CODE_NETWORK_ERROR)
			{
				// retry when connectivity changes
				try 
				{ context.unregisterReceiver(RBAdMobManager.this); } 
				catch (IllegalArgumentException ex) 
				{ /* not registered */ }
			
				context.registerReceiver(RBAdMobManager.this, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
			} 
		}
	}
	/**
	 * Static, so the task keeps no reference to the manager, only the context it is given.
	 */
	public static class RemoteStatsTask extends AsyncTask<Bundle, Void, Void> 
	{
	    private Context context;

	    public RemoteStatsTask(Context context) {
	        this.context = context;
	    }

	    @Override
	    protected Void doInBackground(Bundle... params) 
	    {
	    	Bundle bundle = params[0];
	    	float d = bundle.getFloat("delay");
	    	int r = bundle.getInt("result");
	    	StringBuilder url = new StringBuilder();
	    	
	    	// The version stays empty if the package lookup fails.
	    	String version = "";
	    	try 
	    	{
	    		PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
	    		version = pinfo.versionName;
	    	} catch (PackageManager.NameNotFoundException e) {  }
	    	// With a 0.5 delay and a shown ad, the query ends with d=0.5&r=1.
	    	url.append("http://stats.example/product/generic/remote_stats.php");
	    	url.append("?os=AND");
	    	url.append("&c=");
	    	url.append("SLTSKSJS");
	    	url.append("&v=");
	    	url.append(version);
	    	url.append("&cmd=interstitial");
	    	url.append("&d=" + d);
	    	url.append("&r=" + r);
	    	
	    	RBUtils.debugLog("RemoteStatsTask: " + url.toString());
	        // Request errors are swallowed, and the connection manager is shut down in finally
	        // whether or not the request succeeded.
	        HttpClient httpclient = new DefaultHttpClient();
	        try {
	            HttpGet request = new HttpGet(url.toString());
	            httpclient.execute(request);
	        } catch (Exception e) { }
	        finally { httpclient.getConnectionManager().shutdown(); }
	        
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void v) {
	    }
	}
}
