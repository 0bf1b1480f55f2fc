/*
 * Bridges an H5 page in a WebView to native features. The page calls the JavascriptInterface
 * methods to get wallet or pay parameters, send API requests, capture ID card or face photos and
 * close the wallet. Requests go through HttpRequestClient with one of four handlers, which receive
 * the response map as msg.obj and answer through page functions such as onSDKSuccess or
 * onSDKFailed via loadUrl. Photo flows keep the current OCRInfo in a field, get the image in
 * onResult, encode and upload it on an ImageUploadThread, and report through PhotoResultHandler.
 * Payment outcomes go into the shared static payState and payErrorMsg, which closeSrcbWallet hands
 * to PayUtil.
 */
package com.soltezo.ui.h5.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.soltezo.api.entity.IdCard;
import com.soltezo.api.entity.OCRInfo;
import com.soltezo.api.entity.PayResult;
import com.soltezo.business.utils.PayUtil;
import com.soltezo.config.SdkConfig;
import com.soltezo.device.IpAddressHelper;
import com.soltezo.device.StringUtils;
import com.soltezo.log.Logger2;
import com.soltezo.network.HttpRequestClient;
import com.soltezo.service.proxy.ProxyServiceImpl;
import com.soltezo.ui.activity.PhotoActivityTow;
import com.soltezo.ui.h5.handler.WeakCloudHandler;
import com.soltezo.ui.views.CloudWebView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;
import java.util.TreeMap;

/**
 * @Description: Android端 与JS交互类
 */
public class CloudObject extends JsPhotoPickerBase {
    //handler
    private final RoutineHandler routineHandler;
    private final PayHandler payHandler;
    private final WxPayHandler wxPayHandler;
    private final PhotoResultHandler photoHandler;

    // data
    private final String idFrontType = "2201";    // 身份证正面
    private final String idBackType = "2202";   // 身份证反面
    /**
     * When OCRInfo carries this type, ImageUploadThread only encodes the photo without uploading
     * it, and PhotoResultHandler always reports success.
     */
    private final String faceType = "2203";


    private Context context;
    private final String tag = "CloudObject";
    private CloudWebView webView;
    /**
     * Only one photo flow is tracked at a time: each getFaceImg or getIdCardImg call replaces
     * this, and onResult, the upload thread and PhotoResultHandler all read whatever is current.
     */
    private OCRInfo ocrInfo;

    /**
     * Created lazily by the first wechatAppPay request and reused afterwards.
     */
    private IWXAPI wxApi;
    /**
     * Filled from the front-side OCR response and put in front of the back-side upload, so the
     * front side must be processed first.
     */
    private String identityId; //客户身份证号码

    /**
     * 构造方法
     *
     * @param context 上下文
     * @param webView WebView对象
     */
    public CloudObject(Context context, CloudWebView webView) {
        // Each handler uses the no-argument Handler constructor, so its messages are delivered on
        // the Looper of the thread that constructs this object.
        routineHandler = new RoutineHandler(this);
        payHandler = new PayHandler(this);
        wxPayHandler = new WxPayHandler(this);
        photoHandler = new PhotoResultHandler(this);
        this.context = context;
        this.webView = webView;
    }

    /**
     * H5 关闭钱包时调用，回传支付结果并关闭钱包界面
     */
    @JavascriptInterface
    public void closeSrcbWallet() {
        // Reports the last recorded payment state and error to PayUtil, then finishes the hosting
        // Activity; context must be an Activity for the cast to work.
        PayUtil.onResult(new PayResult(getPayState(), getPayErrorMsg()));
        ((Activity) context).finish();
    }

    /**
     * H5 活检 --- 人脸采集及上传
     */
    @JavascriptInterface
    public void getFaceImg(String prodType) {
        Logger2.debug(tag, "JS getFaceImg type=" + prodType);
        ocrInfo = new OCRInfo(prodType);

        // onResult recognises request code 1 as the face capture and reads its path from the
        // "imgPath" extra.
        Intent intent = new Intent(context, PhotoActivityTow.class);
        ((Activity) context).startActivityForResult(intent, 1);
    }

