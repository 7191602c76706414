/*
 * Decides whether a newly published tunnel generation actually carries traffic. await first polls
 * the session until it reports readiness after the caller's baseline, then probes repeatedly,
 * sleeping between tries, all inside one deadline. The Attempt is checked at each turn, so a
 * cancelled caller ends with OBSOLETE rather than a failure.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

/** Verifies exactly the generation currently published to the tunnel. */
public final class TunnelVerifier {

    public interface Clock {
        long nowMs();
        void sleepMs(long delayMs) throws InterruptedException;
    }

    public interface TrafficProbe {
        boolean passesTraffic();
    }

    public interface Attempt {
        boolean isObsolete();
    }

    public enum Result {
        VERIFIED,
        NO_NEW_GENERATION,
        PROBE_FAILED,
        SUPERSEDED,
        OBSOLETE
    }

    private final TunnelSessionTracker session;
    private final Clock clock;
    private final long timeoutMs;
    private final long pollMs;
    private final long probeRetryMs;

    public TunnelVerifier(TunnelSessionTracker session, Clock clock,
                          long timeoutMs, long pollMs, long probeRetryMs) {
        this.session = session;
        this.clock = clock;
        this.timeoutMs = timeoutMs;
        this.pollMs = pollMs;
        this.probeRetryMs = probeRetryMs;
    }

    /**
     * Waits for a generation newer than the baseline, then probes traffic while
     * it stays ready. Cancellation/obsolescence is never a failure.
     */
    public Result await(int baseline, Attempt attempt, TrafficProbe probe) {
        // One deadline covers both phases: with timeoutMs 5000 and readiness seen at 1200 ms,
        // probing has only the remaining 3800 ms; a timeoutMs of 0 or less returns
        // NO_NEW_GENERATION at once.
        long deadline = clock.nowMs() + timeoutMs;
        try {
            while (clock.nowMs() < deadline) {
                if (attempt.isObsolete()) return Result.OBSOLETE;
                if (session.isReadyAfter(baseline)) {
                    while (clock.nowMs() < deadline) {
                        if (attempt.isObsolete()) return Result.OBSOLETE;
                        if (!session.isReadyAfter(baseline)) return Result.NO_NEW_GENERATION;
                        // Epoch and process generation are captured before the probe and compared
                        // after it, so a pass is credited only if the same generation was live for
                        // the whole probe.
                        int epoch = session.currentEpoch();
                        int processGeneration = session.currentProcessGeneration();
                        if (probe.passesTraffic()) {
                            if (attempt.isObsolete() || session.currentEpoch() != epoch
                                    || session.currentProcessGeneration() != processGeneration
                                    || !session.isReadyAfter(baseline)) {
                                return Result.SUPERSEDED;
                            }
                            return Result.VERIFIED;
                        }
                        clock.sleepMs(probeRetryMs);
                    }
                    return Result.PROBE_FAILED;
                }
                clock.sleepMs(pollMs);
            }
            return Result.NO_NEW_GENERATION;
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the exception so callers up the stack still
            // see it.
            Thread.currentThread().interrupt();
            return Result.OBSOLETE;
        }
    }

    /**
     * Groups the results that mean the attempt was overtaken rather than failed.
     */
    public static boolean isInterruption(Result result) {
        return result == Result.OBSOLETE || result == Result.SUPERSEDED;
    }
}
