/*
 * Encrypts input text with the RSA public key that ResourceUtils installs. The text is
 * Base64-encoded, optionally followed by a separator and a salt, then encrypted as a single RSA
 * block with PKCS#1 padding. The result is Base64 on one line.
 */
package com.garravo.keyboard;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * 输入内容RSA加密类。<br>
 * 
 */
final class RsaKeys {

    /** RSA加密算法 */
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    /** 文本与盐值之间的分隔符，不在Base64字母表中 */
    private static final String SALT_SEPARATOR = "|";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** ResourceUtils.loadPublicKey载入的公钥 */
    private static PublicKey publicKey = null;

    static void setPublicKey(PublicKey key) {
        publicKey = key;
    }

    /**
     * 加密文本。<br>
     * 
     * @param text
     *            明文。
     * @return Base64的密文；未载入公钥时为null，加密失败时为""。
     */
    static String encryptPayload(String text) {
        return encryptWithSalt(text, null);
    }

    /**
     * 加密文本与盐值：Base64(text)|salt，RSA加密后再Base64。没有盐值时只加密Base64(text)。<br>
     * 
     * @param text
     *            明文。
     * @param salt
     *            盐值，可为空。
     * @return Base64的密文；未载入公钥时为null，加密失败时为""。
     */
    static String encryptWithSalt(String text, String salt) {
        // Returns null rather than "", so callers can tell a missing key apart from a failed
        // encryption.
        if (publicKey == null) {
            return null;
        }
        // Encoding the text to Base64 first means none of its characters can be confused with the
        // separator.
        String payload = Base64.encodeToString(text.getBytes(UTF8), Base64.NO_WRAP);
        // A null salt and an empty salt both count as no salt.
        if (!TextUtils.isEmpty(salt)) {
            payload = payload + SALT_SEPARATOR + salt;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // PKCS#1 v1.5 encrypts at most the key size in bytes minus 11. Example: a 2048-bit key
            // takes up to 245 bytes, and a longer payload fails here and returns "".
            return Base64.encodeToString(cipher.doFinal(payload.getBytes(UTF8)), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
