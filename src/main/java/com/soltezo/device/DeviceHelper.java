/*
 * Reads device identity values: the ANDROID_ID through the context held by SdkConfig, which must
 * be set first, and the Build model string.
 */
package com.soltezo.device;

import android.os.Build;
import android.provider.Settings;

import com.soltezo.config.SdkConfig;

/**
 * 设备信息
 */
public class DeviceHelper {

    public static String getDeviceId2() {
        return Settings.Secure.getString(SdkConfig.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
