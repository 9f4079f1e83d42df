/*
 * Encrypts one character into one 16-byte AES block and turns such a block back into the
 * character. decrypt returns "" for any block that does not decode to the expected layout, so
 * filler blocks are dropped when read. Each call creates its own Cipher, and no state is kept
 * between calls.
 */
package com.garravo.keyboard;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;

/**
 * 单个字符的AES块加密类。<br>
 * 一块16字节的明文为：UTF-8字节数（1到4），字符的UTF-8字节，其余补0。
 */
final class AesCipher {

    /** 块大小 */
    private static final int BLOCK_SIZE = 16;
    /** 一个字符（码点）的UTF-8最大字节数 */
    private static final int MAX_CHAR_BYTES = 4;
    /**
     * NoPadding works because encrypt always builds exactly 16 bytes, so one plaintext block gives
     * one ciphertext block.
     */
    private static final String TRANSFORMATION = "AES/ECB/NoPadding";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * 加密一个字符。<br>
     * 
     * @param text
     *            一个字符。
     * @param key
     *            AES密钥。
     * @return 16字节的密文块。
     */
    static byte[] encrypt(String text, Key key) {
        byte[] bytes = text.getBytes(UTF8);
        byte[] block = new byte[BLOCK_SIZE];
        // Example: "é" has 2 UTF-8 bytes, so the block is 2, the two bytes, then 13 zeros. Text
        // longer than 15 bytes does not fit, and arraycopy throws IndexOutOfBoundsException.
        block[0] = (byte) bytes.length;
        System.arraycopy(bytes, 0, block, 1, bytes.length);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            // A missing provider or a bad key surfaces as an unchecked exception, so callers need
            // no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 解密一块。<br>
     * 
     * @param data
     *            16字节的密文块。
     * @param key
     *            AES密钥。
     * @return 字符；不是encrypt生成的块（如随机掩码）时为""。
     */
    static String decrypt(byte[] data, Key key) {
        byte[] block;
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key);
            block = cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // A wrong key or data that is not a multiple of 16 bytes gives "" here instead of an
            // exception.
            return "";
        }
        // At least 11 of the bytes must be zero, so a random block passes with a chance of
        // about 2^-88.
        int length = block[0];
        // byte is signed, so a first byte of 0x80 or above reads negative and fails the check,
        // just like 0 or anything above 4.
        if (length < 1 || length > MAX_CHAR_BYTES) {
            return "";
        }
        for (int i = length + 1; i < BLOCK_SIZE; i++) {
            if (block[i] != 0) {
                return "";
            }
        }
        return new String(block, 1, length, UTF8);
    }
}
