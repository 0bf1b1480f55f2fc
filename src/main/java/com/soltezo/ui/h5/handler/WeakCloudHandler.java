/*
 * Handler base holding its CloudObject weakly, so queued messages don't keep it alive;
 * getCloudObject yields null once it is collected, and subclasses then drop the message.
 */
package com.soltezo.ui.h5.handler;

import android.os.Handler;

import com.soltezo.ui.h5.js.CloudObject;

import java.lang.ref.WeakReference;

/**
 * @Description: CloudObject handler 封装
 */
public class WeakCloudHandler extends Handler{

    private WeakReference<CloudObject> cloudRef;

    public WeakCloudHandler(CloudObject cloudObject) {
        super();
        cloudRef = new WeakReference<>(cloudObject);
    }

    protected CloudObject getCloudObject(){
        if (cloudRef == null){
            return null;
        }

        return cloudRef.get();
    }
}
