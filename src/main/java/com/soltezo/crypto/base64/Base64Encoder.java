/*
 * Wraps Android Base64 with NO_WRAP, so encoded text is one line without line breaks, and decodes
 * that same form.
 */
package com.soltezo.crypto.base64;

import android.util.Base64;

public class Base64Encoder {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }
}
