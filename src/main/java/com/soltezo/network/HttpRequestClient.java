/*
 * Sends form-encoded POST requests through HttpURLConnection or HttpsURLConnection from one lazily
 * created shared instance, and runs asynchronous requests on their own threads. Both blocking
 * paths follow the same steps: configure the connection, connect, write the body if there is one,
 * and read the status. They then either read the body or classify the failure into a ResponseAttr,
 * and handleError turns any thrown exception into a failed result. A cookie from a response's
 * Set-Cookie header is stored on the instance and sent with every later request, so all callers of
 * the singleton share one session. Asynchronous requests go through TokenRequestBusiness and
 * report back to a Handler.
 */
package com.soltezo.network;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import com.soltezo.settings.ApiConfig;
import com.soltezo.business.TokenRequestBusiness;
import com.soltezo.device.StringUtils;
import com.soltezo.log.Logger2;

/**
 * 发起HTTP请求
 *
 */
public class HttpRequestClient implements HttpRequester {
	/**
	 * Holds the last non-empty Set-Cookie value seen by readResponse, which both configure methods
	 * send as the Cookie header; nothing in this class clears it.
	 */
	private String cookie;

	/**
	 * 90 * 1000 = 90000 ms, so 90 seconds to establish the connection.
	 */
	private int connectTimeout = 90 * 1000; //超时时间

	/**
	 * Also 90 seconds, applied to each read of the response stream.
	 */
	private int readTimeout = 90 * 1000; //请求到数据的超时时间

	public static HttpRequester instance;
	private HttpRequestClient(){}
	/**
	 * The first check avoids locking once the instance exists; the second check, inside the lock,
	 * stops two threads from each building one.
	 */
	public static HttpRequester getInstance(){
		if(instance == null){
			synchronized (HttpRequestClient.class) {
				if(instance == null){
					instance = new HttpRequestClient();
				}
			}
		}
		return instance;
	}

	/**
	 * 对请求结果进行分类
	 *
	 * @param responseAttr 请求结果属性
	 */
	private ResponseAttr classifyResponse(ResponseAttr responseAttr) {

		// Works on the decimal text of the code and tests only its first digit; for example 404
		// becomes "404", matches "4" and yields "Client Error".
		String responseCode = String.valueOf(responseAttr.getResponseCode());

		String statusSuccess = "2"; // 2开头：成功消息

		String statusRedirection = "3"; // 3开头：重定向

		String statusClientError = "4"; // 4开头客户端错误 错误信息有客户端的用户发起

		String statusServerError = "5"; // 5开头：服务器发生错误信息

//		  100-199 信息，服务器收到请求，需要请求者继续执行操作
//		  200-299 成功，操作被成功接收并处理
//		  300-399 重定向，需要进一步的操作以完成请求
//		  400-499 客户端错误，请求包含语法错误或无法完成请求
//		  500-599 服务器错误，服务器在处理请求的过程中发生了错误

		String errorMsg;
		responseAttr.setSuccess(false);

		// Reached only after a status other than 200, so 204 still lands here and is marked
		// successful, while the caller has already discarded its body.
		if (responseCode.startsWith(statusSuccess)) {
			responseAttr.setSuccess(true);
			return responseAttr;

		} else if (responseCode.startsWith(statusRedirection)) {
			errorMsg = "Redirection";

		} else if (responseCode.startsWith(statusClientError)) {
			errorMsg = "Client Error";

		} else if (responseCode.startsWith(statusServerError)) {
			errorMsg = "Server Error";
		} else {
			// Any other code, such as a 1xx, returns with success false and no error message.
			return responseAttr;
		}

		responseAttr.setResponseErrorMsg(errorMsg);
		return responseAttr;
	}

