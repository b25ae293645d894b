package com.dalvarex.gp.listener;

/**
 * 悬浮窗回调，登录界面把它交给后续界面
 */
public interface OnFloatLintener {
}
