/*
 * Job 10: a new tunnel generation is verified by probing it, within one deadline, and an
 * overtaken attempt is told apart from a failure.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.github.callanix.flutter_v2ray.v2ray.services.TunnelVerifier.Result;

import org.junit.Test;

public class TunnelVerifierTest {

    private final TunnelSessionTracker tracker = new TunnelSessionTracker();

    /** A clock whose sleep moves time on at once. */
    private static final class FakeClock implements TunnelVerifier.Clock {
        long now;

        @Override public long nowMs() { return now; }
        /**
         * Sleeping moves time on at once, so clock.now ends up as the sum of all the waits await
         * made.
         */
        @Override public void sleepMs(long delayMs) { now += delayMs; }
    }

    private final FakeClock clock = new FakeClock();
    /**
     * A failing verification gives up when the clock reaches 1000, as failuresAndTimeouts shows.
     */
    private final TunnelVerifier verifier = new TunnelVerifier(tracker, clock, 1_000L, 100L, 200L);

    /**
     * Opens a new epoch, starts its process and sends its fd, so the tracker reports that
     * generation as ready, then returns the epoch.
     */
    private int readyGeneration() {
        int epoch = tracker.onInterfaceEstablished();
        tracker.onFdSent(epoch, tracker.onProcessStarted(epoch));
        return epoch;
    }

    @Test
    public void readyGenerationThatPassesTrafficIsVerified() {
        // The baseline is taken before the new generation is made, so await finds a newer ready
        // one.
        int baseline = tracker.currentEpoch();
        readyGeneration();
        int[] probes = {0};

        // The obsolete check always answers false, and the probe succeeds only on its third call.
        assertEquals(Result.VERIFIED, verifier.await(baseline, () -> false,
                () -> ++probes[0] == 3));
        // The three probes end with the clock at 400 after the waits await made.
        assertEquals(400L, clock.now);
    }

    @Test
    public void failuresAndTimeouts() {
        int baseline = readyGeneration();
        // The baseline is already the newest ready epoch, so no newer generation appears and the
        // result is NO_NEW_GENERATION, even though the probe would pass.
        assertEquals(Result.NO_NEW_GENERATION, verifier.await(baseline, () -> false, () -> true));

        clock.now = 0;
        readyGeneration();
        // A probe that always fails gives PROBE_FAILED once the clock reaches the 1000 deadline.
        assertEquals(Result.PROBE_FAILED, verifier.await(baseline, () -> false, () -> false));
        assertEquals(1_000L, clock.now);
    }

    @Test
    public void overtakenAttemptsAreInterruptions() {
        int baseline = tracker.currentEpoch();
        readyGeneration();

        // The probe opens yet another generation while it runs, so the result is SUPERSEDED even
        // though the probe itself passed.
        Result superseded = verifier.await(baseline, () -> false, () -> {
            readyGeneration();
            return true;
        });
        // An obsolete check that answers true ends the attempt as OBSOLETE.
        Result obsolete = verifier.await(baseline, () -> true, () -> true);

        assertEquals(Result.SUPERSEDED, superseded);
        assertEquals(Result.OBSOLETE, obsolete);
        // SUPERSEDED and OBSOLETE count as interruptions, while a failed probe does not.
        assertTrue(TunnelVerifier.isInterruption(superseded));
        assertTrue(TunnelVerifier.isInterruption(obsolete));
        assertFalse(TunnelVerifier.isInterruption(Result.PROBE_FAILED));
    }
}
