/*
 * Stand-in for the SDK's payment and sign-in server (not available here). It serves the SDK's
 * protocol for real over HTTPS on 127.0.0.1:443: RSA-wrapped session keys, AES payloads, issued
 * developer numbers, work keys and tokens, SHA256withRSA and work-key signatures, and refuses what
 * does not check out. Its registered app and private keys are stub data (registry.properties).
 * Pay calls answer unpaid unless a caller's own payNextOrder() sets the next one paid; ocrIdentify
 * fails unless a caller's own recognizeNextCard(...) gave the card's fields.
 */
package example.paymentsdk.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SdkServer {
    public static final String OK = "000000";
    private static final Properties registry = new Properties();
    private static SdkServer running;

    private final HttpsServer server;
    private final PrivateKey serverKey;
    private final PrivateKey appKey;
    private final Set<String> developerNums = new HashSet<>();
    /** access token -> work key */
    private final Map<String, String> workKeys = new HashMap<>();
    private boolean nextPaid;
    private Map<String, String> nextCard;

    static {
        try (InputStream in = SdkServer.class.getResourceAsStream("registry.properties")) {
            registry.load(in);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The registered app's values: appId, appKey, appSecret, appCode. */
    public static String app(String name) {
        return registry.getProperty("app." + name);
    }

    /** Starts the server once for this class loader; the keystore is the JVM's trust store. */
    public static synchronized SdkServer start() throws Exception {
        if (running == null) {
            running = new SdkServer();
        }
        return running;
    }

    private SdkServer() throws Exception {
        serverKey = privateKey(registry.getProperty("server.privateKey"));
        appKey = privateKey(registry.getProperty("app.privateKey"));
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, new SecureRandom());
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The next walletPay, cardPay or wechatAppPay is paid. */
    public synchronized void payNextOrder() {
        nextPaid = true;
    }

    /** The next ocrIdentify recognizes a card with these fields. */
    public synchronized void recognizeNextCard(Map<String, String> card) {
        nextCard = new TreeMap<>(card);
    }

    private synchronized void handle(HttpExchange exchange) {
        String answer;
        try {
            String path = exchange.getRequestURI().getPath();
            String api = path.substring(path.lastIndexOf('/') + 1);
            JSONObject body = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = "sdkFetchDevInfo".equals(api) ? handshake(body) : call(api, body);
        } catch (Exception e) {
            answer = refusal("999999", "报文解析失败");
        }
        try {
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            exchange.close();
        }
    }

    /** The handshake: the session key is wrapped with the app's appCode key; answers a developer number. */
    private String handshake(JSONObject body) throws Exception {
        String sessionKey = unwrap(body.getString("encryptKey"), appKey);
        if (sessionKey == null) {
            return refusal("100001", "会话密钥解密失败");
        }
        String digest = aes(body.getString("reqEncryptData"), sessionKey, Cipher.DECRYPT_MODE);
        if (!digest.matches("[0-9a-f]{32}|[0-9a-f]{40}")) {
            return refusal("100006", "握手数据无效");
        }
        String developerNum = "DEV" + random(16);
        developerNums.add(developerNum);
        Map<String, String> rsp = success();
        rsp.put("developerNum", developerNum);
        return sealed(rsp, sessionKey);
    }

    /** Every other api: the session key is wrapped with the server's key. */
    private String call(String api, JSONObject body) throws Exception {
        String sessionKey = unwrap(body.getString("encryptKey"), serverKey);
        if (sessionKey == null) {
            return refusal("100001", "会话密钥解密失败");
        }
        JSONObject req = JSON.parseObject(aes(body.getString("reqEncryptData"), sessionKey, Cipher.DECRYPT_MODE));
        if (!app("appKey").equals(req.getString("appID"))) {
            return refusal("100002", "应用未注册");
        }
        if ("sdkApproveDev".equals(api)) {
            return approve(req, sessionKey);
        }
        String workKey = workKeys.get(req.getString("appAccessToken"));
        if (workKey == null) {
            return refusal("100004", "访问令牌无效");
        }
        String sign = aes(req.getString("reqEncryptSign"), workKey, Cipher.DECRYPT_MODE);
        req.remove("reqEncryptSign");
        String signed = signString(req);
        boolean hmac;
        if (sign.equals(md5(signed))) {
            hmac = false;
        } else if (sign.equals(hmacSha1(signed))) {
            hmac = true;
        } else {
            return refusal("100005", "签名校验失败");
        }
        String data = req.getString("data");
        Map<String, String> rsp = business(api, data == null || data.isEmpty() ? new JSONObject() : JSON.parseObject(data));
        String text = signString(rsp);
        rsp.put("sign", aes(hmac ? hmacSha1(text) : md5(text), workKey, Cipher.ENCRYPT_MODE));
        return sealed(rsp, sessionKey);
    }

    private String approve(JSONObject req, String sessionKey) throws Exception {
        if (!developerNums.contains(req.getString("sign"))) {
            return refusal("100003", "开发者编号无效");
        }
        String workKey = req.getString("workKey");
        if (workKey == null || workKey.length() != 32) {
            return refusal("100007", "工作密钥无效");
        }
        Map<String, String> rsp = success();
        String accessToken = random(32);
        String token = random(32);
        workKeys.put(accessToken, workKey);
        rsp.put("appAccessToken", accessToken);
        rsp.put("token", token);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(serverKey);
        signature.update(signString(rsp).getBytes(StandardCharsets.UTF_8));
        rsp.put("sign", Base64.getEncoder().encodeToString(signature.sign()));
        return sealed(rsp, sessionKey);
    }

    private Map<String, String> business(String api, JSONObject data) {
        Map<String, String> rsp = success();
        switch (api) {
            case "walletPay":
            case "cardPay":
            case "wechatAppPay":
                if (!nextPaid) {
                    return failed(rsp, "订单未支付");
                }
                nextPaid = false;
                rsp.put("RET_STATUS", "S");
                rsp.put("ORDER_ID", data.getString("ORDER_ID"));
                if ("wechatAppPay".equals(api)) {
                    Map<String, String> payInfo = new TreeMap<>();
                    payInfo.put("appid", data.getString("APPID"));
                    payInfo.put("partnerid", app("appId"));
                    payInfo.put("prepayid", "wx" + random(28));
                    payInfo.put("package", "Sign=WXPay");
                    payInfo.put("noncestr", random(32));
                    payInfo.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                    payInfo.put("sign", md5(signString(payInfo) + "&key=" + app("appSecret")).toUpperCase());
                    rsp.put("PAY_INFO", JSON.toJSONString(payInfo));
                }
                return rsp;
            case "ocrIdentify":
                String photo = data.containsKey("ID_PHOTO1") ? data.getString("ID_PHOTO1") : data.getString("ID_PHOTO2");
                if (photo == null || photo.isEmpty()) {
                    return failed(rsp, "未收到身份证照片");
                }
                if (nextCard == null) {
                    return failed(rsp, "身份证识别失败");
                }
                rsp.putAll(nextCard);
                nextCard = null;
                rsp.put("RET_STATUS", "S");
                rsp.put(data.containsKey("ID_PHOTO1") ? "ID_PHOTO1" : "ID_PHOTO2", "photo/" + md5(photo) + ".jpg");
                return rsp;
            default:
                for (Map.Entry<String, Object> e : data.entrySet()) {
                    rsp.put(e.getKey(), String.valueOf(e.getValue()));
                }
                rsp.put("RET_STATUS", "S");
                return rsp;
        }
    }

    private static Map<String, String> success() {
        Map<String, String> rsp = new TreeMap<>();
        rsp.put("returnCode", OK);
        rsp.put("returnMsg", "成功");
        return rsp;
    }

    private static Map<String, String> failed(Map<String, String> rsp, String message) {
        rsp.put("RET_STATUS", "F");
        rsp.put("RET", "[{\"RET_MSG\":" + JSON.toJSONString(message) + "}]");
        return rsp;
    }

    private static String refusal(String code, String message) {
        Map<String, String> rsp = new TreeMap<>();
        rsp.put("returnCode", code);
        rsp.put("returnMsg", message);
        return JSON.toJSONString(rsp);
    }

    private static String sealed(Map<String, String> rsp, String sessionKey) throws Exception {
        return JSON.toJSONString(java.util.Collections.singletonMap("rspEncryptData",
                aes(JSON.toJSONString(rsp), sessionKey, Cipher.ENCRYPT_MODE)));
    }

    /** Entries sorted by key, key=value joined by &, null values left out. */
    private static String signString(Map<String, ?> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> e : new TreeMap<String, Object>(params).entrySet()) {
            if (e.getValue() != null) {
                sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return sb.toString();
    }

    private static String unwrap(String wrapped, PrivateKey key) {
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, key);
            return new String(rsa.doFinal(Base64.getDecoder().decode(wrapped)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static String aes(String text, String key, int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec("abcdefghABCDEFGH".getBytes(StandardCharsets.UTF_8)));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(c.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hmacSha1(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(app("appSecret").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static String random(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    private static PrivateKey privateKey(String base64) throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }
}
