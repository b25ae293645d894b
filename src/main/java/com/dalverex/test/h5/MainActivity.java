/*
 * Hosts an HTML5 game in a full-screen WebView. It initializes UgameSDK, builds the game's start
 * URL from the app version and UgameUtil's game id and client secret, and loads it. The page
 * drives native code through a JavaScript bridge named "ncp" that offers goPay, checkRoleId and
 * initLogin, each forwarding to UgameSDK. A successful login is handed back by calling the page's
 * loginCallback function.
 */
package com.dalverex.test.h5;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalverex.dfcs.R;
import com.dalvarex.gp.UgameSDK;
import com.dalvarex.gp.listener.IFuntionCheck;
import com.dalvarex.gp.listener.OnLoginListener;
import com.dalvarex.gp.listener.PayListener;
import com.dalvarex.gp.utils.LogUtil;
import com.dalvarex.gp.utils.UgameUtil;

public class MainActivity extends Activity {
    private WebView webView;
    private WebSettings webSettings;
    private String webUrl;
    private String Ugameid;
    private String Ugamekey;
    private String version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);//隐藏状态栏
        // The SDK is initialized before the UgameUtil fields are read, because initSDK is what
        // runs UgameUtil.uInitialize.
        setContentView(R.layout.activity_main);
        //sdk初始化
        UgameSDK.sdkInitialize(this);

        version = UgameUtil.getVersionName(this);
        Ugameid = UgameUtil.getInstance().GAME_ID;
        Ugamekey = UgameUtil.getInstance().CLIENT_SECRET;

        webUrl = "https://portal.example/api.php?a=initGameUrl&Sdktype=0&Version=" + version + "&Ugameid=" + Ugameid + "&Ugamekey=" + Ugamekey;
        // 日志中不输出密钥
        LogUtil.e("webUrl==" + webUrl.substring(0, webUrl.indexOf("&Ugamekey=")));
        initUI();
    }

    public void initUI() {
        webView = findViewById(R.id.listview);
        webSettings = webView.getSettings();
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.requestFocusFromTouch();
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setLoadsImagesAutomatically(true);
        } else {
            webView.getSettings().setLoadsImagesAutomatically(false);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // Page script reaches the bridge as window.ncp. Only methods marked @JavascriptInterface
        // are callable from the page.
        webView.addJavascriptInterface(new JavaScriptInterface(), "ncp");
        webView.setWebViewClient(new WebViewClient() {
            @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean cando = false;
                // The result of the super call is ignored; the decision rests only on the scheme
                // check below, which works the same way as in MorePay.
                super.shouldOverrideUrlLoading(view, url);
                if (!url.startsWith("https://") && !url.startsWith("http://")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                    cando = true;
                }
                return cando;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view,
                                                  KeyEvent event) {
                return super.shouldOverrideKeyEvent(view, event);
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

            }
        });
        webView.loadUrl(webUrl);

    }

    /**
     * Bridge methods are called on a WebView background thread, not the UI thread. That is why
     * initLogin posts to runOnUiThread before opening the login dialog.
     */
    public final class JavaScriptInterface {
        /**
         * 网页调用此方法支付
         */
        @JavascriptInterface
        public void goPay(String Sku, String ServerId, String cp_orderId, String cText) {
            String orderPay = "Sku==" + Sku + "==Serverid==" + ServerId + "===cp_orderId==" + cp_orderId + "===ctext" + cText;
            LogUtil.w(orderPay);
            UgameSDK.getInstance().goMorepay(MainActivity.this, Sku, ServerId, cp_orderId, cText, new PayListener() {
                @Override
                public void success(String message) {
                    LogUtil.w("支付成功==" + message);
                }

                @Override
                public void error(String message) {
                    LogUtil.w("支付失败==" + message);
                }
            });


        }

        /**
         * 网页调用此方法上报数据
         */
        @JavascriptInterface
        public void checkRoleId(String Serverid, String Roleid, String Sdkuid) {
            LogUtil.w("Serverid===" + Serverid + "===roleid==" + Roleid + "sdkuid==" + Sdkuid);
            UgameSDK.getInstance().checkFailBill(MainActivity.this, Serverid, Roleid, Sdkuid, "", new IFuntionCheck() {
                @Override
                public void checkFunctionOpen(String fbflag, String rateFlag, String paymentflag) {
                    LogUtil.k("fbflag===" + fbflag + ",rateFlag===" + rateFlag + ",paymentflag===" + paymentflag);
                }
            });

        }

        /**
         * 网页调用此方法进行登录
         */
        @JavascriptInterface
        public void initLogin() {
            LogUtil.w("initLogin=====");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UgameSDK.getInstance().login(MainActivity.this, new OnLoginListener() {
                        @Override
                        public void onLoginSuccessful(final String userId) {
                            // The login result is posted to the UI thread before touching the
                            // WebView, since the WebView must be used from the thread that created
                            // it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LogUtil.w("userId===" + userId);
                                    // The userId is inserted without quotes. For example, "12345"
                                    // runs loginCallback(12345), so the page receives a number.
                                    webView.loadUrl("javascript:loginCallback("+ userId+ ")");
                                }
                            });

                        }

                        // A failed login sends nothing back to the page.
                        @Override
                        public void onLoginFailed(String reason) {

                        }
                    });
                }
            });
        }
    }

}
