/*
 * Pairs activate and deactivate so the coordinator, the network callback registration and the
 * executor always change together under this object's monitor. activate reopens the coordinator
 * and clears known networks before registering, so the first reports after registration reach a
 * clean coordinator. deactivate shuts the coordinator down first, so any callback arriving before
 * unregistration ends gets IGNORE. Being active is not a stored flag: it is computed from all
 * three parts, so a failed registration or an outside shutdown of the executor makes the next
 * activate rebuild everything.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Owns the activate/deactivate lifecycle of the handover machinery so the two transitions stay paired.
 *
 * The network callback registration, the coordinator and the handover executor are switched together under one lock, so a partially activated state cannot be observed.
 */
public final class HandoverLifecycle {

    /** The Android-facing operations, kept behind an interface so {@link #activate} and {@link #deactivate} can be tested in a plain JVM. */
    public interface Platform {
        /** Creates the handover executor. */
        ScheduledExecutorService newExecutor();

        /** Returns whether registration actually happened. */
        boolean registerNetworkCallback();

        void unregisterNetworkCallback();

        void clearKnownNetworks();
    }

    private final Platform platform;
    private final NetworkHandoverCoordinator coordinator;

    /**
     * This holds what registerNetworkCallback reported, so a failed registration leaves it false
     * and the lifecycle reads as inactive.
     */
    private boolean callbackRegistered;
    private ScheduledExecutorService executor;

    public HandoverLifecycle(NetworkHandoverCoordinator coordinator, Platform platform) {
        this.coordinator = coordinator;
        this.platform = platform;
    }

    /**
     * Opens the network feed and returns true, or returns false if already active.
     *
     * A second activate while active does nothing at all - it neither reopens the coordinator nor touches the registration.
     */
    public synchronized boolean activate() {
        // Any one missing part (no registration, a missing or shut-down executor, or a shut-down
        // coordinator) makes this false, and activation runs again in full.
        if (isActiveLocked()) {
            return false;
        }
        // This clears the coordinator's validated set and attempt state, so nothing from an
        // earlier activation can pick the first target.
        coordinator.reopen();
        platform.clearKnownNetworks();
        // Recreate the executor if none exists or the previous one was shut down.
        if (executor == null || executor.isShutdown()) {
            executor = platform.newExecutor();
        }
        if (callbackRegistered) {
            // Registered yet not active: drop the stale registration before registering again.
            platform.unregisterNetworkCallback();
            callbackRegistered = false;
        }
        // When registration fails, activate still returns true, but isActive stays false; the next
        // activate call retries the whole sequence.
        callbackRegistered = platform.registerNetworkCallback();
        return true;
    }

    /**
     * Shuts down the coordinator, unregisters the callback and shuts down the executor. The next activate creates a fresh executor.
     */
    public synchronized void deactivate() {
        // The coordinator is shut down before unregistering, so callbacks still in flight are
        // answered with IGNORE.
        coordinator.shutdown();
        if (callbackRegistered) {
            platform.unregisterNetworkCallback();
            callbackRegistered = false;
        }
        if (executor != null) {
            // Never awaited: the caller may itself be running on this executor.
            executor.shutdown();
        }
    }

    public synchronized ScheduledExecutorService executor() {
        return executor;
    }

    public synchronized boolean isActive() {
        return isActiveLocked();
    }

    public synchronized boolean isCallbackRegistered() {
        return callbackRegistered;
    }

    private boolean isActiveLocked() {
        // All four conditions are read under the caller's lock, so no other lifecycle call can
        // change them during the check.
        return callbackRegistered && executor != null && !executor.isShutdown()
                && !coordinator.isShutdown();
    }
}
