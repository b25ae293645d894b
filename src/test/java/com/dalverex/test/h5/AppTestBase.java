/*
 * Base class for Robolectric tests that drive the app through its web-page bridge. The test server
 * starts once per class on port 8765 and stops afterwards. Each test builds a fresh MainActivity
 * and finds its WebView, and afterwards shuts the SDK down with onDestroy. Helpers pump the main
 * looper while waiting for server replies, type into and click dialog views, and run a full SMS
 * login.
 */
package com.dalverex.test.h5;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalverex.dfcs.R;

import com.dalvarex.gp.UgameSDK;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Starts the stand-in server on the port of the app's API setting and the app as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StandInServer server;
    protected MainActivity activity;
    protected WebView webView;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(8765);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startApp() {
        // setup takes the activity through create, start and resume, as a real launch would.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) activity.findViewById(R.id.listview);
    }

    /** The SDK keeps its instance in static fields: release it, as a game does, so that every test starts afresh. */
    @After
    public void releaseSdk() {
        UgameSDK.getInstance().onDestroy();
    }

    protected MainActivity.JavaScriptInterface ncp() {
        return (MainActivity.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("ncp");
    }

    /** Runs the main looper until the condition holds, for up to five seconds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds with a 20 ms sleep make the five seconds; each round first idles the main
        // looper, so callbacks posted from HTTP threads run before the check.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * Runs 25 rounds, about half a second, with no condition; tests call it before asserting that
     * nothing was sent, so a stray request has time to arrive.
     */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    protected static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /** Logs in through the page's bridge with an SMS code, as a user without a saved phone; returns the uid. */
    protected String loginBySms(String phone) throws InterruptedException {
        ncp().initLogin();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.edt_phone_num, phone);
        click(dialog, R.id.btn_get_code);
        // Waits until the server has recorded a code for this phone, because the next step reads
        // that code.
        await(() -> server.code(phone) != null);
        type(dialog, R.id.edt_import_code, server.code(phone));
        click(dialog, R.id.btn_commit);
        // String.valueOf turns a null URL, before anything has loaded, into "null" instead of
        // throwing.
        await(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).startsWith("javascript:loginCallback("));
        String url = shadowOf(webView).getLastLoadedUrl();
        // Strips the prefix and the closing parenthesis: javascript:loginCallback(1001) gives
        // 1001.
        return url.substring("javascript:loginCallback(".length(), url.length() - 1);
    }

    protected static String fetch(String url) throws Exception {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
