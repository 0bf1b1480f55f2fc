/*
 * Turns a string's UTF-8 bytes into a hex digest string. The algorithm and key are read from the
 * shared SdkConfig on every call, so a change to signType or appSecret affects the very next call.
 */
package com.soltezo.crypto.codec;

import com.soltezo.api.SignType;
import com.soltezo.config.SdkConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求签名：按 SdkConfig.signType 取 MD5 或以 appSecret 为密钥的 HMAC-SHA1，小写十六进制
 */
public class StringEncoder {

    public static String encode(String input) {
        try {
            byte[] data = input.getBytes(StandardCharsets.UTF_8);
            byte[] digest;
            if (SdkConfig.signType == SignType.HMAC_SHA1) {
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(String.valueOf(SdkConfig.appSecret).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
                digest = mac.doFinal(data);
            } else {
                // Any signType other than HMAC_SHA1, including null, falls through to MD5.
                digest = MessageDigest.getInstance("MD5").digest(data);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff maps the signed byte to 0..255, so -1 prints as ff rather than a
                // sign-extended value, and %02x pads, so 0x0a prints 0a; each byte gives two
                // chars, 32 for MD5 and 40 for HMAC-SHA1.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Checked failures such as a missing algorithm or a bad key come out unchecked, so
            // callers never get a null result.
            throw new IllegalStateException(e);
        }
    }
}
