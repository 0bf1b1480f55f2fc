/*
 * Holds the session's work key and two tokens in one eagerly created, process-wide instance. The
 * fields are volatile, so a value written on a worker thread, as InitThread does, is visible to
 * later reads on other threads; each field is set and read on its own.
 */
package com.soltezo.init;

/**
 * 会话信息：工作密钥与令牌
 */
public class SessionStore {
    private static final SessionStore instance = new SessionStore();
    private volatile String workKey;
    private volatile String accessToken;
    private volatile String token;

    public static SessionStore getInstance() {
        return instance;
    }

    public String getWorkKey() {
        return workKey;
    }

    public void setWorkKey(String workKey) {
        this.workKey = workKey;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
