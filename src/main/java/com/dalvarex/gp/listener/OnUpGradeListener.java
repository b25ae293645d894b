/*
 * Upgrade-check result: success for Status "1", faile for any other outcome.
 */
package com.dalvarex.gp.listener;

public interface OnUpGradeListener {
    void faile();

    void success();
}
