// Stand-in for Unity's game activity: a plain Activity that becomes UnityPlayer.currentActivity
// when it is created, as Unity's does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No UnityPlayer view or engine is created here, unlike Unity's activity.
		UnityPlayer.currentActivity = this;
	}
}
