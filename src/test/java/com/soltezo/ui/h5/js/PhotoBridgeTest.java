/*
 * Tests the photo functions of the CloudObject bridge on the wallet page: ID-card capture by
 * camera or album, and face capture. The page starts PhotoActivityTow, and takePhoto plays that
 * camera page by writing a 40x20 JPEG to the file its capture intent names and returning imgPath.
 * Each result goes back to the wallet activity, which answers the page with a javascript: call
 * that carries JSON. The server can be given a card to recognize next; without one, recognition
 * fails with the server's message.
 */
package com.soltezo.ui.h5.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.provider.MediaStore;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.soltezo.business.utils.PayUtil;
import com.soltezo.support.H5Page;
import com.soltezo.support.SdkTestSupport;
import com.soltezo.ui.activity.PhotoActivityTow;
import com.soltezo.ui.activity.WalletActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PhotoBridgeTest {
    /**
     * Opened again before every test, after a fresh SDK initialisation and a wallet call.
     */
    private H5Page page;

    @Before
    public void openWallet() throws Exception {
        // FileProvider keeps its roots per process; each Robolectric test has a new data folder
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        SdkTestSupport.initSdk();
        PayUtil.wallet(RuntimeEnvironment.getApplication(), "CUST03", "13800000000", "P01");
        page = new H5Page(WalletActivity.class);
    }

    /** The camera page as the bridge started it: it takes a 40x20 photo, left half red, right half blue. */
    private Intent takePhoto(ShadowActivity.IntentForResult request) throws Exception {
        // The page starts the camera page with startActivityForResult, and this request must name
        // PhotoActivityTow.
        assertEquals(PhotoActivityTow.class.getName(), request.intent.getComponent().getClassName());
        Activity camera = Robolectric.buildActivity(PhotoActivityTow.class, request.intent).setup().get();
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        android.net.Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.zzyx.zxw.t.fileprovider", output.getAuthority());
        // The photo is written into the camera page's cache folder under the file name at the end
        // of the capture URI.
        File photo = new File(camera.getCacheDir(), output.getLastPathSegment());
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        // Left 20 columns red, right 20 blue, so a turned image would show as 20 wide and 40 high.
        canvas.drawRect(0, 0, 20, 20, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(20, 0, 40, 20, paint);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Gives the capture result to the camera page, which must finish and return the photo's
        // path as imgPath.
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertTrue(camera.isFinishing());
        Intent result = shadowOf(camera).getResultIntent();
        assertEquals(photo.getAbsolutePath(), result.getStringExtra("imgPath"));
        return result;
    }

    private JSONObject cameraResult(String function) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(page.activity).getNextStartedActivityForResult();
        // Request code 1 is the camera; the album picker uses 2.
        assertEquals(1, request.requestCode);
        shadowOf(page.activity).receiveResult(request.intent, Activity.RESULT_OK, takePhoto(request));
        String call = page.awaitJs(function);
        // Cuts "javascript:" plus the function name, "(" and the final ")" to leave the JSON
        // argument.
        return JSON.parseObject(call.substring(("javascript:" + function + "(").length(), call.length() - 1));
    }

    @Test
    public void idCardFromCameraIsUploadedAndRecognized() throws Exception {
        Map<String, String> card = new HashMap<>();
        card.put("IDENTITY_ID", "110101199001011234");
        card.put("CLIENT_NAME", "张三");
        card.put("GENDER", "男");
        card.put("NATIONAL", "汉");
        card.put("BIRTH_DATE", "19900101");
        card.put("ADDRESS", "北京市");
        // The server will recognize the next uploaded card as these fields.
        SdkTestSupport.server().recognizeNextCard(card);

        page.bridge.getIdCardImg("2201");
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The first item of the choice dialog is the camera; the second opens the album.
        assertEquals("拍照", dialog.getItems()[0].toString());
        dialog.clickOnItem(0);
        JSONObject res = cameraResult("idCardImgRes");
        assertTrue(res.getBooleanValue("success"));
        assertEquals("110101199001011234", res.getJSONObject("idCard").getString("citizenId"));
        assertEquals("张三", res.getJSONObject("idCard").getString("name"));
        // photoPath is relative and starts with "photo/", and the image itself also comes back as
        // base64.
        assertTrue(res.getString("photoPath").startsWith("photo/"));
        assertFalse(res.getString("base64").isEmpty());
    }

    @Test
    public void unrecognizedIdCardCarriesTheServersMessage() throws Exception {
        page.bridge.getIdCardImg("2202");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        JSONObject res = cameraResult("idCardImgRes");
        assertFalse(res.getBooleanValue("success"));
        // No card was queued on the server, so success is false and errorMsg holds the server's
        // message.
        assertEquals("身份证识别失败", res.getString("errorMsg"));
    }

    @Test
    public void albumChoiceAsksForAnImage() {
        page.bridge.getIdCardImg("2201");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult request = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(2, request.requestCode);
        // The album choice asks for any image from external storage.
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, request.intent.getData());
        assertEquals("image/*", request.intent.getType());
    }

    @Test
    public void faceImageComesBackTurnedAndItsFileIsDeleted() throws Exception {
        // getFaceImg opens the camera directly, with no choice dialog.
        page.bridge.getFaceImg("2203");
        ShadowActivity.IntentForResult request = shadowOf(page.activity).getNextStartedActivityForResult();
        Intent photo = takePhoto(request);
        shadowOf(page.activity).receiveResult(request.intent, Activity.RESULT_OK, photo);
        String call = page.awaitJs("faceImgRes");
        JSONObject res = JSON.parseObject(call.substring("javascript:faceImgRes(".length(), call.length() - 1));
        assertTrue(res.getBooleanValue("success"));
        assertEquals("2203", res.getString("type"));
        byte[] jpeg = Base64.decode(res.getString("base64"), Base64.DEFAULT);
        Bitmap face = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(20, face.getWidth());
        // The 40x20 photo comes back 20 wide and 40 high, turned by a quarter turn.
        assertEquals(40, face.getHeight());
        // The photo file written by takePhoto no longer exists once the result is sent.
        assertFalse(new File(photo.getStringExtra("imgPath")).exists());
    }
}
