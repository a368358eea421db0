// Stand-in for the device's Google Play Services app, which Robolectric's device lacks: a
// Robolectric shadow of GooglePlayServicesUtil answering the ConnectionResult code set for the
// device, and a plain error dialog naming the code (the library's own needs its resources).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtil.class)
public class ShadowGooglePlayServicesUtil {
	public static int deviceResult = ConnectionResult.SUCCESS;

	@Implementation
	public static int isGooglePlayServicesAvailable(Context context) {
		return deviceResult;
	}

	@Implementation
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		// This always gives a dialog, unlike the library, which returns null for a code it cannot
		// resolve.
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play Services error " + errorCode)
				.create();
	}
}
