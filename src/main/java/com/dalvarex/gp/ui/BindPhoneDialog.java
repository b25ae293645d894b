/*
 * Shows a full-screen dialog that the user can't cancel and that binds a phone number to an
 * account. The user first asks for an SMS code, then sends the phone number, the code and, if
 * wanted, a username and password to the bind endpoint. Both requests go through UhttpUtil.post,
 * and each result becomes a numeric message code sent to one Handler. That Handler shows toasts,
 * runs the 60-second countdown on the get-code button and closes the dialog when the bind
 * succeeds. The HTTP callbacks and a background countdown thread share the handler, the message
 * field and the countdown thread field.
 */
package com.dalvarex.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalvarex.gp.utils.AESEncode;
import com.dalvarex.gp.utils.LogUtil;
import com.dalvarex.gp.utils.MD5Utils;
import com.dalvarex.gp.utils.MResource;
import com.dalvarex.gp.utils.UcallBack;
import com.dalvarex.gp.utils.UgameUtil;
import com.dalvarex.gp.utils.UhttpUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own buttons; one instance owns one dialog and at most one
 * recorded countdown thread.
 */
public class BindPhoneDialog implements View.OnClickListener {
    private Activity activity;
    private LinearLayout passwordLayout;
    private EditText usernameEdit, passwordEdit, phoneEdit, codeEdit;
    private Button bindButton, getCodeButton;
    private ImageView backButton;
    private Dialog dialog;
    /**
     * Each response handler makes a new Message here before setting what and sending it, because a
     * Message that is already queued can't be sent again.
     */
    private Message message;
    private boolean busy = false;

    private String username;
    private String password;
    private String phone;
    private String code;
    /**
     * Filled by loadConfig after the dialog is shown; gameId and clientSecret go out as Ugameid
     * and Ugamekey, and deviceId goes out as Uuid on a guest bind.
     */
    private String gameId;
    private String clientSecret;
    private String deviceId;
    /**
     * Holds the running countdown thread, or null when none runs; stopCountdown checks for null to
     * decide whether the button needs resetting.
     */
    private Thread countdownThread;

    private ProgressWheel progressWheel;

