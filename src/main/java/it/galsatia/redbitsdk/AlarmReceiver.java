/*
 * Posts a fixed "come back" notification whenever this receiver gets a broadcast. Tapping the
 * notification opens the game activity that matches the configured native framework. On Jelly Bean
 * and later it uses Notification.Builder; on older releases it uses NotificationCompat with the
 * same settings.
 */
package it.galsatia.redbitsdk;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {
	
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		
		try{
			
			RBUtils.debugLog("AlarmReceiver::onReceive");
			
			Intent intentToOpen = null;
			// The activity to open is picked from RBAppConstants.kNativeFramework, and each known
			// framework has its own activity class.
			switch(RBAppConstants.kNativeFramework){
			
			case COCOS_2D_X:
				intentToOpen = new Intent(context, RedBitCocosActivity.class);
			break;
				
			case COCOS_2D_X_GAME_CENTER:
				intentToOpen = new Intent(context, RedBitCocosGameActivity.class);
			break;
			
			case UNITY3D:
				intentToOpen = new Intent(context, RedBitUnityPlayerActivity.class);
			break;

			case UNITY3D_NATIVE:
				intentToOpen = new Intent(context, RedBitUnityPlayerNativeActivity.class);
			break;
				
			default:
				RBUtils.debugError("AlarmReceiver::Native Framework not supported");
			}
				
			
			// With request code 0 and FLAG_UPDATE_CURRENT, every alarm reuses one PendingIntent
			// and updates it in place.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intentToOpen, PendingIntent.FLAG_UPDATE_CURRENT);
			
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				Notification.Builder b = new Notification.Builder(context);
				// setDefaults replaces the earlier value, so DEFAULT_LIGHTS, set last, is the one
				// that applies. The lights blink blue for 100 ms on and 500 ms off. The vibration
				// waits 0 ms, vibrates 100, pauses 50, then vibrates 500.
				b.setAutoCancel(true)
						.setDefaults(Notification.DEFAULT_ALL)
						.setWhen(System.currentTimeMillis())
						.setSmallIcon(R.drawable.icon_notification)
						.setContentTitle("snakes.io")
						.setContentText("Come back playing snakes.io!")
						.setDefaults(Notification.DEFAULT_LIGHTS)
						.setContentIntent(contentIntent)
						.setLights(Color.BLUE, 100, 500)
						.setVibrate(new long[] { 0, 100, 50, 500 });

				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				
				// The fixed id 1 makes each new notification replace the one already shown instead
				// of stacking.
				notificationManager.notify(1, b.build());
				
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				NotificationCompat.Builder b = new NotificationCompat.Builder(context);
				b.setAutoCancel(true)
						.setDefaults(Notification.DEFAULT_ALL)
						.setWhen(System.currentTimeMillis())
						.setSmallIcon(R.drawable.icon_notification)
						.setContentTitle("snakes.io")
						.setContentText("Come back playing snakes.io!")
						.setDefaults(Notification.DEFAULT_LIGHTS)
						.setContentIntent(contentIntent)
						.setLights(Color.BLUE, 100, 500)
						.setVibrate(new long[] { 0, 100, 50, 500 });

				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				
				notificationManager.notify(1, b.getNotification());
			}
			
		}catch(Exception e){
			// Any exception ends the broadcast with no notification, and only its message is
			// logged.
			RBUtils.debugLog("AlarmReceiver::onReceive "+e.getMessage());
		}
	}

}
