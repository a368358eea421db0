/*
 * The dialog is chosen by which constructor built the task: a null message means the Play Services
 * error dialog. doInBackground does nothing, so execute only defers the showing to onPostExecute
 * on the main thread.
 */
package jp.welnoren.unityplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;

import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Shows a Play Services dialog on the UI thread: Play Services' own error dialog for a result
 * code, or an alert with a message and an OK button.
 */
public class AlertDialogTask extends AsyncTask<String, Void, Void> {

	private final Activity activity;
	private final String message;
	private final int resultCode;
	private final int requestCode;

	public AlertDialogTask(Activity activity, int resultCode, int requestCode) {
		this.activity = activity;
		// Because null marks this form, passing a null message to the other constructor also takes
		// the error-dialog path, with code 0.
		this.message = null;
		this.resultCode = resultCode;
		this.requestCode = requestCode;
	}

	public AlertDialogTask(Activity activity, String message) {
		this.activity = activity;
		this.message = message;
		this.resultCode = 0;
		this.requestCode = 0;
	}

	@Override
	protected Void doInBackground(String... params) {
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (message == null) {
			GooglePlayServicesUtil.getErrorDialog(resultCode, activity, requestCode).show();
		}
		else {
			// The OK button has a null listener, so tapping it only dismisses the alert.
			new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton("OK", null)
				.show();
		}
	}
}