    /**
     * H5 OCR识别 --- 选择身份证照片
     */
    @JavascriptInterface
    public void getIdCardImg(String type) {
        Logger2.debug(tag, "JS getIdCardImg type=" + type);
        ocrInfo = new OCRInfo(type);
        showPhotoDialog(context);
    }

    /**
     * 返回钱包页或支付页所需参数
     */
    @JavascriptInterface
    public String getThirdInfo(String type) {
        Logger2.debug(tag, ":JS getThirdInfo type=" + type);
        // Any type other than wallet or pay, or pay without a pending order, returns this empty
        // string.
        String json = "";
        if ("wallet".equals(type)) {
            /** 钱包页 */
            String displayPhone = "0";
            // DISPLAY_PHONE is "1" when no phone number was passed in, otherwise "0".
            if (StringUtils.isEmpty(JsConfig.phoneNo)) {
                displayPhone = "1";
            }

            // TreeMap orders keys alphabetically, so the JSON keys come out sorted, e.g.
            // DISPLAY_PHONE before EQMTIP.
            Map<String, String> params = new TreeMap<>();
            params.put("THIRD_ID", SdkConfig.appId);//开发者id
            params.put("THIRD_OPEN_ID", JsConfig.openId);
            params.put("PHONE_NO", JsConfig.phoneNo);
            params.put("DISPLAY_PHONE", displayPhone);
            params.put("EQMTIP", IpAddressHelper.getLocalIpAddress());
            params.put("PROD_TYPE", JsConfig.prodType);

            json = JSON.toJSONString(params);
            Logger2.debug(tag, ":JS getThirdInfo返回(钱包page):" + json);
        } else if ("pay".equals(type)) {
            /** 支付页 */
            if (JsConfig.pendingOrder != null) {
                // Opening the pay page resets the result to cancelled, so closing the wallet
                // before any pay response reports PAY_CANCEL rather than an older outcome.
                payState = PayUtil.PAY_CANCEL;
                payErrorMsg = "";
                json = JsConfig.pendingOrder.build();
                Logger2.debug(tag, ":JS getThirdInfo返回(支付page):" + json);
            }
        }
        return json;
    }

    /**
     * H5 发起网络请求，按 api 字段分发到对应回调
     */
    @JavascriptInterface
    public void httpReq(final String request) {
        // request must be a JSON object with an api path and a data string that parses to a map.
        JSONObject jsonObject = JSONObject.parseObject(request);
        Logger2.debug(tag, "JS httpReq:" + request);
        String api = jsonObject.getString("api");
        String data = jsonObject.getString("data");
        if (StringUtils.isEmpty(api)) {
            Toast.makeText(context, "api异常", Toast.LENGTH_SHORT).show();
            return;
        }

        // The "/api/" prefix is removed, e.g. "/api/walletPay" becomes "walletPay", so the switch
        // matches bare names; replace removes every occurrence, not just the leading one.
        if (!StringUtils.isEmpty(api) && api.startsWith("/api/")) {
            api = api.replace("/api/", "");
        }

        switch (api) {
            // Card and wallet payments share payHandler, which records payState and payErrorMsg;
            // any api not listed goes to routineHandler.
            case "cardPay":
                Logger2.debug(tag, api + "卡支付参数：" + data);
                HttpRequestClient.getInstance().requestAsync(api, JSON.parseObject(data, Map.class), payHandler);
                break;
            case "walletPay":
                Logger2.debug(tag, api + "钱包支付参数：" + data);
                HttpRequestClient.getInstance().requestAsync(api, JSON.parseObject(data, Map.class), payHandler);
                break;
            case "wechatAppPay":
                // wxApi is built once; the app id is registered only if a pending order exists at
                // that first call, and it is never registered again later.
                if (wxApi == null) {
                    // 1.申请appId 配置appId
                    wxApi = WXAPIFactory.createWXAPI(context, null);
                    // 钱包页没有待支付订单，也就没有可注册的appId
                    if (JsConfig.pendingOrder != null) {
                        wxApi.registerApp(String.valueOf(JsConfig.pendingOrder.getObject("APPID")));
                    }
                }
                Logger2.debug(tag, api + "微信预支付参数：" + data);
                HttpRequestClient.getInstance().requestAsync(api, JSON.parseObject(data, Map.class), wxPayHandler);
                break;
            default:
                Logger2.debug(tag, api + "常规请求参数：" + data);
                HttpRequestClient.getInstance().requestAsync(api, JSON.parseObject(data, Map.class), routineHandler);
        }
    }

