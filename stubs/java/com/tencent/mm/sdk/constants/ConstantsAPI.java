/*
 * Stand-in for the old WeChat SDK classes (not available here): only the members this app calls.
 */
package com.tencent.mm.sdk.constants;

public interface ConstantsAPI {
    int COMMAND_PAY_BY_WX = 5;
}
