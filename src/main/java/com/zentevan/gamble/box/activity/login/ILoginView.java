/*
 * LoginDialog swaps its login, phone-login and register screens by asking each for its root view
 * through this.
 */
package com.zentevan.gamble.box.activity.login;

import android.view.View;

/**
 * 登录、注册、手机号登陆界面需要实现的接口
 */
public interface ILoginView {

    View getContent();
}
