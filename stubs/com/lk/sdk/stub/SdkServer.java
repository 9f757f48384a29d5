/*
 * Stand-in for the SDK's server (a game's server, not rebuilt here), on the
 * JDK's HTTP server, bound to 127.0.0.1:18765. It logs what it gets under the
 * tag "SdkServer" and keeps it in received, for tests and the example.
 *   POST /tempSdkApi/activation.php: 200 when the body is a JSON object holding gameid, else 400.
 *   POST /mps/yingyonghui/client.php: form field data, Base64 JSON; answers 1 when it holds
 *   non-empty userName, orderidClient and requestId, else 0.
 */
package com.lk.sdk.stub;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkServer {
	private static final String TAG = "SdkServer";
	public static final String PRE_PAY_URL = "http://127.0.0.1:18765/mps/yingyonghui/client.php";

	public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	private final HttpServer server;

	public SdkServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
		server.createContext("/tempSdkApi/activation.php", exchange -> {
			String body = read(exchange);
			log(body);
			JSONObject json = json(body);
			answer(exchange, json != null && json.has("gameid") ? 200 : 400, "");
		});
		server.createContext("/mps/yingyonghui/client.php", exchange -> {
			String data = "";
			for (String pair : read(exchange).split("&")) {
				if (pair.startsWith("data=")) {
					data = new String(Base64.getMimeDecoder().decode(
							URLDecoder.decode(pair.substring(5), "UTF-8")), StandardCharsets.UTF_8);
				}
			}
			log(data);
			JSONObject json = json(data);
			boolean ok = json != null && !json.optString("userName").isEmpty()
					&& !json.optString("orderidClient").isEmpty()
					&& !json.optString("requestId").isEmpty();
			answer(exchange, 200, ok ? "1" : "0");
		});
		server.start();
	}

	private static String read(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private void log(String got) {
		Log.i(TAG, "got " + got);
		received.add(got);
	}

	private static JSONObject json(String text) {
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public void stop() {
		server.stop(0);
	}
}
