/*
 * Lists the signature algorithms, MD5 and HMAC_SHA1, each with a matching name string.
 */
package com.soltezo.api;

public enum SignType {
    MD5("MD5"),
    HMAC_SHA1("HMAC_SHA1");
    private String name;

    SignType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
