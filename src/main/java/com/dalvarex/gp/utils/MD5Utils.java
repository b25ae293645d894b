/*
 * Builds signatures as the lowercase hex MD5 of UTF-8 strings joined with no separator.
 */
package com.dalvarex.gp.utils;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            // %032x adds leading zeros, so a digest whose first byte is below 0x10 still prints as
            // 32 characters instead of fewer.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 手机号签名：md5(手机号 + 密钥)
     */
    public static String createSign(String phone, String key) {
        return md5(phone + key);
    }

    /**
     * 更多平台充值查询签名：md5(gameid + userid + isios)
     */
    public static String md5MorePaySign(String gameid, String userId, String isios) {
        return md5(gameid + userId + isios);
    }
}
