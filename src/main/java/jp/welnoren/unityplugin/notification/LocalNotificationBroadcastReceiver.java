/*
 * Receives the broadcasts fired by alarms that LocalNotificationPlugin sets, and posts a
 * notification whose text is the intent's "alert" extra. It loads the Unity player activity class
 * by name and targets it with a reorder-to-front intent. The boot activity from AndroidPlugin is
 * used as that intent's context only while it is alive and booted; otherwise the receiver's
 * context is used. The intent is wrapped in a PendingIntent that opens when the notification is
 * tapped, and the app's own launcher icon serves as the small icon.
 */
package jp.welnoren.unityplugin.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import jp.welnoren.Fgo.player.AndroidPlugin;

//
// ローカル通知を受け取って通知を表示するブロードキャストレシーバー
//
public class LocalNotificationBroadcastReceiver extends BroadcastReceiver {
	
	private static final String TAG = "LocalNotificationBroadcastReceiver";
	protected static LocalNotificationBroadcastReceiver receiver = null;
	
    /**
     * Always returns true; it logs the stored receiver's result code only if one has been set.
     */
    public static boolean GetStatus() {
    	if (receiver != null) Log.i("GcmBroadcastReceiver", "Receiver " + receiver.getResultCode());
        return true;
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {

        // Extract the payload from the message
        Bundle extras = intent.getExtras();
           
        // Read only for logging; the posted notification's ID comes from the clock below.
        int notification_id = extras.getInt("notification_id", 0);
        String message = extras.getString("alert");
        
        Log.i(TAG, "onReceive: [" + notification_id + "] " + message);
        
        // Milliseconds divided by 10, masked to 31 bits so the int is non-negative: 1234567890123
        // ms gives 123456789012, masked to 1050221076. Broadcasts within the same 10 ms get the
        // same ID, and the later notification replaces the earlier one.
        int intId = (int)(System.currentTimeMillis() / 10 & 0x7FFFFFFFL);
        Class<?> clazz = null; 
         
        // If the class cannot be loaded, no notification is posted.
        try {
            clazz = context.getClassLoader()
            		.loadClass("com.unity3d.player.UnityPlayerNativeActivity");
        } catch(ClassNotFoundException e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
            return;
        }

        //  アプリが生きてなかったらnullで帰ってくる
        Activity existingActivity = AndroidPlugin.getBootActivity(); 
        if (existingActivity != null) {
            // アプリが生きててもプラグイン周りを触り終わってなかったらNULLにしておく
        	Log.i(TAG, "UnityPlayer.currentActivity: " + existingActivity.isFinishing() + " " +
        				AndroidPlugin.getIsBoot());
            // An activity that is finishing, or whose plugin setup has not finished, is treated as
            // if the app were not running.
            if (existingActivity.isFinishing() || !AndroidPlugin.getIsBoot()) {
            	existingActivity = null;
            }
        }
        else {
        	Log.i(TAG, "UnityPlayer.currentActivity: null");
        }
         
        // 生きてる時と死んでた時はintentを変える！
        Intent local = null;
        if (existingActivity != null) {
		    local = new Intent(existingActivity, clazz);
        }
        else {
		    local = new Intent(context, clazz);
        }

        // REORDER_TO_FRONT brings an existing instance of the activity forward instead of stacking
        // a new one.
        local.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
        // 生きてる時と死んでた時はpendingIntentを変える！
        PendingIntent pIntent = null;
        if (existingActivity != null) {
    		// Using intId as the request code gives each notification its own PendingIntent;
    		// FLAG_UPDATE_CURRENT only matters when two IDs collide.
    		pIntent = PendingIntent.getActivity(existingActivity, intId, local, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else {
    		pIntent = PendingIntent.getActivity(context, intId, local, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = null;

		try {
			// If the app's own package cannot be looked up, no notification is posted.
			ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
			return;
		}
		
		int smallIconResId = ai.icon;
	        
        NotificationCompat.Builder mBuilder =
       		 new NotificationCompat.Builder(context)
       		 .setSmallIcon(smallIconResId)
       		 .setTicker(message)
       		 .setContentTitle("Local Notification")
       		 .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
       		 .setContentText(message)
       		 .setAutoCancel(true)
	        .setDefaults(Notification.DEFAULT_ALL)
	        .setContentIntent(pIntent)
	        ;

        Log.i(TAG, "notify: [" + intId + "] " + message);
        NotificationManager mNotificationManager =
			        (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

	    mNotificationManager.notify(intId, mBuilder.build());

	}

}
