/*
 * Reads a JSON object stored in the APK signing block of the app's own installed file and returns
 * one string value from it. get calls readChannelInfo, which finds the ZIP central directory
 * through findCentralDirOffset, checks the signing-block footer just before it, then walks the
 * block's id-value pairs until the matching id; read supplies little-endian buffers for each step.
 * A missing structure, bad size, missing key or any exception gives null.
 */
package com.zentevan.gamble.box.utility;

import android.content.Context;

import org.json.JSONObject;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 读取 Walle 打包写入 APK 签名块(ID 0x71777777)的渠道信息; 没有时返回 null
 */
public class WalleUtil {
    private static final int WALLE_BLOCK_ID = 0x71777777;
    private static final long APK_SIG_BLOCK_MAGIC_LO = 0x20676953204b5041L; // "APK Sig "
    private static final long APK_SIG_BLOCK_MAGIC_HI = 0x3234206b636f6c42L; // "Block 42"

    public static String getChannel(Context context) {
        return get(context, "channel");
    }

    public static String get(Context context, String key) {
        try {
            JSONObject info = readChannelInfo(context.getApplicationInfo().sourceDir);
            // optString with a null fallback returns null for a missing key rather than an empty
            // string.
            return info == null ? null : info.optString(key, null);
        } catch (Exception e) {
            LogUtil.e("GambleBox_Common", "读取渠道信息失败: " + e);
            return null;
        }
    }

    private static JSONObject readChannelInfo(String apkPath) throws Exception {
        if (apkPath == null) {
            return null;
        }
        try (RandomAccessFile apk = new RandomAccessFile(apkPath, "r")) {
            long centralDirOffset = findCentralDirOffset(apk);
            // An offset below 32 cannot fit the smallest block (8-byte leading size plus 24-byte
            // footer); the -1 returned when no EOCD record is found also ends here.
            if (centralDirOffset < 32) {
                return null;
            }
            // The 24 bytes before the central directory are the footer: the block size as a long,
            // then the 16-byte magic.
            ByteBuffer footer = read(apk, centralDirOffset - 24, 24);
            long blockSize = footer.getLong(0);
            if (footer.getLong(8) != APK_SIG_BLOCK_MAGIC_LO || footer.getLong(16) != APK_SIG_BLOCK_MAGIC_HI
                    || blockSize < 24 || blockSize + 8 > centralDirOffset) {
                return null;
            }
            // The size excludes the leading 8-byte size field, so the pairs start at
            // centralDirOffset - blockSize and run blockSize - 24 bytes up to the footer. Example:
            // offset 1000 and size 100 read bytes 900 to 975.
            ByteBuffer pairs = read(apk, centralDirOffset - blockSize, (int) (blockSize - 24));
            while (pairs.remaining() >= 12) {
                long length = pairs.getLong();
                int id = pairs.getInt();
                // Each entry is an 8-byte length covering a 4-byte id and the value; a length
                // below 4 or beyond the buffer stops the whole search with null instead of
                // skipping the entry.
                if (length < 4 || length - 4 > pairs.remaining()) {
                    return null;
                }
                byte[] value = new byte[(int) (length - 4)];
                pairs.get(value);
                // The first entry with the matching id wins; its value is parsed as UTF-8 JSON,
                // and a parse failure propagates to get, which logs and returns null.
                if (id == WALLE_BLOCK_ID) {
                    return new JSONObject(new String(value, "UTF-8"));
                }
            }
        }
        return null;
    }

    /**
     * 从文件尾查找 End of Central Directory 记录, 返回中央目录的偏移
     */
    private static long findCentralDirOffset(RandomAccessFile apk) throws Exception {
        long fileLength = apk.length();
        // The EOCD record is 22 bytes plus a comment of up to 0xffff bytes, so at most 65557 bytes
        // from the end are searched; smaller files are read whole.
        int searchLength = (int) Math.min(fileLength, 22 + 0xffff);
        ByteBuffer tail = read(apk, fileLength - searchLength, searchLength);
        // Scanning backwards returns the signature nearest the end; offset 16 in the record holds
        // the central directory start, read as unsigned 32 bits.
        for (int i = searchLength - 22; i >= 0; i--) {
            if (tail.getInt(i) == 0x06054b50) {
                return tail.getInt(i + 16) & 0xffffffffL;
            }
        }
        return -1;
    }

    private static ByteBuffer read(RandomAccessFile apk, long offset, int length) throws Exception {
        byte[] bytes = new byte[length];
        apk.seek(offset);
        apk.readFully(bytes);
        // ZIP and signing-block fields are little-endian; readFully throws if the file ends before
        // length bytes.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
