/*
 * RSA helpers working from a Base64 X.509 public key: parsing, SHA256withRSA signature checks and
 * PKCS#1 v1.5 encryption. The static methods report failure as false or null, while the instance
 * encrypt turns a null result into an exception.
 */
package com.soltezo.crypto;

import android.util.Base64;

import com.soltezo.crypto.base64.Base64Encoder;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA加密|验签
 */
public class RsaCipher extends CipherBase {

    /**
     * 转换公钥
     */
    public static RSAPublicKey parsePublicKey(String publicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The Base64 text is decoded and read as an X.509 SubjectPublicKeyInfo encoding.
        byte[] buffer = Base64.decode(publicKey, Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(buffer));
    }

    /**
     * 校验数字签名
     *
     * @return verifySign 验签返回boolean
     */
    public static boolean verify(String data, String sign, String pubKey) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            byte[] encodedKey = Base64.decode(pubKey, Base64.DEFAULT);
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            signature.update(data.getBytes("UTF-8"));
            // Any exception, such as a malformed key or signature, returns false, the same as a
            // signature that does not match.
            return signature.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 公钥 加密
     */
    public static byte[] encrypt(byte[] data, PublicKey key) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // PKCS#1 v1.5 padding caps input at the key size minus 11 bytes, e.g. 245 bytes for a
            // 2048-bit key; longer data throws here and yields null.
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String encrypt(String publicKey, String message) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // getBytes() uses the platform default charset rather than a named one.
        byte[] cipherText = RsaCipher.encrypt(message.getBytes(), parsePublicKey(publicKey));
        if (cipherText == null) {
            throw new IllegalArgumentException("RSA encryption failed");
        }
        return Base64Encoder.encode(cipherText);
    }

}
