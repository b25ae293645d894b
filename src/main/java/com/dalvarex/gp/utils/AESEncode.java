/*
 * Encrypts a UTF-8 string with a fixed AES key and returns one-line Base64. The same input always
 * gives the same output, which BindPhoneTest relies on when it checks a sent password.
 */
package com.dalvarex.gp.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 密码加密：AES/ECB/PKCS5Padding，结果Base64
 */
public class AESEncode {
    private static final String KEY = "YOUR_AES_KEY_16B";

    public String encrypt(String content) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"));
        return Base64.encodeToString(cipher.doFinal(content.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
