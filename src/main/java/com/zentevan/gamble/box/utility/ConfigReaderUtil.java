package com.zentevan.gamble.box.utility;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.hume.readapk.HumeSDK;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ConfigReaderUtil {
    private static final String TAG = "GambleBox_Common";
    private static LinkedHashMap<String, String> params;
    public static String SDK_VERSION = "1.0";
    public static String SDK_VERSION_INT = "1";

    public static void init(Context context) {
        try {
            InputStreamReader isr = new InputStreamReader(context.getAssets().open("Gamble_cfg"));
            BufferedReader br = new BufferedReader(isr);

            String firstLine = decrypt(br.readLine(), "YOUR_CFG_AES_KEY");
            br.close();
            BufferedReader secondBr = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(firstLine.getBytes(Charset.forName("utf8"))), Charset.forName("utf8")));
            String str;
            params = new LinkedHashMap<>();
            while ((str = secondBr.readLine()) != null && str.contains("=")) {
                String[] list = str.split("=", 2);
                params.put(list[0], list[1]);
            }
            String GamblePackageID = WalleUtil.get(context, "Gamble_PackageID");
            if (!TextUtils.isEmpty(GamblePackageID)) {
                LogUtil.e(TAG, "ConfigReaderUtil GamblePackageID : " + GamblePackageID);
                params.put("Gamble_PackageID", GamblePackageID);
            }

            //字节跳动分包ID
            Log.e(TAG, "字节分包ID: " + HumeSDK.getChannel(context));
            if (!TextUtils.isEmpty(HumeSDK.getChannel(context))) {
                params.put("Gamble_PackageID", HumeSDK.getChannel(context));
            }

            String GambleTFID = WalleUtil.get(context, "Gamble_TFID");
            if (!TextUtils.isEmpty(GambleTFID)) {
                LogUtil.e(TAG, "ConfigReaderUtil GambleTFID : " + GambleTFID);
                params.put("Gamble_TFID", GambleTFID);
            }
            if (Boolean.parseBoolean(params.get("Gamble_DebugMode")))
                LogUtil.e(TAG, "ConfigReaderUtil SDKParams:" + params.toString());
        } catch (Exception e) {
            LogUtil.e(TAG, "ConfigReaderUtil Error:" + e.toString());
        }
    }

    private static String decrypt(String hexText, String key) {
        try {
            byte[] bytes = EncryptionUtil.convertHexStringToBytes(hexText);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec keyspec = new SecretKeySpec(key.getBytes(), "AES");
            String iv = "\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000";// 全零IV
            IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
            byte[] original = cipher.doFinal(bytes);
            return new String(original).trim();
        } catch (Exception e) {
            LogUtil.exception(e);
            return "";
        }
    }

    public static String getSDKParam(String key) {
        return params.get(key);
    }

    public static String showParams() {
        params.put("SDK_VERSION", SDK_VERSION);
        params.put("SDK_VERSION_INT", SDK_VERSION_INT);
        return "Gamble SDK params: " + GSONUtil.convertToString(params);
    }
}
