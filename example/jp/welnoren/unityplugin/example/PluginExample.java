/*
 * Runs the plug-in end to end on Robolectric's emulated Android, with its inputs taken from system
 * properties. It boots the Unity activity, schedules two local notifications and cancels one,
 * moves the clock, broadcasts each due alarm and prints what was posted. It then checks Play
 * Services, registers with GCM by polling the busy flag, and hands a pushed message to the service
 * the manifest resolves. The steps share static state, so their order matters.
 */
package jp.welnoren.unityplugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ShadowGooglePlayServicesUtil;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.time.Duration;
import java.util.List;

import jp.welnoren.Fgo.player.AndroidPlugin;
import jp.welnoren.unityplugin.NetworkServicePlugin;
import jp.welnoren.unityplugin.notification.LocalNotificationBroadcastReceiver;
import jp.welnoren.unityplugin.notification.LocalNotificationIntentService;
import jp.welnoren.unityplugin.notification.LocalNotificationPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Does Unity's part under Robolectric, Android's host here: the calls a Unity script makes, and
 * what Android does with the alarms and GCM's delivery. Prints one line per result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGooglePlayServicesUtil.class)
public class PluginExample {

	@Test
	public void run() throws Exception {
		String message = System.getProperty("message");
		// Integer.getInteger gives null for a missing or non-numeric property, and unboxing null
		// into an int throws NullPointerException, so sec, notificationId and playServicesResult
		// must all be set.
		int sec = Integer.getInteger("sec");
		int id = Integer.getInteger("notificationId");
		String senderId = System.getProperty("senderId");
		ShadowGooglePlayServicesUtil.deviceResult = Integer.getInteger("playServicesResult");
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// Unity starts its activity; the game's script ends its set-up with the boot call.
		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		// This call comes after the activity is created, which sets UnityPlayer.currentActivity;
		// called earlier, it would record whatever that field held as the boot activity.
		AndroidPlugin.setIsBoot(true);
		System.out.println("boot: " + AndroidPlugin.getIsBoot() + " activity " + AndroidPlugin.getBootActivity());

		// Two ids are set and the second is cancelled: with notificationId 5, alarms 5 and 6 are
		// set and only 5 should fire.
		LocalNotificationPlugin.SetLocalNotification(message, sec, id);
		LocalNotificationPlugin.SetLocalNotification(message, sec, id + 1);
		LocalNotificationPlugin.CancelLocalNotification(id + 1);

		// The clock passes the seconds; Android's alarm service sends each alarm then due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec + 1));
		// An alarm is due if it triggers within sec + 1 seconds: with sec 10, that is now plus
		// 11000 ms. The long literal keeps the product from overflowing an int.
		long due = System.currentTimeMillis() + (sec + 1) * 1000L;
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The shadow alarm manager only records alarms, so each due one's saved intent is
		// broadcast here in the alarm service's place.
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			if (alarm.getTriggerAtMs() <= due) {
				Intent fired = shadowOf(alarm.operation).getSavedIntent();
				System.out.println("alarm fired: id " + fired.getIntExtra("notification_id", 0));
				app.sendBroadcast(fired);
			}
		}
		// This runs the queued broadcast receivers before the notifications are read.
		shadowOf(Looper.getMainLooper()).idle();
		printNotifications(nm);

		boolean available = NetworkServicePlugin.CheckServices();
		System.out.println("CheckServices: " + available);
		if (!available) {
			AlertDialog dialog = awaitDialog();
			System.out.println("dialog: " + (dialog == null ? "none" : shadowOf(dialog).getMessage()));
		}

		System.out.println("EntryRegister(" + senderId + "): " + NetworkServicePlugin.EntryRegister(senderId));
		// Registration finishes later. The loop allows up to 500 waits of 10 ms, then prints the
		// id whether or not the task has finished.
		for (int i = 0; i < 500 && NetworkServicePlugin.IsRegisterTaskBusy(); i++) {
			Thread.sleep(10);
		}
		System.out.println("GetRegisterId: \"" + NetworkServicePlugin.GetRegisterId() + "\"");

		// GCM's delivery hands the pushed message to the service that the manifest names.
		nm.cancelAll();
		Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.setPackage(app.getPackageName()).putExtra("alert", message);
		// resolveService returns null when no service matches, which makes this line throw.
		System.out.println("RECEIVE goes to: " + app.getPackageManager().resolveService(receive, 0).serviceInfo.name);
		Robolectric.buildIntentService(LocalNotificationIntentService.class, receive).create().startCommand(0, 1);
		// Waits up to 1000 × 10 ms for a post; after the cancelAll above, any notification counted
		// is the pushed one.
		for (int i = 0; i < 1000 && shadowOf(nm).size() == 0; i++) {
			Thread.sleep(10);
		}
		printNotifications(nm);

		System.out.println("GetStatus: " + LocalNotificationBroadcastReceiver.GetStatus());
	}

	private static void printNotifications(NotificationManager nm) {
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		if (posted.isEmpty()) {
			System.out.println("notification: none");
		}
		for (Notification n : posted) {
			// Every posted notification must carry a content intent with an explicit component, or
			// this line throws NullPointerException.
			Intent tap = shadowOf(n.contentIntent).getSavedIntent();
			System.out.println("notification: \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\", tap opens "
					+ tap.getComponent().getClassName() + " from "
					+ shadowOf(n.contentIntent).getSavedContext().getClass().getSimpleName());
		}
	}

	// The dialog task shows its dialog on the main looper once its background part ends.
	private static AlertDialog awaitDialog() throws InterruptedException {
		// Each pass sleeps 10 ms, then drains the main looper so a posted onPostExecute can show
		// its dialog; after 500 passes it returns null.
		for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
