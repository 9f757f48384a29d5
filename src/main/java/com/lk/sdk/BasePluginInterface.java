/*
 * Defines the abstract bridge that a Unity game calls for a platform's login, payment and account
 * features, generic over the platform state class T. Call setMessageObjName first. It reaches T's
 * singleton by reflection through getInstance, passes it the Unity object name, stores that name
 * and installs the crash handler once. init then reads gameId from the JSON config and hands the
 * stored name to Utils. It loads the report URL from an asset, runs a one-time first-launch
 * report, and only then delegates to the subclass's onInit. Optional features default to doing
 * nothing, so a subclass overrides only what its channel supports.
 */
package com.lk.sdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.webkit.URLUtil;

import com.lk.sdk.exception.CrashHandler;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 平台插上接口
 * 
 * @param 继承BasePlatformState类型的实例
 */
public abstract class BasePluginInterface<T extends BasePlatformState> {
	private static final String TAG = "BasePluginInterface";
	private final boolean ANTI_ROBOT_ENABLE = true;

	public BasePluginInterface() {

	}
	
	/**
     * 初始化平台功能，由init调用
     */
    protected abstract void onInit(String configInfo);

	/**
	 * 向平台注册unity的游戏对引用
	 * 
	 * @param objName
	 *            unity游戏对象全称
	 */

	@SuppressWarnings("unchecked")
	public final void setMessageObjName(String objName)
			throws NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		// T is read from the generic superclass of the runtime class, so this works only when that
		// class directly extends BasePluginInterface with a concrete type argument. For example,
		// PluginInterface gives PlatformState; a deeper subclass fails the ParameterizedType cast.
		Class<T> mClass = ((Class<T>) ((ParameterizedType) getClass()
				.getGenericSuperclass()).getActualTypeArguments()[0]);
		Method method = mClass.getMethod("getInstance");
		@SuppressWarnings("unchecked")
		T tObject = (T) method.invoke(null);
		if (tObject != null) {
			method = mClass.getMethod("setMessageObjName", String.class);
			method.invoke(tObject, objName);
		}

		// The name is stored here because init later passes it to Utils.init; calling init before
		// this method gives Utils a null name.
		mMessageObjName = objName;

		// The flag stops the crash handler from being initialised again on repeated calls; it
		// needs UnityPlayer.currentActivity to be set.
		if (!mCrashHandlerIsInited) {
			CrashHandler.getInstance().init(
					UnityPlayer.currentActivity.getApplicationContext());
		}
		mCrashHandlerIsInited = true;

