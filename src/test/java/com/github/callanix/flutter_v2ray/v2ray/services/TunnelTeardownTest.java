/*
 * Job 11: the full stop runs once, in order, and a failing step does not end it.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class TunnelTeardownTest {

    private final List<String> steps = new ArrayList<>();

    /**
     * Each effect records its name in call order, but stopCore throws so the test can check that
     * the run goes on past a failing step.
     */
    private final TunnelTeardown.Effects effects = new TunnelTeardown.Effects() {
        @Override public void markStopped(String reason) { steps.add("markStopped:" + reason); }
        @Override public void stopHandover() { steps.add("stopHandover"); }
        @Override public void stopForeground() { steps.add("stopForeground"); }
        @Override public void destroyTun2socks(String reason) { steps.add("destroyTun2socks"); }
        @Override public void markTunnelDown() { steps.add("markTunnelDown"); }
        @Override public void stopCore() { throw new IllegalStateException("core"); }
        @Override public void closeTun() { steps.add("closeTun"); }
        @Override public void stopSelf() { steps.add("stopSelf"); }
        @Override public void publishStopped(String reason) { steps.add("publishStopped:" + reason); }
    };

    @Test
    public void fullStopRunsOnceInOrderPastAFailingStep() {
        TunnelTeardown teardown = new TunnelTeardown();
        List<String> failed = new ArrayList<>();

        // Only the first fullStop runs and returns true; the second returns false and adds no
        // steps.
        assertTrue(teardown.fullStop("user", effects, (step, e) -> failed.add(step)));
        assertFalse(teardown.fullStop("again", effects, (step, e) -> failed.add(step)));

        // stopCore is missing from the list because it threw, and every later step still ran in
        // order.
        assertEquals(List.of("markStopped:user", "stopHandover", "stopForeground",
                "destroyTun2socks", "markTunnelDown", "closeTun", "stopSelf",
                "publishStopped:user"), steps);
        // The failure callback receives the name of the step that threw.
        assertEquals(List.of("stopCore"), failed);
        // The reason kept is the one from the run that happened, "user", not "again".
        assertEquals("user", teardown.lastReason());

        // reopen allows one more full stop.
        teardown.reopen();
        steps.clear();
        // A null reason and a null failure callback are accepted: the run still passes the
        // throwing stopCore, and the reason is published as an empty string.
        assertTrue(teardown.fullStop(null, effects, null));
        assertEquals("publishStopped:", steps.get(steps.size() - 1));
    }
}
