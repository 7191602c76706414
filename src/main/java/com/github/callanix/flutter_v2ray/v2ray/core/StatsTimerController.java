/*
 * Runs timer start and stop as tasks given to a Poster, so creation and cancellation happen on the
 * poster's thread and not the caller's. Each public call is wrapped by run, which catches two
 * kinds of failure: a post that is refused and a posted body that throws. Each failure raises
 * failureCount and is passed to an optional logger whose own exceptions are suppressed. The single
 * live timer is kept in a SingleSlot whose disposer is cancel(), so a later restart cancels the
 * earlier timer and stop cancels the current one.
 */
package com.github.callanix.flutter_v2ray.v2ray.core;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Controls the traffic stats timer.
 *
 * Creation and cancellation are posted through a {@link Poster}. Holds at most one live
 * timer: a new creation cancels its predecessor through {@link SingleSlot}'s replace, so the
 * invariant is carried by the slot rather than re-proved here.
 *
 * Every failure, whether the post is refused or the posted work throws, is counted and
 * reported instead of escaping to the caller.
 */
public final class StatsTimerController {

    /** Where work is posted. Refusal surfaces at the call. */
    public interface Poster {
        void post(Runnable task);
    }

    /** Notified on whichever thread saw the failure. */
    public interface FailureLogger {
        void onFailure(String operation, Throwable failure);
    }

    /** A running timer. */
    public interface Cancellable {
        void cancel();
    }

    public interface TimerFactory {
        Cancellable createAndStart();
    }

    private final Poster poster;
    private final FailureLogger logger;
    /**
     * Using cancel as the disposer means replace cancels the displaced timer and clear cancels the
     * held one, with no other cancel calls needed here.
     */
    private final SingleSlot<Cancellable> slot = new SingleSlot<>(Cancellable::cancel);

    /**
     * Atomic so failureCount() on any thread sees increments made on the poster's thread, and a
     * failure on the poster's thread and a refused post at the same moment both count.
     */
    private final AtomicInteger failureCount = new AtomicInteger();

    public StatsTimerController(Poster poster, FailureLogger logger) {
        this.poster = poster;
        this.logger = logger;
    }

    /**
     * Schedules a replacement. The creation is handed to the poster and runs later; the new
     * timer replaces whatever is current, and the stop side cancels through {@link #stop}.
     */
    public void restart(TimerFactory factory) {
        // createAndStart runs inside the posted task. If it throws, replace is never reached, the
        // old timer stays, and the failure is counted as "restart".
        run("restart", () -> slot.replace(factory.createAndStart()));
    }

    public void stop() {
        run("stop", slot::clear);
    }

    private void run(String operation, Runnable body) {
        // A refused post must not escape to the caller; it is counted and reported
        // like a failure of the posted work.
        try {
            // Each body is wrapped in its own try, so a throwing task is reported under its
            // operation name and never reaches the poster's thread.
            poster.post(() -> {
                try {
                    body.run();
                } catch (Throwable failure) {
                    failureCount.incrementAndGet();
                    report(operation, failure);
                }
            });
        } catch (Throwable refused) {
            // Here the failure happened on the calling thread, so restart and stop still return
            // normally even when posting is refused.
            failureCount.incrementAndGet();
            report(operation, refused);
        }
    }

    private void report(String operation, Throwable failure) {
        try {
            // A null logger is allowed; failures are then only counted.
            if (logger != null) {
                logger.onFailure(operation, failure);
            }
        } catch (Throwable ignored) {
            // The diagnostic must never be the thing that escapes and fails a stop.
        }
    }

    /** Number of failed or refused operations so far. */
    public int failureCount() {
        return failureCount.get();
    }

    /** Whether a timer is currently held. */
    public boolean hasActiveTimer() {
        // This reflects only tasks that have already run: straight after restart() returns it may
        // still be false until the poster runs the creation.
        return slot.get() != null;
    }
}
