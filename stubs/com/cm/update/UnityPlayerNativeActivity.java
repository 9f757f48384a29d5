/*
 * Stand-in for the Unity activity that MainActivity extends (Unity supplies
 * the real one): it makes itself UnityPlayer.currentActivity, as Unity does.
 */
package com.cm.update;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerNativeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
