/*
 * AES in CBC mode with PKCS5 padding over strings and bytes. The string methods use UTF-8 for text
 * and key and Base64 for ciphertext, and both byte methods call crypt with the matching mode, so
 * text encrypted here decrypts with the same key string.
 */
package com.soltezo.crypto;

import com.soltezo.crypto.base64.Base64Encoder;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密
 */
public class AesCipher {
    /**
     * AES加密
     *
     * @param data 待加密内容(UTF-8编码)
     * @param key  密钥
     * @return 返回Base64转码后的加密数据
     */
    public static String encrypt(String data, String key) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The key's UTF-8 bytes are the raw AES key, so they must be 16, 24 or 32 bytes long or
        // init throws InvalidKeyException.
        byte[] encrypt = encrypt(data.getBytes("UTF-8"), key.getBytes("UTF-8"));
        return Base64Encoder.encode(encrypt);
    }

    /**
     * @param content  待加密内容
     * @param password 加密密钥
     */
    public static byte[] encrypt(byte[] content, byte[] password) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return crypt(content, password, Cipher.ENCRYPT_MODE);
    }

    /**
     * 加解密方法，使用固定向量
     */
    private static byte[] crypt(byte[] data, byte[] password, int mode) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Padding rounds output up to the next 16-byte block and always adds at least one byte: 20
        // bytes of input give 32, and 16 bytes also give 32.
        SecretKey key = new SecretKeySpec(password, "AES");
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is a fixed constant, so it is not sent with the data and decryption rebuilds it
        // here; both sides must use these exact 16 bytes.
        AlgorithmParameterSpec paramSpec = new IvParameterSpec("abcdefghABCDEFGH".getBytes());

        c.init(mode, key, paramSpec);
        return c.doFinal(data);
    }

    /**
     * 解密
     * @param content  待解密内容(base64)
     * @param password 解密密钥
     */
    public static String decrypt(String content, String password) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A wrong key or damaged ciphertext typically surfaces from doFinal as
        // BadPaddingException.
        byte[] data = Base64Encoder.decode(content);
        return new String(decrypt(data, password.getBytes("UTF-8")), "UTF-8");
    }

    /**
     * @param content  待解密内容
     * @param password 解密密钥
     */
    public static byte[] decrypt(byte[] content, byte[] password) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return crypt(content, password, Cipher.DECRYPT_MODE);
    }
}
