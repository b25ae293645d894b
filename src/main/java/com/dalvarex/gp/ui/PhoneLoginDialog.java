/*
 * Offers one-tap login for a phone number saved by an earlier SMS login, and falls back to the SMS
 * flow in PhoneBindDialog when no number is saved or the user asks for it. The constructor reads
 * the MY_PHONE preferences to choose which screen to show. Commit posts the saved phone with a
 * signature to PHONE_LOGIN. handleLoginResponse then maps the reply's Status and Code to handler
 * messages that show toasts or finish the login. The login listener and CloseCallback are passed
 * on to PhoneBindDialog, so either screen reports back to the same caller.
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
import android.widget.ImageView;
import android.widget.TextView;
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

public class PhoneLoginDialog implements View.OnClickListener {

    /**
     * Static and shared by all instances; each constructor overwrites it, and the handler's
     * success case reads it.
     */
    private static OnLoginListener loginListener;
    private Dialog dialog;

    private ImageView backButton;
    private TextView phoneText;
    private Button smsLoginButton;
    private Button commitButton;
    private boolean enabled = true;
    private CloseCallback closeCallback;
    /**
     * Same numbering as PhoneBindDialog's handler, minus the countdown cases. Here 103 asks the
     * user to use SMS login and 111 shows nothing, while 203, 999 and any other value fall to the
     * default toast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:   //登陆成功
                    // sdkUid is set from the reply before this message is posted, so tracking, the
                    // AppsFlyer id and the listener all receive it.
                    LanucherMonitor.getInstance().loginTrack(activity.getApplicationContext(), sdkUid, "Ugame");
                    dialog.dismiss();
                    setCustomerId(sdkUid);
                    loginListener.onLoginSuccessful(sdkUid);
                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "login_success"), Toast.LENGTH_SHORT).show();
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
                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "hint_phone_code_login"), Toast.LENGTH_SHORT).show();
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
    private String gameId;
    private String clientSecret;
    private Message message;
    private String sdkUid;
    private ProgressWheel progressWheel;

    /**
     * A null listener makes it log and return before preferences are read, so neither this dialog
     * nor the SMS dialog appears.
     */
    public PhoneLoginDialog(Activity activity, OnLoginListener loginListener, OnFloatLintener floatListener, CloseCallback closeCallback) {
        this.closeCallback = closeCallback;
        this.loginListener = loginListener;
        this.activity = activity;
        this.floatListener = floatListener;
        if (this.loginListener == null) {
            LogUtil.d("mOnLoginListener 监听失败");
            return;
        }
        ActivityHolder.init(activity);
        //读取已保存的手机号，没有则进入短信登录
        SharedPreferences sp = activity.getSharedPreferences("MY_PHONE", Context.MODE_PRIVATE);
        // A stored phone exists only after an earlier SMS login succeeded. Without one, the SMS
        // dialog opens instead and this dialog's views are never built.
        String phone = sp.getString("phone", null);
        if (phone != null) {

            showDialog();
            initGameConfig();
            // Set after showDialog, because phoneText exists only once the layout is inflated.
            phoneText.setText(phone);
        } else {
            showPhoneBindDialog(activity, loginListener);
        }
    }

    /**
     * Uses the same mapping as the SMS dialog: only Status "1" with Code "100" succeeds. For
     * example, Status "0" with Code "111" becomes 103 and prompts for SMS login. A missing key or
     * bad JSON gives 203, and an unlisted code gives 999. Success always reports a login to the
     * tracking SDK, never a registration, and does not rewrite the saved phone.
     */
    private void handleLoginResponse(String result) {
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
                sdkUid = jsonObject.optString("Sdkuid");

                UserTracker.onLogin(sdkUid);

                message.what = 1;
                handler.sendMessage(message);
                dialog.dismiss();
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
            // Runs on every exit from the try, so the wheel stops even when parsing fails; the
            // empty-reply path returns before the try and hides it itself.
            hideProgress();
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
     * The game id and secret are sent as Ugameid and Ugamekey with the phone-login request.
     */
    public void initGameConfig() {
        gameId = UgameUtil.getInstance().GAME_ID;
        clientSecret = UgameUtil.getInstance().CLIENT_SECRET;
        LogUtil.d("GAME_ID:" + gameId);
    }

    /**
     * PhoneBindDialog shows itself from its constructor, so no reference is kept. floatListener
     * and closeCallback come from this instance's fields, which the constructor assigns before any
     * call here.
     */
    public void showPhoneBindDialog(Activity activity, OnLoginListener mOnLoginListener) {
        new PhoneBindDialog(activity, floatListener, mOnLoginListener, closeCallback);
    }

    public void setCustomerId(String customerUserId) {
        //  如果您的应用程序有自己的唯一标识符，您可以将其发送到 AppsFlyer 以及跟踪事件。
        //给当前用户设置一个自定义id
        //比如sdk提供的id
        AppsFlyerLib.getInstance().setCustomerUserId(customerUserId);
    }

    /**
     * 显示登陆界面
     */
    public void showDialog() {
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
        dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Window features must be requested before setContentView. isVer true picks dialog_phone
        // and false picks dialog_phone_ver; a view id missing from the chosen layout leaves a null
        // view, and setOnClickListener then fails.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (UgameUtil.getInstance().isVer(activity)) {
            dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_phone"));
        } else {
            dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_phone_ver"));
        }

        // The system back key cannot close it; only the back button, which also calls
        // closeCallback, a successful login or the SMS switch does.
        dialog.setCancelable(false);
        progressWheel = dialog.findViewById(MResource.getIdByName(activity, "id", "progress_wheel"));
        backButton = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_back"));
        phoneText = dialog.findViewById(MResource.getIdByName(activity, "id", "edt_phone_num"));
        commitButton = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_commit"));
        smsLoginButton = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_sms_login"));

        backButton.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        smsLoginButton.setOnClickListener(this);

        dialog.show();
    }

    @Override
    public void onClick(View v) {
        Map<String, String> params;
        if (v.getId() == MResource.getIdByName(activity, "id", "btn_commit")) {
            LogUtil.e("点击了登录按钮");
            phone = phoneText.getText().toString().trim();
            LogUtil.e("获取到的文本框里面的内容" + phone);
            // If the field still holds the fixed not-logged-in text, the SMS-login hint is shown
            // and nothing is sent.
            if (phone.equals("未登录过")) {
                Toast.makeText(activity, MResource.getIdByName(activity, "string", "hint_phone_code_login"), Toast.LENGTH_SHORT).show();
                return;
            }
            showProgress();
            //登陆或者注册
            params = new HashMap<>();
            params.put("Ugameid", gameId);
            params.put("Ugamekey", clientSecret);
            params.put("phone", phone);
            // No SMS code is sent in this flow: the request carries the phone, the game id and
            // secret, and a sign computed by MD5Utils.createSign over the phone and a fixed key.
            String Sign = MD5Utils.createSign(phone, "YOUR_PHONE_SIGN_KEY");
            params.put("sign", Sign);
            params.put("type", "0");
            LogUtil.e("手机号码是" + phone);
            UhttpUtil.post(UgameUtil.getInstance().PHONE_LOGIN, params, new UcallBack() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    hideProgress();
                    LogUtil.d("Reset error :" + e);
                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "network_error"), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResponse(String result, int id) {
                    LogUtil.k("url=" + UgameUtil.getInstance().PHONE_LOGIN);
                    hideProgress();
                    handleLoginResponse(result);
                }
            });
        } else if (v.getId() == MResource.getIdByName(activity, "id", "btn_sms_login")) {    //跳转到输入验证码页面
            LogUtil.e("点击了短信登录按钮");
            // Dismissed first, so only one fullscreen dialog is on screen; the SMS dialog takes
            // over with the same listener and close callback.
            dialog.dismiss();
            showPhoneBindDialog(activity, loginListener);
        } else if (v.getId() == MResource.getIdByName(activity, "id", "btn_back")) {            //返回上一页
            dialog.dismiss();
            closeCallback.onClose();
        }
    }

    /**
     * Invoked when the user leaves either phone dialog through its back button, after that dialog
     * is dismissed.
     */
    public interface CloseCallback {
        public void onClose();
    }
}
