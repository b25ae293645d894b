/*
 * Receives the payment outcome from notifyPayResult, with a fixed message.
 */
package com.dalvarex.gp.listener;

public interface PayListener {
    void success(String message);

    void error(String message);
}