	/**
	 * Turns an exception from a request into a failed result and overwrites any response code that
	 * was already read.
	 */
	private ResponseAttr handleError(ResponseAttr responseAttr, Exception e) {
		responseAttr.setSuccess(false);
		String responseCode;

		// A handshake failure gets an empty code. Every other exception, including URL, cast and
		// I/O errors, gets ApiConfig.scenarioCodePay and the timeout message.
		if (e instanceof SSLHandshakeException) {
			responseCode = "";
			responseAttr.setResponseErrorMsg("TLS/SSL握手失败");
		} else {
			responseCode = ApiConfig.scenarioCodePay;
			responseAttr.setResponseErrorMsg("服务连接超时");
		}

		responseAttr.setResponseCode(responseCode);
		return responseAttr;
	}


	/**
	 * Exceptions raised during the request are caught here, so every outcome comes back as a
	 * ResponseAttr whose body is empty unless the status was exactly 200.
	 */
	private ResponseAttr executePost(boolean isKeepLive, String url, String postParamsLocal) { // 执行post请求
		ResponseAttr responseAttr = new ResponseAttr(); // 创建请求结果对象

		long startTime = System.currentTimeMillis(); // 请求开始时间
		String response = ""; // 请求应答
		HttpURLConnection connection = null; // 声明HttpPost 连接对象
		try {
			Logger2.debug(TAG, "_RequestUrl " + url);
			connection = (HttpURLConnection) new URL(url).openConnection(); // 实例化HttpPost 连接对象
			// Setup has to come before connect(), because the method, timeouts and headers cannot
			// be changed on a connected HttpURLConnection.
			connection = configureConnection(isKeepLive, connection, HttpMethod.POST);

			connection.connect();
			// When StringUtils.isEmpty reports the params as empty, nothing is written. Otherwise
			// getBytes encodes them with the platform default charset.
			if (!StringUtils.isEmpty(postParamsLocal)) {
				Logger2.debug(TAG, "_RequestParams " + postParamsLocal);
				OutputStream os = connection.getOutputStream();
				os.write(postParamsLocal.getBytes());
				os.flush();
				os.close();
			}

			// getResponseCode waits for the status line; the second call in the log line returns
			// the value already read.
			responseAttr.setResponseCode(String.valueOf(connection.getResponseCode()));
			Logger2.debug(TAG, "_ResponseCode " + connection.getResponseCode());

			// Only exactly 200 counts as success here; other 2xx codes take the error branch and
			// lose their body.
			if (responseAttr.getResponseCode().equals("200")) {

				response = readResponse(connection);
				responseAttr.setSuccess(true);
			} else {

				// For statuses such as 404 or 500, getInputStream throws. This inner catch keeps
				// that from turning the result into a handleError failure.
				try {
					String errResponse = readResponse(connection);
					Logger2.error(TAG, "executivePostHttp errResponse=" + errResponse);
				} catch(Exception e){
					e.printStackTrace();
				}

				responseAttr.setSuccess(false);
				// classifyResponse sets success and the error message from the status's first
				// digit.
				responseAttr = classifyResponse(responseAttr);
				response = "";

			}
		} catch (Exception e) {
			e.printStackTrace();
			handleError(responseAttr, e);
		} finally {
			// Runs on every path, including after an exception, once openConnection has returned.
			if (connection != null) {
				connection.disconnect(); // 关闭连接
			}
		}
		Logger2.debug(TAG, "_ResponseBody " + response);
		// The body is the joined text for a 200 and empty for every other outcome.
		responseAttr.setResponseBody(response); // 设置应答报文
		long endTime = System.currentTimeMillis();
		Logger2.debug(TAG, "_RequestTime 耗时:" + (endTime - startTime) + "毫秒");
		return responseAttr; // 返回请求结果
	}

