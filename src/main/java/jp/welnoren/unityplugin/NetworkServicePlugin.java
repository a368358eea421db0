/*
 * Static bridge, called from Unity, that checks for Google Play Services and registers the device
 * with GCM on a background task. CheckServices caches the Unity activity and its application
 * context on its first successful call, shows a resolution dialog when the service error is
 * recoverable, and creates the shared GoogleCloudMessaging instance. EntryRegister starts an
 * AsyncTask that stores the registration ID in regid and clears the busy flag. Unity then polls
 * IsRegisterTaskBusy and reads GetRegisterId. All state is static, so every caller shares the same
 * activity, client and ID.
 */
package jp.welnoren.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class NetworkServicePlugin {
	private static final String TAG = "NetworkServicePlugin";

	/**
	 * Set only while null, so later calls keep the first activity found even if Unity's current
	 * activity changes.
	 */
	protected static Activity mainActivity;
	protected static Context  mainContext;
	/**
	 * Kept in a static field so the Runnable posted to the UI thread can read the result of the
	 * latest check.
	 */
	protected static int      gpsResultCode;

	// Google Play Servicesのエラー解決に指定するリクエストコード
	protected final static int  PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	// GoogleCloudMessagingクラスのインスタンス
	protected static GoogleCloudMessaging gcm;

	// 取得したレジストレーションID
	protected static volatile String regid = "";

	/**
	 * The most recently started registration task; a finished task uses this to tell whether it is
	 * still the latest.
	 */
	protected static volatile AsyncTask<Void, Void, Void> registerTask;
	/**
	 * Volatile because it is set on the calling thread and cleared on the AsyncTask worker thread.
	 */
	protected static volatile boolean isRegisterTaskBusy;

    public static Activity GetActivity() {
        return UnityPlayer.currentActivity;
    }

    public static boolean CheckServices() {
    	if (mainActivity == null) {
    		mainActivity = GetActivity();
    		if (mainActivity == null) {
        		Log.i(TAG, "isGooglePlayServicesAvailable no activity");
        		return false;
    		}
    		mainContext = mainActivity.getApplicationContext();
    	}
    	
        Log.i(TAG, "isGooglePlayServicesAvailable start ");
        gpsResultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mainContext);
        Log.i(TAG, "isGooglePlayServicesAvailable result [" + gpsResultCode +"]");
        // Any result other than SUCCESS returns false, even after a dialog is shown, so the caller
        // must check again once the user has dealt with it.
        if (gpsResultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(gpsResultCode)) {
            	Log.i(TAG, "Playサービスをインストールする必要があります");
            	try {
	            	// The dialog must be built on the UI thread, so it is posted there rather than
	            	// run on Unity's calling thread.
	            	mainActivity.runOnUiThread(new Runnable() {
	            		@Override
	            		public void run() {
	            			new AlertDialogTask(mainActivity, gpsResultCode, PLAY_SERVICES_RESOLUTION_REQUEST).execute("Test"); 
	            			Log.i(TAG, "create task");
	            		}
	            	});
            	}
            	catch(Exception e) {
            		Log.i(TAG,String.valueOf(e.getMessage()));
            	}
                
            } else {
                Log.i(TAG, "Playサービスがサポートされていない端末です");
                new AlertDialogTask(mainActivity, "Google Play Services is not available.").execute("Test"); 
            }
        	return false;
        }
        else {
            // The GCM client is created once and reused by later registrations.
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(mainContext);
            }
        }
        
        return true;
    }

    /**
     * Returns true once the task is started, not when registration ends. Callers poll
     * IsRegisterTaskBusy, then read GetRegisterId. mainActivity must already be set by an earlier
     * CheckServices call, or this returns false. Only the latest task clears the busy flag.
     */
    public static synchronized boolean EntryRegister(final String senderId) {

    	Log.d("EntryRegister Native  ", senderId);
    	// Cleared first so that every early return below leaves the flag false.
    	isRegisterTaskBusy = false;
    	
        // アクティブでなければエラー
        if (mainActivity == null) {
        	Log.i("" , "activity null error");
        	return false;
        }

        // Google Play Servicesが使えなければエラー
        if (!CheckServices()) {
            //エラーメッセージ表示
        	Log.i("", "Google Play Services APKが見つかりません");
        	return false;
        }
        
		registerTask = new AsyncTask<Void, Void, Void>() {

	        @Override
	        protected Void doInBackground(Void ... params) {

	            if (gcm == null) {
	                gcm = GoogleCloudMessaging.getInstance(mainContext);
	            }
	            try {	            	
	                // On IOException regid keeps whatever value it had before, which is the
	                // initial value if no registration has succeeded yet.
	                regid = gcm.register(senderId);
	            }
	            catch (IOException e) {	            	
	                e.printStackTrace();
	            }
	            
	            Log.i(TAG, "送信対象のレジストレーションID: " + regid);
	            // Holds the same lock as EntryRegister, so a newer task cannot be assigned between
	            // the check and the clear; an older task leaves the flag to the newer one.
	            synchronized (NetworkServicePlugin.class) {
	            	if (registerTask == this) {
	            		isRegisterTaskBusy = false;
	            	}
	            }
	            return null;
	        }
	        
	        @Override
	        protected void onPostExecute(Void param) {
	        	synchronized (NetworkServicePlugin.class) {
	        		// Drops the reference only if no newer task has replaced this one.
	        		if (registerTask == this) {
	        			registerTask = null;
	        		}
	        	}
	        }
	    };
	    
	    // Set before execute so that a poll made right after this method returns already sees
	    // true.
	    isRegisterTaskBusy = true;
	    registerTask.execute(null,null,null);

        return true;
    }

    public static boolean IsRegisterTaskBusy() {
    	return isRegisterTaskBusy;
    }

    public static String GetRegisterId() {
    	return regid;
    }

    
}
