/*
 * Tests the local-notification paths. SetLocalNotification schedules one alarm per id, and the
 * alarm's broadcast makes LocalNotificationBroadcastReceiver post a notification. A GCM RECEIVE
 * intent makes LocalNotificationIntentService post one too. Each test starts unbooted with a fresh
 * Unity activity.
 */
package jp.welnoren.unityplugin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.List;

import jp.welnoren.Fgo.player.AndroidPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

	private Activity activity;
	private AlarmManager alarmManager;
	private NotificationManager notificationManager;

	@Before
	public void setUp() {
		// Boot state is static, so it is cleared first; setIsBoot(false) also drops the boot
		// activity.
		UnityPlayer.currentActivity = null;
		AndroidPlugin.setIsBoot(false);
		// setup() runs onCreate, where the activity makes itself UnityPlayer.currentActivity.
		activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private Notification fireAndGetPosted(String message) {
		// Clearing first means the single notification counted belongs to this call. Each call
		// reuses id 3, which replaces the earlier alarm, so the next scheduled alarm is this one.
		notificationManager.cancelAll();
		LocalNotificationPlugin.SetLocalNotification(message, 60, 3);
		// When its time comes, Android's alarm service (not the activity) sends the alarm's broadcast.
		PendingIntent alarm = shadowOf(alarmManager).peekNextScheduledAlarm().operation;
		RuntimeEnvironment.getApplication().sendBroadcast(shadowOf(alarm).getSavedIntent());
		// Idling runs the receiver, so its notification is posted before the count below.
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> posted = shadowOf(notificationManager).getAllNotifications();
		assertEquals(1, posted.size());
		return posted.get(0);
	}

	@Test
	public void setSchedulesOneAlarmPerIdWithTheNewestMessage() {
		LocalNotificationPlugin.SetLocalNotification("first", 60, 7);
		long before = System.currentTimeMillis();
		// Id 7 is used again: the test expects one alarm, not two, timed from the second call and
		// carrying its message.
		LocalNotificationPlugin.SetLocalNotification("second", 90, 7);
		long after = System.currentTimeMillis();

		List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
		assertEquals(1, alarms.size());
		assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).getType());
		long triggerAt = alarms.get(0).getTriggerAtMs();
		// The trigger time is bounded by the clock reads around the call: if before is 1000 ms,
		// triggerAt must be at least 91000 ms.
		assertTrue(before + 90_000 <= triggerAt && triggerAt <= after + 90_000);
		assertEquals("second", shadowOf(alarms.get(0).operation).getSavedIntent().getStringExtra("alert"));
	}

	@Test
	public void cancelRemovesOnlyThatIdsAlarm() {
		LocalNotificationPlugin.SetLocalNotification("a", 60, 1);
		LocalNotificationPlugin.SetLocalNotification("b", 60, 2);
		LocalNotificationPlugin.CancelLocalNotification(2);

		List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
		assertEquals(1, alarms.size());
		// getIntExtra defaults to 0, so a missing extra also fails here.
		assertEquals(1, shadowOf(alarms.get(0).operation).getSavedIntent().getIntExtra("notification_id", 0));
	}

	@Test
	public void firedAlarmPostsNotificationThatOpensUnity() {
		Notification notification = fireAndGetPosted("Stamina is full");

		// This title marks the alarm path; the pushed path uses GCM Notification instead.
		assertEquals("Local Notification", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Stamina is full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(UnityPlayerNativeActivity.class.getName(), tap.getComponent().getClassName());
		assertTrue(LocalNotificationBroadcastReceiver.GetStatus());
	}

	@Test
	public void tapUsesRunningActivityOnlyAfterBootAndWhileNotFinishing() {
		// Before boot, the tap's PendingIntent is expected to come from a context other than the
		// activity.
		assertNull(AndroidPlugin.getBootActivity());
		assertNotSame(activity, shadowOf(fireAndGetPosted("before boot").contentIntent).getSavedContext());

		AndroidPlugin.setIsBoot(true);
		assertTrue(AndroidPlugin.getIsBoot());
		assertSame(activity, AndroidPlugin.getBootActivity());
		assertSame(activity, shadowOf(fireAndGetPosted("booted").contentIntent).getSavedContext());

		// Once finishing, the activity is expected to be passed over again, though it is still
		// recorded as the boot activity.
		activity.finish();
		assertNotSame(activity, shadowOf(fireAndGetPosted("finishing").contentIntent).getSavedContext());
	}

	@Test
	public void pushedMessageIsPostedAndEmptyExtrasSkipped() {
		// The intent names only the action and the package, so this checks that the manifest maps
		// RECEIVE to this service.
		Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(activity.getPackageName());
		assertEquals(LocalNotificationIntentService.class.getName(),
				activity.getPackageManager().resolveService(receive, 0).serviceInfo.name);
		LocalNotificationIntentService service =
				Robolectric.buildIntentService(LocalNotificationIntentService.class).create().get();

		// onHandleIntent is called directly on the test thread, so no wait is needed; an intent
		// with empty extras is expected to post nothing.
		service.onHandleIntent(new Intent(receive).putExtras(new Bundle()));
		assertEquals(0, shadowOf(notificationManager).size());

		service.onHandleIntent(new Intent(receive).putExtra("alert", "Event started"));
		List<Notification> posted = shadowOf(notificationManager).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("GCM Notification", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Event started", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
