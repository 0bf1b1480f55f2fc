/*
 * Returns one compile-time constant key string. Nothing is decoded or parsed here, so callers must
 * base64-decode it and build the key object themselves; every call returns the same value.
 */
package com.soltezo.jni;

/**
 * SDK服务端的RSA公钥(X.509, base64)，用于加密会话密钥和验证服务端签名
 */
public class JNI_pubKey {
    private static final String SERVER_PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxkS8Ve6efiVQ/s1QB+4bnJCpLRZhWRh0izhjhj/7AL2rkqCLVMsN9DWGc7Y8+goW19Qe8wseNAWtl9OaFI7wjXmHCviqOOWur+au9uHPU8ablyQ8gZh4MURZ/T1vpakXDh7EDdCAEbwEpbT0bcms0EWDNXuLsVofHk50A9h/fexINjrCrM5muxnF+DBbmOFraMH/BnL4R7VtRSwvB4leWhbgXxR7jrUaF2XPaW1GH6DSxcMzG+qXnIg+mEIQMuy+YwCD8TW67TC31u7Cy1MwOhuxj9uaYg7RUJ0WKlDDeKFuMskoW1TjBF1RrHkqvo7T5dmFw/iqz6Ydm/gqHOrY6wIDAQAB";

    public static String getPublicKeyFromS() {
        return SERVER_PUBLIC_KEY;
    }
}
