/*
 * Builds a JSON check report from action, extra, package name, device model and SDK level on a new
 * thread. It hands the report to the listener or, when there is none, sends it as onCheckFinish to
 * the game object named by init, so init must run first.
 */
package com.lk.sdk;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	private static final String TAG = "Utils";
	private static String mMessageObjName = null;

	public interface CheckListener {
		void onFinish(String checkInfo);
	}

	public static void init(String objName) {
		mMessageObjName = objName;
	}

	/**
	 * 在子线程中收集检查信息，交给listener；listener为null时回调游戏对象的onCheckFinish
	 */
	public static void check(final Context context, final int action,
			final String extra, final CheckListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String checkInfo = null;
				try {
					JSONObject info = new JSONObject();
					info.put("action", action);
					info.put("extra", extra);
					info.put("package", context.getPackageName());
					info.put("model", Build.MODEL);
					info.put("sdk", Build.VERSION.SDK_INT);
					checkInfo = info.toString();
				} catch (JSONException e) {
					Log.d(TAG, "check: " + e);
				}
				// Delivery runs on the background thread; if building the JSON failed, checkInfo
				// stays null and null is still delivered.
				if (listener != null) {
					listener.onFinish(checkInfo);
				} else {
					UnityPlayer.UnitySendMessage(mMessageObjName, "onCheckFinish", checkInfo);
				}
			}
		}).start();
	}
}
