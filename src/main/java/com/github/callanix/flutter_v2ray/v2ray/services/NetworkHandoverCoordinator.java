/*
 * Keeps a set of validated networks plus the handle in use and a recovery target, and turns each
 * reported event into one Decision. Most events end in evaluate, which picks the best candidate
 * and chooses between adopting it, starting recovery, deferring and ignoring. startRecovery is the
 * only way into the recovering state, and every RECOVER must later be matched by exactly one
 * onRecoveryFinished call. After a failure, registerFailure or deferAfterInterruption sets
 * deferUntilMs, and the caller is expected to call onTick once that time has passed. attemptId
 * grows with each recovery and each reset, so async work can hold a ticket or an id and later
 * check whether it is obsolete.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pure decision engine for moving the tunnel to a new underlying network.
 *
 * Callers report validated and lost networks, core stops, ticks and recovery
 * outcomes; every call returns a {@link Decision} for the caller to carry out.
 * At most one recovery is in flight; a better candidate arriving meanwhile is
 * reported as COALESCED and re-evaluated when the recovery finishes.
 *
 * Every entry point is synchronized, so callers on different threads see one
 * consistent state.
 */
public final class NetworkHandoverCoordinator {

    /**
     * onValidatedNetwork rejects handle 0, so 0 never enters the validated set and can mean "none"
     * in every field.
     */
    public static final long NO_HANDLE = 0L;

    public enum Decision {
        /** Nothing to do (e.g. recovery running with no new handle). */
        IGNORE,
        /** Bind the best handle: nothing to tear down. */
        ADOPTED,
        /** Target changed: tear down the live core, then start against the new one. */
        RECOVER,
        /** Recovery runs and a new target arrived; re-evaluated at completion. */
        COALESCED,
        /** Re-evaluate on a scheduled tick once {@link #deferUntilMs()} is reached. */
        DEFER,
        /** A failed attempt is retried on a scheduled tick after a slow retry delay. */
        RETRY_LATER,
        /** No validated network to recover on: wait for one. */
        WAIT_FOR_NETWORK,
        /** The bounded retry budget is spent under STOP_VPN: stop the VPN. */
        GIVE_UP
    }

    /**
     * What to do once the bounded backoff is spent. STOP_VPN gives up; RETRY_FOREVER
     * keeps retrying at the last configured delay.
     */
    public enum ExhaustionPolicy {
        STOP_VPN,
        RETRY_FOREVER
    }

    /** Lifecycle phase, derived from the coordinator's state. */
    public enum Phase {
        IDLE,
        RECOVERING,
        RETRY_SCHEDULED,
        WAITING_NETWORK,
        GAVE_UP,
        SHUTDOWN
    }

    public enum Transport {
        OTHER, CELLULAR, WIFI, ETHERNET
    }

    public enum Outcome {
        /** Resets the failure streak and the episode window. */
        SUCCESS,
        /** Counts toward consecutive failures and may reach STOP_VPN's give-up path. */
        FAILED,
        /** Not counted as a failure: defers on debounce if a validated network remains,
         *  otherwise waits for one. */
        INTERRUPTED
    }

    /** Identifies one recovery attempt and its target. */
    public static final class RecoveryTicket {
        public final long targetHandle;
        public final int attemptId;

        RecoveryTicket(long targetHandle, int attemptId) {
            this.targetHandle = targetHandle;
            this.attemptId = attemptId;
        }
    }

    private static final class Candidate {
        /**
         * The transport can be updated by later validations of the same handle, while the handle
         * and first-seen time stay fixed.
         */
        final long handle;
        Transport transport;
        final long seenAtMs;

        Candidate(long handle, Transport transport, long seenAtMs) {
            this.handle = handle;
            this.transport = transport;
            this.seenAtMs = seenAtMs;
        }
    }

    /**
     * Used both as the minimum gap between recovery decisions and as the wait after a failure or
     * interruption.
     */
    private final long debounceMs;
    private final long settleMs;

