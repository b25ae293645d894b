/*
 * Shows an external payment page in a WebView and, once the screen closes, asks the server whether
 * the order was paid. The launching intent supplies the page URL, the order id and the payment
 * method. The WebViewClient shows a progress wheel while pages load, hands non-http links to other
 * apps, and finishes the activity when a finished page matches a return address. onDestroy then
 * calls checkOrder, and parseJson turns the server reply into PayLauncher.notifyPayResult and a
 * TrackingReporter payment. postCountPayTask and requestResult form a separate request path that
 * reports amounts per channel to LanucherMonitor.
 */
package com.dalvarex.gp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.tracking.sdk.report.TrackingReporter;
import com.dalvarex.gp.ui.ProgressWheel;
import com.dalvarex.gp.utils.JSONParseUtil;
import com.dalvarex.gp.utils.LanucherMonitor;
import com.dalvarex.gp.utils.LogUtil;
import com.dalvarex.gp.utils.MD5Utils;
import com.dalvarex.gp.utils.MResource;
import com.dalvarex.gp.utils.UcallBack;
import com.dalvarex.gp.utils.UgameUtil;
import com.dalvarex.gp.utils.UhttpUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MorePay extends Activity {

    private WebView webView;
    private ProgressWheel mProgressWheel;
    /**
     * Read once from the "payUrl" extra in onCreate; it is null when the extra is absent.
     */
    private String OtherUrl;
    private Activity mActivity;
    private SharedPreferences preferences;
    private Button btnCancel;
    /**
     * orderId and payMent come from the intent and are posted unchanged by checkOrder; payMent
     * also picks the channel name that parseJson reports.
     */
    private String orderId;
    private String payMent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout and the view ids are looked up by name through MResource rather than through
        // a generated R class.
        setContentView(MResource.getIdByName(this, "layout", "activity_more_pay"));
        Toast.makeText(this, "正在拉取支付页面请您耐心等待....", Toast.LENGTH_LONG).show();
        final Intent intent = getIntent();
        OtherUrl = intent.getStringExtra("payUrl");
        orderId = intent.getStringExtra("orderId");
        payMent = intent.getStringExtra("payMent");
        webView = findViewById(MResource.getIdByName(this, "id", "webview"));
        mProgressWheel = findViewById(MResource.getIdByName(this, "id", "progress_wheel"));
        // On KitKat and later, images load at once. On older versions, image loading starts off
        // and onPageFinished turns it on, so text appears before images.
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setLoadsImagesAutomatically(true);
        } else {
            webView.getSettings().setLoadsImagesAutomatically(false);
        }
        webView.requestFocusFromTouch();
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true); //可用的js
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Always paired with showProgressWheel in onPageStarted, so the wheel spins only
                // while a page is loading.
                closeProgressWheel();
                if (!webView.getSettings().getLoadsImagesAutomatically()) {
                    webView.getSettings().setLoadsImagesAutomatically(true);
                }
                //利用onPageFinished来判断某些url，并执行对应的操作
                if (url.contains("pay.store.example/walipay/return_url.php")) {
                    finish();
                }
                if (url.contains("http://store.example")) {
                    finish();
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showProgressWheel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return super.shouldOverrideKeyEvent(view, event);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                boolean cando = false;
                // Only http and https pages stay in the WebView. Any other scheme, such as a
                // payment app's custom scheme, goes to the system as ACTION_VIEW. If no app can
                // handle it, the ActivityNotFoundException is swallowed, but the URL still counts
                // as handled so the WebView never tries to load it.
                if (!(url.startsWith("http:") || url.startsWith("https:"))) {
                    try {
                        Intent _intent = new Intent();
                        _intent.setAction(Intent.ACTION_VIEW);
                        _intent.setData(Uri.parse(url));
                        startActivity(_intent);
                    } catch (ActivityNotFoundException e) {
                    }
                    cando = true;
                }

                // Returning false lets the WebView load http and https pages itself.
                return cando;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.loadUrl(OtherUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destruction: a return page, the back key, or a recreation after a
        // configuration change. The reply arrives asynchronously, after the activity is already
        // being torn down.
        checkOrder();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        LogUtil.k("点击===" + event.getAction());
        // A repeat count of 0 ignores the auto-repeat from a held key. Back first walks the
        // WebView history, and the activity finishes only when there is no page to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            LogUtil.k("点击退出");
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    LogUtil.k("postCountPayTask");
                }

                // Returning false after finish lets the key event fall through to default
                // handling.
                finish();
                return false;
            }
        }
        return false;
    }

    /**
     * 显示P
     */
    private void showProgressWheel() {

        if (mProgressWheel != null) {
            mProgressWheel.setVisibility(View.VISIBLE);
            mProgressWheel.startSpinning();
        }
    }

    /**
     * 关闭P
     */
    private void closeProgressWheel() {

        if (mProgressWheel != null) {
            mProgressWheel.stopSpinning();
            mProgressWheel.setVisibility(View.GONE);
        }
    }

    /**
     * Runs only when JSONParseUtil reports Status "1". Each object in the "Data" array then
     * becomes one payTrack call with the top-level "Userid". With the sample reply shown, that is
     * two calls: alipay with 100.00 and weixinpay with 0.00. Malformed JSON is printed and
     * dropped.
     */
    private void requestResult(String s) {
        // [{"amount":"100.00","channel":"alipay"},{"amount":"0.00","channel":"weixinpay"}]
        JSONObject object = null;
        try {
            object = new JSONObject(s);
            Map<String, String> resultMap = JSONParseUtil.requestParse(object);
            if (resultMap.get("Status").equals("1")) {
                JSONArray dataArr = object.optJSONArray("Data");
                if (dataArr.length() > 0) {
                    for (int i = 0; i < dataArr.length(); i++) {
                        JSONObject dataObj = (JSONObject) dataArr.get(i);
                        String amount = dataObj.optString("amount");
                        String channel = dataObj.optString("channel");
                        LogUtil.k("amount： " + amount + "channel： " + channel);
                        LanucherMonitor.getInstance().payTrack(this, object.optString("Userid"), amount, channel);

                    }
                }
            }


            // Logged whatever the status was.
            LogUtil.k(object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * 有alipays:// platformapi/startapp开头的 URL
     *
     * @param url
     * @return true/false
     */
    public boolean parseScheme(String url) {
        boolean isApk = false;
        // alipays:
        if (url.contains("platformapi/startapp")) {
            isApk = true;
        } else if (url.contains("web-other")) {
            isApk = false;
        }
        return isApk;
    }

    /**
     * Posts payment and orderId to CheckUrl. A network error reports result 2 to PayLauncher, and
     * any reply goes to parseJson.
     */
    public void checkOrder() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("payment", payMent);
        map.put("orderId", orderId);
        UhttpUtil.post(UgameUtil.getInstance().CheckUrl, map, new UcallBack() {
            @Override
            public void onError(Call call, Exception e, int id) {

                PayLauncher.notifyPayResult(2);
            }

            @Override
            public void onResponse(String response, int id) {
                parseJson(response);
            }
        });
    }

    /**
     * A null or empty reply does nothing, so no result is reported at all. "Status" and "Code" are
     * read with getString, so a reply missing either key throws before any result is reported.
     */
    public void parseJson(String result) {
        if (!TextUtils.isEmpty(result)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(result);
                String status = jsonObject.getString("Status");
                String code = jsonObject.getString("Code");
                if ("1".equals(status)) {
                    // Success is reported before the amount and out_orderid are read. If either is
                    // then missing, the exception is thrown after notifyPayResult(1) has already
                    // run.
                    PayLauncher.notifyPayResult(1);
                    Float amount = Float.parseFloat(jsonObject.getString("amount"));
                    String out_orderId = jsonObject.getString("out_orderid");
                    // Only the exact value "alipay" is reported as alipay. "weixinpay", null or
                    // any other value is reported as weixinpay, always in RMB.
                    if ("alipay".equals(payMent)) {
                        LogUtil.w("TrackingIO===alipay==" + amount);
                        TrackingReporter.setPayment(out_orderId, "alipay", "RMB", amount);
                    } else {
                        LogUtil.w("TrackingIO===weixinpay==" + amount);
                        TrackingReporter.setPayment(out_orderId, "weixinpay", "RMB", amount);

                    }
                    Toast.makeText(this, "充值成功", Toast.LENGTH_SHORT).show();
                } else {
                    PayLauncher.notifyPayResult(2);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * 发送统计toke
     */
    public void postCountPayTask(String gameid, String userId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("floatStatus", "0");
        editor.commit();
        HashMap<String, String> map = new HashMap<>();
        map.put("gameid", gameid);
        map.put("userid", userId);
        // The signature is computed with the same "0" that is sent as isios.
        map.put("sign", MD5Utils.md5MorePaySign(gameid, userId, "0"));
        map.put("isios", "0");
        LogUtil.k("拼接的签名：" + MD5Utils.md5MorePaySign(gameid, userId, "0"));
        UhttpUtil.post(UgameUtil.getInstance().GET_USER_PAY, map, new UcallBack() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtil.k("第三方支付返回==失败");
            }

            @Override
            public void onResponse(String response, int id) {
                requestResult(response);
                LogUtil.k("第三方支付返回==" + response);
            }
        });
    }
}
