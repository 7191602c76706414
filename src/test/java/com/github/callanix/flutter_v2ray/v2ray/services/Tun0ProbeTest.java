/*
 * Job 3: a probe through this app's own VPN network, answered by a local HTTP server that stands
 * in for the probe endpoints.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

/**
 * Robolectric supplies the application Context that OwnVpnNetworks.addVpn and Tun0Probe.probe are
 * given here.
 */
@RunWith(RobolectricTestRunner.class)
public class Tun0ProbeTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The copy is taken when the test instance is built, before any test rewrites the shared
     * PROBE_URLS entries, so stopServer can restore the real endpoints for later tests.
     */
    private final String[] savedUrls = Tun0Probe.PROBE_URLS.clone();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which answerWith reads back, and a backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/204", exchange -> {
            // A length of -1 sends the status with no body, so closing the exchange completes the
            // answer.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.createContext("/500", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // The saved entries are copied back into the same array rather than replacing it, because
        // the static array itself is what Tun0Probe reads.
        System.arraycopy(savedUrls, 0, Tun0Probe.PROBE_URLS, 0, savedUrls.length);
    }

    private void answerWith(String path) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // Every probe URL points at the same path, so whichever endpoint the probe tries, it gets
        // the chosen status.
        java.util.Arrays.fill(Tun0Probe.PROBE_URLS, url);
    }

    @Test
    public void successfulProbeGivesRoundTripOfAtLeastOne() {
        // The VPN is registered under this process's own uid, so the probe has a network of this
        // app to go through.
        OwnVpnNetworks.addVpn(context, 701, android.os.Process.myUid());
        answerWith("/204");

        assertTrue(Tun0Probe.probe(context, 2000) >= 1);
    }

    @Test
    public void serverErrorFailsTheProbe() {
        OwnVpnNetworks.addVpn(context, 702, android.os.Process.myUid());
        answerWith("/500");

        // A 500 answer counts as a failed probe and yields -1, not a round-trip time.
        assertEquals(-1L, Tun0Probe.probe(context, 2000));
    }

    @Test
    public void vpnOfAnotherAppIsNotUsed() {
        // One past this process's uid makes the VPN belong to another app, so the probe must not
        // use it and returns -1 even though the server would answer 204.
        OwnVpnNetworks.addVpn(context, 703, android.os.Process.myUid() + 1);
        answerWith("/204");

        assertEquals(-1L, Tun0Probe.probe(context, 2000));
    }
}