    /** Failures below this count defer on debounce; from this count on, slow retry delays apply. */
    private final int maxFastFailures;

    /** Slow retry delays, indexed by failures past maxFastFailures. Under STOP_VPN, running
     *  past the end gives up. Copied by the constructor. */
    private final long[] slowRetryDelaysMs;

    /** Under STOP_VPN, the episode gives up once this much time has passed since its
     *  first failure. */
    private final long maxEpisodeMs;

    private final ExhaustionPolicy exhaustionPolicy;

    /**
     * Insertion order matters in best(): when transport and seenAtMs tie, the entry inserted first
     * stays selected, because replacement needs a strictly greater value.
     */
    private final Map<Long, Candidate> validated = new LinkedHashMap<>();

    private long currentHandle = NO_HANDLE;   // being carried; meaningful once everBound
    private boolean everBound = false;
    private boolean recoveryInFlight = false;
    private long targetHandle = NO_HANDLE;    // recovery's target, if inFlight
    private int attemptId = 0;
    private boolean gaveUp = false;
    private boolean shutdown = false;
    /** Set when a handle is first validated after the first bind: lets evaluate bypass a
     *  pending defer and resets the failure streak. Consumed by startRecovery. */
    private boolean freshNetworkPending = false;
    /**
     * This counts recoveries started since construction; clearTunnelState does not reset it, so
     * once any recovery has run, the settle-window adoption in evaluate is disabled for good.
     */
    private int generation = 0;

    private int consecutiveFailures = 0;
    /** Set if a recovery is running and this handle arrived meanwhile. */
    private long lastCoalescedHandle = NO_HANDLE;
    private long boundAtMs;
    private long lastDecisionAtMs;
    /** Scheduled re-evaluation time, or NOTHING_DEFERRED. */
    private long deferUntilMs = NOTHING_DEFERRED;
    private static final long NOTHING_DEFERRED = Long.MIN_VALUE;
    /** When the first failure of the current episode happened; cleared by success. */
    private long episodeStartMs = NO_EPISODE;
    private static final long NO_EPISODE = Long.MIN_VALUE;

    public NetworkHandoverCoordinator(long debounceMs, long settleMs, int maxFastFailures) {
        // With no slow delays under STOP_VPN, retries >= 0 already gives up. For example, with
        // maxFastFailures 3, failures 1 and 2 defer and failure 3 returns GIVE_UP.
        this(debounceMs, settleMs, maxFastFailures,
                new long[0], Long.MAX_VALUE, ExhaustionPolicy.STOP_VPN);
    }

    /** STOP_VPN with an episode deadline. */
    public NetworkHandoverCoordinator(long debounceMs, long settleMs, int maxFastFailures,
                                      long[] slowRetryDelaysMs, long maxEpisodeMs) {
        this(debounceMs, settleMs, maxFastFailures, slowRetryDelaysMs, maxEpisodeMs,
                ExhaustionPolicy.STOP_VPN);
    }

    /** The full constructor: settleMs is the window after the first bind in which a better
     *  handle is adopted without recovery, maxFastFailures the spacing threshold,
     *  slowRetryDelaysMs the per-retry delays, maxEpisodeMs the STOP_VPN time window
     *  (ignored under RETRY_FOREVER), exhaustionPolicy what to do once the bounded backoff
     *  is spent (null means STOP_VPN). */
    public NetworkHandoverCoordinator(long debounceMs, long settleMs, int maxFastFailures,
                                      long[] slowRetryDelaysMs, long maxEpisodeMs,
                                      ExhaustionPolicy exhaustionPolicy) {
        this.debounceMs = debounceMs;
        this.settleMs = settleMs;
        this.maxFastFailures = maxFastFailures;
        // The copy keeps later changes to the caller's array from altering the retry ladder; a
        // null array throws here.
        this.slowRetryDelaysMs = slowRetryDelaysMs.clone();
        this.maxEpisodeMs = maxEpisodeMs;
        this.exhaustionPolicy = exhaustionPolicy == null
                ? ExhaustionPolicy.STOP_VPN : exhaustionPolicy;
    }

