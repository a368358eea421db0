/*
 * Reads the running activity from UnityPlayer.currentActivity and keeps static boot fields that
 * setIsBoot sets together, so every reader sees one shared state.
 */
package jp.welnoren.Fgo.player;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

//
// ゲームの起動状態を持つ。Unityがプラグイン周りの初期化を終えたらsetIsBootを呼ぶ
//
public class AndroidPlugin {

	// プロセスが新しければ(アラームで起こされた時など)false/nullのまま
	protected static boolean isBoot = false;
	protected static Activity bootActivity = null;

	public static Activity getActivity() {
		return UnityPlayer.currentActivity;
	}

	/**
	 * Called once by a Unity script when its set-up ends: records the boot state and the activity
	 * running then.
	 */
	public static void setIsBoot(boolean boot) {
		isBoot = boot;
		// Passing false clears the activity too, so no stale activity is kept.
		bootActivity = boot ? getActivity() : null;
	}

	public static boolean getIsBoot() {
		return isBoot;
	}

	public static Activity getBootActivity() {
		return bootActivity;
	}
}
