/*
 * Binds BasePluginInterface to PlatformState and forwards each platform call to the PlatformState
 * singleton, which reports back to the game.
 */
package com.lk.sdk;

import android.util.Log;

/**
 * 接入渠道SDK插件接口实现
 * 
 * 注意：onInit(String configInfo)方法须在渠道初始化完成之后调用PlatformState.onInitFinish()
 * 
 */
public class PluginInterface extends BasePluginInterface<PlatformState> {
	
	
	/**
	 * Init finish is reported at once, as the class note requires; this runs after the
	 * first-launch report has been started.
	 */
	protected void onInit(String configInfo) {
		PlatformState.getInstance().onInitFinish();
	}

	public void deinit() {
		PlatformState.getInstance().onLeavePlatform();
	}

	/**
	 * No login screen is shown; login always reports a cancel.
	 */
	public void login(String configInfo) {
		PlatformState.getInstance().onLoginCancel();
	}

	public void logout(String configInfo) {
		PlatformState.getInstance().onLogoutFinish();
	}

	public void userCenter(String configInfo) {
		PlatformState.getInstance().onUserCenter();
	}

	/* orderId是游戏侧的订单号 */
	public void pay(String orderId, String amount, String customInfo,
			String productName, String productDesc, String productId,
			String rate, String notifyURL, String obligate) {
		Log.d(PlatformState.TAG, "orderId="+orderId);
		Log.d(PlatformState.TAG, "amount="+amount);
		Log.d(PlatformState.TAG, "notifyURL="+notifyURL);
		Log.d(PlatformState.TAG, "customInfo="+customInfo);
		// notifyURL goes first because YYHPay puts the URL before the order fields.
		PlatformState.getInstance().YYHPay(notifyURL, orderId, amount,
				customInfo);
	}

}