    /** A validated network was lost. If it is the current handle, the tunnel needs a new one. */
    public synchronized Decision onNetworkLost(long handle, long nowMs) {
        if (shutdown) return Decision.IGNORE;
        // The handle is removed even when the decision is IGNORE, so a lost network can never be
        // chosen later.
        validated.remove(handle);
        if (recoveryInFlight) {
            // A loss during recovery is settled when the recovery finishes.
            return Decision.IGNORE;
        }
        if (handle != currentHandle) return Decision.IGNORE;

        currentHandle = NO_HANDLE;
        Decision decision = evaluate(nowMs);
        // evaluate returns IGNORE when no candidate is left. That case becomes WAIT_FOR_NETWORK
        // here so the caller reports reconnecting, but not after a give-up.
        if (decision == Decision.IGNORE && !gaveUp && validated.isEmpty()) {
            return Decision.WAIT_FOR_NETWORK;
        }
        return decision;
    }

    /**
     * A validated network was reported. [seenAtMs] is both the candidate's observation
     * time and the evaluation time.
     */
    public synchronized Decision onValidatedNetwork(long handle, Transport transport, long seenAtMs) {
        if (shutdown || handle == NO_HANDLE) return Decision.IGNORE;
        Candidate existing = validated.get(handle);
        if (existing == null) {
            validated.put(handle, new Candidate(
                    handle, transport == null ? Transport.OTHER : transport, seenAtMs));
            // A new handle after the first bind is fresh evidence; while nothing is bound
            // or recovering it also starts a new failure streak.
            if (!gaveUp && everBound) {
                freshNetworkPending = true;
                // The streak is reset only while nothing is bound or recovering; during recovery
                // the reset waits until registerFailure sees freshNetworkPending.
                if (!recoveryInFlight && currentHandle == NO_HANDLE) {
                    consecutiveFailures = 0;
                }
            }
        } else if (transport != null) {
            // A repeated validation only refreshes the transport; seenAtMs keeps the
            // first observation.
            existing.transport = transport;
        }
        return evaluate(seenAtMs);
    }

    /**
     * The core reported an unexpected stop. Unless the coordinator has given up, any pending
     * defer is dropped and recovery starts at once on the best validated network, or waits if
     * there is none.
     */
    public synchronized Decision onCoreStopped(long nowMs) {
        // While a recovery is in flight its own outcome decides what happens next, so a stop
        // reported meanwhile is dropped; after a give-up the VPN stays stopped.
        if (shutdown || gaveUp || recoveryInFlight) return Decision.IGNORE;
        everBound = true;  // a death counts as having been bound
        currentHandle = NO_HANDLE;
        targetHandle = NO_HANDLE;
        lastCoalescedHandle = NO_HANDLE;
        freshNetworkPending = false;
        deferUntilMs = NOTHING_DEFERRED;
        long target = best();
        if (target == NO_HANDLE) return Decision.WAIT_FOR_NETWORK;
        // This bypasses evaluate's debounce and settle checks, so a dead core is always recovered
        // at once whenever a validated network exists.
        return startRecovery(target, nowMs);
    }

    /** Re-evaluates once a scheduled defer has expired. */
    public synchronized Decision onTick(long nowMs) {
        // Ticks that arrive early, late or with nothing deferred return IGNORE, so the caller may
        // tick more often than needed.
        if (shutdown || recoveryInFlight || deferUntilMs == NOTHING_DEFERRED || nowMs < deferUntilMs) {
            return Decision.IGNORE;
        }
        // The defer is cleared first; otherwise evaluate would see its own deadline as still
        // pending.
        deferUntilMs = NOTHING_DEFERRED;
        return evaluate(nowMs);
    }