    /**
     * 拍照或相册选图结果回调
     */
    public void onResult(int requestCode, int resultCode, Intent data) {
        // A null Intent does nothing, so the page gets neither onImageSelect nor a result
        // callback.
        if (data != null) {
            webView.loadUrl("javascript:onImageSelect()");
            String imgPath = null;
            // Code 1 comes from getFaceImg, code 2 is resolved through getImagePath, and any other
            // code leaves imgPath null.
            if (requestCode == 1) {
                imgPath = data.getStringExtra("imgPath");
            } else if (requestCode == 2) {
                imgPath = getImagePath(data);
            }

            // ocrInfo must already be set by getFaceImg or getIdCardImg; its type, read now,
            // decides in the thread whether and how the photo is uploaded.
            ocrInfo.setImgPath(imgPath);
            /** 图片处理 */
            new ImageUploadThread(imgPath, ocrInfo.getType()).start();
        }
    }

    /**
     * 常规请求回调
     */
    private static class RoutineHandler extends WeakCloudHandler {
        RoutineHandler(CloudObject cloudObject) {
            super(cloudObject);
        }

        @Override
        public void handleMessage(Message msg) {
            CloudObject cloudObject = getCloudObject();
            if (cloudObject == null) {
                return;
            }
            // msg.obj is the response map; it is serialized once and handed to the page as a
            // JavaScript object literal.
            Map res = (Map) msg.obj;
            String data = JSON.toJSONString(res);
            Logger2.debug(cloudObject.tag, "routineHandler常规请求返回：" + data);
            // Only a String returnCode of "000000" matches here, because the value is compared
            // directly, while the pay handlers compare String.valueOf of it.
            if ("000000".equals(res.get("returnCode"))) {
                cloudObject.webView.loadUrl("javascript:onSDKSuccess(" + data + ")");
            } else {
                cloudObject.webView.loadUrl("javascript:onSDKFailed(" + data + ")");
            }
        }
    }

    /**
     * 普通支付回调
     */
    private static class PayHandler extends WeakCloudHandler {
        PayHandler(CloudObject cloudObject) {
            super(cloudObject);
        }

        @Override
        public void handleMessage(Message msg) {
            CloudObject cloudObject = getCloudObject();
            if (cloudObject == null) {
                return;
            }
            Map res = (Map) msg.obj;
            String data = JSON.toJSONString(res);
            Logger2.debug(cloudObject.tag, "payHandler支付请求回调:" + data);
            // A matching returnCode always calls onSDKSuccess, even when RET_STATUS is not "S";
            // the pay outcome is recorded separately in payState.
            if ("000000".equals(String.valueOf(res.get("returnCode")))) {
                if ("S".equals(String.valueOf(res.get("RET_STATUS")))) {
                    payState = PayUtil.PAY_SUCCESS;
                } else {
                    payState = PayUtil.PAY_FAILED;
                    // The error text is the RET_MSG of the first element of the RET array string.
                    payErrorMsg = JSONArray.parseArray(String.valueOf(res.get("RET"))).getJSONObject(0).getString("RET_MSG");
                }
                cloudObject.webView.loadUrl("javascript:onSDKSuccess(" + data + ")");
            } else {
                // String.valueOf turns a missing returnMsg into "null" rather than throwing.
                payState = PayUtil.PAY_FAILED;
                payErrorMsg = String.valueOf(res.get("returnMsg"));
                cloudObject.webView.loadUrl("javascript:onSDKFailed(" + data + ")");
            }
        }
    }

