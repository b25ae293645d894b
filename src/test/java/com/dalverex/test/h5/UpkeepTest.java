package com.dalverex.test.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.dalvarex.gp.UgameSDK;
import com.dalvarex.gp.listener.IFuntionCheck;
import com.dalvarex.gp.listener.OnUpGradeListener;
import com.dalvarex.gp.utils.UgameUtil;
import com.pelvalix.ScreenStateMonitor;
import com.tracking.sdk.common.model.MonitorKey;
import com.tracking.sdk.report.TrackingReporter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UpkeepTest extends AppTestBase {
    /**
     * Shared by every listener of a test. It is created anew for each test, because JUnit makes a
     * new instance per test method.
     */
    private final List<String> heard = new ArrayList<>();

    private final IFuntionCheck check = new IFuntionCheck() {
        @Override
        public void checkFunctionOpen(String fbflag, String rateFlag, String paymentflag) {
            // The three flags are joined without separators, so "111" means all switches are on
            // and "000" means all are off.
            heard.add(fbflag + rateFlag + paymentflag);
        }
    };

    private final OnUpGradeListener upgrade = new OnUpGradeListener() {
        @Override
        public void faile() {
            heard.add("faile");
        }

        @Override
        public void success() {
            heard.add("success");
        }
    };

    @Test
    public void roleReportGetsTheServersSwitches() throws Exception {
        String uid = loginBySms("13800138009");
        ncp().checkRoleId("1", "role-9", uid);
        await(() -> server.lastParams("/role/check") != null);
        Map<String, String> sent = server.lastParams("/role/check");
        assertEquals("1/role-9/" + uid, sent.get("Serverid") + "/" + sent.get("Roleid") + "/" + sent.get("Sdkuid"));

        // The known uid must give "111" and the unknown uid "999" must give "000". The two answers
        // may arrive in either order, so contains is used rather than position.
        UgameSDK.getInstance().checkFailBill(activity, "1", "role-9", uid, "", check);
        UgameSDK.getInstance().checkFailBill(activity, "1", "role-1", "999", "", check);
        await(() -> heard.size() == 2);
        assertTrue(heard.contains("111"));
        assertTrue(heard.contains("000"));

        // With the server down the check gives no callback at all. The test settles and then
        // expects the count to stay at 2.
        server.stop();
        try {
            UgameSDK.getInstance().checkFailBill(activity, "1", "role-9", uid, "", check);
            settle();
            assertEquals(2, heard.size());
        } finally {
            startServer();
        }
    }

    @Test
    public void upgradeCheckReportsTheServersAnswer() throws Exception {
        // The first check reaches the server, which answers Status 1 because Ugameid is set, and
        // gives success. The second runs with the server stopped and gives faile. The combined
        // assertion checks both values and their order.
        UgameUtil.getInstance().getUpGradeGame(activity, upgrade);
        await(() -> heard.size() == 1);
        server.stop();
        try {
            UgameUtil.getInstance().getUpGradeGame(activity, upgrade);
            await(() -> heard.size() == 2);
        } finally {
            startServer();
        }
        assertEquals("[success, faile]", heard.toString());
    }

    @Test
    public void autoLoginFlagAndReleaseThenFreshStart() throws Exception {
        UgameSDK sdk = UgameSDK.getInstance();
        // Each read uses the opposite default from the expected value, so the assertion passes
        // only if autoLogin was actually written.
        sdk.setAutoLoginStauts(activity, true);
        assertTrue(activity.getSharedPreferences("UgameConfig", Context.MODE_PRIVATE).getBoolean("autoLogin", false));
        sdk.setAutoLoginStauts(activity, false);
        assertFalse(activity.getSharedPreferences("UgameConfig", Context.MODE_PRIVATE).getBoolean("autoLogin", true));

        // Releasing the SDK reports exit to TrackingReporter and clears the UgameUtil singleton.
        sdk.onDestroy();
        assertEquals("exit", TrackingReporter.events.get(TrackingReporter.events.size() - 1));
        assertNull(UgameUtil.getInstance());

        // sdkInitialize after a release must build a new instance with PHONE_LOGIN set again. That
        // instance must reach the server, shown by one checkFailBill callback.
        UgameSDK fresh = UgameSDK.sdkInitialize(activity);
        assertNotSame(sdk, fresh);
        assertNotNull(UgameUtil.getInstance().PHONE_LOGIN);
        fresh.checkFailBill(activity, "1", "role-1", "999", "", check);
        await(() -> heard.size() == 1);
    }

    @Test
    public void screenStateReachesTheListenerUntilUnregistered() throws Exception {
        MonitorKey key = new MonitorKey("screen");
        // A new MonitorKey with the same name is equal to the first, so getInstance must return
        // the same monitor for it.
        ScreenStateMonitor monitor = ScreenStateMonitor.getInstance(key);
        assertSame(monitor, ScreenStateMonitor.getInstance(new MonitorKey("screen")));
        monitor.register(activity, new ScreenStateMonitor.ScreenListener() {
            @Override
            public void onScreenOn() {
                heard.add("on");
            }

            @Override
            public void onScreenOff() {
                heard.add("off");
            }

            @Override
            public void onUserPresent() {
                heard.add("present");
            }
        });
        // The three broadcasts are delivered only when the looper settles. They must reach the
        // listener in the order they were sent.
        for (String action : new String[]{Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, Intent.ACTION_USER_PRESENT}) {
            activity.sendBroadcast(new Intent(action));
        }
        settle();
        assertEquals("[on, off, present]", heard.toString());

        // After unregistering, a screen-on broadcast must not reach the listener. getInstance must
        // also build a new monitor for the same key.
        monitor.unregister(activity);
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle();
        assertEquals(3, heard.size());
        assertNotSame(monitor, ScreenStateMonitor.getInstance(key));
    }
}
