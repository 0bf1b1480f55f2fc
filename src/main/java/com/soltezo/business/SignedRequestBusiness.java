/*
 * Sends a signed, encrypted request and checks the RSA signature on the reply, using one shared
 * instance. prepareParams stores the caller's signature and nonce. getRequestJson then makes a new
 * session key, stores a new random work key in SessionStore, puts these values and the device
 * fields into a sorted map, and encrypts it. TokenRequestBusiness reads that stored work key.
 * checkParams decrypts the reply with the latest session key, and checkAuth verifies its signature
 * before buildResult hands the map out.
 */
package com.soltezo.business;

import com.alibaba.fastjson.JSON;
import com.soltezo.api.entity.ParamsCheckResult;
import com.soltezo.business.request.JsonApiRequest;
import com.soltezo.config.SdkConfig;
import com.soltezo.crypto.AesCipher;
import com.soltezo.crypto.RsaCipher;
import com.soltezo.device.DeviceHelper;
import com.soltezo.device.StringUtils;
import com.soltezo.init.SessionStore;
import com.soltezo.jni.JNI_pubKey;
import com.soltezo.log.Logger2;

import java.util.Map;
import java.util.TreeMap;

public class SignedRequestBusiness extends JsonApiRequest {

    private static SignedRequestBusiness instance = null;
    private static final String logTag = "a";

    private String randomNonce;
    private String sessionKey;
    private String signature;
    private Map<String, Object> requestParams;
    private Map<String, Object> responseParams;

    private SignedRequestBusiness() {
        super();
    }

    public static SignedRequestBusiness getInstance() {

        if (instance == null) {
            synchronized (TokenRequestBusiness.class) {
                if (instance == null) {
                    instance = new SignedRequestBusiness();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the singleton so calls can be chained, e.g. prepareParams(sign,
     * nonce).getRequestJson(); the values stay set for later requests until replaced.
     */
    public SignedRequestBusiness prepareParams(String sign, String randomStr) {
        Logger2.debug(logTag, "params prepare......");
        this.signature = sign;
        this.randomNonce = randomStr;
        return instance;
    }

    @Override
    public ParamsCheckResult checkParams(String params) {

        Logger2.debug(logTag, "unsealData...");
        ParamsCheckResult result = new ParamsCheckResult(false, "数据解封失败");
        try {
            this.responseParams = JSON.parseObject(params, Map.class);
            if (responseParams.containsKey("rspEncryptData")) {
                String rspEncryptData = String.valueOf(this.responseParams.get("rspEncryptData"));
                responseParams = JSON.parseObject(AesCipher.decrypt(rspEncryptData, sessionKey), Map.class);
                Logger2.debug(logTag,"解封数据:"+ JSON.toJSONString(responseParams));
                result.setSuccess(true);
                Logger2.debug(logTag, "unsealData success");
                return result;
            } else if (responseParams.containsKey("returnMsg") || responseParams.containsKey("returnCode")) {
                result.setErrorMessage(String.valueOf(responseParams.get("returnMsg")),
                        String.valueOf(responseParams.get("returnCode")));
                Logger2.debug(logTag, "unsealData fail");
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

        requestParams = new TreeMap<>();
        generateKeys();
        addPublicParams();
        // 只记录参数名，避免工作密钥等敏感值进入日志
        Logger2.debug(logTag, "请求参数："+ JSON.toJSONString(requestParams.keySet()));
        encapsulateData();
        // 封装失败时不发送请求
        return requestParams == null ? null : JSON.toJSONString(requestParams);
    }

    public void generateKeys() {

        //生成会话密钥
        this.sessionKey = StringUtils.randomString(32);
        //生成随机数
        SessionStore.getInstance().setWorkKey(StringUtils.randomString(32));

    }

    public void addPublicParams() {

        requestParams.put("devID", DeviceHelper.getDeviceId2());
        requestParams.put("devName", DeviceHelper.getModel());
        requestParams.put("random", randomNonce);
        requestParams.put("appID", SdkConfig.appKey);
        requestParams.put("workKey", SessionStore.getInstance().getWorkKey());
        requestParams.put("sign", signature);
        requestParams.put("reqTime", StringUtils.getReqTime());
    }

    public void encapsulateData() {

        try {
            Logger2.debug(logTag, "encapsulationData...");
            // The whole params map is serialized as JSON and AES-encrypted directly, with no
            // separate sign string as in the handshake.
            String data = AesCipher.encrypt(JSON.toJSONString(requestParams), sessionKey);
            requestParams.clear();
            requestParams.put("reqEncryptData", data);
            RsaCipher rsa = new RsaCipher();
            // The session key is RSA-wrapped with the public key from JNI_pubKey; if this throws,
            // the map that was already cleared is set to null anyway.
            requestParams.put("encryptKey", rsa.encrypt(JNI_pubKey.getPublicKeyFromS(), sessionKey));
            Logger2.debug(logTag, "encapsulationData success");
        } catch (Exception e) {
            e.printStackTrace();
            requestParams = null;
        }
    }


    @Override
    public ParamsCheckResult checkAuth() {

        Logger2.debug(logTag, "checkNetBusiness...");
        // Starts as a failure carrying returnMsg; it relies on checkParams having set
        // responseParams.
        ParamsCheckResult result = new ParamsCheckResult(false, String.valueOf(responseParams.get("returnMsg")));
        try {
            if (responseParams.containsKey("returnCode") && "000000".equals(responseParams.get("returnCode"))) {
                String sign = String.valueOf(responseParams.get("sign"));
                // The sign field is taken out before the sign string is rebuilt, so the signature
                // is checked over the other fields only; the map that buildResult returns
                // therefore lacks it.
                responseParams.remove("sign");

                String params = StringUtils.toSignString(responseParams);
                Logger2.debug(logTag, "verification Sign...");
                // A valid RSA signature over the remaining fields is required; a mismatch returns
                // the fixed error code "000002".
                if (RsaCipher.verify(params, sign, JNI_pubKey.getPublicKeyFromS())) {
                    Logger2.debug(logTag, "verification Sign success");
                } else {
                    Logger2.debug(logTag, "verification Sign fail!");
                    Logger2.debug(logTag, "checkNetBusiness fail");
                    result.setErrorMessage("验签失败,内容可能已被篡改,请重新发起交易", "000002");
                    return result;
                }
            } else {
                Logger2.debug(logTag, "checkNetBusiness fail");
                return result;
            }

            Logger2.debug(logTag, "checkNetBusiness success");
            result.setSuccess(true);
        } catch (Exception e) {
            // An exception during verification leaves success false, so the caller gets the
            // returnMsg failure.
            e.printStackTrace();
        }
        return result;

    }

    @Override
    public Map<String, Object> buildResult() {
        return responseParams;
    }
}
