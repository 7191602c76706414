/*
 * Runs the shutdown steps of a tunnel lifecycle once, in a fixed order, through callbacks.
 * fullStop claims the stopped flag, records the reason, then calls each Effects method through
 * run, which routes any exception to StepErrors so later steps still execute; reopen clears the
 * flag for the next lifecycle.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Idempotent full-stop sequence: runs exactly once per lifecycle, in a fixed
 * order, even when several threads enter {@link #fullStop} at the same time.
 *
 * <p>Concurrent callers are dropped, not blocked: the first caller owns the
 * shutdown while every other caller returns immediately.</p>
 *
 * <p>This class owns ordering and atomicity only. The real cleanup steps are
 * supplied through {@link Effects}.</p>
 */
public final class TunnelTeardown {

    /**
     * Set by the first fullStop and cleared only by reopen; it is the sole gate deciding which
     * caller runs the steps.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Volatile so other threads calling lastReason see the reason once the winning caller has
     * stored it; reopen leaves it unchanged until the next fullStop overwrites it.
     */
    private volatile String lastReason = "";

    /** The cleanup steps of a full stop. */
    public interface Effects {
        void markStopped(String reason);
        void stopHandover();
        void stopForeground();
        void destroyTun2socks(String reason);
        void markTunnelDown();
        void stopCore();
        void closeTun();
        void stopSelf();
        void publishStopped(String reason);
    }

    /**
     * Receives a failure from one step. A failing step does not abort the
     * sequence: every step is isolated and the sequence always completes.
     */
    public interface StepErrors {
        void onStepFailed(String step, Exception e);
    }

    private interface Step {
        void run() throws Exception;
    }

    /**
     * Runs the full-stop sequence once per lifecycle.
     *
     * @return true for the caller that performed the shutdown, false for a
     *     call that found it already in progress or done.
     */
    public boolean fullStop(String reason, Effects effects, StepErrors errors) {
        if (!stopped.compareAndSet(false, true)) {
            // Another caller owns this shutdown — drop out without blocking.
            return false;
        }
        // The reason is stored before any step runs, so it is visible while teardown is still in
        // progress; null becomes "".
        lastReason = reason == null ? "" : reason;
        // One final effective variable for the step lambdas to capture.
        final String why = lastReason;
        // Each step is wrapped separately, so if stopCore throws, closeTun, stopSelf and
        // publishStopped still run, and publishStopped always comes last.
        run("markStopped", errors, () -> effects.markStopped(why));
        run("stopHandover", errors, effects::stopHandover);
        run("stopForeground", errors, effects::stopForeground);
        run("destroyTun2socks", errors, () -> effects.destroyTun2socks(why));
        run("markTunnelDown", errors, effects::markTunnelDown);
        run("stopCore", errors, effects::stopCore);
        run("closeTun", errors, effects::closeTun);
        run("stopSelf", errors, effects::stopSelf);
        run("publishStopped", errors, () -> effects.publishStopped(why));
        return true;
    }

    /** Re-arms the guard for a fresh lifecycle. */
    public void reopen() {
        stopped.set(false);
    }

    public boolean isStopped() {
        return stopped.get();
    }

    /** Reason of the lifecycle currently (or last) being torn down. */
    public String lastReason() {
        return lastReason == null ? "" : lastReason;
    }

    private static void run(String step, StepErrors errors, Step body) {
        try {
            body.run();
        } catch (Exception e) {
            // Only Exception is caught; with a null errors the failure is dropped silently and the
            // sequence continues.
            if (errors != null) {
                errors.onStepFailed(step, e);
            }
        }
    }
}
