/*
 * Covers phone login through the page bridge and through UgameSDK.login: SMS login of a new phone,
 * one-tap login with the saved phone, a wrong code, switching from one-tap to SMS and backing out,
 * and a stopped server. Outcomes are checked through the URL loaded into the WebView, toasts,
 * tracked events, the MY_PHONE preference and the AppsFlyer user id.
 */
package com.dalverex.test.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.dalverex.dfcs.R;
import com.dalvarex.gp.UgameSDK;
import com.dalvarex.gp.listener.OnLoginListener;
import com.tracking.sdk.events.UserTracker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LoginTest extends AppTestBase {

    @Test
    public void smsCodeLoginRegistersNewPhone() throws Exception {
        ncp().initLogin();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button getCode = (Button) dialog.findViewById(R.id.btn_get_code);
        Map<String, String> lastSent = server.lastParams("/phone/code");
        // Ten digits, so the dialog refuses it before anything is sent.
        type(dialog, R.id.edt_phone_num, "1380013800");
        getCode.performClick();
        assertEquals("请输入11位手机号码", ShadowToast.getTextOfLatestToast());
        settle();
        assertSame(lastSent, server.lastParams("/phone/code"));

        type(dialog, R.id.edt_phone_num, "13800138000");
        getCode.performClick();
        await(() -> "60秒".equals(getCode.getText().toString()));
        type(dialog, R.id.edt_import_code, server.code("13800138000"));
        click(dialog, R.id.btn_commit);
        await(() -> !dialog.isShowing());

        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.matches("javascript:loginCallback\\(\\d+\\)"));
        // Deleting every non-digit leaves the uid: javascript:loginCallback(1001) gives 1001.
        String uid = url.replaceAll("\\D", "");
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        // A phone the server has not seen before is tracked as a registration.
        assertTrue(UserTracker.events.contains("register " + uid));
        assertEquals("13800138000", activity.getSharedPreferences("MY_PHONE", Context.MODE_PRIVATE).getString("phone", null));
    }

    @Test
    public void oneTapLoginWithSavedPhone() throws Exception {
        // The SMS login saves the phone, so the next initLogin opens the one-tap dialog filled in
        // with it.
        String uid = loginBySms("13900139000");
        ncp().initLogin();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("13900139000", ((TextView) dialog.findViewById(R.id.edt_phone_num)).getText().toString());
        // Loading a blank page replaces the earlier callback URL, so the assertion below can only
        // see this login's callback.
        webView.loadUrl("about:blank");
        click(dialog, R.id.btn_commit);
        await(() -> !dialog.isShowing());

        assertEquals("javascript:loginCallback(" + uid + ")", shadowOf(webView).getLastLoadedUrl());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        // For a known phone, the last tracked event is a login, not a registration.
        assertEquals("login " + uid, UserTracker.events.get(UserTracker.events.size() - 1));
        assertEquals(uid, AppsFlyerLib.getInstance().customerUserId);
    }

    @Test
    public void wrongCodeShowsItsToastAndKeepsTheDialog() throws Exception {
        ncp().initLogin();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.edt_phone_num, "13700137000");
        click(dialog, R.id.btn_get_code);
        await(() -> server.code("13700137000") != null);
        type(dialog, R.id.edt_import_code, "wrong");
        click(dialog, R.id.btn_commit);
        // A wrong code shows this general error toast, and the dialog stays open for another try.
        await(() -> "系统错误，请联系客服".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void oneTapDialogSwitchesToSmsAndBackTellsTheGame() throws Exception {
        loginBySms("13600136000");
        List<String> failures = new ArrayList<>();
        OnLoginListener listener = new OnLoginListener() {
            @Override
            public void onLoginSuccessful(String userId) {
            }

            @Override
            public void onLoginFailed(String reason) {
                failures.add(reason);
            }
        };
        UgameSDK.getInstance().login(activity, listener);
        Dialog oneTap = ShadowDialog.getLatestDialog();
        // Switching closes the one-tap dialog and opens the SMS dialog in its place.
        click(oneTap, R.id.btn_sms_login);
        Dialog sms = ShadowDialog.getLatestDialog();
        assertFalse(oneTap.isShowing());
        assertTrue(sms.findViewById(R.id.btn_get_code) != null && sms.isShowing());
        // Backing out of the SMS dialog reports exactly one failure, although two dialogs were
        // opened.
        click(sms, R.id.btn_back);
        assertFalse(sms.isShowing());
        assertEquals(1, failures.size());

        UgameSDK.getInstance().login(activity, listener);
        // Backing out of the one-tap dialog itself also adds exactly one failure.
        click(ShadowDialog.getLatestDialog(), R.id.btn_back);
        assertEquals(2, failures.size());
    }

    @Test
    public void serverDownShowsNetworkErrorAndStopsSpinner() throws Exception {
        // With the server stopped, the login fails to connect; finally restarts it so later tests
        // in the class still have a server.
        server.stop();
        try {
            ncp().initLogin();
            Dialog dialog = ShadowDialog.getLatestDialog();
            type(dialog, R.id.edt_phone_num, "13500135000");
            type(dialog, R.id.edt_import_code, "123456");
            click(dialog, R.id.btn_commit);
            View wheel = dialog.findViewById(R.id.progress_wheel);
            // The wheel shows while the request is in flight and is hidden again once the
            // network-error toast appears.
            assertEquals(View.VISIBLE, wheel.getVisibility());
            await(() -> "网络错误，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.GONE, wheel.getVisibility());
        } finally {
            startServer();
        }
    }
}
