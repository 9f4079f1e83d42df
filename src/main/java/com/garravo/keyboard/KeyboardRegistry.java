/*
 * Static holders shared across the keyboard package: the setters store a keyboard and a method
 * name, and the getters hand them to another component later. The values last for the life of the
 * process until they are replaced.
 */
package com.garravo.keyboard;

/**
 * 键盘登记类：WKnightService通过它找到要打开的键盘及其方法名。<br>
 * 
 */
final class KeyboardRegistry {

    /** true时WKnightService使用网页键盘，否则使用EditText键盘 */
    static boolean alreadyRegister = false;

    private static WKnightKeyboard keyboard = null;
    private static WKnightWebKeyboard webKeyboard = null;
    /** WKnightService调用的无参公有方法名 */
    private static String sessionKey = null;

    static void setKeyboard(WKnightKeyboard paramKeyboard) {
        keyboard = paramKeyboard;
    }

    static WKnightKeyboard getKeyboard() {
        return keyboard;
    }

    static WKnightWebKeyboard getWebKeyboard() {
        return webKeyboard;
    }

    static void setSessionKey(String paramSessionKey) {
        sessionKey = paramSessionKey;
    }

    static String getSessionKey() {
        return sessionKey;
    }
}
