/*
 * Contract for the network client: blocking HTTP and HTTPS POST calls that return a ResponseAttr,
 * and an asynchronous request reported through a Handler.
 */
package com.soltezo.network;

import android.os.Handler;

import java.util.Map;

public interface HttpRequester {

	ResponseAttr postHttps(String url, String postParamsLocal);

	void requestAsync(String url, Map<String, Object> params, Handler handler);

	/**
	 *
	 * @param url 接口地址
	 * @param postParamsLocal 请求参数
	 */
	ResponseAttr postHttp(String url, String postParamsLocal);

}