    /**
     * Reads Settings.Secure ANDROID_ID through the application context rather than the activity
     * itself.
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public BindPhoneDialog(Activity activity) {
        this.activity = activity;
        // The dialog is built and shown before loadConfig fills gameId, clientSecret and deviceId,
        // which only the bind request reads.
        this.showDialog();
        this.loadConfig();
    }

    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * creates this dialog, and the countdown thread's button updates happen there. Codes 2, 3 and
     * 4 come from the code request and the countdown, codes 101 to 116 and 400 come from
     * handleBindResponse, and anything else, such as 203 or 999, falls to the default case.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    break;
                case 2:
                    // obj carries the remaining seconds as an Integer; for example obj 60 shows
                    // "60秒", and the button stays disabled so no second code request can start
                    // during the countdown.
                    getCodeButton.setEnabled(false);
                    final Integer count = (Integer) message.obj;
                    getCodeButton.setText(count + "秒");
                    break;
                case 3:
                    // Sent once the last tick has passed; stopCountdown restores the button label
                    // and enables it again.
                    stopCountdown();
                    break;
                case 4:// 获取验证码失败
                    Toast.makeText(activity, MResource.getIdByName(activity, "string",
                            "code_get_fail"), Toast.LENGTH_SHORT).show();
                    break;
                case 101:// 用戶名已存在
                    Toast.makeText(activity, MResource.getIdByName(activity, "string",
                            "exsituname"), Toast.LENGTH_SHORT).show();
                    break;
                case 102:// 密码不正确
                    Toast.makeText(activity, MResource.getIdByName(activity, "string",
                            "incorrectpw"), Toast.LENGTH_SHORT).show();
                    break;
                case 103:// 用户名不存在
                    Toast.makeText(activity, MResource.getIdByName(activity, "string",
                            "notexsituname"), Toast.LENGTH_SHORT).show();
                    break;
                case 104:// 游客账号不存在
                    Toast.makeText(activity, MResource.getIdByName(activity, "string",
                            "vistornotexsit"), Toast.LENGTH_SHORT).show();
                    break;
                case 105:// 游客已绑定账号
                    Toast.makeText(activity, MResource.getIdByName(activity, "string",
                            "vistorhadbind"), Toast.LENGTH_SHORT).show();
                    break;
                case 106:// 邮箱已绑定
                    Toast.makeText(activity, MResource.getIdByName(activity, "string",
                            "emailhadbind"), Toast.LENGTH_SHORT).show();
                    break;
                case 107:// 账号已绑定邮箱
                    Toast.makeText(activity, MResource.getIdByName(activity, "string",
                            "acchadbindemail"), Toast.LENGTH_SHORT).show();

                    break;
                case 108:// 该邮箱未绑定
                    Toast.makeText(activity, MResource.getIdByName(activity, "string",
                            "emailnotbind"), Toast.LENGTH_SHORT).show();

                    break;
                case 109:// 发送失败
                    Toast.makeText(activity, MResource.getIdByName(activity, "string",
                            "sendemailfail"), Toast.LENGTH_SHORT).show();

                    break;
                case 111:// 无效的用户名
                    Toast.makeText(activity, MResource.getIdByName(activity, "string",
                            "invaliduname"), Toast.LENGTH_SHORT).show();

                    break;
                case 112:// 已绑定手机，请更换？
                    Toast.makeText(activity, MResource.getIdByName(activity, "string",
                            "has_bind_phone"), Toast.LENGTH_SHORT).show();
                    break;
                case 113://该用户名已经存在
                    Toast.makeText(activity, MResource.getIdByName(activity, "string",
                            "exsituname"), Toast.LENGTH_SHORT).show();
                    break;
                case 114://您输入的验证码不正确
                    Toast.makeText(activity, "您输入的验证码不正确", Toast.LENGTH_SHORT).show();
                    break;
                case 115://验证码失效
                    Toast.makeText(activity, "验证码失效", Toast.LENGTH_SHORT).show();
                    break;
                case 116://手机格式不正确
                    Toast.makeText(activity, "手机格式不正确", Toast.LENGTH_SHORT).show();
                    break;
                case 400:// 绑定成功
                    Toast.makeText(activity, MResource.getIdByName(activity, "string",
                            "bindsucess"), Toast.LENGTH_SHORT).show();
                    // Because the dialog isn't cancelable, only this success case and the back
                    // button close it.
                    dialog.dismiss();
                    break;
                default:// 系统错误
                    // Reached by 203 (an empty or unparseable response), 999 (an unknown status or
                    // code) and any other value that no case handles.
                    Toast.makeText(
                            activity,
                            MResource.getIdByName(activity, "string",
                                    "contactcustomservice"), Toast.LENGTH_SHORT)
                            .show();
                    break;
            }
        }

        ;
    };

    /**
     * Reads the game id and client secret from the UgameUtil singleton each time it is called.
     */
    public void loadConfig() {


        this.gameId = UgameUtil.getInstance().GAME_ID;
        this.clientSecret = UgameUtil.getInstance().CLIENT_SECRET;
        this.deviceId = getAndroidId(activity);
        LogUtil.d("GAME_ID:" + this.gameId);
    }