    /**
     * Recovery finished. On success the target becomes the current handle if it is still
     * validated.
     */
    public synchronized Decision onRecoveryFinished(boolean proved, long nowMs) {
        return onRecoveryFinished(proved ? Outcome.SUCCESS : Outcome.FAILED, nowMs);
    }

    public synchronized Decision onRecoveryFinished(Outcome outcome, long nowMs) {
        // A duplicate or late finish call is ignored, and the in-flight flag is cleared only once.
        if (!recoveryInFlight) return Decision.IGNORE;
        recoveryInFlight = false;
        lastCoalescedHandle = NO_HANDLE;

        if (shutdown) return Decision.IGNORE;
        // Because this is stamped at the finish, a new target seen shortly afterward is deferred
        // until debounceMs after this moment, not after the start.
        lastDecisionAtMs = nowMs; // a new recovery is bounded by debounce from THIS finish
        switch (outcome) {
            case SUCCESS -> {
                consecutiveFailures = 0;
                episodeStartMs = NO_EPISODE;
                // If the target was lost during recovery, the handle stays NO_HANDLE.
                // startRecovery had cleared the defer, so evaluate then starts a new recovery on
                // the best remaining network right away.
                currentHandle = validated.containsKey(targetHandle) ? targetHandle : NO_HANDLE;
                return evaluate(nowMs);
            }
            case INTERRUPTED -> {
                // Not a failure: no streak, episode or backoff is charged.
                currentHandle = NO_HANDLE;
                return deferAfterInterruption(nowMs);
            }
            // FAILED does nothing in the switch and falls through to the failure path below.
            case FAILED -> { }
        }
        currentHandle = NO_HANDLE;
        return registerFailure(nowMs);
    }

    /**
     * Verification of the live tunnel finished. SUCCESS changes nothing; a failure drops
     * the current handle and is handled like a failed recovery, an interruption like an
     * interrupted one.
     */
    public synchronized Decision onVerificationFinished(Outcome outcome, long nowMs) {
        // A failure after a give-up is ignored, so verification cannot restart a VPN that has
        // already stopped.
        if (shutdown || gaveUp || recoveryInFlight || outcome == Outcome.SUCCESS) {
            return Decision.IGNORE;
        }
        everBound = true;
        currentHandle = NO_HANDLE;
        lastDecisionAtMs = nowMs;
        return outcome == Outcome.INTERRUPTED
                ? deferAfterInterruption(nowMs)
                : registerFailure(nowMs);
    }

    /**
     * A new tunnel began: all attempt state is cleared and the validated networks are
     * evaluated afresh.
     */
    public synchronized Decision resetForNewTunnel(long nowMs) {
        // Unlike reopen, this keeps the validated set, so the first evaluate can adopt straight
        // away if a network is already known.
        clearTunnelState();
        return shutdown ? Decision.IGNORE : evaluate(nowMs);
    }

    public synchronized void shutdown() {
        shutdown = true;
        // Other fields are left as they are; reopen clears them when activation starts again.
        deferUntilMs = NOTHING_DEFERRED; // no tick may follow a torn timeline
    }

    /** Starts a new activation: clears the validated networks and all attempt state. */
    public synchronized void reopen() {
        shutdown = false;
        validated.clear();
        clearTunnelState();
    }

    private void clearTunnelState() {
        // Raising attemptId makes isAttemptObsolete true for any id captured before this reset.
        attemptId++; // supersede every reader that captured the old timeline
        currentHandle = NO_HANDLE;
        everBound = false;
        recoveryInFlight = false;
        targetHandle = NO_HANDLE;
        gaveUp = false;
        freshNetworkPending = false;
        consecutiveFailures = 0;
        lastCoalescedHandle = NO_HANDLE;
        deferUntilMs = NOTHING_DEFERRED;
        episodeStartMs = NO_EPISODE;
    }

