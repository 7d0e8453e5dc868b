/*
 * Wraps one shared Gson instance to turn objects into JSON and JSON into a model class or a
 * string-keyed map. Each method catches conversion errors, logs them through LogUtil.exception and
 * returns null instead of throwing.
 */
package com.zentevan.gamble.box.utility;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * GSON 解析,转 bean 和 map<>
 */

public class GSONUtil {
    private static Gson gson = null;


    static {
        if (null == gson) {
            gson = new Gson();
        }
    }

    private GSONUtil() {
    }

    public static String convertToString(Object obj) {
        String gsonString = null;
        try {
            if (gson != null) {
                gsonString = gson.toJson(obj);
            }
        } catch (Exception e) {
            LogUtil.exception(e);
        }
        return gsonString;
    }

    public static <T> T convertToModel(String gsonString, Class<T> cls) {
        T model = null;
        try {
            if (gson != null) {
                model = gson.fromJson(gsonString, cls);
            }
        } catch (Exception e) {
            LogUtil.exception(e);
        }
        return model;
    }

    public static <T> Map<String, T> convertToMap(String gsonString) {
        Map<String, T> map = null;
        try {
            if (gson != null) {
                // T is unresolved at runtime, so Gson parses values as plain objects: JSON numbers
                // arrive as Double and nested objects as maps, whatever T the caller names.
                map = gson.fromJson(gsonString, new TypeToken<Map<String, T>>() {}.getType());
            }
        } catch (Exception e) {
            LogUtil.exception(e);
        }
        return map;
    }


}
