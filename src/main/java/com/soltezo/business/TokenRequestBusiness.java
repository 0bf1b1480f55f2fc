/*
 * Sends a business request authorised by the stored access token and checks a work-key-based
 * signature on the reply, using one shared instance. prepareParams stores the business map.
 * getRequestJson makes a session key, reads the work key from SessionStore, where
 * SignedRequestBusiness.generateKeys stores it, checks the app key and token, and adds the
 * business data as a JSON string. It then signs the sorted fields and encrypts everything.
 * checkParams decrypts the reply and its signature, checkAuth compares that signature with one
 * rebuilt locally, and buildResult returns the map.
 */
package com.soltezo.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.soltezo.api.entity.ParamsCheckResult;
import com.soltezo.business.request.JsonApiRequest;
import com.soltezo.config.SdkConfig;
import com.soltezo.crypto.AesCipher;
import com.soltezo.crypto.RsaCipher;
import com.soltezo.crypto.encoding.Encoder;
import com.soltezo.device.DeviceHelper;
import com.soltezo.device.StringUtils;
import com.soltezo.init.SessionStore;
import com.soltezo.jni.JNI_pubKey;
import com.soltezo.log.Logger2;

import java.util.Map;
import java.util.TreeMap;

public class TokenRequestBusiness extends JsonApiRequest {

    private static TokenRequestBusiness instance = null;
    private static String logTag = "c";
    private Map<String, Object> requestParams;
    private Map<String, Object> responseParams;
    private String sessionKey;
    private String workKey;
    private Map<String, Object> businessParams;

    private TokenRequestBusiness() {
        super();
    }

    public static TokenRequestBusiness getInstance() {

        if (instance == null) {
            synchronized (TokenRequestBusiness.class) {
                if (instance == null) {
                    instance = new TokenRequestBusiness();
                }
            }
        }
        return instance;
    }

    @Override
    public ParamsCheckResult checkParams(String json) {

        Logger2.debug(logTag, "unsealData...");
        ParamsCheckResult result = new ParamsCheckResult(false, "数据解封失败");
        try {
            this.responseParams = JSON.parseObject(json);
            if (responseParams.containsKey("rspEncryptData")) {
                String rspEncryptData = String.valueOf(this.responseParams.get("rspEncryptData"));
                // OrderedField keeps the decrypted fields in received order, and checkAuth turns
                // this same map into the string it compares with the sign.
                responseParams = JSON.parseObject(AesCipher.decrypt(rspEncryptData, sessionKey), Map.class, Feature.OrderedField);
                // 返回的签名经工作密钥加密，先解密再验签
                String sign = String.valueOf(responseParams.get("sign"));
                // Decrypts with the work key read by the latest generateKeys; any exception here
                // falls to the catch and returns failure.
                responseParams.put("sign", AesCipher.decrypt(sign, workKey));
                result.setSuccess(true);
                Logger2.debug(logTag, "unsealData success!");
                Logger2.debug(logTag, "解封数据:" + JSON.toJSONString(responseParams));
                return result;
            } else if (responseParams.containsKey("returnMsg") || responseParams.containsKey("returnCode")) {
                // There is no early return here: it falls through to the shared failure log and
                // returns the result with the server's message and code.
                result.setErrorMessage(String.valueOf(responseParams.get("returnMsg")), String.valueOf(responseParams.get("returnCode")));
            }
        } catch (Exception e) {
            Logger2.debug(logTag, "unsealData fail!");
            e.printStackTrace();
            return result;
        }
        Logger2.debug(logTag, "unsealData fail!");
        return result;
    }

    public TokenRequestBusiness prepareParams(Map<String, Object> businessParams) {
        Logger2.debug(logTag, "params prepare：");
        this.businessParams = businessParams;
        // Returns the singleton for chaining; the map stays set across later requests until
        // replaced.
        return instance;
    }

    @Override
    public String getRequestJson() {

        requestParams = new TreeMap<>();
        generateKeys();
        addPublicParams();
        // Stops before any encryption when the app key or access token is empty, and
        // getRequestJson returns null.
        ParamsCheckResult result = checkPublicParams();
        if (!result.isSuccess()) {
            return null;
        }
        addBusinessParams();
        // 只记录参数名，避免访问令牌进入日志
        Logger2.debug(logTag, "reqJson:" + JSON.toJSONString(requestParams.keySet()));
        encapsulateData();
        // 封装失败时不发送请求
        return requestParams == null ? null : JSON.toJSONString(requestParams);
    }

    public void generateKeys() {
        //生成会话密钥
        this.sessionKey = StringUtils.randomString(32);
        workKey = SessionStore.getInstance().getWorkKey();
    }

