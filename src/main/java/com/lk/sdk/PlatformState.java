/*
 * Runs the channel payment flow through a singleton whose state is all static: the activity
 * captured at class load, the last order id and the main-thread handler. YYHPay records the order
 * id and packs the pay arguments into a Bundle. prePayRequest turns them into a Base64 JSON
 * record, and exePostData posts it on a background thread. Only a reply of exactly "1" forwards
 * the Bundle to mHandler. mHandler builds the PayRequest from manifest metadata and starts
 * PayProxyActivity with request code 199, which MainActivity's onActivityResult handles.
 */
package com.lk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.appchina.pay.api.android.PayProxyActivity;
import com.appchina.pay.api.android.PayRequest;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformState extends BasePlatformState {
	/**
	 * This is captured once when the class loads, so a later change of UnityPlayer.currentActivity
	 * is not seen here.
	 */
	private static Activity mActivity = UnityPlayer.currentActivity;
	private static PlatformState _instance = null;
	public static final String TAG = "LK_Platform";

	// 预支付请求的URL
	private static final String PRE_PAY_URL = "http://api.sdk-host.example/mps/yingyonghui/client.php";

	/**
	 * The instance is created on first call; BasePluginInterface.setMessageObjName also reaches
	 * this method by reflection.
	 */
	public static PlatformState getInstance() {
		if (_instance == null) {
			_instance = new PlatformState();
		}
		return _instance;
	}

	public void YYHPay(String notifyUrl, String orderId, String amount,
			String customInfo) {
		// MainActivity verifies the pay signature against this static order id.
		orderid = orderId;
		Bundle bundle = new Bundle();
		bundle.putString("notifyUrl", notifyUrl);
		bundle.putString("orderId", orderId);
		bundle.putString("amount", amount);
		bundle.putString("customInfo", customInfo);
		// 统计预支付，meta-data的PrePayUrl优先
		String prePayUrl = getMeteDataByKey(mActivity, "PrePayUrl");
		// A PrePayUrl metadata value overrides the built-in address. prePayRequest's notifyUrl
		// parameter therefore receives the pre-pay address, while the game's notify URL stays in
		// the Bundle.
		prePayRequest(prePayUrl != null ? prePayUrl : PRE_PAY_URL, bundle);
	}

	public void prePayRequest(String notifyUrl, Bundle bundle) {
		try {
			// 获取uid
			String customInfo = bundle.getString("customInfo");
			// customInfo needs at least three colon-separated fields. For "r1:s2:u3", userName
			// becomes "u3" and requestId becomes "r1:android".
			String uid = customInfo.split(":")[2];
			Log.d(TAG, "---prePay  uid=" + uid);
			JSONObject data = new JSONObject();
			data.put("userName", uid);
			data.put("orderidClient", bundle.get("orderId"));
			data.put("requestId", customInfo.split(":")[0] + ":android");
			// Base64编码
			String dataString = Base64.encodeToString(data.toString()
					.getBytes("utf-8"), Base64.DEFAULT);
			// 向服务器发送信息
			exePostData(notifyUrl, dataString, bundle);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	// 向服务器发送信息
	private void exePostData(final String notifyUrl, final String data,
			final Bundle bundle) {
		// The network call runs off the main thread, and the pay screen is started back on it
		// through mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpPost httpRequest = new HttpPost(notifyUrl);

				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("data", data));

				try {
					httpRequest.setEntity(new UrlEncodedFormEntity(params,
							"UTF-8"));
					HttpResponse httpResponse = new DefaultHttpClient()
							.execute(httpRequest);

					Log.d(TAG, "==="
							+ httpResponse.getStatusLine().getStatusCode());
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String result = EntityUtils.toString(httpResponse
								.getEntity());
						Log.d(TAG, "result=" + result);

						// Only the exact body "1" continues the payment. Any other body, a status
						// other than 200 or an exception only logs, so no pay screen opens and the
						// game gets no pay callback.
						if (result.equals("1")) {// 成功
							Message msg = mHandler.obtainMessage();
							msg.setData(bundle);
							mHandler.sendMessage(msg);
						} else { // 失败
							Log.d(TAG, "prePayReqeust fail !");
						}
					}
				} catch (Exception e) {
					Log.d(TAG, e.toString());
				}
			}
		}).start();
	}

	static public String orderid;

	/**
	 * Binding the handler to the main looper makes handleMessage run on the UI thread, whichever
	 * thread sends the message.
	 */
	static Handler mHandler = new Handler(Looper.getMainLooper()) {

		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String notifyUrl = bundle.getString("notifyUrl");
			String orderId = bundle.getString("orderId");
			String amount = bundle.getString("amount");

			String appkey = getMeteDataByKey(mActivity, "AppKey");
			String appmodkey = getMeteDataByKey(mActivity, "AppModKey");
			String appresppkey = getMeteDataByKey(mActivity, "AppResppKey");
			String waresid = getMeteDataByKey(mActivity, "WARE_SID");
			waresid = waresid.substring(1);
			String chargePoint = getMeteDataByKey(mActivity, "ChargePoint");
			Log.d(TAG, "waresid="
					+ waresid + "    chargePoint=" + chargePoint);
			/*
			 * orderId是游戏侧的订单号，amount乘以100后作为price传入
			 */
			PayRequest payRequest = new PayRequest(mActivity);
			payRequest.addParam("appkey", appkey);
			payRequest.addParam("appmodkey", appmodkey);
			payRequest.addParam("appresppkey", appmodkey);
			payRequest.addParam("appresppkey", appresppkey);
			payRequest.addParam("waresid", waresid);
			payRequest.addParam("ChargePoint", chargePoint);
			payRequest.addParam("notifyurl", notifyUrl);
			payRequest.addParam("Quantity", 1);
			payRequest.addParam("exOrderNo", orderId);
			// amount must be an integer string. For example, "6" gives a price of 600; "6.5"
			// throws NumberFormatException.
			int price = Integer.valueOf(amount).intValue();
			payRequest.addParam("price", price * 100);
			payRequest.addParam("keyFlag", 1);

			Intent payIntent = new Intent(mActivity, PayProxyActivity.class);
			payIntent.putExtra("pay_url", payRequest.toString());
			// Request code 199 is the value MainActivity checks when the pay result returns.
			mActivity.startActivityForResult(payIntent, 199);
		}
	};
}