    /**
     * 微信支付回调
     */
    private static class WxPayHandler extends WeakCloudHandler {
        WxPayHandler(CloudObject cloudObject) {
            super(cloudObject);
        }

        @Override
        public void handleMessage(Message msg) {
            CloudObject cloudObject = getCloudObject();
            if (cloudObject == null) {
                return;
            }
            Map res = (Map) msg.obj;
            String data = JSON.toJSONString(res);
            Logger2.debug(cloudObject.tag, "wxPayHandler支付请求回调:" + data);
            if ("000000".equals(String.valueOf(res.get("returnCode")))) {
                if ("S".equals(String.valueOf(res.get("RET_STATUS")))) {
                    payState = PayUtil.PAY_SUCCESS;
                    Logger2.debug(cloudObject.tag, "此处调起微信支付...");
                    // 调起微信支付
                    res = JSON.parseObject((String) res.get("PAY_INFO"), Map.class);
                    PayReq payReq = new PayReq();
                    payReq.appId = String.valueOf(res.get("appid"));
                    payReq.partnerId = String.valueOf(res.get("partnerid"));
                    payReq.prepayId = String.valueOf(res.get("prepayid"));
                    payReq.packageValue = String.valueOf(res.get("package"));
                    payReq.nonceStr = String.valueOf(res.get("noncestr"));
                    payReq.timeStamp = String.valueOf(res.get("timestamp"));
                    payReq.sign = String.valueOf(res.get("sign"));
                    // wxApi is non-null here because httpReq creates it before sending any
                    // wechatAppPay request.
                    cloudObject.wxApi.sendReq(payReq);
                } else {
                    payState = PayUtil.PAY_FAILED;
                    payErrorMsg = JSONArray.parseArray(String.valueOf(res.get("RET"))).getJSONObject(0).getString("RET_MSG");
                }
                cloudObject.webView.loadUrl("javascript:onSDKSuccess(" + data + ")");
            } else {
                payState = PayUtil.PAY_FAILED;
                payErrorMsg = String.valueOf(res.get("returnMsg"));
                cloudObject.webView.loadUrl("javascript:onSDKFailed(" + data + ")");
            }
        }
    }

    /**
     * 身份证上传回调
     */
    private static class PhotoResultHandler extends WeakCloudHandler {
        PhotoResultHandler(CloudObject cloudObject) {
            super(cloudObject);
        }

