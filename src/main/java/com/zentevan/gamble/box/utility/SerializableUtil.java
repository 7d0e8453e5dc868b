/*
 * Turns a serializable object into Base64 text and back through Java object streams over in-memory
 * byte arrays. Failures are logged through LogUtil rather than thrown, so callers get an empty
 * string or null instead of an exception.
 */
package com.zentevan.gamble.box.utility;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializableUtil {

	/**
	 * @Title: convertObjectToString 
	 * @Description: 将可序列化类型的对象转换成字符串
	 * @param obj
	 * @return Base64 编码的字符串
	 */
	public static String convertObjectToString(Object obj) {
		String result = "";
		// A null object gives the empty string without serializing. The same empty string comes
		// back if writing fails.
		if (obj == null) {
			return result;
		}
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ObjectOutputStream oo = new ObjectOutputStream(bo);
			oo.writeObject(obj);
			result = new String(Base64.encode(bo.toByteArray(), Base64.DEFAULT));
			oo.close();
			bo.close();
		} catch (Exception e) {
			LogUtil.exception(e);
		}
		return result;
	}
	
	/**
	 * @Title: convertStringToObject 
	 * @Description: 将字符串转换成可序列化类型的对象
	 * @param str
	 * @return 反序列化得到的对象
	 */
	public static Object convertStringToObject(String str) {
		Object result = null;
		try {
			// A null str throws inside the try and is caught, so the method returns null.
			byte[] bytes = Base64.decode(str.getBytes(), Base64.DEFAULT);
			ByteArrayInputStream bi = new ByteArrayInputStream(bytes);
			ObjectInputStream oi = new ObjectInputStream(bi);
			result = oi.readObject();
			oi.close();
			bi.close();
		} catch (Exception e) {
			LogUtil.exception(e);
			LogUtil.e(e.toString());
		}
		return result;
	}
	
}
