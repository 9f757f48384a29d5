/*
 * Stand-in for the channel's pay UI (a billing service): it logs the pay_url
 * it is given and answers unpaid, finishing with RESULT_CANCELED.
 */
package com.appchina.pay.api.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class PayProxyActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("PayProxyActivity", "pay_url=" + getIntent().getStringExtra("pay_url"));
		setResult(RESULT_CANCELED);
		finish();
	}
}
