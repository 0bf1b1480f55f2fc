/*
 * Lists the encryption choices, NONE and AES, each with a matching name string.
 */
package com.soltezo.api;

public enum EncryptType {
    NONE("NONE"),
    AES("AES");
    private String name;

    EncryptType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
