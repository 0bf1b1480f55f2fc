/*
 * Opens the camera as soon as it is created and asks it to write into a new file in the app cache.
 * When the camera returns, it finishes with that file's path as the result if the code is OK and
 * the file exists; in every other case it returns cancelled.
 */
package com.soltezo.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * 调用相机拍照，照片路径以 imgPath 返回
 */
public class PhotoActivityTow extends Activity {
    private static final int REQUEST_CAMERA = 1;
    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The millisecond timestamp in the name gives each launch its own file.
        photoFile = new File(getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
        // The authority must match a FileProvider declared under getPackageName() +
        // ".fileprovider"; getUriForFile throws IllegalArgumentException if the cache dir is not
        // among its configured paths.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write through the content URI.
        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(camera, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The exists check covers a camera that reports OK without having written the file.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && photoFile.exists()) {
            setResult(RESULT_OK, new Intent().putExtra("imgPath", photoFile.getAbsolutePath()));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
