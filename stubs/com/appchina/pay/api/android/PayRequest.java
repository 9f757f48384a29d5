/*
 * Stand-in for the channel's pay SDK: a pay request's params, given out by
 * toString() as key=value pairs joined by &, in the order added.
 */
package com.appchina.pay.api.android;

import android.app.Activity;

public class PayRequest {
	private final StringBuilder params = new StringBuilder();

	public PayRequest(Activity activity) {
	}

	public void addParam(String key, String value) {
		if (params.length() > 0) {
			params.append('&');
		}
		params.append(key).append('=').append(value);
	}

	public void addParam(String key, int value) {
		addParam(key, String.valueOf(value));
	}

	@Override
	public String toString() {
		return params.toString();
	}
}
