package com.soltezo.crypto;

/**
 * 加解密
 */
public abstract class CipherBase {
}
