/*
 * Plain LinearLayout subclass with no behaviour of its own; its two constructors only pass the
 * context, and the XML attributes when inflated, to the parent.
 */
package com.zentevan.gamble.box.activity.login;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 登录界面中包住账号输入框的布局
 */
public class GambleEditLinearLayout extends LinearLayout {

    public GambleEditLinearLayout(Context context) {
        super(context);
    }

    public GambleEditLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