    public void addPublicParams() {

        Logger2.debug(logTag, "network request start...");
        Logger2.debug(logTag, "addPublicParame...");
        requestParams.put("appID", SdkConfig.appKey);
        requestParams.put("devID", DeviceHelper.getDeviceId2());
        requestParams.put("devName", DeviceHelper.getModel());
        requestParams.put("reqTime", StringUtils.getReqTime());
        requestParams.put("appAccessToken", SessionStore.getInstance().getAccessToken());
    }

    public ParamsCheckResult checkPublicParams() {

        //参数校验
        Logger2.debug(logTag, "checkPublicParame...");
        ParamsCheckResult result = new ParamsCheckResult(false, "共参校验失败");
        // addPublicParams always puts both keys, so after it runs only the isEmpty checks on
        // SdkConfig.appKey and the stored access token can fail.
        if (!requestParams.containsKey("appID") || StringUtils.isEmpty(SdkConfig.appKey)
                || !requestParams.containsKey("appAccessToken") || StringUtils.isEmpty(SessionStore.getInstance().getAccessToken())) {
            Logger2.debug(logTag, "checkPublicParame fail!");
            return result;
        }
        Logger2.debug(logTag, "checkPublicParame success!");
        result.setSuccess(true);
        return result;

    }

    @Override
    public ParamsCheckResult checkAuth() {

        Logger2.debug(logTag, "checkNetBusiness...");
        ParamsCheckResult result = new ParamsCheckResult(false, "业务交易失败");
        // Any code other than "000000", or no code at all, fails here with returnMsg and
        // returnCode as text; only "000000" goes on to the signature check.
        if (!responseParams.containsKey("returnCode") || !"000000".equals(responseParams.get("returnCode"))) {
            Logger2.debug(logTag, "checkNetBusiness fail!");
            result.setErrorMessage(String.valueOf(responseParams.get("returnMsg")), String.valueOf(responseParams.get("returnCode")));
            return result;
        }

        String sign = String.valueOf(responseParams.get("sign"));
        responseParams.remove("sign");
        // Mirrors reqEncryptSign in encapsulateData, first the sign string of the remaining fields
        // and then Encoder.encode; the result must equal the decrypted sign exactly.
        String params = StringUtils.toSignString(responseParams);
        params = Encoder.encode(params);
        if (!sign.equals(params)) {
            Logger2.debug(logTag, "verification Sign fail!");
            Logger2.debug(logTag, "checkNetBusiness fail!");
            result.setErrorMessage("验签失败,内容可能已被篡改,请重新发起交易", "000002");
            return result;
        } else {
            Logger2.debug(logTag, "verification Sign success!");
            Logger2.debug(logTag, "checkNetBusiness success!");
            result.setSuccess(true);
        }

        return result;
    }

    @Override
    public Map<String, Object> buildResult() {
        Logger2.debug(logTag, "rspJson:" + JSON.toJSONString(responseParams));
        Logger2.debug(logTag, "network request end...");
        return responseParams;
    }

    public void addBusinessParams() {
        Logger2.debug(logTag, "addBusinessParame...");
        if (businessParams != null) {
            // The business map travels as one JSON string under data; with no map the key is still
            // sent as an empty string, so the signed field set stays the same.
            requestParams.put("data", JSON.toJSONString(businessParams));
            Logger2.debug(logTag, "添加业务参数：" + JSON.toJSONString(businessParams));
            Logger2.debug(logTag, "addBusinessParame success!");
        } else {
            requestParams.put("data", "");
            Logger2.debug(logTag, "addBusinessParame fail!");
        }
    }

    public void encapsulateData() {

        try {
            Logger2.debug(logTag, "encapsulationData...");
            String s = Encoder.encode(StringUtils.toSignString(requestParams));
            // The sign string is computed before reqEncryptSign is added, so it covers every other
            // field including data. It is then encrypted with the work key and carried inside the
            // session-key payload.
            requestParams.put("reqEncryptSign", AesCipher.encrypt(s, workKey));

            String data = AesCipher.encrypt(JSON.toJSONString(requestParams), sessionKey);
            RsaCipher rsa = new RsaCipher();
            // RSA-wraps the session key with the public key from JNI_pubKey; the result is sent as
            // encryptKey.
            String key = rsa.encrypt(JNI_pubKey.getPublicKeyFromS(), sessionKey);
            requestParams.clear();
            requestParams.put("reqEncryptData", data);
            requestParams.put("encryptKey", key);
            Logger2.debug(logTag, "encapsulationData success!");
        } catch (Exception e) {
            Logger2.debug(logTag, "encapsulationData fail!");
            e.printStackTrace();
            requestParams = null;
        }
    }


}
