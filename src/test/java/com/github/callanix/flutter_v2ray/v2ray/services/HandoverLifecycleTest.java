/*
 * Job 7: the coordinator, the network callback and the executor are switched on and off together.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.github.callanix.flutter_v2ray.v2ray.services.NetworkHandoverCoordinator.Decision;
import com.github.callanix.flutter_v2ray.v2ray.services.NetworkHandoverCoordinator.Transport;

import org.junit.Test;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Checks HandoverLifecycle against a fake Platform that logs each call in order and hands out a
 * real single-thread scheduled executor. The expected call lists fix the order of activate: clear
 * known networks, create an executor when one is needed, then register the network callback.
 * deactivate unregisters the callback and shuts the executor down, and the coordinator then
 * ignores network reports.
 */
public class HandoverLifecycleTest {

    private final List<String> calls = new ArrayList<>();
    private final ArrayDeque<Boolean> registrations = new ArrayDeque<>();

    private final HandoverLifecycle.Platform platform = new HandoverLifecycle.Platform() {
        @Override public ScheduledExecutorService newExecutor() {
            calls.add("newExecutor");
            return Executors.newSingleThreadScheduledExecutor();
        }
        @Override public boolean registerNetworkCallback() {
            calls.add("register");
            // Returns registration results queued by a test, then succeeds once the queue is
            // empty.
            return registrations.isEmpty() || registrations.poll();
        }
        @Override public void unregisterNetworkCallback() { calls.add("unregister"); }
        @Override public void clearKnownNetworks() { calls.add("clear"); }
    };

    private final NetworkHandoverCoordinator coordinator =
            new NetworkHandoverCoordinator(2_000L, 5_000L, 2);
    private final HandoverLifecycle lifecycle = new HandoverLifecycle(coordinator, platform);

    @Test
    public void activateAndDeactivateSwitchAllPartsTogether() {
        // A second activate while already active returns false and adds no calls, as the first
        // call list shows.
        assertTrue(lifecycle.activate());
        assertFalse(lifecycle.activate());
        assertEquals(Decision.ADOPTED, coordinator.onValidatedNetwork(1L, Transport.WIFI, 0L));
        ScheduledExecutorService first = lifecycle.executor();

        lifecycle.deactivate();
        assertFalse(lifecycle.isActive());
        assertTrue(first.isShutdown());
        // After deactivate, losing the adopted network yields IGNORE. The next activate starts
        // with zero validated networks and a different executor.
        assertEquals(Decision.IGNORE, coordinator.onNetworkLost(1L, 1L));

        assertTrue(lifecycle.activate());
        assertNotSame(first, lifecycle.executor());
        assertEquals(0, coordinator.validatedCount());
        assertEquals(Arrays.asList("clear", "newExecutor", "register", "unregister",
                "clear", "newExecutor", "register"), calls);
        lifecycle.deactivate();
    }

    @Test
    public void failedRegistrationIsRetriedByTheNextActivate() {
        registrations.add(false);
        // activate returns true even when registration fails, but isActive stays false. The retry
        // clears and registers again without creating an executor, because the first executor is
        // still running.
        assertTrue(lifecycle.activate());
        assertFalse(lifecycle.isActive());

        assertTrue(lifecycle.activate());
        assertTrue(lifecycle.isActive());
        assertEquals(Arrays.asList("clear", "newExecutor", "register", "clear", "register"), calls);

        // Shutting the executor down from outside makes the next activate rebuild even though
        // isActive was true. It clears, creates a new executor, unregisters the callback and
        // registers it again.
        lifecycle.executor().shutdown();
        assertTrue(lifecycle.activate());
        assertEquals(Arrays.asList("clear", "newExecutor", "unregister", "register"),
                calls.subList(5, 9));
        assertTrue(lifecycle.isActive());
        lifecycle.deactivate();
    }
}
