/*
 * Schedules and cancels local notifications for Unity by setting AlarmManager alarms that fire
 * broadcast PendingIntents aimed at LocalNotificationBroadcastReceiver. Both operations build the
 * PendingIntent through one helper, with notificationId as the request code. Because of this, a
 * cancel matches the alarm that was set with the same ID.
 */
package jp.welnoren.unityplugin.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

import jp.welnoren.Fgo.player.AndroidPlugin;

public class LocalNotificationPlugin {
	private static final String TAG = "LocalNotification";
	
	public static Activity getActivity() {	

        return UnityPlayer.currentActivity;
    }
    
    /**
     * Schedules a one-shot RTC_WAKEUP alarm sec seconds from now. A sec of zero or less gives a
     * past time, which AlarmManager fires right away. Reusing a notificationId replaces the earlier
     * alarm, and FLAG_UPDATE_CURRENT swaps in the new message.
     */
    public static void SetLocalNotification(String message, int sec, int notificationId) {

		Log.v(TAG, "SetLocalNotification");
      
        Activity act = getActivity();
        

        PendingIntent sender = GetPendingIntent(message, notificationId);
        if (sender == null) return;
		
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());           
        // For example, sec = 60 called at 12:00:00 schedules the alarm for 12:01:00.
        calendar.add(Calendar.SECOND, sec);
        
        AlarmManager am = (AlarmManager)act.getSystemService(Context.ALARM_SERVICE);
		
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);	
	}

	
	public static void CancelLocalNotification(int notificationId) {

		Log.v(TAG, "CancelLocalNotification");

        // A null message still matches the scheduled alarm, because PendingIntent matching ignores
        // extras and compares only the target and the request code.
        PendingIntent sender = GetPendingIntent(null, notificationId);
        if (sender == null) return;

        // Any context reaches the same system alarm service, so this uses the activity from
        // AndroidPlugin rather than getActivity.
        AlarmManager am = (AlarmManager)AndroidPlugin.getActivity().getSystemService(Context.ALARM_SERVICE);

        am.cancel(sender);
	}
        
	private static PendingIntent GetPendingIntent(String message, int notificationId) {	

		Activity act = getActivity();
		
	    Intent intent = new Intent(act, LocalNotificationBroadcastReceiver.class);
	    intent.putExtra("notification_id", notificationId);
	    intent.putExtra("alert", message);
		
	    // 通知IDをリクエストコードにして通知ごとに区別する
	    return PendingIntent.getBroadcast(act, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	

}
