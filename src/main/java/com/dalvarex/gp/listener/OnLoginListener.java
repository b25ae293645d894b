/*
 * Game callback for login: the user id on success, or a reason on failure.
 */
package com.dalvarex.gp.listener;

public interface OnLoginListener {
    void onLoginSuccessful(String userId);

    void onLoginFailed(String reason);
}
