/*
 * Holds the game's settings and endpoint URLs in one static instance and wraps the SDK's own
 * server calls. uInitialize must run before getInstance or any request, and clean empties the
 * instance again. Requests post the game id and secret together with their own fields through
 * UhttpUtil and treat Status "1" as success. The remaining methods are helpers for locale,
 * signatures, preferences, orientation and phone checks.
 */
package com.dalvarex.gp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Base64;

import com.dalvarex.gp.listener.IFuntionCheck;
import com.dalvarex.gp.listener.OnUpGradeListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

/**
 * 游戏配置（游戏id、密钥、接口地址）和SDK的服务器请求
 */
public class UgameUtil {
    private static UgameUtil instance;

    public String GAME_ID;
    public String CLIENT_SECRET;
    public String PHONE_CODE;
    public String PHONE_LOGIN;
    public String PHONE_CODE_LOGIN;
    public String BINDPHONE;
    public String PAY_ORDER;
    public String CheckUrl;
    public String GET_USER_PAY;
    public String MORE_PAY;
    public String CHECK_ROLE;
    public String UPGRADE_GAME;

    /**
     * 从配置（字符串资源）读取游戏id、密钥和接口地址
     */
    public static void uInitialize(Context context) {
        // Fields are filled on a fresh object and published only at the end, so a missing resource
        // throws before instance changes.
        UgameUtil util = new UgameUtil();
        util.GAME_ID = getSetting(context, "ugame_game_id");
        util.CLIENT_SECRET = getSetting(context, "ugame_client_secret");
        // Paths are joined by plain concatenation, so the base must end with a slash: "v1/" gives
        // "v1/phone/code", while "v1" would give "v1phone/code".
        String api = getSetting(context, "ugame_api_url");
        util.PHONE_CODE = api + "phone/code";
        util.PHONE_LOGIN = api + "phone/login";
        util.PHONE_CODE_LOGIN = api + "phone/codeLogin";
        util.BINDPHONE = api + "phone/bind";
        util.PAY_ORDER = api + "pay/order";
        util.CheckUrl = api + "pay/check";
        util.GET_USER_PAY = api + "pay/user";
        util.MORE_PAY = api + "pay/more";
        util.CHECK_ROLE = api + "role/check";
        util.UPGRADE_GAME = api + "game/upgrade";
        instance = util;
    }

    private static String getSetting(Context context, String name) {
        // An absent name gives id 0, and getString then throws Resources.NotFoundException.
        return context.getString(MResource.getIdByName(context, "string", name));
    }

    public static UgameUtil getInstance() {
        return instance;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("getVersionName: " + e);
            // Returns an empty string rather than null, so the Version field is still sent.
            return "";
        }
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * 把界面语言设为配置 ugame_language 指定的语言，如 zh_CN
     */
    public void changeLang(Context context) {
        // Splitting on the underscore handles both forms: "zh_CN" gives language zh and country
        // CN, and "en" gives the language only.
        String[] lang = getSetting(context, "ugame_language").split("_");
        Locale locale = lang.length > 1 ? new Locale(lang[0], lang[1]) : new Locale(lang[0]);
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        if (!locale.equals(config.locale)) {
            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
        LogUtil.d("changeLang: " + locale);
    }

    /**
     * 输出应用签名的 key hash（SHA，Base64），供后台配置
     */
    public void getKeyhash(Context context) {
        try {
            // Each signing certificate is hashed separately with SHA-1, which the name "SHA"
            // selects, and logged at info level; any failure is only logged.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null) {
                return;
            }
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                LogUtil.k("KeyHash: " + Base64.encodeToString(md.digest(), Base64.NO_WRAP));
            }
        } catch (Exception e) {
            LogUtil.e("getKeyhash: " + e);
        }
    }

    /**
     * 启动时检查游戏更新
     */
    public void getUpGradeGame(Context context, final OnUpGradeListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Ugameid", GAME_ID);
        params.put("Ugamekey", CLIENT_SECRET);
        params.put("Version", getVersionName(context));
        UhttpUtil.post(UPGRADE_GAME, params, new UcallBack() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtil.e("getUpGradeGame: " + e);
                // Network and HTTP failures both end here, so the listener gets exactly one
                // callback per check.
                listener.faile();
            }

            @Override
            public void onResponse(String response, int id) {
                // parse turns unreadable text into an empty object whose optString gives "", so a
                // malformed reply counts as failure instead of crashing.
                if ("1".equals(parse(response).optString("Status"))) {
                    listener.success();
                } else {
                    listener.faile();
                }
            }
        });
    }

    /**
     * 上报区服和角色，服务器返回功能开关
     */
    public void checkFuction(String serverid, String roleid, String sdkuid, String rolename, final IFuntionCheck iFuntionCheck) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Ugameid", GAME_ID);
        params.put("Ugamekey", CLIENT_SECRET);
        params.put("Serverid", serverid);
        params.put("Roleid", roleid);
        params.put("Sdkuid", sdkuid);
        params.put("Rolename", rolename);
        UhttpUtil.post(CHECK_ROLE, params, new UcallBack() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // The callback is never called when the request fails or when Status is not "1";
                // both cases are only logged.
                LogUtil.e("checkFuction: " + e);
            }

            @Override
            public void onResponse(String response, int id) {
                JSONObject object = parse(response);
                if ("1".equals(object.optString("Status"))) {
                    // optString returns "" for any absent flag, so the callback always gets three
                    // non-null strings.
                    iFuntionCheck.checkFunctionOpen(object.optString("fbflag"), object.optString("rateFlag"), object.optString("paymentflag"));
                } else {
                    LogUtil.e("checkFuction: " + response);
                }
            }
        });
    }

    private static JSONObject parse(String response) {
        try {
            return new JSONObject(response);
        } catch (JSONException e) {
            LogUtil.e("bad response: " + response);
            return new JSONObject();
        }
    }

    /**
     * getInstance returns null from here until uInitialize runs again.
     */
    public void clean() {
        instance = null;
    }

    public void setAutoLoginStauts(Context context, boolean status) {
        // commit writes synchronously and blocks the calling thread until the preference file is
        // saved.
        context.getSharedPreferences("UgameConfig", Context.MODE_PRIVATE).edit().putBoolean("autoLogin", status).commit();
    }

    /**
     * 横屏用宽版界面（dialog_xxx），竖屏用 dialog_xxx_ver
     */
    public boolean isVer(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * 中国大陆手机号：1开头，第二位3-9，共11位
     */
    public boolean isMoble(String phone) {
        // matches must fit the whole string: "13800138000" passes, "12800138000" fails on its
        // second digit, a 10-digit number fails on length, and null throws NullPointerException.
        return phone.matches("1[3-9]\\d{9}");
    }
}