    public void showDialog() {
        dialog = new Dialog(activity,
                MResource.getIdByName(activity, "style", "Dialog_Fullscreen")
        );
        dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(
                activity, "style", "dialogAnim");
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Android requires requestWindowFeature before setContentView, so this call must stay
        // above the layout choice.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // When isVer is true the dialog_bind_phone layout is used, otherwise
        // dialog_bind_phone_ver; both layouts need every id looked up below, because listeners are
        // set on those views directly.
        if (UgameUtil.getInstance().isVer(activity)) {
            dialog.setContentView(
                    MResource.getIdByName(activity, "layout", "dialog_bind_phone"));
        } else {
            dialog.setContentView(
                    MResource.getIdByName(activity, "layout", "dialog_bind_phone_ver"));
        }
        // With cancelable false, the back key and outside touches leave the dialog open.
        dialog.setCancelable(false);

        // Each view is found by resource name through MResource, so the ids are resolved from the
        // app's resources at run time.
        progressWheel = dialog.findViewById(
                MResource.getIdByName(activity, "id", "progress_wheel"));
        bindButton = dialog.findViewById(
                MResource.getIdByName(activity, "id", "btn_bind"));
        backButton = dialog.findViewById(
                MResource.getIdByName(activity, "id", "btn_back"));
        usernameEdit = dialog.findViewById(
                MResource.getIdByName(activity, "id", "edt_username"));
        passwordEdit = dialog.findViewById(
                MResource.getIdByName(activity, "id", "edt_psw"));
        phoneEdit = dialog.findViewById(
                MResource.getIdByName(activity, "id", "edt_phone_num"));
        codeEdit = dialog.findViewById(
                MResource.getIdByName(activity, "id", "edt_import_code"));
        getCodeButton = dialog.findViewById(
                MResource.getIdByName(activity, "id", "btn_get_code"));
        passwordLayout = dialog.findViewById(
                MResource.getIdByName(activity, "id", "layout_motifyPw"));

        // All four clicks go to onClick, which tells the views apart by resolving their ids by
        // name again.
        backButton.setOnClickListener(this);
        bindButton.setOnClickListener(this);
        passwordEdit.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);


