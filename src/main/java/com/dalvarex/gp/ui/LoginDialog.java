/*
 * Adds only a close behaviour to PhoneLoginDialog: when the dialog closes, the game's listener
 * gets onLoginFailed with the reason "cancel", so a login the user abandons still ends in a
 * callback.
 */
package com.dalvarex.gp.ui;

import android.app.Activity;

import com.dalvarex.gp.listener.OnFloatLintener;
import com.dalvarex.gp.listener.OnLoginListener;

/**
 * 登录入口：有保存的手机号时一键登录，否则短信验证码登录；返回时通知游戏登录未完成
 */
public class LoginDialog extends PhoneLoginDialog {

    public LoginDialog(Activity activity, final OnLoginListener loginListener, OnFloatLintener floatListener) {
        super(activity, loginListener, floatListener, new CloseCallback() {
            @Override
            public void onClose() {
                loginListener.onLoginFailed("cancel");
            }
        });
    }
}
