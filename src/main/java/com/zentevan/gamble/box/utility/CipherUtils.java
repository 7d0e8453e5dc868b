/*
 * Wraps JSON in AES-CBC: encode makes a protocol_id from the salt and the current second, derives
 * a key from it, and returns the ciphertext and protocol_id in a map. decode rebuilds the same key
 * from a received protocol_id and reverses it.
 */
package com.zentevan.gamble.box.utility;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class CipherUtils {
    private static final String PROTOCOL_SALT = "YOUR_PROTOCOL_SALT";

    public static Map<String, String> encode(String json) {
        //生成一次性密钥
        String protocol_id = EncryptionUtil.encryptByMD5(PROTOCOL_SALT + getRandomMD5String());
        //生成AES的密钥
        String secret = EncryptionUtil.encryptByMD5(EncryptionUtil.encryptByMD5(PROTOCOL_SALT + protocol_id).toUpperCase());
        //自定义Key算法
        String ts = System.currentTimeMillis() + "";
        // The appended millisecond timestamp is 13 digits long, so cutting 13 characters off below
        // leaves just the 16 picked characters; the key therefore depends only on protocol_id and
        // the salt, not on ts.
        String aestempkey = getEncodeKey(secret + secret, ts);
        String aesKey = aestempkey.substring(0, aestempkey.length() - 13);
        //AES数据加密
        String data = EncryptionUtil.encryptByAES_CBC(json, aesKey);

        HashMap<String, String> map = new HashMap<>();
        map.put("data", data);
        map.put("protocol_id", protocol_id);
        return map;
    }

    /**
     * Uses the same key steps as encode, so it succeeds only with the protocol_id that came with
     * the data.
     */
    public static String decode(String data, String protocol_id) {
        // Empty data or protocol_id returns an empty string without attempting decryption.
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(protocol_id)) {
            return "";
        }
        //生成AES的密钥
        String secret = EncryptionUtil.encryptByMD5(EncryptionUtil.encryptByMD5(PROTOCOL_SALT + protocol_id).toUpperCase());
        //自定义Key算法
        String ts = System.currentTimeMillis() + "";
        String aestempkey = getEncodeKey(secret + secret, ts);
        String aesKey = aestempkey.substring(0, aestempkey.length() - 13);

        return EncryptionUtil.decryptByAES_CBC(data, aesKey);
    }

    /**
     * 生成一次性密钥
     */
    private static String getRandomMD5String() {
        // Whole seconds since the epoch, so two encode calls in the same second get the same
        // protocol_id and key.
        long time = System.currentTimeMillis() / 1000;
        return String.valueOf(time);
    }

    /**
     * 自定义Key算法：从text中每隔115个字符（循环取模）取一个字符，凑满16个字符后拼接suffix
     * @param text 取字符的源字符串
     * @param suffix 最后拼接的毫秒级时间戳
     */
    private static String getEncodeKey(String text, String suffix) {
        try {
            String headStr = new String();
            int maxIndex = text.length();
            int ruleValue = 16;
            int charIndex = 0;
            // Stops once 16 characters are taken; for a 64-character text the picks are at 0, 51,
            // 38, 25, stepping 115 and wrapping by the length.
            while (headStr.length() < ruleValue) {
                // An empty text makes this modulo throw, which the catch turns into an empty
                // string.
                charIndex = charIndex % maxIndex;
                headStr += text.charAt(charIndex);
                charIndex = charIndex + 115;
            }
            return headStr + suffix;
        } catch (Exception e) {
            LogUtil.exception(e);
            return "";
        }
    }
}
