/*
 * Stand-in for the Unity engine's UnityPlayer (Unity supplies the real one):
 * only the members the plug-in uses. UnitySendMessage logs each call under
 * the tag "Unity" so that what reaches the game object can be seen.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String obj, String method, String message) {
		// Only logs; Unity calls the game object's method.
		Log.i("Unity", obj + "." + method + "(" + message + ")");
	}
}
