/*
 * Acts as the process-wide entry point of the game SDK, kept as one shared instance built from the
 * first Activity passed to sdkInitialize. Building it requests phone-state and storage
 * permissions, initializes UgameUtil, LanucherMonitor and TrackingReporter, then runs the
 * language, key-hash and upgrade checks. Later calls route payment to PayLauncher, login to
 * LoginDialog, role checks to UgameUtil and the platform page to MorePay. onDestroy clears the
 * instance, so the next sdkInitialize builds a fresh one.
 */
package com.dalvarex.gp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.tracking.sdk.report.TrackingReporter;
import com.dalvarex.gp.listener.IFuntionCheck;
import com.dalvarex.gp.listener.OnFloatLintener;
import com.dalvarex.gp.listener.OnLoginListener;
import com.dalvarex.gp.listener.OnUpGradeListener;
import com.dalvarex.gp.listener.PayListener;
import com.dalvarex.gp.ui.LoginDialog;
import com.dalvarex.gp.utils.ButtonUtil;
import com.dalvarex.gp.utils.LanucherMonitor;
import com.dalvarex.gp.utils.LogUtil;
import com.dalvarex.gp.utils.MResource;
import com.dalvarex.gp.utils.UgameUtil;

import kr.co.namee.permissiongen.PermissionGen;

public class UgameSDK {

    /**
     * Becomes true once checkFailBill has run.
     */
    public boolean isChoolse = false;
    public OnFloatLintener onFloatLintener;
    private int type = 0;
    private SharedPreferences preferences;
    private static UgameSDK instance = null;
    /**
     * Replaced on every sdkInitialize call, even when the instance already exists. morePay and
     * initUData therefore always use the most recently passed activity.
     */
    private static Activity mActivity;

    /**
     * sdkInitialize te application.
     *
     * @param activity The activity.
     */
    public static UgameSDK sdkInitialize(Activity activity) {

        mActivity = activity;
        if (instance == null) {
            synchronized (UgameSDK.class) {
                if (instance == null) {
                    instance = new UgameSDK(activity);
                    LogUtil.k("20180124,Version=1.0.4");

                }
            }
        }

        return instance;

    }

    /**
     * 获取sdk唯一实例
     *
     * @return
     */
    public static UgameSDK getInstance() {

        if (instance == null) {
            synchronized (UgameSDK.class) {
                if (instance == null) {
                    sdkInitialize(mActivity);
                }
            }
        }
        return instance;

    }

    /**
     * The context must be an Activity because of the casts here and in initSDK. Permission results
     * come back under request code 100.
     */
    public UgameSDK(Context context) {
        if (null != context) {
            PermissionGen.with((Activity) context)
                    .addRequestCode(100)
                    .permissions(
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    .request();
            initSDK(context);
        }

    }

    public void initSDK(Context context) {
        // UgameUtil is initialized first because initUData and later calls go through
        // UgameUtil.getInstance.
        UgameUtil.uInitialize(context);
        LanucherMonitor.LanucherInitialize((Activity) context);
        LogUtil.w("初始化热云---");
        // The tracking key is read from a string resource looked up by name, so the host app must
        // define it.
        String key = context.getResources().getString(MResource.getIdByName(context, "string", "ugame_trackingio_key"));
        LogUtil.w("ugame_trackingio_key===" + key);
        TrackingReporter.init(context.getApplicationContext(), key, "moboge");
        LogUtil.w("初始化热云成功---");
        initUData(context);
        LogUtil.w("___init iiuData 之后");
    }

    /**
     * SDK主程序初始化
     *
     * @param context
     */
    public void initUData(final Context context) {
        LogUtil.d("initUData");
        // 检查设置语言
        UgameUtil.getInstance().changeLang(context);
        // Uses mActivity rather than context. When called from sdkInitialize these are the same
        // object, because mActivity is set before the constructor runs.
        preferences = mActivity.getSharedPreferences("LoginCount", Context.MODE_PRIVATE);
        UgameUtil.getInstance().getKeyhash(context);
        // Both upgrade outcomes are only logged.
        UgameUtil.getInstance().getUpGradeGame(context, new OnUpGradeListener() {
            @Override
            public void faile() {

                LogUtil.k("UgameSDK-initEd失败");
            }

            @Override
            public void success() {

                LogUtil.k("UgameSDK-initEd更新");
            }
        });

    }

    public void checkFailBill(Activity context, String Serverid, String roleid, String sdkuid, String rolename, IFuntionCheck iFuntionCheck) {
        UgameUtil.getInstance().checkFuction(Serverid, roleid, sdkuid, rolename, iFuntionCheck);
        isChoolse = true;
    }


    /**
     * 发起支付
     *
     * @param context
     * @param sku
     * @param serverId
     * @param cp_orderId
     * @param cText
     */
    public void goMorepay(Activity context, String sku, String serverId, String cp_orderId, String cText, PayListener payListener) {
        if (!ButtonUtil.isFastDoubleClick()) {
            new PayLauncher(context, sku, serverId, cp_orderId, cText, payListener);
        }

    }

    /**
     * @param authListener 认证类型接口
     */
    public void login(Activity context, OnLoginListener authListener) {
        new LoginDialog(context, authListener, onFloatLintener);

    }

    /**
     * @param resultCode
     * @param requestCode
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


    }

    /**
     * 释放SDK资源
     */

    public void onDestroy() {
        LogUtil.k("onDestroy");
        // The instance is cleared before the trackers shut down; mActivity is kept.
        instance = null;
        TrackingReporter.exit();
        UgameUtil.getInstance().clean();
    }

    public void setAutoLoginStauts(Context context, boolean status) {

        UgameUtil.getInstance().setAutoLoginStauts(context, status);

    }

    /**
     * 调用更多平台像支付页面
     */
    public void morePay(String server, String pcText) {
        if (!ButtonUtil.isFastDoubleClick()) {
            Intent intent = new Intent(mActivity, MorePay.class);
            intent.putExtra("serverId", server);
            intent.putExtra("sPcText", pcText);
            intent.putExtra("payUrl", UgameUtil.getInstance().MORE_PAY + "?serverId=" + Uri.encode(server) + "&sPcText=" + Uri.encode(pcText));
            mActivity.startActivity(intent);
        }


    }

    public void showFloatView(Activity activity, String isFallowLandScape) {

        if (!ButtonUtil.isFastDoubleClick()) {


        }

    }


}
