/*
 * Job 1: the service records its state, writes it and the reader's parse and toChannelMap give it
 * back; then the tolerant decoding rules.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Map;

public class TunnelStateSnapshotTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordedStateComesBackAsChannelMap() throws Exception {
        File dir = folder.getRoot();
        // The first snapshot, holding only a pid of 1, is overwritten by the second write, so read
        // gives back only the later one and pid comes out as 321.
        TunnelStateSnapshot.write(dir, new TunnelStateSnapshot().put("pid", 1L).serialize());
        TunnelStateSnapshot.write(dir, new TunnelStateSnapshot()
                .put(TunnelStateSnapshot.K_UPDATED_AT, 9_000L)
                .put(TunnelStateSnapshot.K_PID, 321L)
                .put(TunnelStateSnapshot.K_TUN_UP, true)
                .put(TunnelStateSnapshot.K_FD_SENT, false)
                .put(TunnelStateSnapshot.K_EPOCH, 4L)
                .put(TunnelStateSnapshot.K_PHASE, "recovering")
                .put(TunnelStateSnapshot.K_RETRY_AT, 12_000L)
                .put(TunnelStateSnapshot.K_LAST_PROBE_AT, 8_000L)
                .put(TunnelStateSnapshot.K_STOP_REASON, "line\nbreak")
                .serialize());

        // Ages and waits are measured against a now of 10000, and both flags are true, so the
        // recorded values are kept.
        Map<String, Object> map = TunnelStateSnapshot.toChannelMap(
                TunnelStateSnapshot.parse(TunnelStateSnapshot.read(dir)), true, true, 10_000L);

        assertEquals(true, map.get("serviceAlive"));
        assertEquals(true, map.get("tunUp"));
        assertEquals(false, map.get("fdSent"));
        assertEquals(4, map.get("epoch"));
        assertEquals("recovering", map.get("phase"));
        // The snapshot records no state key, so the map falls back to "DISCONNECTED".
        assertEquals("DISCONNECTED", map.get("state"));
        // The values are worked out as retryAt 12000 - now 10000 = 2000, then 10000 - lastProbeAt
        // 8000 = 2000, and 10000 - updatedAt 9000 = 1000.
        assertEquals(2_000L, map.get("retryInMs"));
        assertEquals(2_000L, map.get("lastProbeAgeMs"));
        assertEquals(1_000L, map.get("snapshotAgeMs"));
        // The line break is turned into a space, so each value fits on one line of the snapshot.
        assertEquals("line break", map.get("stopReason"));
        // pid and epoch are put as longs but come back as Integer values in the map.
        assertEquals(321, map.get("pid"));
    }

    @Test
    public void deadProcessKeepsOnlyStopReasonAndAge() {
        Map<String, String> raw = TunnelStateSnapshot.parse(new TunnelStateSnapshot()
                .put(TunnelStateSnapshot.K_UPDATED_AT, 5L)
                .put(TunnelStateSnapshot.K_SERVICE_RUNNING, true)
                .put(TunnelStateSnapshot.K_RETRY_AT, 50L)
                .put(TunnelStateSnapshot.K_STOP_REASON, "give_up")
                .serialize());

        // With both flags false, the recorded running flag, phase and retry time are dropped,
        // giving false, "none" and -1, while the stop reason and the age 100 - 5 = 95 are kept.
        Map<String, Object> map = TunnelStateSnapshot.toChannelMap(raw, false, false, 100L);

        assertEquals(false, map.get("serviceRunning"));
        assertEquals("none", map.get("phase"));
        assertEquals(-1L, map.get("retryInMs"));
        assertEquals("give_up", map.get("stopReason"));
        assertEquals(95L, map.get("snapshotAgeMs"));
    }

    @Test
    public void parsingAndDecodingTolerateDamage() {
        // A \r\n line ending is accepted, a line with an empty key and a blank line are dropped,
        // and only the first '=' splits a line, which leaves the 4 entries v, state, epoch and
        // retryAt.
        Map<String, String> raw = TunnelStateSnapshot.parse(
                "v=1\r\n=orphan\n\nstate=a=b\nepoch=abc\nretryAt=40\n");

        assertEquals("a=b", raw.get("state"));
        assertEquals(4, raw.size());
        Map<String, Object> map = TunnelStateSnapshot.toChannelMap(raw, true, false, 100L);
        assertEquals(true, map.get("snapshotPresent"));
        // The unparseable epoch decodes to 0, and retryAt 40 is already past at now 100, so the
        // wait is clamped to 0 rather than going negative.
        assertEquals(0, map.get("epoch"));
        assertEquals(0L, map.get("retryInMs"));

        // A version other than 1 makes the whole snapshot count as absent.
        raw.put(TunnelStateSnapshot.K_VERSION, "2");
        assertEquals(false, TunnelStateSnapshot.toChannelMap(raw, true, false, 0L)
                .get("snapshotPresent"));
        // Reading a file that does not exist gives an empty string instead of throwing.
        assertEquals("", TunnelStateSnapshot.read(new File(folder.getRoot(), "missing")));
    }
}
