/*
 * Stand-in for the channel's pay SDK (a billing service): no sign is legal.
 */
package com.appchina.pay.api.android;

import android.content.Context;

public class PayUtil {
	public static boolean isLegalSign(String signValue, String orderId, Context context) {
		return false;
	}
}
