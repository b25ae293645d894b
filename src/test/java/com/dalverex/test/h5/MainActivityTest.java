package com.dalverex.test.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;

import java.util.Arrays;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startLoadsPortalWithBridgeAndChecksUpgrade() throws Exception {
        assertEquals("https://portal.example/api.php?a=initGameUrl&Sdktype=0&Version=1.0.4&Ugameid=1001&Ugamekey=dfcs-client-secret",
                shadowOf(webView).getLastLoadedUrl());
        assertNotNull(ncp());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_PHONE_STATE));
        // The upgrade request may reach the server after setup has returned, so the test polls
        // until the server has recorded it before reading its parameters.
        await(() -> server.lastParams("/game/upgrade") != null);
        assertEquals("1001", server.lastParams("/game/upgrade").get("Ugameid"));
    }
}
