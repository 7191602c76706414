/*
 * Tracks two flags for one session: a nesting depth for restarts the code starts itself, and
 * whether the user asked to stop. onNativeShutdown and mayNotifyOnStop both read only the depth,
 * so each beginInternalRestart must be paired with an endInternalRestart around the core relaunch,
 * or every later shutdown is swallowed. resetForNewSession clears both flags and is meant to run
 * when a session starts.
 */
package com.github.callanix.flutter_v2ray.v2ray.core;

/**
 * Owns the "is this core.stopLoop() expected?" state.
 *
 * Invariant: natural death of the core is STOP_SERVICE. The only exception is
 * isInternalRestart(), a depth counter bumped by internal paths that relaunch
 * the core themselves.
 *
 * Thread-safe: the state methods are synchronized.
 */
public final class CoreRestartGuard {
    /**
     * For example, two begins followed by one end leave a depth of 1, so the outer restart still
     * counts as internal.
     */
    private int internalRestartDepth = 0;
    private boolean userStopRequested = false;

    public enum ShutdownAction { SWALLOW, STOP_SERVICE }

    // --- internal restart (nesting via counter) ---

    public synchronized void beginInternalRestart() {
        internalRestartDepth++;
    }

    public synchronized void endInternalRestart() {
        // An unmatched end is ignored, so the depth never goes below zero and a stray end cannot
        // cancel a later begin.
        if (internalRestartDepth > 0) internalRestartDepth--;
    }

    public synchronized boolean isInternalRestart() {
        return internalRestartDepth > 0;
    }

    // --- the core decision ---

    // A native shutdown is swallowed only while an internal restart is in progress.
    public synchronized ShutdownAction onNativeShutdown() {
        // With depth 1 this returns SWALLOW; after the matching end brings the depth to 0, the
        // same shutdown returns STOP_SERVICE.
        return internalRestartDepth > 0 ? ShutdownAction.SWALLOW : ShutdownAction.STOP_SERVICE;
    }

    // Stop notifications are suppressed while an internal restart is in progress.
    public synchronized boolean mayNotifyOnStop() {
        return internalRestartDepth == 0;
    }

    // --- user stop ---

    public synchronized void requestUserStop() {
        userStopRequested = true;
    }

    public synchronized boolean isUserStopRequested() {
        return userStopRequested;
    }

    // --- per-session reset ---

    public synchronized void resetForNewSession() {
        // Without this reset, a depth left over from an unfinished restart would swallow the next
        // session's real shutdown.
        internalRestartDepth = 0;
        userStopRequested = false;
    }

    // --- platform contracts ---

    // Starting requires both preparation checks to pass.
    public boolean canStart(boolean uiPrepared, boolean platformPrepared) {
        return uiPrepared && platformPrepared;
    }

    // A user stop always stops the service, whatever the caller passes.
    public boolean mustStopServiceOnUserStop(boolean stopService) {
        return true;
    }
}