        dialog.show();
    }

    @Override
    public void onClick(View view) {
        // A click on edt_psw matches this first branch and does nothing.
        if (view.getId() == MResource.getIdByName(activity, "id", "edt_psw")) {

        } else if (view.getId() == MResource.getIdByName(activity, "id", "btn_get_code")) {
            phone = phoneEdit.getText().toString().trim();
            LogUtil.e("点击了获取验证码");
            // Only the length is checked here: the trimmed entry must be exactly 11 characters, so
            // a 10-digit entry gets the format hint and no request is sent.
            if (phone.length() != 11) {
                Toast.makeText(activity,
                        MResource.getIdByName(activity, "string", "hint_phone_format"),
                        Toast.LENGTH_SHORT
                ).show();
            } else {
                final Map<String, String> params = new HashMap<String, String>();
                params.put("phone", phone);
                // The request is signed from the phone number with MD5Utils.createSign.
                params.put("sign", MD5Utils.createSign(phone, "YOUR_PHONE_SIGN_KEY"));
                LogUtil.e("手机号码是" + phone);
                UhttpUtil.post(UgameUtil.getInstance().PHONE_CODE, params, new UcallBack() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        hideProgress();
                        LogUtil.d("Reset error :" + e);
                        Toast.makeText(activity,
                                MResource.getIdByName(activity, "string", "network_error"),
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // Logs the endpoint together with the request parameters, including the
                        // phone number and the sign.
                        LogUtil.k("url=" + UgameUtil.getInstance().PHONE_CODE + params.toString());

                        if (TextUtils.isEmpty(response)) {
                            hideProgress();
                            // An empty body is sent as 203, which the handler shows as the default
                            // error toast.
                            handler.sendEmptyMessage(203);
                        } else {
                            message = new Message();
                            try {
                                JSONObject joResponse = new JSONObject(response);
                                String status = joResponse.getString("Status");
                                String resultCode = joResponse.getString("Code");

                                // Only Status "1" with Code "100" starts the countdown. A body
                                // that fails to parse shows the code-request failure toast.
                                if ("1".equals(status) && "100".equals(resultCode)) {
                                    startCountdown();
                                } else {
                                    handler.obtainMessage(4).sendToTarget();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                handler.obtainMessage(4).sendToTarget();
                            }
                        }
                    }
                });
            }
        } else if (view.getId() == MResource.getIdByName(activity, "id", "btn_bind")) {
            // All four fields are read and trimmed before any check, so the bind request always
            // sends the trimmed values.
            username = usernameEdit.getText().toString().trim();
            password = passwordEdit.getText().toString().trim();
            phone = phoneEdit.getText().toString().trim();
            code = codeEdit.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                Toast.makeText(activity, "请输入手机号码", Toast.LENGTH_SHORT).show();
            } else {
                // Unlike the get-code branch, which checks only the length, binding checks the
                // number with isMoble.
                if (!UgameUtil.getInstance().isMoble(phone)) {
                    Toast.makeText(activity, "手机号码格式不对", Toast.LENGTH_SHORT).show();
                } else {
                    if (TextUtils.isEmpty(code)) {
                        Toast.makeText(activity, "请输入手机验证码", Toast.LENGTH_SHORT).show();
                    } else {
                        final Map<String, String> params = new HashMap<String, String>();
                        // Both fields empty means a guest bind: the Android id is sent as Uuid and
                        // Password is the empty string. Username is still added below, also empty.
                        if (username.isEmpty() && password.isEmpty()) {
                            params.put("Uuid", deviceId);
                            params.put("Password", password);
                        } else if (UgameUtil.isNullOrEmpty(username) || UgameUtil.isNullOrEmpty(password)) {
                            Toast.makeText(activity, MResource.getIdByName(activity,
                                    "string", "content_can_not_be_empty"), Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            // The username must be 4 to 20 characters and the password 6 to 12,
                            // both inclusive; for example, a 3-letter username or a 13-character
                            // password stops here.
                            if (username.length() < 4 || username.length() > 20) {
                                Toast.makeText(activity, MResource.getIdByName(activity,
                                        "string", "unameinvalid"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (password.length() < 6 || password.length() > 12) {
                                Toast.makeText(activity, MResource.getIdByName(activity,
                                        "string", "invalidpw"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Only the account path sends a real password, AES-encrypted; if
                            // encryption throws, encryptPassword returns "" and the request still
                            // goes out.
                            params.put("Password", encryptPassword(password));
                        }
                        // The spinner starts only after every check has passed; both callbacks
                        // below hide it again.
                        showProgress();
                        params.put("Ugameid", gameId);
                        params.put("Ugamekey", clientSecret);
                        // Username, phone and code are added on both the guest and the account
                        // path.
                        params.put("Username", username);
                        params.put("phone", phone);
                        params.put("code", code);
                        UhttpUtil.post(UgameUtil.getInstance().BINDPHONE, params, new UcallBack() {
                            @Override
                            public void onError(Call call, Exception e, int id) {
                                hideProgress();
                                LogUtil.d("Reset error :" + e);
                                Toast.makeText(activity,
                                        MResource.getIdByName(activity, "string", "network_error"),
                                        Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onResponse(String response, int id) {
                                LogUtil.k("url=" + UgameUtil.getInstance().BINDPHONE + params.toString());
                                // The wheel is hidden here before parsing and again inside
                                // handleBindResponse.
                                hideProgress();
                                LogUtil.e("提交绑定信息后拿到了返回值");
                                handleBindResponse(response);

                            }
                        });
                    }
                }
            }
        } else if (view.getId() == MResource.getIdByName(activity, "id", "btn_back")) {
            dialog.dismiss();
        }
    }

    /**
     * Maps the server's Status and Code to handler codes. Status "1" with Code "100" means success
     * (400), Status "0" maps each known Code to a 1xx toast code, and any other Status gives 999.
     * For example, {"Status":"0","Code":"148"} gives 103, the user-not-found toast, while
     * {"Status":"0","Code":"200"} gives 999. A body that isn't JSON, or that lacks the Status or
     * Code key, throws JSONException and becomes 203.
     */
    private void handleBindResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            hideProgress();
            handler.sendEmptyMessage(203);
        } else {
            message = new Message();
            try {
                JSONObject joResponse = new JSONObject(response);
                String status = joResponse.getString("Status");
                String resultCode = joResponse.getString("Code");

                if ("1".equals(status) && "100".equals(resultCode)) {
                    message.what = 400;
                    handler.sendMessage(message);
                } else if ("0".equals(status)) {
                    if ("104".equals(resultCode)) {
                        message.what = 101;
                        handler.sendMessage(message);
                    } else if ("110".equals(resultCode)) {
                        message.what = 102;
                        handler.sendMessage(message);
                    } else if ("111".equals(resultCode) || "148".equals(resultCode)) {
                        message.what = 103;
                        handler.sendMessage(message);
                    } else if ("151".equals(resultCode)) {
                        message.what = 104;
                        handler.sendMessage(message);
                    } else if ("153".equals(resultCode)) {
                        message.what = 105;
                        handler.sendMessage(message);
                    } else if ("155".equals(resultCode)) {
                        message.what = 106;
                        handler.sendMessage(message);
                    } else if ("156".equals(resultCode) || "163".equals(resultCode)) {
                        message.what = 107;
                        handler.sendMessage(message);
                    } else if ("157".equals(resultCode)) {
                        message.what = 108;
                        handler.sendMessage(message);
                    } else if ("158".equals(resultCode)) {// 发送失败
                        message.what = 109;
                        handler.sendMessage(message);
                    } else if ("161".equals(resultCode)) {// 无效的用户名
                        message.what = 111;
                        handler.sendMessage(message);
                    } else if ("175".equals(resultCode)) {// 已绑定手机，请更换？
                        message.what = 112;
                        handler.sendMessage(message);
                    } else if ("176".equals(resultCode)) {//该用户名已经存在
                        message.what = 113;
                        handler.sendMessage(message);
                    } else if ("170".equals(resultCode)) {//您输入的验证码不正确
                        message.what = 114;
                        handler.sendMessage(message);
                    } else if ("171".equals(resultCode)) {//验证码失效
                        message.what = 115;
                        handler.sendMessage(message);
                    } else if ("168".equals(resultCode)) {//手机格式不正确
                        message.what = 116;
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
                // finally hides the wheel on every parsed path, whether it succeeded, failed or
                // threw.
                hideProgress();
            }
        }
    }

    /**
     * Returns the ciphertext from AESEncode, or the empty string when encryption throws.
     */
    private String encryptPassword(String password) {
        String pswEncrypt = "";
        try {
            AESEncode aes = new AESEncode();
            pswEncrypt = aes.encrypt(password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pswEncrypt;
    }


    private void startCountdown() {
        // Any running countdown is interrupted first, so a new code request doesn't leave an older
        // thread ticking the same button.
        stopCountdown();
        countdownThread = new Thread() {
            public void run() {
                super.run();
                try {
                    // Sends 60 ticks one second apart, with values 60 down to 1, then what=3; the
                    // whole countdown takes about 60 seconds.
                    int i = 60;
                    while (i > 0) {
                        handler.obtainMessage(2, i).sendToTarget();
                        Thread.sleep(1000);
                        i--;
                    }
                    handler.obtainMessage(3).sendToTarget();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        countdownThread.start();

    }

    /**
     * Does nothing when no thread is recorded. Otherwise it interrupts the thread, clears the
     * field and restores the button's label and enabled state.
     */
    private void stopCountdown() {
        if (countdownThread != null) {
            countdownThread.interrupt();
            countdownThread = null;
            getCodeButton.setText(
                    MResource.getIdByName(activity, "string", "get_phone_code"));
            getCodeButton.setEnabled(true);
        }
    }

    /**
     * 显示加载图标
     */
    private void showProgress() {
        // The chosen layout may not contain a progress_wheel, so both progress methods skip the
        // wheel when it is null.
        if (progressWheel != null) {
            progressWheel.setVisibility(View.VISIBLE);
            progressWheel.startSpinning();
        }
    }

    /**
     * 隐藏加载图标
     */
    private void hideProgress() {
        if (progressWheel != null) {
            progressWheel.stopSpinning();
            progressWheel.setVisibility(View.GONE);
        }
    }
}
