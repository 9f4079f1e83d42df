package com.garravo.keyboard;

import android.text.TextUtils;

import java.security.Key;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.KeyGenerator;

/**
 * 加密缓冲区。<br>
 * 
 */
final class EncryptedBuffer {

    /** 缓冲区最大块个数 */
    private int maxBlocks = 0;
    /** 加密key */
    private Key key = null;
    /** 缓冲区指针位置 */
    private int usedLength;
    /** 异或masks密钥 */
    private int xorKey;
    /** 缓冲区数据 */
    private byte[] buffer = new byte[512];
    /** 缓冲区掩码masks */
    private byte[] mask = new byte[512];
    /** SecureRandom随机数，用于生成缓冲区掩码mask */
    private SecureRandom random;
    
    /** text缓冲数组 */
    private List<String> entries = null;

    /**
     * 构造函数。
     * 
     * @param maxBlocks
     *            缓冲区最大块个数。
     * @param text
     *            text文本。
     */
    public EncryptedBuffer(int maxBlocks, String text) {
        init(maxBlocks, text);
    }

    /**
     * 缓冲区初始化。
     * 
     * @param maxBlocks
     *            缓冲区最大块个数。
     * @param text
     *            text文本。
     */
    private void init(int maxBlocks, String text) {
        // maxBlocks × 16 bytes are read from the 512-byte buffer, so a maxBlocks above 32 makes
        // getDecryptedText throw in arraycopy.
        this.maxBlocks = maxBlocks;
        try {
            // A failure here is only printed. key then stays null and getDecryptedText returns "".
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            this.random = new SecureRandom();
            keyGenerator.init(this.random);
            this.random.nextBytes(this.mask);
            this.key = keyGenerator.generateKey();
            this.entries = new ArrayList<String>();
            
            if(!TextUtils.isEmpty(text)) {
                for (int i = 0; i < text.length(); i++) {
                    text.substring(i, i + 1);
                    entries.size();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获得解密后的text。
     * 
     * @return 解密后的text。
     */
    public final String getDecryptedText() {
        if ((this.key == null) || (this.buffer == null)) {
            return "";
        }
        String blockText;

        StringBuilder text = new StringBuilder();
        // maxBlocks << 4 covers maxBlocks blocks of 16 bytes, e.g. 4 blocks read 64 bytes.
        byte[] tmp = new byte[this.maxBlocks << 4];
        // The buffer is kept XORed with xorKey. The XOR is undone here and applied again below, so
        // the stored form is the same before and after.
        applyXorMask();
        System.arraycopy(this.buffer, 0, tmp, 0, tmp.length);
        for (int index = 0; index < tmp.length; index += 16) {
            byte[] block = new byte[16];
            System.arraycopy(tmp, index, block, 0, 16);
            blockText = AesCipher.decrypt(block, this.key);
            // Stops at the first 16-byte block that decrypts to an empty string.
            if (TextUtils.isEmpty(blockText)) {
                break;
            }
            text.append(blockText);
        }
        
        applyXorMask();

        return text.toString();
    }

    /**
     * 缓冲区复位。
     */
    public final void reset() {
        // Gives a fresh zero buffer. usedLength 0 tells writeBlock not to unmask it first.
        this.buffer = new byte[512];
        this.usedLength = 0;
    }

    /**
     * 追加缓冲区。
     * 
     * @param index
     *            索引值。
     * @param text
     *            追加文本text。
     */
    public final void writeBlock(int index, String text) {
        // Indexes at or beyond maxBlocks are ignored. Otherwise index does not choose the
        // position, which is always usedLength.
        if (index >= this.maxBlocks) {
            return;
        }
        if (this.usedLength != 0) {
            applyXorMask();
        }
        if (!TextUtils.isEmpty(text) && this.key != null) {
            // The cipher text must fit in the 512 bytes after usedLength, or arraycopy throws.
            byte[] encodedBuffer = AesCipher.encrypt(text, this.key);

            System.arraycopy(encodedBuffer, 0, this.buffer,
                    this.usedLength, encodedBuffer.length);
            this.usedLength += encodedBuffer.length;

            // Fills the unused tail with the random mask bytes so it does not stay as zeros.
            System.arraycopy(this.mask, 0, this.buffer,
                    this.usedLength, this.buffer.length - this.usedLength);
        }
        // A new XOR value is drawn on every write; only its low 8 bits affect the bytes.
        this.xorKey = this.random.nextInt();
        applyXorMask();
    }

    /**
     * 使用mask混合处理text。
     */
    private void applyXorMask() {
        for (int i = 0; i < this.buffer.length; i++) {
            this.buffer[i] = (byte) (this.buffer[i] ^ this.xorKey);
        }
    }

    /**
     * 将缓冲区指针回退一块（16字节）。
     * 
     * @param index
     *            移除位索引值。
     */
    public final void removeBlock(int index) {
        if (index <= 0) {
            return;
        }
        // Moves usedLength back one 16-byte block and covers the freed block with the random mask,
        // as writeBlock does for the tail, so it no longer decrypts. Values of zero or less are
        // ignored.
        this.usedLength -= 16;
        applyXorMask();
        System.arraycopy(this.mask, 0, this.buffer,
                this.usedLength, this.buffer.length - this.usedLength);
        applyXorMask();
    }
}
