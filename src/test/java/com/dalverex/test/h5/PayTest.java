package com.dalverex.test.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.dalverex.dfcs.R;
import com.dalvarex.gp.MorePay;
import com.dalvarex.gp.UgameSDK;
import com.dalvarex.gp.listener.PayListener;
import com.tracking.sdk.report.TrackingReporter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class PayTest extends AppTestBase {
    /**
     * Holds the outcomes of goMorepay in arrival order, one "success" or "error" per callback;
     * tests wait on its size to know that a callback came.
     */
    private final List<String> results = new ArrayList<>();
    private final PayListener listener = new PayListener() {
        @Override
        public void success(String message) {
            results.add("success");
        }

        @Override
        public void error(String message) {
            results.add("error");
        }
    };

    /** A tap comes after ButtonUtil's one-second window of the tap before. */
    @Before
    public void waitOutDoubleClickWindow() throws InterruptedException {
        // Also called in the middle of unpaidOrServerDownIsAnError, before its second tap.
        Thread.sleep(1000);
    }

    /** The next activity that the app started, past the permission request of the SDK's start. */
    private Intent nextStarted() throws InterruptedException {
        // A one-element array, because the lambda can only capture an effectively final local but
        // must hand back the intent it found.
        Intent[] started = new Intent[1];
        // Each poll pops one recorded intent, so intents without a component are dropped on the
        // way to the first one that names an activity.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null && started[0].getComponent() != null);
        return started[0];
    }

    private static WebView webViewOf(MorePay morePay) {
        return (WebView) morePay.findViewById(R.id.webview);
    }

    @Test
    public void pagePayOpensOrderAndReportsPayment() throws Exception {
        ncp().goPay("sku1", "1", "cp-1", "text");
        ncp().goPay("sku1", "1", "cp-2", "text");
        Intent intent = nextStarted();
        assertEquals(MorePay.class.getName(), intent.getComponent().getClassName());
        settle();
        // After settling, any intent still recorded must have no component, which means the second
        // tap started no other MorePay.
        for (Intent other; (other = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNull(other.getComponent());
        }
        assertEquals("cp-1", server.lastParams("/pay/order").get("cpOrderId"));

        String orderId = intent.getStringExtra("orderId");
        String payUrl = intent.getStringExtra("payUrl");
        assertEquals("alipay", intent.getStringExtra("payMent"));
        ActivityController<MorePay> morePay = Robolectric.buildActivity(MorePay.class, intent).setup();
        assertEquals(payUrl, shadowOf(webViewOf(morePay.get())).getLastLoadedUrl());

        fetch(payUrl + "&amount=6.00");
        // Closing MorePay is expected to lead to the order check and then to the toast. The
        // reported amount goes through the float parameter of setPayment, so "6.00" is logged as
        // "6.0".
        morePay.pause().stop().destroy();
        await(() -> "充值成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("payment " + orderId + " alipay RMB 6.0", TrackingReporter.events.get(TrackingReporter.events.size() - 1));
    }

    @Test
    public void unpaidOrServerDownIsAnError() throws Exception {
        UgameSDK.getInstance().goMorepay(activity, "sku1", "1", "cp-3", "text", listener);
        ActivityController<MorePay> unpaid = Robolectric.buildActivity(MorePay.class, nextStarted()).setup();
        unpaid.pause().stop().destroy();
        await(() -> results.size() == 1);
        assertEquals("error", results.get(0));

        // The second tap must come after the window of the first, or the guard would swallow it.
        waitOutDoubleClickWindow();
        UgameSDK.getInstance().goMorepay(activity, "sku1", "1", "cp-4", "text", listener);
        ActivityController<MorePay> down = Robolectric.buildActivity(MorePay.class, nextStarted()).setup();
        // The server is stopped after MorePay has opened but before it closes, so the check on
        // close fails on the network. It must still give "error", not silence.
        server.stop();
        try {
            down.pause().stop().destroy();
            await(() -> results.size() == 2);
            assertEquals("error", results.get(1));
        } finally {
            // Restarts the server even when an assertion fails, so the tests that follow find it
            // running.
            startServer();
        }
    }

    @Test
    public void morePayLinksReturnAndBack() throws Exception {
        // orderId=none matches no order. This test only needs MorePay's WebView and never pays.
        Intent intent = new Intent(activity, MorePay.class).putExtra("payUrl", "http://127.0.0.1:8765/pay/page?orderId=none");
        MorePay morePay = Robolectric.buildActivity(MorePay.class, intent).setup().get();
        WebView page = webViewOf(morePay);

        // An alipays: address is taken out of the WebView and handed to the system as an
        // ACTION_VIEW intent. An https address returns false and stays in the page.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "alipays://platformapi/startapp?appId=1"));
        Intent view = shadowOf(morePay).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("alipays://platformapi/startapp?appId=1", view.getDataString());
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://127.0.0.1/next"));

        // Two history entries make goBack possible once. The first back key is consumed by the
        // WebView, and the second finds no history left, is not consumed, and leaves MorePay
        // finishing.
        shadowOf(page).pushEntryToHistory("http://127.0.0.1:8765/pay/page?orderId=none");
        shadowOf(page).pushEntryToHistory("http://127.0.0.1:8765/pay/page?orderId=next");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(morePay.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(morePay.isFinishing());
        assertFalse(morePay.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(morePay.isFinishing());

        MorePay returning = Robolectric.buildActivity(MorePay.class, intent).setup().get();
        // Finishing a page load at this address is expected to close MorePay.
        shadowOf(webViewOf(returning)).getWebViewClient().onPageFinished(webViewOf(returning), "http://store.example/paid");
        assertTrue(returning.isFinishing());
    }

    @Test
    public void morePayOpensThePageForTheServer() throws Exception {
        UgameSDK.getInstance().morePay("1", "text");
        Intent intent = nextStarted();
        MorePay morePay = Robolectric.buildActivity(MorePay.class, intent).setup().get();
        String url = shadowOf(webViewOf(morePay)).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:8765/pay/more?serverId=1&sPcText=text", url);
        assertTrue(fetch(url).contains("区服 1"));
    }
}