    // Decides DEFER / RETRY_LATER / GIVE_UP for a failed attempt.
    private Decision registerFailure(long nowMs) {
        // If a fresh network arrived during a failing attempt, the streak restarts at 1 here
        // instead of continuing.
        if (freshNetworkPending) {
            // A fresh network starts a new failure streak.
            consecutiveFailures = 0;
        }
        int n = ++consecutiveFailures;
        if (episodeStartMs == NO_EPISODE) episodeStartMs = nowMs;
        // Example with maxFastFailures 2, delays {5000, 30000}, STOP_VPN: failure 1 gives retries
        // -1 and DEFER on debounce; failure 2 gives retries 0 and RETRY_LATER in 5000 ms; failure
        // 3 gives retries 1 and 30000 ms; failure 4 gives retries 2, which is at least the length
        // of 2, so GIVE_UP.
        int retries = n - maxFastFailures;

        // STOP_VPN: out of delays, or the episode window has elapsed.
        if (exhaustionPolicy == ExhaustionPolicy.STOP_VPN
                && (retries >= slowRetryDelaysMs.length || nowMs - episodeStartMs >= maxEpisodeMs)) {
            gaveUp = true;
            deferUntilMs = NOTHING_DEFERRED;
            return Decision.GIVE_UP;
        }

        if (retries < 0) {
            deferUntilMs = nowMs + debounceMs;
            return Decision.DEFER;
        }

        // No retry ladder configured: keep deferring on debounce.
        if (slowRetryDelaysMs.length == 0) {
            deferUntilMs = nowMs + debounceMs;
            return Decision.DEFER;
        }

        // Under RETRY_FOREVER the index stops at the last delay; in the example above, failure 4
        // and every later one wait 30000 ms.
        int index = Math.min(retries, slowRetryDelaysMs.length - 1);
        deferUntilMs = nowMs + slowRetryDelaysMs[index];
        return Decision.RETRY_LATER;
    }

    /**
     * An interrupted attempt is not a failure. With a validated network left, retry after
     * debounce; with none, wait for one.
     */
    private Decision deferAfterInterruption(long nowMs) {
        // Without any validated network, a timed retry could not pick a target, so the next step
        // waits for a network report instead.
        if (validated.isEmpty()) {
            return Decision.WAIT_FOR_NETWORK;
        }
        deferUntilMs = nowMs + debounceMs;
        return Decision.DEFER;
    }

    private Decision evaluate(long nowMs) {
        // After a give-up only reopen or resetForNewTunnel can clear gaveUp, so every evaluation
        // until then is ignored.
        if (gaveUp) return Decision.IGNORE;
        long best = best();

        if (recoveryInFlight) {
            // lastCoalescedHandle makes repeated reports of the same better network return
            // COALESCED only once per recovery.
            if (best == NO_HANDLE || best == targetHandle || best == lastCoalescedHandle) {
                return Decision.IGNORE;
            }
            lastCoalescedHandle = best;
            return Decision.COALESCED;
        }

        if (best == NO_HANDLE) return Decision.IGNORE;

        // First binding: adopt it, nothing to tear down.
        if (!everBound) {
            everBound = true;
            currentHandle = best;
            boundAtMs = nowMs;
            lastDecisionAtMs = nowMs;
            return Decision.ADOPTED;
        }

        if (currentHandle == NO_HANDLE) {
            // Nothing bound: honor a pending defer unless a fresh network arrived.
            if (deferUntilMs != NOTHING_DEFERRED
                    && nowMs < deferUntilMs && !freshNetworkPending) {
                return Decision.IGNORE;
            }
            return startRecovery(best, nowMs);
        }

        if (best == currentHandle) {
            // The current network is still the best: nothing to do, and no defer stays pending.
            deferUntilMs = NOTHING_DEFERRED;
            return Decision.IGNORE;
        }

        // A different, better network. Before any recovery and inside the settle window
        // after the first bind, it is adopted without a teardown.
        if (generation == 0 && nowMs - boundAtMs < settleMs) {
            currentHandle = best;
            return Decision.ADOPTED;
        }

        // Example with debounceMs 2000 and the last decision at 10000: a better network seen at
        // 11000 is deferred until 12000, and the tick at that time re-evaluates.
        if (nowMs - lastDecisionAtMs < debounceMs) {
            // Too early: hold it, and re-evaluate when debounce could elapse.
            deferUntilMs = lastDecisionAtMs + debounceMs;
            return Decision.DEFER;
        }

        return startRecovery(best, nowMs);
    }

