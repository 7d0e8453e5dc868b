/*
 * Sends log calls to android.util.Log at the chosen level, prefixing each message with the
 * caller's file, line and method read from the current thread's stack. The static flag set by
 * setDebugMode silences every method at once and starts true. One-argument methods use TAG_COMMON,
 * except v(String), which passes a null tag. Both exception methods log at error level and point
 * at the line inside the calling method where the exception arose.
 */
package com.zentevan.gamble.box.utility;

import android.util.Log;

/**
 * 用于控制Log的输出, 可通过 setDebugMode 开关
 */
public class LogUtil {
    private static boolean showLog = true;

    /**
     * Frame index of the code that called a public log method: the stack-capture frames come
     * first, then analyze or analyzeException, then the public method, then the caller; routing
     * through any extra helper would shift the caller to a different index.
     */
    private static final int CALL_LOG_CLASS_INDEX = 4;
    private static final int LOG_TYPE_V = 1;
    private static final int LOG_TYPE_D = 2;
    private static final int LOG_TYPE_I = 3;
    private static final int LOG_TYPE_W = 4;
    private static final int LOG_TYPE_E = 5;

    public static final String TAG_COMMON = "GambleBox_Common";
    public static final String TAG_Debug = "GambleBox_Debug";
    public static final String TAG_NET = "GambleBox_Net";
    public static final String TAG_LIFE = "GambleBox_Life";

    /**
     *
     * @param isdebug true:打印日志; false:不打印
     *
     * 设置默认行为
     */
    public static void setDebugMode(boolean isdebug) {
        showLog = isdebug;
    }

    public static void v(String msg) {
        analyze(LOG_TYPE_V, null, msg);
    }

    public static void d(String msg) {
        analyze(LOG_TYPE_D, TAG_COMMON, msg);
    }

    public static void i(String msg) {
        analyze(LOG_TYPE_I, TAG_COMMON, msg);
    }

    public static void w(String msg) {
        analyze(LOG_TYPE_W, TAG_COMMON, msg);
    }

    public static void e(String msg) {
        analyze(LOG_TYPE_E, TAG_COMMON, msg);
    }

    public static void exception(Exception e) {
        analyzeException(LOG_TYPE_E, TAG_COMMON, e);
    }

    public static void v(String tag, String msg) {
        analyze(LOG_TYPE_V, tag, msg);
    }

    public static void d(String tag, String msg) {
        analyze(LOG_TYPE_D, tag, msg);
    }

    public static void i(String tag, String msg) {
        analyze(LOG_TYPE_I, tag, msg);
    }

    public static void w(String tag, String msg) {
        analyze(LOG_TYPE_W, tag, msg);
    }

    public static void e(String tag, String msg) {
        analyze(LOG_TYPE_E, tag, msg);
    }

    public static void exception(String tag, Exception e) {
        analyzeException(LOG_TYPE_E, tag, e);
    }

    private static void analyze(int type, String tag, String msg) {
        if (!showLog) {
            return;
        }
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        StackTraceElement targetElement = trace[CALL_LOG_CLASS_INDEX];
        msg = "[(" + targetElement.getFileName() + ":" + targetElement.getLineNumber() + ") | " + targetElement.getMethodName() + "()] : " + msg;
        print(type, tag, msg);
    }

    private static void analyzeException(int type, String tag, Exception e) {
        if (!showLog) {
            return;
        }
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        StackTraceElement[] exceptionTrace = e.getStackTrace();
        StackTraceElement targetElement = trace[CALL_LOG_CLASS_INDEX];
        String msg = "[(" + targetElement.getFileName() + ":" + targetElement.getLineNumber() + ") | " + targetElement.getMethodName() + "()] : " + e.toString();
        // Searches the exception's own trace for a frame with the same file and method as the
        // logging caller; the last match wins, so the prefix shows where the exception occurred
        // inside that method rather than where it was logged.
        for (StackTraceElement element : exceptionTrace) {
            if (element.getFileName() != null && element.getFileName().equals(targetElement.getFileName())) {
                if (element.getMethodName() != null && element.getMethodName().equals(targetElement.getMethodName())) {
                    msg = "[(" + element.getFileName() + ":" + element.getLineNumber() + ") | " + element.getMethodName() + "()] : " + e.toString();
                }
            }
        }
        print(type, tag, msg);
    }

    /**
     * A type outside the five LOG_TYPE values prints nothing.
     */
    private static void print(int type, String tag, String msg) {
        switch (type) {
            case LOG_TYPE_V:
                Log.v(tag, msg);
                break;
            case LOG_TYPE_D:
                Log.d(tag, msg);
                break;
            case LOG_TYPE_I:
                Log.i(tag, msg);
                break;
            case LOG_TYPE_W:
                Log.w(tag, msg);
                break;
            case LOG_TYPE_E:
                Log.e(tag, msg);
                break;
        }
    }
}
