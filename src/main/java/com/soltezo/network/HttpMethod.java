/*
 * Request methods, each carrying the exact string passed to HttpURLConnection.setRequestMethod.
 */
package com.soltezo.network;

/**
 * 请求方式的枚举
 */
public enum HttpMethod {
    POST("POST"),
    GET("GET");

    private String value;

    HttpMethod(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
