/*
 * Job 4: the last restorable config is saved, loaded back and cleared through SharedPreferences.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.github.callanix.flutter_v2ray.v2ray.utils.V2rayConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TunnelRestartStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every restorable field is set, and BLOCKED_APPS carries a blank and a duplicate entry so the
     * test can see how saving and loading treat them.
     */
    private static V2rayConfig config() {
        V2rayConfig config = new V2rayConfig();
        config.CONNECTED_V2RAY_SERVER_ADDRESS = "vpn.example";
        config.CONNECTED_V2RAY_SERVER_PORT = "443";
        config.LOCAL_SOCKS5_PORT = 20808;
        config.LOCAL_HTTP_PORT = 20809;
        config.BLOCKED_APPS = new ArrayList<>(Arrays.asList("a.b", " ", "a.b"));
        config.BYPASS_SUBNETS = new ArrayList<>(Arrays.asList("10.0.0.0/8"));
        config.V2RAY_FULL_JSON_CONFIG = "{\"outbounds\":[]}";
        config.ENABLE_TRAFFIC_STATICS = true;
        config.REMARK = "home";
        config.APPLICATION_NAME = "App";
        config.NOTIFICATION_DISCONNECT_BUTTON_NAME = "Stop";
        config.APPLICATION_ICON = 7;
        return config;
    }

    @Test
    public void savedConfigLoadsBackAndClears() {
        // Saving succeeds here because the JSON, the address and the port are all present, which
        // configMissingJsonAddressOrPortIsNotSaved shows is required.
        assertTrue(TunnelRestartStore.save(context, config()));

        V2rayConfig loaded = TunnelRestartStore.load(context);

        assertEquals("vpn.example", loaded.CONNECTED_V2RAY_SERVER_ADDRESS);
        assertEquals("443", loaded.CONNECTED_V2RAY_SERVER_PORT);
        assertEquals(20808, loaded.LOCAL_SOCKS5_PORT);
        assertEquals(20809, loaded.LOCAL_HTTP_PORT);
        // The blank and the duplicate are gone after the round trip: ["a.b", " ", "a.b"] loads
        // back as ["a.b"].
        assertEquals(Arrays.asList("a.b"), loaded.BLOCKED_APPS);
        assertEquals(Arrays.asList("10.0.0.0/8"), loaded.BYPASS_SUBNETS);
        assertEquals("{\"outbounds\":[]}", loaded.V2RAY_FULL_JSON_CONFIG);
        assertTrue(loaded.ENABLE_TRAFFIC_STATICS);
        assertEquals("home", loaded.REMARK);
        assertEquals("App", loaded.APPLICATION_NAME);
        assertEquals("Stop", loaded.NOTIFICATION_DISCONNECT_BUTTON_NAME);
        assertEquals(7, loaded.APPLICATION_ICON);

        TunnelRestartStore.clear(context);
        // After clear, load gives null rather than an empty config.
        assertNull(TunnelRestartStore.load(context));
    }

    @Test
    public void configMissingJsonAddressOrPortIsNotSaved() {
        V2rayConfig noJson = config();
        noJson.V2RAY_FULL_JSON_CONFIG = null;
        V2rayConfig noAddress = config();
        noAddress.CONNECTED_V2RAY_SERVER_ADDRESS = "";
        V2rayConfig blankPort = config();
        blankPort.CONNECTED_V2RAY_SERVER_PORT = "  ";

        assertFalse(TunnelRestartStore.save(context, noJson));
        assertFalse(TunnelRestartStore.save(context, noAddress));
        assertFalse(TunnelRestartStore.save(context, blankPort));
        // Since none of the three was stored, nothing is there to load in this test's fresh
        // Robolectric application.
        assertNull(TunnelRestartStore.load(context));
    }

    @Test
    public void copyIsDetachedFromTheSourceLists() {
        V2rayConfig source = config();
        // The copy gets its own lists, so a change to the source after copying does not reach it.
        V2rayConfig copy = TunnelRestartConfig.copyIfRestorable(source);
        source.BLOCKED_APPS.add("c.d");

        // The copy still has the original 3 entries, blank and duplicate included, so copying
        // keeps the list as given, unlike the save and load round trip.
        assertEquals(3, copy.BLOCKED_APPS.size());
        // A null source gives null instead of a copy.
        assertNull(TunnelRestartConfig.copyIfRestorable(null));
    }
}
