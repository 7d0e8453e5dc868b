/*
 * Hashes and encrypts protocol text, turning strings into UTF-8 bytes and results into lowercase
 * hex. Encryption zero-pads the plaintext to whole 16-byte blocks and hex-encodes the cipher
 * output; decryption parses the hex, decrypts with the same key and zero IV, and keeps any padding
 * zeros as trailing characters. The three string methods log and return an empty string on any
 * exception instead of throwing.
 */
package com.zentevan.gamble.box.utility;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 网络协议用的摘要与加解密: MD5 小写十六进制; AES/CBC/NoPadding, 全零IV, 明文补零到整块, 密文为十六进制文本
 */
public class EncryptionUtil {
    private static final Charset UTF8 = Charset.forName("utf8");

    public static String encryptByMD5(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The digest is 16 bytes, so the result is 32 hex characters; a null text throws
            // inside the try and yields an empty string.
            return convertBytesToHexString(md5.digest(text.getBytes(UTF8)));
        } catch (Exception e) {
            LogUtil.exception(e);
            return "";
        }
    }

    public static String encryptByAES_CBC(String text, String key) {
        try {
            byte[] plain = text.getBytes(UTF8);
            // Rounds the length up to a multiple of 16, filling with zero bytes, because NoPadding
            // rejects partial blocks: 5 bytes become 16, 16 stay 16, 17 become 32, and empty text
            // stays 0 bytes.
            plain = Arrays.copyOf(plain, (plain.length + 15) / 16 * 16);
            return convertBytesToHexString(getCipher(Cipher.ENCRYPT_MODE, key).doFinal(plain));
        } catch (Exception e) {
            LogUtil.exception(e);
            return "";
        }
    }

    public static String decryptByAES_CBC(String hexText, String key) {
        try {
            // The decoded input must be a whole number of 16-byte blocks, or doFinal throws and
            // the result is an empty string.
            return new String(getCipher(Cipher.DECRYPT_MODE, key).doFinal(convertHexStringToBytes(hexText)), UTF8);
        } catch (Exception e) {
            LogUtil.exception(e);
            return "";
        }
    }

    private static Cipher getCipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // The key's UTF-8 bytes are the AES key as is, so they must be 16, 24 or 32 bytes long or
        // init throws; both directions use the same 16 zero bytes as the IV, so they agree.
        cipher.init(mode, new SecretKeySpec(key.getBytes(UTF8), "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }

    public static byte[] convertHexStringToBytes(String hexText) {
        // Two hex digits per byte; length/2 rounds down, so an odd last digit is dropped, and a
        // non-hex pair throws to the caller. Example: "0aff" gives {10, -1}.
        byte[] bytes = new byte[hexText.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexText.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String convertBytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff maps negative bytes to 0-255, so each prints as exactly two
            // digits: -1 becomes "ff".
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
