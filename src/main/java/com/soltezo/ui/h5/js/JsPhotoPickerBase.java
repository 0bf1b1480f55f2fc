/*
 * Shared base for script-facing objects that need images. It offers a camera or gallery choice,
 * turns gallery results into file paths, converts bitmaps to base64 JPEG, mirrors and rotates face
 * shots, and deletes files. The Context given to showPhotoDialog is kept and used later by
 * getImagePath, so the dialog must have run before a gallery result is resolved. Pay state and
 * message are static, so every instance shares them.
 */
package com.soltezo.ui.h5.js;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.soltezo.ui.activity.PhotoActivityTow;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 拍照/相册选图与图片处理，保存最近一次支付状态
 */
public class JsPhotoPickerBase {
    /** 支付状态：0 失败，1 成功，2 取消 */
    protected static int payState;
    /**
     * Static like payState, so it is shared by every instance.
     */
    protected static String payErrorMsg;

    protected String frontPhotoBase64;
    protected String backPhotoBase64;
    protected String facePhotoBase64;
    /** 打开选图对话框的界面，相册结果据此查询图片路径 */
    private Context pickerContext;

    public static int getPayState() {
        return payState;
    }

    public static String getPayErrorMsg() {
        return payErrorMsg;
    }

    /**
     * 选择拍照(请求码1)或相册(请求码2)
     */
    protected void showPhotoDialog(final Context context) {
        // Kept for getImagePath. It is also cast to Activity on click, so it must be an Activity,
        // and that Activity's onActivityResult receives request codes 1 and 2.
        pickerContext = context;
        new AlertDialog.Builder(context)
                .setItems(new String[]{"拍照", "相册"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped item: 0 starts PhotoActivityTow, which
                        // returns an imgPath extra; any other index opens the gallery picker.
                        if (which == 0) {
                            ((Activity) context).startActivityForResult(new Intent(context, PhotoActivityTow.class), 1);
                        } else {
                            Intent pick = new Intent(Intent.ACTION_PICK);
                            pick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            ((Activity) context).startActivityForResult(pick, 2);
                        }
                    }
                })
                .show();
    }

    /**
     * 相册返回的图片路径
     */
    protected String getImagePath(Intent data) {
        Uri uri = data.getData();
        if (uri == null) {
            return null;
        }
        // file URIs already carry a path; content URIs are resolved through the DATA column below.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = pickerContext.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Stays null if the query returns no row; getString can also return null when the
                // column value is null.
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    protected String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90, base64-encoded with no line breaks.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * 人脸照片水平镜像并旋转90度
     */
    protected Bitmap mirrorAndRotateBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // postScale(-1, 1) flips horizontally, then postRotate(90) turns clockwise. createBitmap
        // shifts the result back to the origin, so width and height swap: 640x480 becomes 480x640.
        // filter=true smooths the resampled pixels.
        matrix.postScale(-1, 1);
        matrix.postRotate(90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    protected boolean deleteFile(String path) {
        // Returns false for a null path or when the delete fails.
        return path != null && new File(path).delete();
    }
}
