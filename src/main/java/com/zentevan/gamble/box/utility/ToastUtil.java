/*
 * Shows a short or long Android toast with the given message, creating a new Toast for each call.
 */
package com.zentevan.gamble.box.utility;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	public static void shortToast(Context context, String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	public static void longToast(Context context, String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		toast.show();
	}

}
