/*
 * Randomly rearranges the digit keys of a Keyboard in place. Keys count as digits when their first
 * code is '0' to '9'. The method swaps codes[0] and labels between those keys, never their
 * positions or sizes, using SecureRandom.
 */
package com.garravo.keyboard;

import android.inputmethodservice.Keyboard;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 键盘数字按键无序排列类。<br>
 * 
 */
final class NumberKeyShuffler {
    
    /**
     * 键盘数字按键无序排列。<br>
     * 
     * @param keyboard
     *            键盘按键总体布局情况。
     */
    public static void shuffleNumberKeys(Keyboard keyboard) {
        
        // This list holds the same Key objects as the keyboard, so the swaps below change the
        // keyboard directly.
        List<Keyboard.Key> numberKeys = new ArrayList<Keyboard.Key>();

        List<Keyboard.Key> keyList = keyboard.getKeys();

        //首先将数字键都找出来
        int size = keyList.size();
        for (int i = 0; i < size; i++) {
            // Only the first code is examined, so a key whose digit sits in a later code is left
            // out.
            int keyCode = keyList.get(i).codes[0];
            if (keyCode >= '0' && keyCode <= '9') {
                numberKeys.add(keyList.get(i));
            }
        }

        //然后将数字键随机排列
        int length = numberKeys.size();

        //Random数字
        Random rand = new SecureRandom();
        for (int i = 0; i < length; i++) {
            // Each position is swapped with a random index that may equal itself. With keys
            // '0','1','2', i=0 and nextPos=2 give '2','1','0'.
            int nextPos = rand.nextInt(length);
            int temCode = numberKeys.get(i).codes[0];
            CharSequence temLabel = numberKeys.get(i).label;

            //交换两个按键的code
            numberKeys.get(i).codes[0] = numberKeys.get(nextPos).codes[0];
            numberKeys.get(i).label = numberKeys.get(nextPos).label;

            numberKeys.get(nextPos).codes[0] = temCode;
            numberKeys.get(nextPos).label = temLabel;
        }

        //最后将keyboard中的数字按键按新的顺序排列
        int i = 0;
        // numberKeys lists the digit keys in keyList order, so keyList.get(j) is numberKeys.get(i)
        // here, and each assignment writes a key's own values back.
        for (int j = 0; j < size; j++) {
            int keyCode = keyList.get(j).codes[0];
            if (keyCode >= '0' && keyCode <= '9') {
                keyList.get(j).codes[0] = numberKeys.get(i).codes[0];
                keyList.get(j).label = numberKeys.get(i).label;
                i++;
            }
            // This stops the scan after the last digit key.
            if (i == numberKeys.size()) {
                break;
            }
        }
    }
}
