/*
 * Unity's main activity: it initialises the pay connection at startup with the WARE_SID metadata,
 * then turns the pay screen's result into a success or failure callback on the PlatformState
 * singleton.
 */
package com.lk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.appchina.pay.api.android.PayConnect;
import com.appchina.pay.api.android.PayUtil;
import com.cm.update.UnityPlayerNativeActivity;

public class MainActivity extends UnityPlayerNativeActivity {
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String waresid = PlatformState.getMeteDataByKey(this, "WARE_SID");
		// The first character of the stored value is dropped, so "a100" becomes "100";
		// PlatformState's pay handler trims the same way.
		waresid=waresid.substring(1);
		Log.d(PlatformState.TAG, "waresid="+waresid);
		PayConnect.getInstance(this).init(waresid);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/*
		 * 只处理支付请求的返回，请求码为199
		 */
		if(requestCode == 199){			
			/*
			 *  当resultCode为-1的时候表示处理成功，其他非-1的为失败
			 */
			if(Activity.RESULT_OK == resultCode && data != null){
				String signValue = data.getStringExtra("signvalue");
				Log.d(PlatformState.TAG, "signValue = " + signValue);
				
				if (signValue == null) {
					Log.e(PlatformState.TAG, "signValue is null ");
				}
				
				// The signature is checked against PlatformState.orderid, which the most recent
				// YYHPay call set.
				boolean flag = PayUtil.isLegalSign(signValue, PlatformState.orderid, this);
				
				if (flag) {
					Log.d(PlatformState.TAG, "islegalsign: true");
					PlatformState.getInstance().onPayFinish(PlatformState.PAY_STATUS.SUCCESS);
				} else {
					PlatformState.getInstance().onPayFinish(PlatformState.PAY_STATUS.FAILED);
				}
			} else {
				Log.e("tester", "return Error");
				PlatformState.getInstance().onPayFinish(PlatformState.PAY_STATUS.FAILED);
			}
		}
		
		// super is always called, so results for other request codes still reach the base
		// activity.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
