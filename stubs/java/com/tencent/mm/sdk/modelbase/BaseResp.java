/*
 * Stand-in for the old WeChat SDK classes (not available here): only the members this app calls.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;

    public abstract int getType();
}
