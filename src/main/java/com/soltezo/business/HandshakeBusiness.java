/*
 * Builds an encrypted handshake request and unpacks its reply, using one shared instance.
 * getRequestJson makes a fresh random session key and nonce, fills a sorted map with device and
 * app fields, then replaces that map with the AES-encrypted payload and the RSA-wrapped session
 * key. The reply must then go to checkParams on the same instance, because it decrypts with that
 * session key. checkAuth and buildResult read the map that checkParams leaves behind, and a new
 * getRequestJson call replaces the key used for decryption.
 */
package com.soltezo.business;

import com.alibaba.fastjson.JSON;
import com.soltezo.api.entity.ParamsCheckResult;
import com.soltezo.business.request.JsonApiRequest;
import com.soltezo.config.SdkConfig;
import com.soltezo.crypto.AesCipher;
import com.soltezo.crypto.RsaCipher;
import com.soltezo.crypto.encoding.Encoder;
import com.soltezo.device.DeviceHelper;
import com.soltezo.device.StringUtils;
import com.soltezo.log.Logger2;

import java.util.Map;
import java.util.TreeMap;

public class HandshakeBusiness extends JsonApiRequest {

    private static HandshakeBusiness instance = null;
    private static final String logTag = "b";

    private String randomNonce;
    private String sessionKey;

    private Map<String, Object> requestParams;
    private Map<String, Object> responseParams;

    private HandshakeBusiness() {
        super();
    }

    public String getRandomNonce() {
        return randomNonce;
    }

    /**
     * Lazy double-checked creation; the lock it takes is the TokenRequestBusiness class object,
     * the same one the other request singletons lock on.
     */
    public static HandshakeBusiness getInstance() {

        if (instance == null) {
            synchronized (TokenRequestBusiness.class) {
                if (instance == null) {
                    instance = new HandshakeBusiness();
                }
            }
        }
        return instance;
    }

    @Override
    public ParamsCheckResult checkParams(String params) {
        // Default failure result. It is returned unchanged when the reply has neither an encrypted
        // body nor a return code or message, or when parsing or decryption throws.
        ParamsCheckResult result = new ParamsCheckResult(false, "数据解封失败");
        try {
            this.responseParams = JSON.parseObject(params, Map.class);
            if (responseParams.containsKey("rspEncryptData")) {
                String rspEncryptData = String.valueOf(this.responseParams.get("rspEncryptData"));
                // Replaces the outer envelope map with the decrypted inner map, so later checks
                // see the server's fields.
                responseParams = JSON.parseObject(AesCipher.decrypt(rspEncryptData, sessionKey), Map.class);
                result.setSuccess(true);
                Logger2.debug(logTag,"解封数据:"+ JSON.toJSONString(responseParams));
                return result;
            } else if (responseParams.containsKey("returnMsg") || responseParams.containsKey("returnCode")) {
                result.setErrorMessage(String.valueOf(responseParams.get("returnMsg")), String.valueOf(responseParams.get("returnCode")));
                return result;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
        return result;
    }

    @Override
    public String getRequestJson() {

        // A TreeMap keeps keys in sorted order, so the sign string and the JSON built from it list
        // fields in a fixed order.
        requestParams = new TreeMap<>();
        generateKeys();
        addPublicParams();
        Logger2.debug(logTag, "请求参数："+ JSON.toJSONString(requestParams));
        encapsulateData();
        // 封装失败时不发送请求
        return requestParams == null ? null : JSON.toJSONString(requestParams);
    }

    public void generateKeys() {

        //生成会话密钥
        this.sessionKey = StringUtils.randomString(32);
        //生成随机数
        this.randomNonce = StringUtils.randomString(36);

    }

    public void addPublicParams() {

        requestParams.put("devID", DeviceHelper.getDeviceId2());
        requestParams.put("devName", DeviceHelper.getModel());
        requestParams.put("random", randomNonce);
        requestParams.put("appID", SdkConfig.appKey);
    }

    public void encapsulateData() {

        try {
            Logger2.debug(logTag, "encapsulationData...");
            Logger2.debug(logTag, JSON.toJSONString(requestParams));
            String params = StringUtils.toSignString(requestParams);
            String data = Encoder.encode(params);
            data = AesCipher.encrypt(data, sessionKey);
            RsaCipher rsa = new RsaCipher();
            // RSA-wraps the session key, passing SdkConfig.appCode as the key argument; the result
            // is sent as encryptKey beside the AES payload.
            String key = rsa.encrypt(SdkConfig.appCode, sessionKey);
            requestParams.clear();
            requestParams.put("reqEncryptData", data);
            requestParams.put("encryptKey", key);
        } catch (Exception e) {
            e.printStackTrace();
            requestParams = null;
        }
    }

    @Override
    public ParamsCheckResult checkAuth() {
        // Precondition: checkParams has stored a parsed reply. Only returnCode "000000" counts as
        // success; otherwise the message is returnMsg as text, which reads "null" when that field
        // is absent.
        ParamsCheckResult result = new ParamsCheckResult(false, String.valueOf(responseParams.get("returnMsg")));
        if (responseParams.containsKey("returnCode") && "000000".equals(responseParams.get("returnCode"))) {
            result.setSuccess(true);
        }
        return result;
    }

    @Override
    public Map<String, Object> buildResult() {
        return responseParams;
    }
}
