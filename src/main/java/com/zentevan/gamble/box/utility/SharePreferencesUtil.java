/*
 * Wraps Android SharedPreferences in static helpers that read and write values by key. Each write
 * is committed synchronously, and the success flag is either returned or dropped. String and
 * boolean helpers use one private preferences file. Long values and per-game download info share a
 * second file, whose name is the DOWNLOAD constant. No state is held here: each call looks the
 * file up again from the given Context.
 */
package com.zentevan.gamble.box.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 
 * @ClassName:  SharePreferencesUtil   
 * @Description:SharePreferences管理类
 */
public class SharePreferencesUtil {

	/**
	 * 默认保存xml文件名
	 */
	private static final String GAMBLE_SP = "gamble_sp";

	/**
	 * uuid
	 */
	public static final String UUID = "UUID";

	/**
	 * serial
	 */
	public static final String SERIAL = "SERIAL";

	/**
	 * 帐号信息
	 */
	public static final String ACCOUNT = "ACCOUNT";

	/**
	 * 是否不是第一次运行程序
	 */
	public static final String NOT_FIRST_TIME_OPEN = "NOT_FIRST_TIME_OPEN";

	/**
	 * 最近一次登陆的帐号
	 */
	public static final String LAST_LOGIN_NAME = "LAST_LOGIN_NAME";

	/**
	 * 最近一次登陆的密码
	 */
	public static final String LAST_LOGIN_PASSWORD = "LAST_LOGIN_PASSWORD";

	/**
	 * 下载文件名
	 */
	public static final String DOWNLOAD = "DOWNLOAD";

	public static final String UPDATE_APK = "UPDATE_APK";
	
	

	public static boolean setString(Context context, String key, String value) {

		SharedPreferences sp = context.getSharedPreferences(GAMBLE_SP, Context.MODE_PRIVATE);
		SharedPreferences.Editor sped = sp.edit();
		sped.putString(key, value);
		// commit writes synchronously and returns true only when the new value reached persistent
		// storage.
		return sped.commit();
	}

	public static String getString(Context context, String key) {

		SharedPreferences sp = context.getSharedPreferences(GAMBLE_SP, Context.MODE_PRIVATE);
		// A missing key reads as the empty string, not null.
		return sp.getString(key, "");
	}

	public static Boolean setBooleanValue(Context context, String key, boolean value) {

		SharedPreferences sp = context.getSharedPreferences(GAMBLE_SP, Context.MODE_PRIVATE);
		SharedPreferences.Editor sped = sp.edit();
		sped.putBoolean(key, value);
		return sped.commit();
	}

	public static Boolean getBooleanValue(Context context, String key) {

		SharedPreferences sp = context.getSharedPreferences(GAMBLE_SP, Context.MODE_PRIVATE);
		// A missing key reads as false until setBooleanValue stores it.
		return sp.getBoolean(key, false);
	}

	public static void setLong(Context context, String key, long value) {

		// Long values go to the DOWNLOAD file rather than gamble_sp, so getString and
		// getBooleanValue never see them.
		SharedPreferences sp = context.getSharedPreferences(DOWNLOAD, Context.MODE_PRIVATE);
		SharedPreferences.Editor sped = sp.edit();
		sped.putLong(key, value);
		sped.commit();
	}

	public static void removeLong(Context context, String key, long value) {

		SharedPreferences sp = context.getSharedPreferences(DOWNLOAD, Context.MODE_PRIVATE);
		SharedPreferences.Editor sped = sp.edit();
		sped.remove(key);
		sped.commit();
	}

	public static long getLong(Context context, String key, long defValue) {

		SharedPreferences sp = context.getSharedPreferences(DOWNLOAD, Context.MODE_PRIVATE);
		return sp.getLong(key, defValue);
	}

	public static void setDownloadInfo(Context context, String gameID, String gameInfo) {
		LogUtil.e("GambleBox_Common", "setDownloadInfo");
		SharedPreferences sp = context.getSharedPreferences(DOWNLOAD, Context.MODE_PRIVATE);
		SharedPreferences.Editor sped = sp.edit();
		sped.putString(gameID, gameInfo);
		sped.commit();
	}

	public static String getDownloadInfo(Context context, String gameID) {

		SharedPreferences sp = context.getSharedPreferences(DOWNLOAD, Context.MODE_PRIVATE);
		// Returns null when the game has no entry, unlike getString, which returns the empty
		// string.
		return sp.getString(gameID, null);
	}

	public static Map<String, ?> getAllDownloadInfo(Context context) {

		SharedPreferences sp = context.getSharedPreferences(DOWNLOAD, Context.MODE_PRIVATE);
		// The map also holds any long entries written by setLong, since both share the DOWNLOAD
		// file.
		return sp.getAll();
	}

	public static void removeDownloadInfo(Context context, String gameID) {

		SharedPreferences sp = context.getSharedPreferences(DOWNLOAD, Context.MODE_PRIVATE);
		SharedPreferences.Editor sped = sp.edit();
		sped.remove(gameID);
		sped.commit();
	}

}
