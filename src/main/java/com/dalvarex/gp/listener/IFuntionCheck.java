/*
 * Callback that receives the three flag strings from the role-check reply.
 */
package com.dalvarex.gp.listener;

/**
 * 角色上报后，服务器返回的功能开关
 */
public interface IFuntionCheck {
    void checkFunctionOpen(String fbflag, String rateFlag, String paymentflag);
}
