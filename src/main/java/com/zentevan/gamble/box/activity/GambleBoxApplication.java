/*
 * Prepares process-wide helpers before any component starts: multidex, resource lookup and config
 * reading, in that order, then chooses the logging mode. Debug logging is on when the
 * Gamble_DebugMode parameter reads as true, or when the Walle channel is exactly "Debug". The
 * other lifecycle overrides only call super.
 */
package com.zentevan.gamble.box.activity;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import com.zentevan.gamble.box.utility.ConfigReaderUtil;
import com.zentevan.gamble.box.utility.LogUtil;
import com.zentevan.gamble.box.utility.ResourceUtil;
import com.zentevan.gamble.box.utility.WalleUtil;

public class GambleBoxApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        //解决65536问题
        MultiDex.install(this);

        //进行资源读取工具的注册
        ResourceUtil.init(this);

        //初始化配置读取
        ConfigReaderUtil.init(this);

        LogUtil.e("GambleBox_Debug", "Gamble params: " + ConfigReaderUtil.showParams());

        //初始化日志打印控制
        boolean debugMode = Boolean.parseBoolean(ConfigReaderUtil.getSDKParam("Gamble_DebugMode"));

        // A "Debug" channel forces debug on whatever the config says.
        if (!TextUtils.isEmpty(WalleUtil.getChannel(this)) && WalleUtil.getChannel(this).equals("Debug")) {
            debugMode = true;
            // Logs the result of equals, which is true whenever this line runs.
            LogUtil.e("GambleBox_Common", "Walle channel: " + WalleUtil.getChannel(this).equals("Debug"));
        }
        LogUtil.setDebugMode(debugMode);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
