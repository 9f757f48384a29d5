/*
 * Stand-in for the channel's pay SDK (a billing service, supplied by the
 * channel): init only logs the ware id it gets.
 */
package com.appchina.pay.api.android;

import android.content.Context;
import android.util.Log;

public class PayConnect {
	private static PayConnect instance;

	public static synchronized PayConnect getInstance(Context context) {
		if (instance == null) {
			instance = new PayConnect();
		}
		return instance;
	}

	public void init(String waresid) {
		Log.i("PayConnect", "init waresid=" + waresid);
	}
}