	/**
	 * 读取应答内容
	 *
	 * @param connection 已建立的连接
	 */
	private String readResponse(HttpURLConnection connection) throws IOException {
		// Lines are joined without separators, so "a\nb" comes back as "ab"; the stream is decoded
		// with the platform default charset.
		String response = "";
		InputStreamReader inputStreamReader = new InputStreamReader(connection.getInputStream());
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		String line = "";
		while ((line = bufferedReader.readLine()) != null) {
			response += line;
		}
		inputStreamReader.close();

		// 获取cookie;
		String cookieValue = connection.getHeaderField("set-cookie");
		// Only a non-empty header replaces the stored cookie, so a response without Set-Cookie
		// keeps the previous session.
		if (cookieValue != null && cookieValue.length() > 0) {
			cookie = cookieValue;
		}
		return response;
	}

	/**
	 * Applies the shared timeouts, the form content type and the stored cookie, and uses
	 * requestMethod for the method. setDoOutput(true) must be set before getOutputStream can be
	 * used.
	 */
	private HttpURLConnection configureConnection(boolean isKeepLive, HttpURLConnection connection, HttpMethod requestMethod) throws ProtocolException {
		connection.setDoOutput(true); // 向连接中写数据, 启用输出流
		connection.setDoInput(true); // 从连接中读取数据
		connection.setConnectTimeout(connectTimeout); // 设置连接超时
		connection.setReadTimeout(readTimeout); // 设置请求到数据的超时
		connection.setRequestMethod(requestMethod.getValue()); // 设置请求方式 POST/GET
		connection.setUseCaches(false); // 禁用缓存
		connection.addRequestProperty("Content-type", "application/x-www-form-urlencoded"); // 添加头信息
		if (!StringUtils.isEmpty(cookie)) {
			connection.setRequestProperty("Cookie", cookie);
		}
		return connection;
	}

	// 使用系统默认的主机名验证
	private HostnameVerifier hostnameVerifier = new HostnameVerifier() {

		// Delegates to the platform default verifier, so host names are checked as they would be
		// with no custom verifier.
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};

