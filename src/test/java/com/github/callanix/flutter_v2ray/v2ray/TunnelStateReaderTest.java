/*
 * Job 2: the app reads the snapshot that the service process wrote and adds the two liveness
 * checks, against Robolectric's ActivityManager and ConnectivityManager.
 */
package com.github.callanix.flutter_v2ray.v2ray;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import com.github.callanix.flutter_v2ray.v2ray.services.OwnVpnNetworks;
import com.github.callanix.flutter_v2ray.v2ray.services.TunnelStateSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

/**
 * Checks that TunnelStateReader.read merges the snapshot written to the app's files directory with
 * two liveness checks. The first check passes only when the running process with the snapshot's
 * pid is named with the ":RunSoLibV2RayDaemon" suffix. The second passes when a VPN network owned
 * by the app's uid exists. Each test writes or skips the snapshot, sets Robolectric's process list
 * and VPN network, then reads the map and checks its keys.
 */
@RunWith(RobolectricTestRunner.class)
public class TunnelStateReaderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Replaces Robolectric's whole process list with one entry at pid 4242, the pid writeSnapshot
     * records, so only the process name decides whether the reader treats the service as alive.
     */
    private void runProcess(String name) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(
                new RunningAppProcessInfo(name, 4242, new String[] {context.getPackageName()})));
    }

    /**
     * The pid and epoch are written as longs, yet the reads below expect the ints 4242 and 5. The
     * stop reason "user" is what the dead-service case still reports.
     */
    private void writeSnapshot() throws Exception {
        TunnelStateSnapshot.write(context.getFilesDir(), new TunnelStateSnapshot()
                .put(TunnelStateSnapshot.K_PID, 4242L)
                .put(TunnelStateSnapshot.K_SERVICE_RUNNING, true)
                .put(TunnelStateSnapshot.K_EPOCH, 5L)
                .put(TunnelStateSnapshot.K_STATE, "CONNECTED")
                .put(TunnelStateSnapshot.K_STOP_REASON, "user")
                .serialize());
    }

    @Test
    public void reportsLiveServiceAndOwnVpnNetwork() throws Exception {
        writeSnapshot();
        runProcess(context.getPackageName() + ":RunSoLibV2RayDaemon");
        OwnVpnNetworks.addVpn(context, 700, android.os.Process.myUid());

        Map<String, Object> map = TunnelStateReader.read(context);

        assertEquals(true, map.get("serviceAlive"));
        assertEquals(true, map.get("ownVpnNetwork"));
        assertEquals(true, map.get("serviceRunning"));
        assertEquals(5, map.get("epoch"));
        assertEquals("CONNECTED", map.get("state"));
        assertEquals(4242, map.get("pid"));
    }

    /**
     * The pid matches but the process has no daemon suffix, so the service counts as dead. The
     * state then reads DISCONNECTED although the snapshot says CONNECTED, and ownVpnNetwork is
     * false because no VPN network was added.
     */
    @Test
    public void pidOfTheAppProcessIsNotTheService() throws Exception {
        writeSnapshot();
        runProcess(context.getPackageName());

        Map<String, Object> map = TunnelStateReader.read(context);

        assertEquals(false, map.get("serviceAlive"));
        assertEquals(false, map.get("ownVpnNetwork"));
        assertEquals("DISCONNECTED", map.get("state"));
        assertEquals("user", map.get("stopReason"));
    }

    /**
     * With no snapshot file, the keys checked here still come back with defaults: pid -1 and phase
     * "none". Both flags are false even though a daemon-named process is running.
     */
    @Test
    public void noSnapshotGivesSafeDefaults() {
        runProcess(context.getPackageName() + ":RunSoLibV2RayDaemon");

        Map<String, Object> map = TunnelStateReader.read(context);

        assertEquals(false, map.get("snapshotPresent"));
        assertEquals(false, map.get("serviceAlive"));
        assertEquals("none", map.get("phase"));
        assertEquals(-1, map.get("pid"));
    }
}
