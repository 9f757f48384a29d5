/*
 * Robolectric tests that drive PluginInterface as a Unity script would and check the effects
 * through logs and through the bodies that SdkServer queues in received. One server serves the
 * whole class. Each test builds a fresh MainActivity, points PlatformState's static mActivity at
 * it, and clears the queue. Background work is awaited by polling the queue or by waitFor.
 */
package com.lk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.appchina.pay.api.android.PayProxyActivity;
import com.appchina.pay.api.android.PayUtil;
import com.lk.sdk.exception.CrashHandler;
import com.lk.sdk.stub.SdkServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginInterfaceTest {
	private static SdkServer server;
	private MainActivity activity;
	private PluginInterface plugin;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new SdkServer();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void launch() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// 静态状态跨测试保留：PlatformState的mActivity像新进程里一样指向本次的Activity
		Field payHost = PlatformState.class.getDeclaredField("mActivity");
		payHost.setAccessible(true);
		payHost.set(null, activity);
		plugin = new PluginInterface();
		// "X" is the object name every log check expects, as in "X.onLoginCancel()".
		plugin.setMessageObjName("X");
		// Bodies left by earlier tests would otherwise satisfy this test's polls.
		server.received.clear();
	}

	/**
	 * This is a substring match over every item logged under the tag, so several checks can look
	 * at different parts of one message.
	 */
	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Polls for up to 5000 ms, idling the main looper each round so posted callbacks run, then
	 * sleeping 10 ms so background threads progress; false means the deadline passed.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return true;
	}

	@Test
	public void launchInitsPayWithWareIdWithoutPrefix() {
		// No plugin call is needed, because building MainActivity in launch has already
		// initialised the pay connection with this ware id.
		assertTrue(logged("PayConnect", "init waresid=10000000000000"));
	}

	@Test
	public void platformCallsReachTheGameObject() {
		// The logs are checked at once, without waitFor, so these calls must send their messages
		// before returning.
		plugin.login(null);
		plugin.logout(null);
		plugin.userCenter(null);
		plugin.deinit();
		assertTrue(logged("Unity", "X.onLoginCancel()"));
		assertTrue(logged("Unity", "X.onLogoutFinish()"));
		assertTrue(logged("Unity", "X.onUserCenter()"));
		assertTrue(logged("Unity", "X.onLeavePlatform()"));
	}

	@Test
	public void crashIsLoggedAndHandedOnToThePreviousHandler() throws Exception {
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> handedOn = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
		try {
			// One of these calls must install CrashHandler, which captures the recording handler
			// above as its predecessor.
			new PluginInterface().setMessageObjName("Y");
			plugin.setMessageObjName("Y");
			assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("boom");
			}, "crashing");
			crashing.start();
			// The uncaught-exception handler runs on the dying thread, so join returns only after
			// the crash has been logged and passed on.
			crashing.join();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
		assertEquals(1, handedOn.size());
		assertEquals("boom", handedOn.get(0).getMessage());
		assertTrue(logged("CrashHandler", "crashing of com.lk.sdk"));
	}

	@Test
	public void initReportsTheCheckOnceAndFinishes() throws Exception {
		// gameId in the config appears as lower-case gameid in the report the server receives.
		plugin.init("{\"gameId\":\"G1\"}");
		String report = server.received.poll(5, TimeUnit.SECONDS);
		assertNotNull(report);
		assertTrue(report.contains("\"gameid\":\"G1\""));
		// Waiting for this file lets the first init finish its background work before the second
		// init.
		assertTrue(waitFor(() -> activity.getFileStreamPath("lk-check-config").exists()));
		assertTrue(logged("Unity", "X.onInitFinish()"));

		plugin.init("{\"gameId\":\"G1\"}");
		// Half a second with nothing queued is taken as proof that the report is sent only once.
		assertNull(server.received.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void initWithBadConfigKeepsTheDefaultGameId() throws Exception {
		plugin.init("not json");
		// Unparsable config is only logged, and the report falls back to the default game id.
		assertTrue(logged("BasePluginInterface", "init: parameter format error"));
		String report = server.received.poll(5, TimeUnit.SECONDS);
		assertNotNull(report);
		assertTrue(report.contains("\"gameid\":\"DEADBEAF\""));
		assertTrue(logged("Unity", "X.onInitFinish()"));
	}

	@Test
	public void initFailureReachesTheCaller() {
		try {
			// The overridden onInit throws, and the test expects init to rethrow the failure
			// wrapped, with the original exception as its cause.
			new PluginInterface() {
				protected void onInit(String configInfo) {
					throw new IllegalStateException("channel init failed");
				}
			}.init("{\"gameId\":\"G1\"}");
			fail("init returned as if the SDK were initialised");
		} catch (RuntimeException e) {
			assertEquals("channel init failed", e.getCause().getMessage());
		}
	}

	@Test
	public void checkSendsTheCheckInfoToTheGameObject() throws Exception {
		plugin.init("{\"gameId\":\"G1\"}");
		// The check info reaches X.onCheckFinish from a background thread, so the log is awaited.
		plugin.check(7, "E1");
		assertTrue(waitFor(() -> logged("Unity", "X.onCheckFinish({")
				&& logged("Unity", "\"action\":7") && logged("Unity", "\"extra\":\"E1\"")));
	}

	/**
	 * Points the PrePayUrl meta-data at the local server so the pre-pay report reaches SdkServer;
	 * "R9:x:U7" is reported split, as requestId "R9:android" and userName "U7".
	 */
	private void payThroughServer(String orderId) {
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData.putString("PrePayUrl", SdkServer.PRE_PAY_URL);
		plugin.pay(orderId, "6", "R9:x:U7", "Gem", "60 gems", "P1", "10",
				"http://notify.example/cb", "");
	}

	@Test
	public void payStartsThePayUiAfterThePrePayReport() throws Exception {
		payThroughServer("O1");
		String data = server.received.poll(5, TimeUnit.SECONDS);
		assertTrue(data, data.contains("\"userName\":\"U7\"") && data.contains("\"orderidClient\":\"O1\"")
				&& data.contains("\"requestId\":\"R9:android\""));
		IntentForResult[] started = new IntentForResult[1];
		// The pay UI starts only after the server answers, so the started activity is polled for;
		// the one-element array lets the lambda keep the result it finds.
		assertTrue(waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null));
		assertEquals(199, started[0].requestCode);
		assertEquals(PayProxyActivity.class.getName(), started[0].intent.getComponent().getClassName());
		String payUrl = started[0].intent.getStringExtra("pay_url");
		// Each key is matched together with its trailing &, so a longer value cannot pass for the
		// expected one.
		assertTrue(payUrl, payUrl.contains("waresid=10000000000000&")
				&& payUrl.contains("notifyurl=http://notify.example/cb&")
				&& payUrl.contains("exOrderNo=O1&") && payUrl.contains("price=600&"));

		// 渠道支付界面的结果交回MainActivity
		PayProxyActivity payUi = Robolectric.buildActivity(PayProxyActivity.class, started[0].intent)
				.setup().get();
		// PayProxyActivity finishes with RESULT_CANCELED, so FAILED is the expected outcome.
		activity.onActivityResult(199, shadowOf(payUi).getResultCode(), shadowOf(payUi).getResultIntent());
		assertTrue(logged("Unity", "X.onPayFinish(FAILED)"));
	}

	@Test
	public void payWithoutOrderIdIsRefusedAndStartsNothing() throws Exception {
		// An empty order id still reaches the server, which answers 0, so pay must log the failure
		// and start nothing.
		payThroughServer("");
		assertNotNull(server.received.poll(5, TimeUnit.SECONDS));
		assertTrue(waitFor(() -> logged(PlatformState.TAG, "prePayReqeust fail !")));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void payResultWithIllegalSignFails() {
		// Without a shadow, PayUtil rejects every sign, so even RESULT_OK ends as FAILED.
		activity.onActivityResult(199, Activity.RESULT_OK, new Intent().putExtra("signvalue", "S1"));
		assertTrue(logged("Unity", "X.onPayFinish(FAILED)"));
	}

	/**
	 * Robolectric shadow that makes isLegalSign accept any sign; the test's instrumentedPackages
	 * setting lets it apply to that package.
	 */
	@Implements(PayUtil.class)
	public static class LegalPayUtil {
		@Implementation
		public static boolean isLegalSign(String signValue, String orderId, android.content.Context context) {
			return true;
		}
	}

	@Test
	@Config(shadows = LegalPayUtil.class, instrumentedPackages = "com.appchina.pay.api.android")
	public void payResultWithLegalSignSucceeds() {
		activity.onActivityResult(199, Activity.RESULT_OK, new Intent().putExtra("signvalue", "S1"));
		assertTrue(logged("Unity", "X.onPayFinish(SUCCESS)"));
	}
}
