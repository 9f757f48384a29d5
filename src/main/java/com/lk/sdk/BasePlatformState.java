/*
 * Forwards platform events to a Unity game object: each on* callback calls UnitySendMessage with
 * its own name as the method and an empty argument, or, for payment, the status name SUCCESS or
 * FAILED. The target is whatever setMessageObjName last stored, which is null before the first
 * call. A static helper reads one string from the application's meta-data.
 */
package com.lk.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * 平台状态基类，把平台事件回调给unity游戏对象
 */
public abstract class BasePlatformState {
	private static final String TAG = "BasePlatformState";

	public enum PAY_STATUS {
		SUCCESS, FAILED
	}

	private String mMessageObjName = null;

	public void setMessageObjName(String objName) {
		mMessageObjName = objName;
	}

	private void sendMessage(String method, String message) {
		UnityPlayer.UnitySendMessage(mMessageObjName, method, message);
	}

	public void onInitFinish() {
		sendMessage("onInitFinish", "");
	}

	public void onLoginCancel() {
		sendMessage("onLoginCancel", "");
	}

	public void onLogoutFinish() {
		sendMessage("onLogoutFinish", "");
	}

	public void onUserCenter() {
		sendMessage("onUserCenter", "");
	}

	public void onLeavePlatform() {
		sendMessage("onLeavePlatform", "");
	}

	public void onPayFinish(PAY_STATUS status) {
		sendMessage("onPayFinish", status.name());
	}

	/**
	 * 读取application的meta-data，读不到时返回null
	 */
	public static String getMeteDataByKey(Context context, String key) {
		// A null metaData bundle throws NullPointerException, which is caught below, so both
		// missing meta-data and a missing key give null.
		try {
			return context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA).metaData
					.getString(key);
		} catch (Exception e) {
			Log.d(TAG, "getMeteDataByKey(" + key + "): " + e);
			return null;
		}
	}
}
