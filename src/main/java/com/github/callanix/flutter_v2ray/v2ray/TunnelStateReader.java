/*
 * Parses the tunnel snapshot file from the app's files directory into string fields and adds two
 * live checks before converting everything into the reply map. The first check asks
 * ActivityManager whether the snapshot's pid is still a running process whose name ends with the
 * service suffix. The second asks ConnectivityManager, through Tun0Probe, whether this app's own
 * VPN network exists. Each check is wrapped so that any failure reports false instead of throwing,
 * which means read always returns a map. The pure matching step, isServiceProcess, is split from
 * the Android lookup so it can run without the OS.
 */
package com.github.callanix.flutter_v2ray.v2ray;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.github.callanix.flutter_v2ray.v2ray.services.Tun0Probe;
import com.github.callanix.flutter_v2ray.v2ray.services.TunnelStateSnapshot;

import java.util.List;
import java.util.Map;

/**
 * Reads the tunnel state snapshot written by the service process and adds
 * liveness evidence (service process alive, own VPN network present) for the
 * channel reply.
 */
public final class TunnelStateReader {

    /**
     * isServiceProcess matches only process names ending with this exact suffix, so the pid must
     * belong to this separate service process, not the main app process.
     */
    static final String SERVICE_PROCESS_SUFFIX = ":RunSoLibV2RayDaemon";

    private TunnelStateReader() {}

    // The snapshot's pid is the only independent witness of whether the
    // service process is still alive; ActivityManager answers that directly.
    public static Map<String, Object> read(Context context) {
        // The parsed map is handed unchanged to toChannelMap; only its "pid" entry is read here.
        Map<String, String> raw =
                TunnelStateSnapshot.parse(TunnelStateSnapshot.read(context.getFilesDir()));

        int pid = -1;
        try {
            // A missing "pid" entry gives parseInt(null), which throws NumberFormatException; this
            // is caught and pid stays -1, which isServiceProcessAlive rejects at once.
            pid = Integer.parseInt(raw.get(TunnelStateSnapshot.K_PID));
        } catch (Exception ignored) {
            // no pid field ⇒ not the daemon's snapshot (or empty)
        }
        boolean alive = isServiceProcessAlive(context, pid);

        boolean ownVpnPresent = false;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // ownVpnPresent becomes true only when a service is returned and the probe finds a
            // network; a null service or any exception leaves it false.
            if (cm != null && Tun0Probe.findOwnVpnNetwork(cm) != null) {
                ownVpnPresent = true;
            }
        } catch (Exception ignored) {
            // a failed probe must never crash the call site
        }

        // elapsedRealtime is milliseconds since boot and keeps counting during deep sleep, so
        // toChannelMap gets a clock that wall-clock changes cannot move.
        return TunnelStateSnapshot.toChannelMap(
                raw, alive, ownVpnPresent, SystemClock.elapsedRealtime());
    }

    private static boolean isServiceProcessAlive(Context context, int pid) {
        // This rejects the -1 left by a failed parse and also a pid of 0, so neither can match an
        // entry in the live list.
        if (pid <= 0) {
            return false;
        }
        try {
            ActivityManager am = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return false;
            }
            // A null list is treated as "not alive" rather than as an error.
            List<ActivityManager.RunningAppProcessInfo> processes =
                    am.getRunningAppProcesses();
            if (processes == null) {
                return false;
            }
            // One read of the live list feeds both arrays, so pid and name
            // always come from the same snapshot.
            int[] pids = new int[processes.size()];
            String[] names = new String[processes.size()];
            for (int index = 0; index < processes.size(); index++) {
                pids[index] = processes.get(index).pid;
                names[index] = processes.get(index).processName;
            }
            return isServiceProcess(pid, pids, names);
        } catch (Exception e) {
            // A broken list must not crash the channel reply.
            return false;
        }
    }

    /**
     * Checks whether {@code pid} appears in the live list under a process
     * name ending in {@link #SERVICE_PROCESS_SUFFIX}. Package-visible and
     * OS-free.
     */
    static boolean isServiceProcess(
            int pid, int[] livePids, String[] liveNames) {
        // Both conditions must hold: for pid 1234 listed as "com.app" the result is false, and for
        // "com.app:RunSoLibV2RayDaemon" it is true. If the pid was reused by an unrelated process,
        // it does not count as alive.
        for (int index = 0; index < livePids.length; index++) {
            if (livePids[index] == pid) {
                String name = liveNames[index];
                // A null name at a matching pid is skipped, and the scan goes on to the end of the
                // list.
                if (name != null
                        && name.endsWith(SERVICE_PROCESS_SUFFIX)) {
                    return true;
                }
            }
        }
        return false;
    }

}
