/*
 * Runnable example that plays the Unity side against the local SdkServer. It calls init, check,
 * login, userCenter, pay, logout and deinit in the order a game would, then hands the pay UI's
 * result back to MainActivity. It makes no assertions, so what it shows is in the logged
 * game-object messages and server traffic.
 */
package com.lk.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appchina.pay.api.android.PayProxyActivity;
import com.lk.sdk.stub.SdkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * 示例：在Robolectric里做Unity的那一部分，像游戏脚本一样调用PluginInterface。
 * 运行：mvn -q test -Dtest=UnityHostExample -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	/** 让后台线程的网络请求和主线程的消息跑完 */
	private static void settle() throws InterruptedException {
		// Runs a fixed 100 rounds of idling plus a 10 ms sleep, about one second, with no
		// condition to check, so slow work may still be pending afterwards.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void run() throws Exception {
		SdkServer server = new SdkServer();
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
					.applicationInfo.metaData.putString("PrePayUrl", SdkServer.PRE_PAY_URL);

			PluginInterface plugin = new PluginInterface();
			plugin.setMessageObjName("GameObject");
			plugin.init("{\"gameId\":\"G1\"}");
			// Settling here lets the init report finish before check and pay start.
			settle();
			plugin.check(1, "example");
			plugin.login(null);
			plugin.userCenter(null);
			plugin.pay("O1", "6", "R9:x:U7", "Gem", "60 gems", "P1", "10",
					"http://notify.example/cb", "");
			settle();

			// Android启动支付界面，再把它的结果交回MainActivity
			IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			PayProxyActivity payUi = Robolectric.buildActivity(PayProxyActivity.class, started.intent)
					.setup().get();
			shadowOf(activity).receiveResult(started.intent, shadowOf(payUi).getResultCode(),
					shadowOf(payUi).getResultIntent());

			plugin.logout(null);
			plugin.deinit();
		} finally {
			server.stop();
		}
	}
}
