/*
 * Job 8: how a recovery chain ended, with sleep told apart from failure.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

import static org.junit.Assert.assertEquals;

import com.github.callanix.flutter_v2ray.v2ray.services.NetworkHandoverCoordinator.Outcome;

import org.junit.Test;

/**
 * Each attempt starts with the two clock readings 1000 and 500. finish turns three flags and two
 * end readings into SUCCESS, INTERRUPTED or FAILED. sleptMs is the gap by which the first clock
 * ran ahead of the second.
 */
public class RecoveryAttemptTest {

    private final RecoveryAttempt attempt =
            new RecoveryAttempt(1_000L, 500L, RecoveryAttempt.DEFAULT_SLEEP_TOLERANCE_MS);

    @Test
    public void outcomesInPriorityOrder() {
        // A true first flag wins over the others. Either of the other two flags alone gives
        // INTERRUPTED.
        assertEquals(Outcome.SUCCESS, attempt.finish(true, true, true, 2_000L, 1_500L));
        assertEquals(Outcome.INTERRUPTED, attempt.finish(false, true, false, 2_000L, 1_500L));
        assertEquals(Outcome.INTERRUPTED, attempt.finish(false, false, true, 2_000L, 1_500L));
        assertEquals(Outcome.FAILED, attempt.finish(false, false, false, 2_000L, 1_500L));
    }

    @Test
    public void sleepOverTheToleranceInterrupts() {
        // (11000 - 1000) - (7500 - 500) = 3000 slept. A negative gap is clamped to 0. A gap of
        // 2000 still fails and 2001 interrupts, so the default tolerance is reached only above
        // 2000.
        assertEquals(3_000L, attempt.sleptMs(11_000L, 7_500L));
        assertEquals(0L, attempt.sleptMs(2_000L, 9_000L));
        assertEquals(Outcome.FAILED, attempt.finish(false, false, false, 5_000L, 2_500L));
        assertEquals(Outcome.INTERRUPTED, attempt.finish(false, false, false, 5_001L, 2_500L));
    }
}
