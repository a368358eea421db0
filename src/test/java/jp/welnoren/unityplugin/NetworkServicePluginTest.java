/*
 * Tests NetworkServicePlugin's Play Services check and its GCM registration, using the shadowed
 * Play Services result and the GoogleCloudMessaging class shown here. Each test sets the result
 * code and boots the Unity activity when it needs one. It then waits on the dialog task or the
 * busy flag, because both finish after the call returns.
 */
package jp.welnoren.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.ShadowGooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGooglePlayServicesUtil.class)
public class NetworkServicePluginTest {

	@Before
	public void setUp() {
		// The plug-in keeps its state in static fields, so these and the shadow's code are reset
		// so that every test starts from the same state.
		NetworkServicePlugin.mainActivity = null;
		NetworkServicePlugin.mainContext = null;
		NetworkServicePlugin.gcm = null;
		NetworkServicePlugin.regid = "";
		NetworkServicePlugin.registerTask = null;
		NetworkServicePlugin.isRegisterTaskBusy = false;
		UnityPlayer.currentActivity = null;
		ShadowGooglePlayServicesUtil.deviceResult = ConnectionResult.SUCCESS;
	}

	private static void startUnity() {
		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
	}

	// The dialog task ends on a background thread, then shows its dialog on the main looper.
	private static AlertDialog awaitDialog() throws InterruptedException {
		for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String awaitRegistration() throws InterruptedException {
		// Polls for about five seconds, then fails if the task is still busy, so a stuck
		// registration cannot pass with a stale id.
		for (int i = 0; i < 500 && NetworkServicePlugin.IsRegisterTaskBusy(); i++) {
			Thread.sleep(10);
		}
		assertFalse(NetworkServicePlugin.IsRegisterTaskBusy());
		return NetworkServicePlugin.GetRegisterId();
	}

	@Test
	public void checkServicesNeedsAnActivityAndPlayServices() {
		// While UnityPlayer.currentActivity is still null, the check is expected to fail.
		assertFalse(NetworkServicePlugin.CheckServices());
		startUnity();
		assertTrue(NetworkServicePlugin.CheckServices());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void recoverableResultShowsPlayServicesDialog() throws Exception {
		startUnity();
		ShadowGooglePlayServicesUtil.deviceResult = ConnectionResult.SERVICE_MISSING;
		assertFalse(NetworkServicePlugin.CheckServices());
		// SERVICE_MISSING is 1, so this message shows that the code reached getErrorDialog.
		assertEquals("Google Play Services error 1", shadowOf(awaitDialog()).getMessage().toString());
	}

	@Test
	public void unrecoverableResultShowsNotAvailableAlert() throws Exception {
		startUnity();
		ShadowGooglePlayServicesUtil.deviceResult = ConnectionResult.DEVELOPER_ERROR;
		assertFalse(NetworkServicePlugin.CheckServices());
		AlertDialog alert = awaitDialog();
		// DEVELOPER_ERROR is expected to show the plain alert instead, with an OK button.
		assertEquals("Google Play Services is not available.", shadowOf(alert).getMessage().toString());
		assertEquals("OK", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void registrationNeedsCheckServicesAndKeepsTheLastGoodId() throws Exception {
		startUnity();
		// Registration is refused until a CheckServices call has succeeded.
		assertFalse(NetworkServicePlugin.EntryRegister("123456789012"));
		assertTrue(NetworkServicePlugin.CheckServices());

		assertTrue(NetworkServicePlugin.EntryRegister("123456789012"));
		String id = awaitRegistration();
		assertFalse(id.isEmpty());

		// An empty sender makes GoogleCloudMessaging.register throw, yet the call is accepted and
		// the earlier id is kept.
		assertTrue(NetworkServicePlugin.EntryRegister(""));
		assertEquals(id, awaitRegistration());
	}
}
