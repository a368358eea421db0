/*
 * IntentService that turns each incoming intent carrying extras into a notification whose text is
 * its "alert" extra. It builds the notification the same way the broadcast receiver does: a
 * clock-based ID, the Unity player activity class loaded by name, and the app icon.
 * UnityPlayer.currentActivity is used as the intent's context only while it is not finishing and
 * AndroidPlugin reports that booting is done. After each notification the worker thread sleeps
 * five seconds, so queued intents are shown at least that far apart.
 */
package jp.welnoren.unityplugin.notification;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.welnoren.Fgo.player.AndroidPlugin;

//
// Intentを受けて通知を表示するサービス
//
public class LocalNotificationIntentService extends IntentService {

	private static final String TAG = "GcmIntentService";
	public static final int NOTIFICATION_ID = 1;
	
	/**
	 * A public no-argument constructor lets the system create the service; the superclass uses the
	 * name for its worker thread.
	 */
	public LocalNotificationIntentService() {
		super(LocalNotificationIntentService.class.getName());
	}
	
	public LocalNotificationIntentService(String name) {
		super(name);
	}
	
    /**
     * Runs on the IntentService worker thread, one intent at a time. Intents with no extras or an
     * empty extras bundle are skipped.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null && !extras.isEmpty()) {  // 空のIntentは飛ばす
            Log.i(TAG, "Received: " + extras.toString());
            
            try {
                sendNotification(intent);
                // Blocks this service's single worker for five seconds, which also guarantees that
                // consecutive clock-based IDs differ.
                Thread.sleep(5000);
        	}
     		catch(Exception e) {
     			Log.d(TAG, String.valueOf(e.getMessage()));
        	}
        }
    }

    // Put the message into a notification and post it.
    private void sendNotification(Intent src) {
        Bundle extras = src.getExtras();
        // Null if the intent has no "alert" extra; the null is passed on as the notification text.
        String msg = extras.getString("alert");
        
        this.sendNotification(src, msg);
    }
    
    private void sendNotification(Intent src, String msg) {
        
		Log.i(TAG, "SendNotification: " + src.toString() + " " + msg);

        // Centiseconds since the epoch masked to 31 bits, for example 1234567890123 ms gives
        // 1050221076; the same value is the PendingIntent request code.
        int intId = (int)(System.currentTimeMillis() / 10 & 0x7FFFFFFFL);
        Class<?> clazz = null;
         
        try {
            clazz = this.getClassLoader()
            		.loadClass("com.unity3d.player.UnityPlayerNativeActivity");
        } catch(ClassNotFoundException e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
            return;
        }
         
        // Reads Unity's current activity directly, whereas the broadcast receiver asks
        // AndroidPlugin for its boot activity.
        Activity existingActivity = UnityPlayer.currentActivity;
        if (existingActivity != null) {
            	
            // 終了中、または起動処理が終わっていなければ使わない
            if (existingActivity.isFinishing() || !AndroidPlugin.getIsBoot()) {
            	existingActivity = null;
            }
         }
		
        // 生きている時と死んでいた時でintentを変える
        Intent intent = null;
        if (existingActivity != null) {
		     intent = new Intent(existingActivity, clazz);		
        }
        else {
		     intent = new Intent(this, clazz);
        }

		// Brings an existing activity instance to the front instead of creating a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
        // 生きている時と死んでいた時でpendingIntentを変える
        PendingIntent pIntent = null;
        if (existingActivity != null) {
    		pIntent = PendingIntent.getActivity(existingActivity, intId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else {
        		pIntent = PendingIntent.getActivity(this, intId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
	
        PackageManager pm = this.getPackageManager();
        ApplicationInfo ai = null;

		try {
			ai = pm.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		
		int smallIconResId = ai.icon;
	
        // Errors from building or posting the notification are logged and swallowed so that the
        // service keeps running.
        try {
	        NotificationCompat.Builder mBuilder =
	       		 new NotificationCompat.Builder(this)
				.setSmallIcon(smallIconResId)
				.setContentTitle("GCM Notification")
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentIntent(pIntent)
	        ;
	        NotificationManager mNotificationManager =
	        (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

	        mNotificationManager.notify(intId, mBuilder.build());
        }
		catch(Exception e) {
         Log.d(TAG, String.valueOf(e.getMessage()));
     } 
	}
}