		Log.d(TAG, "setMessageObjName(" + objName + ") end!");
	}

	/**
	 * 反初始化渠道对接插件
	 */
	public abstract void deinit();

	/**
	 * 平台初始化接口
	 * 
	 * @param configInfo 初始化信息
	 * @note configInfo格式须为JSON，应包含gameId字段
	 */
	public final synchronized void init(String configInfo) {		
		Log.d(TAG, "init:" + configInfo);
		// A null config, malformed JSON or a missing gameId all leave mGameId at its default; init
		// only logs and carries on.
		if (null != configInfo) {
			try {
				JSONObject jsonObject = new JSONObject(configInfo);
				mGameId = jsonObject.getString("gameId");
			} catch (JSONException e) {
				Log.d(TAG, "init: parameter format error, " + e.getMessage());
			}
		}

		Log.d(TAG, "init:ANTI_ROBOT_ENABLE=" + ANTI_ROBOT_ENABLE);
		// The URL must be loaded before check(), because the report posts to mCheckUrl. onInit
		// runs last, and any exception is wrapped and rethrown, so an earlier failure skips
		// onInit.
		try {
			Utils.init(mMessageObjName);

			initCheckUrl();
			check();

			onInit(configInfo);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
	}

	/**
	 * 平台登录接口
	 * 
	 * @param configInfo 登录信息
	 */
	public abstract void login(String configInfo);

	/**
	 * 平台注销登录接口
	 * 
	 * @param configInfo 预留参数
	 */
	public abstract void logout(String configInfo);

	/**
	 * 平台注册接口
	 */
	public void register(){
	    return;
	}
	
	/**
	 * 平台用户中心
	 * 
	 * @param configInfo 预留参数
	 */
	public abstract void userCenter(String configInfo);

	/**
	 * 平台充值接口
	 * 
	 * @param orderId 订单号
	 * @param amount 充值额度
	 * @param customInfo 自定义信息，原样发回
	 * @param productName 商品名称
	 * @param productDesc 商品描述
	 * @param productId 商品id
	 * @param rate 游戏虚拟币与人民币兑换比率
	 * @param notifyUrl 平台将支付结果HTTP回调到此Url
	 * @param obligate 预留参数
	 */
	public abstract void pay(String orderId, String amount, String customInfo,
			String productName, String productDesc, String productId,
			String rate, String notifyUrl, String obligate);
	
	/**
	 * 平台Sid设置接口
	 * 
	 * @param sid
	 */
	public void setSid(String sid){
	    // Like the other no-op hooks around it, this does nothing unless a subclass overrides it.
	    return;
	}
	
	public void feedback(String params){
	    return;
	}
	
	public void enterBBS(String params){
	    return;
	}
	
	public void createRole(String params, String extra){
	    return;
	}
	
	public void enterGame(String params, String extra){
	    return;
	}
	
	public void setAuth(String rid, String rName){
	    return;
	}
	
	public void realNameRegister(){
	    return;
	}
	
	public void queryUserInfo(){
	    return;
	}
	
	/**
	 * Unlike the private check(), this passes no listener, so nothing here posts a result or
	 * writes the marker file.
	 */
	public final void check(final int action, final String extra) {
		Utils.check(UnityPlayer.currentActivity, action, extra, null);
	}
	
	/**
	 * 从assets中的配置读取请求的URL
	 */
	private final void  initCheckUrl() {	
		// The asset must hold JSON with a check_url field. The default mCheckUrl is kept if the
		// asset is missing, unreadable or not JSON, or if the value is not an http or https URL.
		final String configName = "lk-platform-config";
		Context context =  UnityPlayer.currentActivity;
		if (context == null) {
			return;
		}

		InputStream inputStream = null;

		try {

			AssetManager assets = context.getResources().getAssets();
			inputStream = assets.open(configName);

			if (inputStream != null) {

				String resultString = "";
				byte[] buffer = new byte[1024];

				int hasRead = 0;
				while ((hasRead = inputStream.read(buffer)) > 0) {
					resultString += new String(buffer, 0, hasRead, "UTF-8");
				}

				JSONObject extras = new JSONObject(resultString);

				String url = extras.getString("check_url");

				if (URLUtil.isNetworkUrl(url)) {
					mCheckUrl = url;
				}
				Log.d(TAG, "Fetch check url:" + mCheckUrl);
			}

		} catch (IOException e) {
			Log.d(TAG, e.toString());
		} catch (JSONException e) {
			Log.d(TAG, e.toString());
		} finally {
			if (null != inputStream)
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * The field is static, so a URL read by any instance replaces it for all instances.
	 */
	private static String mCheckUrl = "http://x.sdk-host.example/tempSdkApi/activation.php";
	// 首次运行时上报检查结果，成功后写入标记文件
	private final void check() {
		String extra = null;
		if (UnityPlayer.currentActivity != null) {
			File checkFile = UnityPlayer.currentActivity
					.getFileStreamPath("lk-check-config");
			// The marker file lives in app-private storage and is written only after an HTTP 200.
			// A failed upload therefore leaves no marker, and the report runs again on the next
			// init.
			if (!checkFile.exists()) {
				// extra is always null at this point.
				Log.d(TAG, extra + ":" + UnityPlayer.currentActivity);
				Utils.check(UnityPlayer.currentActivity, -1161903906,
						extra, new Utils.CheckListener() {

							@Override
							public void onFinish(String checkInfo) {

								// A null checkInfo sends nothing. If checkInfo is not JSON, the
								// gameid field is not added and the original string is posted
								// unchanged.
								if (checkInfo != null) {
									try {

										JSONObject info = new JSONObject(
												checkInfo);
										info.put("gameid",
												BasePluginInterface.this
														.getPlatform());

										checkInfo = info.toString();
									} catch (Exception e) {
										Log.d(TAG, "Check():json object error!");
									}
									URL uri = null;
									try {
										uri = new URL(mCheckUrl);

										HttpURLConnection urlConnection = (HttpURLConnection) uri
												.openConnection();
										urlConnection.setDoOutput(true);
										urlConnection.setDoInput(true);
										urlConnection.setUseCaches(false);
										urlConnection.setRequestMethod("POST");

										// The body is the raw UTF-8 text, with its byte length set
										// explicitly as Content-length.
										byte[] requestStringBytes = checkInfo
												.getBytes("UTF-8");
										urlConnection.setRequestProperty(
												"Content-length", ""
														+ requestStringBytes.length);
										urlConnection.setRequestProperty(
												"Content-Type", "text/plain");
										urlConnection.setRequestProperty(
												"Connection", "Keep-Alive");
										urlConnection.setRequestProperty(
												"Charset", "UTF-8");
										OutputStream outputStream = urlConnection
												.getOutputStream();
										outputStream.write(requestStringBytes);
										outputStream.close();

										int responseCode = urlConnection
												.getResponseCode();
										if (HttpURLConnection.HTTP_OK == responseCode) {
											Log.d(TAG,
													"upload check result successful!");

											try {
												FileOutputStream fos = UnityPlayer.currentActivity
														.openFileOutput(
																"lk-check-config",
																Context.MODE_PRIVATE);
												fos.write("init"
														.getBytes("UTF-8"));
												fos.close();
											} catch (Exception e) {
												Log.d(TAG, e.toString());
											}
										} else {
											Log.d(TAG,
													"upload check result failed!"
															+ responseCode);
										}
									} catch (MalformedURLException e) {
										Log.d(TAG,
												"Check result MalformedURLException:"
														+ e.toString());
									} catch (IOException e) {
										Log.d(TAG, "Check result IOException:"
												+ e.toString());
									}
								}
							}
						});
			}
		}
	}
	
	private String mMessageObjName = null;
	/**
	 * This default is used whenever init gets no usable gameId; it is sent as gameid in the
	 * report.
	 */
	private String mGameId = "DEADBEAF";
	private boolean mCrashHandlerIsInited = false;

	private final String getPlatform() {
		return mGameId;
	}
	
}