        @Override
        public void handleMessage(Message msg) {

            CloudObject cloudObject = getCloudObject();
            if (cloudObject == null) {
                return;
            }
            Map res = (Map) msg.obj;

            Logger2.debug(cloudObject.tag, "specialHandler身份证上传回调:" + JSON.toJSONString(res));


            // The face flow never uploads, so its result ignores res and is always marked
            // successful, with the encoded photo already in ocrInfo.
            if (cloudObject.faceType.equals(cloudObject.ocrInfo.getType())) {
                cloudObject.ocrInfo.setSuccess(true);
                cloudObject.webView.loadUrl("javascript:faceImgRes(" + JSON.toJSONString(cloudObject.ocrInfo) + ")");
            } else {

                // ID results start as failed and become successful only when returnCode and
                // RET_STATUS both match.
                cloudObject.ocrInfo.setSuccess(false);

                if ("000000".equals(String.valueOf(res.get("returnCode")))) {
                    if ("S".equals(String.valueOf(res.get("RET_STATUS")))) {
                        IdCard card = new IdCard();
                        if (cloudObject.idFrontType.equals(cloudObject.ocrInfo.getType())) {

                            // Kept for the back-side upload, which sends it ahead of the photo.
                            cloudObject.identityId = (String) res.get("IDENTITY_ID");

                            card.setCitizenId((String) res.get("IDENTITY_ID"));//公民身份号码
                            card.setName((String) res.get("CLIENT_NAME"));//姓名
                            card.setGender((String) res.get("GENDER"));//性别
                            card.setNation((String) res.get("NATIONAL")); //民族

                            card.setBirthday((String) res.get("BIRTH_DATE"));

                            card.setHomeAddr((String) res.get("ADDRESS"));//住址
                            cloudObject.ocrInfo.setIdCard(card);
                            cloudObject.ocrInfo.setPhotoPath(String.valueOf(res.get("ID_PHOTO1")));//正面照片
                        } else if (cloudObject.idBackType.equals(cloudObject.ocrInfo.getType())) {
                            card.setAgency((String) res.get("ISSUE_OFFICE"));//签发机关
                            card.setValid_date_start((String) res.get("ID_ISSUE_DATE"));//签发日期
                            card.setValid_date_end((String) res.get("ID_EXPIRY_DATE"));//有效期
                            cloudObject.ocrInfo.setIdCard(card);
                            cloudObject.ocrInfo.setPhotoPath(String.valueOf(res.get("ID_PHOTO2")));//反面照片
                        }
                        cloudObject.ocrInfo.setSuccess(true);
                    } else {
                        JSONArray array = JSONArray.parseArray(String.valueOf(res.get("RET")));
                        JSONObject object = array.getJSONObject(0);
                        cloudObject.ocrInfo.setErrorMsg(object.getString("RET_MSG"));
                    }
                } else {
                    // Also reached when ImageUploadThread sent an empty map, e.g. for an
                    // unrecognised type, since returnCode is then absent.
                    cloudObject.ocrInfo.setErrorMsg((String) res.get("returnMsg"));
                }
                // The whole OCRInfo, including the base64 photo and any parsed card, is serialized
                // for idCardImgRes.
                cloudObject.webView.loadUrl("javascript:idCardImgRes(" + JSON.toJSONString(cloudObject.ocrInfo) + ")");
            }
        }
    }

    /**
     * 非UI线程，处理图片
     */
    private class ImageUploadThread extends Thread {
        /**
         * As a non-static inner class, this thread writes the outer object's ocrInfo and photo
         * base64 fields directly.
         */
        public String imageType; // 图片类型
        String imagePath;

        ImageUploadThread(String imagePath, String imageType) {
            this.imagePath = imagePath;
            this.imageType = imageType;
        }

        @Override
        public void run() {
            // Stays empty for the face type and for any unrecognised type; the handler still
            // receives it.
            Map<String, Object> res = new TreeMap<>();
            if (idFrontType.equals(imageType)) {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                frontPhotoBase64 = bitmapToBase64(bitmap); // 照片
                ocrInfo.setBase64(frontPhotoBase64);  //照片
                res.put("ID_PHOTO1", frontPhotoBase64);
                // The map that ProxyServiceImpl returns replaces the request map and becomes the
                // message object.
                res = ProxyServiceImpl.getInstance().execute(res);
            } else if (idBackType.equals(imageType)) {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                backPhotoBase64 = bitmapToBase64(bitmap); // 照片
                ocrInfo.setBase64(backPhotoBase64); //照片
                // The back side is sent as identityId, a comma, then the base64 photo; if the
                // front side has not been processed, identityId is null and the value starts with
                // "null,".
                res.put("ID_PHOTO2", identityId+","+backPhotoBase64);
                res = ProxyServiceImpl.getInstance().execute(res);
            } else if (faceType.equals(imageType)) {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                //人脸镜像处理
                bitmap = mirrorAndRotateBitmap(bitmap);

                facePhotoBase64 = bitmapToBase64(bitmap); // 照片
                ocrInfo.setBase64(facePhotoBase64);  //照片
                ocrInfo.setSuccess(true);
                deleteFile(imagePath);
            }
            // Posting through photoHandler moves result handling, including the WebView calls,
            // onto that handler's Looper thread.
            Message msg = Message.obtain();
            msg.obj = res;
            photoHandler.sendMessage(msg);
        }
    }

}
