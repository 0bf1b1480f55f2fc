/*
 * Thin CipherBase subclass whose encode passes strings straight to StringEncoder.encode.
 */
package com.soltezo.crypto.encoding;

import com.soltezo.crypto.codec.StringEncoder;
import com.soltezo.crypto.CipherBase;

public class Encoder extends CipherBase {
    /**
     * 字符串转码
     */
    public static String encode(String input) {
        return StringEncoder.encode(input);
    }
}