	/**
	 * Gives the connection a TLS socket factory from a fresh SSLContext with default key and trust
	 * managers, plus the same settings as configureConnection, always with POST. If a step throws,
	 * the later settings are skipped and the connection is returned as configured so far.
	 */
	private HttpsURLConnection configureHttpsConnection(boolean isKeepLive, HttpsURLConnection connection) {
		try {
			// 设置主机名验证
			connection.setHostnameVerifier(hostnameVerifier);

			// 根据指定的协议创建SSLContext对象
			SSLContext ssl = SSLContext.getInstance("TLS");
			// 使用系统默认的信任管理器初始化SSLContext
			ssl.init(null, null, new SecureRandom());
			// 通过SSLContext获取SSLSocketFactory对象
			SSLSocketFactory ssf = ssl.getSocketFactory();
			// 设置当前请求的SSLSocketFactory,此处其实是SSLContext创建出来ssf
			connection.setSSLSocketFactory(ssf);

			connection.setDoOutput(true); // 向连接中写数据, 启用输出流
			connection.setDoInput(true); // 从连接中读取数据
			connection.setConnectTimeout(connectTimeout); // 设置连接超时
			connection.setReadTimeout(readTimeout); // 设置请求到数据的超时
			connection.setRequestMethod(HttpMethod.POST.getValue()); // 设置请求方式 POST/GET
			connection.setUseCaches(false); // 禁用缓存
			connection.addRequestProperty("Content-type", "application/x-www-form-urlencoded"); // 添加头信息
			if (!StringUtils.isEmpty(cookie)) {
				connection.setRequestProperty("Cookie", cookie);
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		}
		return connection;
	}

	private ResponseAttr executePostHttps(String url, String postParamsLocal) { // 执行post请求
		ResponseAttr responseAttr = new ResponseAttr(); // 创建请求结果对象

		long startTime = System.currentTimeMillis(); // 请求开始时间
		String response = ""; // 请求应答
		HttpsURLConnection connection = null; // 声明HttpsPost 连接对象
		try {
			Logger2.debug(TAG, "_RequestUrl " + url);
			connection = (HttpsURLConnection) new URL(url).openConnection(); // 实例化HttpsPost 连接对象
			connection = configureHttpsConnection(true, connection);
			connection.connect();
			if (!StringUtils.isEmpty(postParamsLocal)) {
				Logger2.debug(TAG, "_RequestParams " + postParamsLocal);
				OutputStream os = connection.getOutputStream();
				os.write(postParamsLocal.getBytes());
				os.flush();
				os.close();
			}

			responseAttr.setResponseCode(String.valueOf(connection.getResponseCode()));
			Logger2.debug(TAG, "_ResponseCode " + connection.getResponseCode());

			if (responseAttr.getResponseCode().equals("200")) {

				response = readResponse(connection);
				responseAttr.setSuccess(true);
			} else {
				try {
					String errResponse = readResponse(connection);
					Logger2.error(TAG, "executivePostHttps errResponse=" + errResponse);
				} catch(Exception e){
					e.printStackTrace();
				}

				responseAttr.setSuccess(false);
				responseAttr = classifyResponse(responseAttr);
				response = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
			handleError(responseAttr, e);
		} finally {
			if (connection != null) {
				connection.disconnect(); // 关闭连接
			}
		}
		Logger2.debug(TAG, "_ResponseBody " + response);
		responseAttr.setResponseBody(response); // 设置应答报文
		long endTime = System.currentTimeMillis();
		Logger2.debug(TAG, "_RequestTime " + "耗时:" + (endTime - startTime) + "毫秒");
		return responseAttr; // 返回请求结果
	}

	/**
	 * 向指定的URL发送HTTPS POST请求
	 */
	@Override
	public ResponseAttr postHttps(String url, String params) {
		// Runs on the caller's thread. On Android it must not be called from the main thread,
		// where network access throws NetworkOnMainThreadException.
		return executePostHttps(url, params);
	}

	@Override
	public void requestAsync(String url, Map<String, Object> params, Handler handler) {
		// Each call starts its own thread, and the result arrives later as a Message on handler,
		// never as a return value.
		new RequestThread(url, params, handler).start();
	}

	/**
	 * 向指定的URL发送POST请求
	 */
	@Override
	public ResponseAttr postHttp(String url, String params) {
		// Always passes isKeepLive as true.
		return executePost(true, url, params);
	}

	/**
	 * Carries one asynchronous request; run sends the result to handler if one is set, otherwise
	 * to callback.
	 */
	private class RequestThread extends Thread{
		private String url;
		private Map<String, Object> params;
		private Handler handler = null;
		/**
		 * callback and requestType are never assigned; without a handler or callback the result
		 * has nobody to go to.
		 */
		private ResponseCallback callback = null;
		private int requestType;

		public RequestThread(String url, Map<String, Object> params, Handler handler){
			this.url = url;
			this.params = params;
			this.handler = handler;
		}

		@Override
		public void run() {
			// The relative url is joined to ApiConfig.getBaseUrl() with no separator added. The
			// shared business object keeps each request's state between prepareParams and execute.
			TokenRequestBusiness business = TokenRequestBusiness.getInstance();
			Map<String, Object> result;
			// Locking the shared business object makes prepareParams and execute one step, so two
			// RequestThreads cannot mix their parameters.
			synchronized (business) {
				result = business.prepareParams(params).execute(ApiConfig.getBaseUrl() + url);
			}
			if(handler != null){
				// Only obj is filled, with the result map, and the handler receives it on its own
				// looper's thread.
				Message msg = Message.obtain();
				msg.obj = result;
				handler.sendMessage(msg);
			}else if (callback != null){
				// A missing returnCode becomes the string "null" through String.valueOf and goes
				// to onFailure; only "000000" counts as success.
				String returnCode = String.valueOf(result.get("returnCode"));
				if ("000000".equals(returnCode)) {
					callback.onSuccess(requestType, result);
				} else {
					callback.onFailure(requestType, result);
				}
			}
		}
	}

	/**
	 * Log tag passed to every Logger2 call in this class.
	 */
	public static final String TAG = "b";

}
