/*
 * Installs the RSA public key used to encrypt keyboard input. The key is read from a string
 * resource found by name, decoded from Base64 as an X.509 key, and passed to RsaKeys.
 */
package com.garravo.keyboard;

import android.content.Context;
import android.util.Base64;

import com.garravo.shield.util.ShieldUtil;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

/**
 * 键盘资源读取类。<br>
 * 
 */
final class ResourceUtils {

    /** 公钥的字符串资源名：X.509编码的RSA公钥，Base64。应用可用同名资源放入其服务器的公钥。 */
    private static final String PUBLIC_KEY_NAME = "wkkb_public_key";

    /**
     * 读取资源中的RSA公钥并交给RsaKeys。<br>
     * 
     * @param context
     *            应用的上下文context。
     */
    static void loadPublicKey(Context context) {
        int id = ShieldUtil.getResourseIdByName(context, "string", PUBLIC_KEY_NAME);
        try {
            // A missing or malformed key is only printed; RsaKeys then keeps the key it had.
            byte[] encoded = Base64.decode(context.getString(id), Base64.DEFAULT);
            // Every successful call replaces the key RsaKeys holds, so the latest load wins.
            RsaKeys.setPublicKey(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
