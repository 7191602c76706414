/*
 * Job 12: a native core shutdown is swallowed only inside an internal restart.
 */
package com.github.callanix.flutter_v2ray.v2ray.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.github.callanix.flutter_v2ray.v2ray.core.CoreRestartGuard.ShutdownAction;

import org.junit.Test;

/**
 * Exercises CoreRestartGuard, which answers a native core shutdown with STOP_SERVICE, or with
 * SWALLOW while an internal restart is open. It also checks that resetForNewSession drops both a
 * leftover restart and a pending user stop.
 */
public class CoreRestartGuardTest {

    @Test
    public void shutdownDuringInternalRestartIsSwallowed() {
        CoreRestartGuard guard = new CoreRestartGuard();
        assertEquals(ShutdownAction.STOP_SERVICE, guard.onNativeShutdown());

        // Two begins and one end leave a restart open, so begins are counted. The surplus ends
        // below leave no debt: a single later begin is enough to swallow again.
        guard.beginInternalRestart();
        guard.beginInternalRestart();
        guard.endInternalRestart();
        assertEquals(ShutdownAction.SWALLOW, guard.onNativeShutdown());
        assertFalse(guard.mayNotifyOnStop());

        guard.endInternalRestart();
        guard.endInternalRestart();
        guard.beginInternalRestart();
        assertEquals(ShutdownAction.SWALLOW, guard.onNativeShutdown());
    }

    @Test
    public void newSessionClearsLeftoverRestartAndUserStop() {
        CoreRestartGuard guard = new CoreRestartGuard();
        guard.beginInternalRestart();
        guard.requestUserStop();

        guard.resetForNewSession();

        assertEquals(ShutdownAction.STOP_SERVICE, guard.onNativeShutdown());
        assertTrue(guard.mayNotifyOnStop());
        assertFalse(guard.isUserStopRequested());
        assertFalse(guard.canStart(true, false));
    }
}
