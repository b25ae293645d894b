/*
 * Runs the SMS login screen: it asks the server to text a code to an 11-character phone number,
 * blocks the get-code button for 60 seconds, then posts the phone and code to log in or register.
 * Clicks arrive in onClick, and the network callbacks parse the JSON Status and Code.
 * handleLoginResponse turns the reply into message numbers for the handler, which shows every
 * toast, runs the success callback and updates the countdown label. The background countdown
 * thread reaches the UI only through that handler. On success the phone is saved in the MY_PHONE
 * preferences, which PhoneLoginDialog reads next time to offer one-tap login.
 */
package com.dalvarex.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.dalvarex.gp.core.ActivityHolder;
import com.dalvarex.gp.listener.OnFloatLintener;
import com.dalvarex.gp.listener.OnLoginListener;
import com.dalvarex.gp.utils.LanucherMonitor;
import com.dalvarex.gp.utils.LogUtil;
import com.dalvarex.gp.utils.MD5Utils;
import com.dalvarex.gp.utils.MResource;
import com.dalvarex.gp.utils.UcallBack;
import com.dalvarex.gp.utils.UgameUtil;
import com.dalvarex.gp.utils.UhttpUtil;
import com.tracking.sdk.events.UserTracker;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneBindDialog implements View.OnClickListener {

    /**
     * Static, so all instances share one listener and each constructor overwrites it; the
     * handler's success case reads it.
     */
    private static OnLoginListener loginListener;
    private Dialog dialog;
    private ImageView backButton;
    private EditText phoneEdit, codeEdit;
    private Button commitButton;
    private Button getCodeButton;
    private boolean enabled = true;
    private PhoneLoginDialog.CloseCallback closeCallback;
    /**
     * Created in a field initializer, so it binds to the looper of the thread that constructs the
     * dialog, and views and toasts are handled on that thread. Values 1 to 4 are flow events.
     * Values 101 to 111 are server codes already mapped by handleLoginResponse. Anything else,
     * including 203 and 999, falls to the contact-customer-service toast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:   //登陆成功
                    // handleLoginResponse sets sdkUid before posting this message, so the launch
                    // tracker, the AppsFlyer id and the listener all receive the same server id.
                    LanucherMonitor.getInstance().loginTrack(activity.getApplicationContext(), sdkUid, "Ugame");
                    dialog.dismiss();
                    setCustomerId(sdkUid);
                    loginListener.onLoginSuccessful(sdkUid);
                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "login_success"), Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    // obj holds the seconds left, boxed by obtainMessage in the countdown thread;
                    // for example, the first tick shows 60 followed by the seconds suffix and
                    // keeps the button disabled.
                    getCodeButton.setEnabled(false);
                    Integer i = (Integer) msg.obj;
                    getCodeButton.setText(i + "秒");
                    break;
                case 3:
                    stopCountdown();
                    break;
                case 4:
                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "code_get_fail"), Toast.LENGTH_SHORT).show();
                    break;
                case 400:
                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "send_to_email"), Toast.LENGTH_SHORT).show();
                    break;
                case 101:
                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "exsituname"), Toast.LENGTH_SHORT).show();
                    break;
                case 102:
                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "incorrectpw"), Toast.LENGTH_SHORT).show();
                    break;

                case 103:
                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "notexsituname"), Toast.LENGTH_SHORT).show();
                    break;
                case 104:
                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "vistornotexsit"), Toast.LENGTH_SHORT).show();
                    break;
                case 105:
                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "vistorhadbind"), Toast.LENGTH_SHORT).show();
                    break;
                case 106:
                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "emailhadbind"), Toast.LENGTH_SHORT).show();
                    break;
                case 107:
                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "acchadbindemail"), Toast.LENGTH_SHORT).show();
                    break;
                case 108:
                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "emailnotbind"), Toast.LENGTH_SHORT).show();
                    break;
                case 109:
                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "sendemailfail"), Toast.LENGTH_SHORT).show();
                    break;
                case 111:
                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "invaliduname"), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "contactcustomservice"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    private String phone;
    private Activity activity;
    private OnFloatLintener floatListener;
    private String code;
    private String gameId;
    private String clientSecret;
    private String sdkUid;
    /**
     * Each parse creates a new Message here, because a Message already handed to sendMessage must
     * not be sent again.
     */
    private Message message;
    /**
     * Non-null only while a countdown runs; stopCountdown checks it to decide whether the button
     * needs resetting.
     */
    private Thread countdownThread;  //倒计时的线程
    private ProgressWheel progressWheel;

    /**
     * With a null listener it logs and returns before any dialog is built, so nothing appears, but
     * the static listener has already been set to null. gameId and clientSecret are read after
     * showDialog, which works because they are only used on commit.
     */
    public PhoneBindDialog(Activity activity, OnFloatLintener mOnFloatLintener, OnLoginListener mOnLoginListener, PhoneLoginDialog.CloseCallback closeCallback) {
        this.loginListener = mOnLoginListener;
        this.activity = activity;
        this.floatListener = mOnFloatLintener;
        this.closeCallback = closeCallback;
        if (loginListener == null) {
            LogUtil.d("mOnLoginListener 监听失败");
            return;
        }
        ActivityHolder.init(activity);
        showDialog();
        initGameConfig();
    }

    /**
     * Success needs both Status "1" and Code "100". With Status "0", each server Code maps to a
     * local number: for example, Code "148" becomes 103 and shows the not-existing-name toast. Any
     * other Status, or an unlisted Code, becomes 999. A missing key makes getString throw, which
     * becomes 203.
     */
    private void handleLoginResponse(String result) {
        // This return happens before the try, so the finally block below never runs and the wheel
        // has to be hidden here.
        if (TextUtils.isEmpty(result)) {
            hideProgress();
            handler.sendEmptyMessage(203);
            return;
        }
        message = new Message();
        try {
            JSONObject jsonObject = new JSONObject(result);
            String status = jsonObject.getString("Status");
            String code = jsonObject.getString("Code");
            if ("1".equals(status) && "100".equals(code)) {
                String isNew = jsonObject.optString("Isnew");
                sdkUid = jsonObject.optString("Sdkuid");

                // Isnew "1" reports a registration to the tracking SDK; any other value, including
                // a missing key (read as empty by optString), reports a login.
                if ("1".equals(isNew)) {
                    LogUtil.w("TrackingIORegister==" + sdkUid);
                    UserTracker.onRegister(sdkUid);
                } else {
                    LogUtil.w("TrackingIOLogin==" + sdkUid);
                    UserTracker.onLogin(sdkUid);
                }
                message.what = 1;
                handler.sendMessage(message);
                //保存手机号，供下次一键登录使用
                SharedPreferences sp2 = activity.getSharedPreferences("MY_PHONE", Context.MODE_PRIVATE);
                // commit writes synchronously; PhoneLoginDialog reads this same file and key to
                // decide which screen to open.
                sp2.edit().putString("phone", phone).commit();
            } else if ("0".equals(status)) {
                if ("104".equals(code)) {
                    message.what = 101;
                    handler.sendMessage(message);
                } else if ("110".equals(code)) {
                    message.what = 102;
                    handler.sendMessage(message);
                } else if ("111".equals(code) || "148".equals(code)) {
                    message.what = 103;
                    handler.sendMessage(message);
                } else if ("151".equals(code)) {
                    message.what = 104;
                    handler.sendMessage(message);
                } else if ("153".equals(code)) {
                    message.what = 105;
                    handler.sendMessage(message);
                } else if ("155".equals(code)) {
                    message.what = 106;
                    handler.sendMessage(message);
                } else if ("156".equals(code) || "163".equals(code)) {
                    message.what = 107;
                    handler.sendMessage(message);
                } else if ("157".equals(code)) {
                    message.what = 108;
                    handler.sendMessage(message);
                } else if ("158".equals(code)) {
                    message.what = 109;
                    handler.sendMessage(message);
                } else if ("161".equals(code)) {
                    message.what = 111;
                    handler.sendMessage(message);
                } else {
                    message.what = 999;
                    handler.sendMessage(message);
                }
            } else {
                handler.sendEmptyMessage(999);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(203);
        } finally {
            // Runs on every exit from the try, so the wheel stops even after a parse error.
            hideProgress();
        }
    }

    //启动更新倒计时的线程
    private void startCountdown() {
        // Any earlier countdown is stopped first, so two threads never post competing ticks to the
        // same button.
        stopCountdown();
        countdownThread = new Thread() {
            @Override
            public void run() {
                super.run();
                int i = 60;
                try {
                    // Posts what 2 with i = 60, 59, ... 1, one per second; after the tick for 1 it
                    // posts what 3, which resets the button.
                    while (i > 0) {
                        handler.obtainMessage(2, i).sendToTarget();
                        Thread.sleep(1000);
                        i--;
                    }
                    handler.obtainMessage(3).sendToTarget();
                    LogUtil.e("有执行到关闭倒计时进程");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        countdownThread.start();  //开启倒计时线程
    }

    //停止更新倒计时线程
    private void stopCountdown() {
        // With no thread held this does nothing, so the button is only reset after a countdown has
        // started.
        if (countdownThread != null) {
            LogUtil.e("有执行到结束倒计时");
            countdownThread.interrupt();
            countdownThread = null;
            getCodeButton.setText(MResource.getIdByName(activity, "string", "get_phone_code"));
            getCodeButton.setEnabled(true);
        }
    }

    private void showProgress() {
        if (progressWheel != null) {
            progressWheel.setVisibility(View.VISIBLE);
            progressWheel.startSpinning();
        }
    }

    private void hideProgress() {
        if (progressWheel != null) {
            progressWheel.stopSpinning();
            progressWheel.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the game id and secret from the UgameUtil singleton; they are sent as Ugameid and
     * Ugamekey with the code-login request.
     */
    public void initGameConfig() {
        gameId = UgameUtil.getInstance().GAME_ID;
        clientSecret = UgameUtil.getInstance().CLIENT_SECRET;
        LogUtil.d("GAME_ID:" + gameId);
    }

    /**
     * Called from the handler's success case, so later AppsFlyer events carry the server's sdkUid.
     */
    public void setCustomerId(String customerUserId) {
        //  如果您的应用程序有自己的唯一标识符，您可以将其发送到 AppsFlyer 以及跟踪事件。
        //给当前用户设置一个自定义id
        //比如sdk提供的id
        AppsFlyerLib.getInstance().setCustomerUserId(customerUserId);
    }

    /**
     * 显示短信登陆界面
     */
    public void showDialog() {
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
        dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Android needs window features requested before content is set, so this must stay above
        // setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // isVer true picks dialog_sms and false picks dialog_sms_ver. Both are read for the same
        // view ids below; a missing id leaves a null view, and setOnClickListener then fails.
        if (UgameUtil.getInstance().isVer(activity)) {
            dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_sms"));
        } else {
            dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_sms_ver"));

        }

        // The system back key cannot close it; only the back button, which also calls
        // closeCallback, or a successful login does.
        dialog.setCancelable(false);
        progressWheel = dialog.findViewById(MResource.getIdByName(activity, "id", "progress_wheel"));
        backButton = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_back"));
        getCodeButton = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_get_code"));
        phoneEdit = dialog.findViewById(MResource.getIdByName(activity, "id", "edt_phone_num"));
        codeEdit = dialog.findViewById(MResource.getIdByName(activity, "id", "edt_import_code"));
        commitButton = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_commit"));

        backButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        commitButton.setOnClickListener(this);

        dialog.show();
    }

    @Override
    public void onClick(View v) {
        Map<String, String> params;
        if (v.getId() == MResource.getIdByName(activity, "id", "btn_get_code")) {
            //获取手机号然后获取验证码
            phone = phoneEdit.getText().toString().trim();
            LogUtil.e("点击了获取验证码");
            // Only the length is checked, after trimming the ends: for example, "13800138000"
            // passes, while the 10-character "1380013800" shows the format hint and sends nothing.
            if (phone.length() != 11) {
                Toast.makeText(activity, MResource.getIdByName(activity, "string", "hint_phone_format"), Toast.LENGTH_SHORT).show();
                return;
            } else {
                params = new HashMap<>();
                params.put("phone", phone);
                // The sign sent with the phone is computed by MD5Utils.createSign over the phone
                // and a fixed key.
                String Sign = MD5Utils.createSign(phone, "YOUR_PHONE_SIGN_KEY");

                params.put("sign", Sign);
                LogUtil.e("手机号码是" + phone);
                UhttpUtil.post(UgameUtil.getInstance().PHONE_CODE, params, new UcallBack() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        hideProgress();
                        LogUtil.d("Reset error :" + e);
                        Toast.makeText(activity, MResource.getIdByName(activity, "string", "network_error"), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String result, int id) {
                        LogUtil.k("url=" + UgameUtil.getInstance().PHONE_CODE + params.toString());
                        // An empty body goes out as 203, which reaches the default toast rather
                        // than code_get_fail.
                        if (TextUtils.isEmpty(result)) {
                            hideProgress();

                            handler.sendEmptyMessage(203);
                            return;
                        }
                        message = new Message();
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String status = jsonObject.getString("Status");
                            String code = jsonObject.getString("Code");
                            // Only Status "1" with Code "100" starts the countdown. Any other
                            // reply, or a parse error below, shows code_get_fail and leaves the
                            // button enabled for another try.
                            if ("1".equals(status) && "100".equals(code)) {
                                startCountdown();
                            } else {
                                handler.obtainMessage(4).sendToTarget();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.obtainMessage(4).sendToTarget();
                        }
                    }
                });
            }
        } else if (v.getId() == MResource.getIdByName(activity, "id", "btn_back")) {
            dialog.dismiss();
            closeCallback.onClose();
        } else if (v.getId() == MResource.getIdByName(activity, "id", "btn_get_code")) {
            String type = phoneEdit.getText().toString();
            handler.obtainMessage(1, type);
        } else if (v.getId() == MResource.getIdByName(activity, "id", "btn_commit")) {
            LogUtil.e("点击了提交按钮");
            // Stopping the countdown first re-enables the get-code button. The phone and code are
            // sent as typed after trimming, and the reply's Code decides the outcome.
            stopCountdown();
            phone = phoneEdit.getText().toString().trim();
            code = codeEdit.getText().toString().trim();
            showProgress();
            //登陆或者注册
            params = new HashMap<>();
            params.put("Ugameid", gameId);
            params.put("Ugamekey", clientSecret);
            params.put("phone", phone);
            params.put("code", code);
            params.put("type", "0");
            UhttpUtil.post(UgameUtil.getInstance().PHONE_CODE_LOGIN, params, new UcallBack() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    hideProgress();
                    LogUtil.d("Reset error :" + e);
                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "network_error"), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResponse(String result, int id) {
                    LogUtil.k("url=" + UgameUtil.getInstance().PHONE_CODE_LOGIN);
                    LogUtil.e("点击登录后获取到了返回值");
                    hideProgress();
                    handleLoginResponse(result);

                }
            });
        }
    }
}