    private Decision startRecovery(long target, long nowMs) {
        // Clearing the defer and the coalesced handle here means that a later defer or coalesced
        // report can only come from this new attempt.
        targetHandle = target;
        recoveryInFlight = true;
        freshNetworkPending = false;
        lastDecisionAtMs = nowMs;
        deferUntilMs = NOTHING_DEFERRED;
        lastCoalescedHandle = NO_HANDLE;
        generation++;
        attemptId++;  // a new epoch of in-flight work
        return Decision.RECOVER;
    }

    /** The highest-priority transport wins; among equal transports, the most recently seen. */
    private long best() {
        // Transports rank by declaration order, so ETHERNET beats WIFI, WIFI beats CELLULAR and
        // CELLULAR beats OTHER; within one transport the larger seenAtMs wins.
        Candidate selected = null;
        for (Candidate candidate : validated.values()) {
            if (selected == null
                    || candidate.transport.ordinal() > selected.transport.ordinal()
                    || (candidate.transport == selected.transport
                    && candidate.seenAtMs > selected.seenAtMs)) {
                selected = candidate;
            }
        }
        return selected == null ? NO_HANDLE : selected.handle;
    }

    public synchronized Phase phase() {
        // The checks run in priority order: shutdown hides a give-up, and a give-up hides a
        // recovery in flight.
        if (shutdown) return Phase.SHUTDOWN;
        if (gaveUp) return Phase.GAVE_UP;
        if (recoveryInFlight) return Phase.RECOVERING;
        // Bound but with no current handle, a pending defer shows as RETRY_SCHEDULED and an empty
        // set as WAITING_NETWORK. Otherwise, with networks present and nothing deferred, this
        // falls through to IDLE.
        if (everBound && currentHandle == NO_HANDLE) {
            if (deferUntilMs != NOTHING_DEFERRED) {
                return Phase.RETRY_SCHEDULED;
            }
            if (validated.isEmpty()) {
                return Phase.WAITING_NETWORK;
            }
        }
        return Phase.IDLE;
    }

    /** An attempt is obsolete after shutdown, once a newer attempt began, or while the
     *  running recovery's target is no longer validated. */
    public synchronized boolean isAttemptObsolete(int leaseAttemptId) {
        // The third clause lets a running recovery notice that its target was lost before
        // onRecoveryFinished is called.
        return shutdown || leaseAttemptId != attemptId || (recoveryInFlight && !validated.containsKey(targetHandle));
    }
    public synchronized int attemptId() { return attemptId; }
    public synchronized RecoveryTicket recoveryTicket() {
        // This is a snapshot: isCurrentRecovery later compares only its attemptId, so any newer
        // recovery or reset makes an older ticket stale.
        return new RecoveryTicket(targetHandle, attemptId);
    }
    public synchronized boolean isCurrentRecovery(RecoveryTicket ticket) {
        return recoveryInFlight && ticket.attemptId == attemptId;
    }

    public synchronized long targetHandle() { return targetHandle; }
    public synchronized long currentHandle() { return currentHandle; }
    public synchronized boolean isRecoveryInFlight() { return recoveryInFlight; }
    public synchronized boolean isShutdown() { return shutdown; }
    public synchronized boolean hasGivenUp() { return gaveUp; }
    public synchronized int generation() { return generation; }
    public synchronized int validatedCount() { return validated.size(); }
    public synchronized int consecutiveFailures() { return consecutiveFailures; }
    public synchronized long deferUntilMs() { return deferUntilMs; }
}
