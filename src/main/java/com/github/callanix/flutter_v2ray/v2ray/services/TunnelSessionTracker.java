/*
 * Tracks whether the current tunnel is ready, meaning the interface is established, a process is
 * started and its fd has been sent. Each onInterfaceEstablished opens a new epoch and each
 * onProcessStarted issues a generation. onFdSent and onProcessDied act only when both tokens match
 * the current ones. Every method is synchronized on this object.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

/**
 * Lifecycle FSM for a tunnel session as a pure state machine without Android dependencies.
 *
 * Each process start is a new generation that invalidates late callbacks from the previous one
 * at the {@code onProcessDied}/{@code onFdSent} gate (identity by generation and epoch).
 *
 * Who owns the process and whether to restart it is decided by {@link TunnelProcessOwner}.
 */
public final class TunnelSessionTracker {

    /** "No tunnel session": the epoch before the first establish. */
    public static final int NO_EPOCH = 0;
    /** "No process": the null generation. */
    public static final int NO_PROCESS = 0;

    /**
     * Only ever incremented, so the first establish yields epoch 1, and NO_EPOCH is never current
     * again after that.
     */
    private int epoch = NO_EPOCH;
    // Independent of epoch: the last issued generation. It never repeats within the object's
    // lifetime, so a late onProcessDied of an old process cannot match a fresh one.
    // NO_PROCESS (0) is reserved for the null state.
    private int lastIssuedProcess = NO_PROCESS;
    private int processGeneration = NO_PROCESS;      // active generation, NO_PROCESS - after death
    private boolean interfaceUp;
    private boolean processUp;
    private boolean fdSent;

    /** Current epoch - the token that every callback captures. */
    public synchronized int currentEpoch() {
        return epoch;
    }

    /** Current process generation (NO_PROCESS - no live process). */
    public synchronized int currentProcessGeneration() {
        return processGeneration;
    }

    /**
     * A new tun is up: new epoch, gates are reset. Fd/process callbacks
     * captured earlier belong to the previous epoch and won't be applied.
     */
    public synchronized int onInterfaceEstablished() {
        // Example: epoch 2 becomes 3. A process registered under epoch 2 can then no longer send
        // its fd or report its death, because both checks require epoch 3.
        epoch++;
        interfaceUp = true;
        processUp = false;
        fdSent = false;
        // processGeneration is cleared but lastIssuedProcess is not, so the next process still
        // gets a fresh number.
        processGeneration = NO_PROCESS;
        return epoch;
    }

    /** establish failed: no tunnel, nothing changes. */
    public synchronized void onEstablishFailed() {
        // The epoch is not bumped and no gate is touched.
    }

    /**
     * Registers a newly launched process in the given epoch. Returns its generation -
     * fd sends and onProcessDied calls must bring it back.
     * {@link #NO_PROCESS} when {@code validForEpoch} doesn't match the current
     * epoch or there is no epoch at all.
     */
    public synchronized int onProcessStarted(int validForEpoch) {
        if (validForEpoch != epoch || epoch == NO_EPOCH) return NO_PROCESS;
        // Generations keep counting across epochs. Starts in epochs 1, 1 and 2 get generations 1,
        // 2 and 3.
        int newGeneration = ++lastIssuedProcess;
        processGeneration = newGeneration;
        processUp = true;
        // fdSent is reset so readiness waits for the new process to receive its own fd.
        fdSent = false;
        return newGeneration;
    }

    /**
     * The fd was sent to the process. Applied only if the epoch and the active generation
     * still match.
     */
    public synchronized boolean onFdSent(int validForEpoch, int processGeneration) {
        // A matching epoch alone is not enough. After a death processGeneration is NO_PROCESS, so
        // a late fd send for the dead generation is rejected.
        if (validForEpoch != epoch || processGeneration == NO_PROCESS ||
                processGeneration != this.processGeneration) return false;
        fdSent = true;
        return true;
    }

    /**
     * The process died: drops the process gates by generation. Applied at most once per
     * generation (a repeated death for the same generation returns false); a death for
     * another epoch or generation changes nothing.
     */
    public synchronized boolean onProcessDied(int validForEpoch, int processGeneration) {
        if (validForEpoch != epoch || processGeneration == NO_PROCESS ||
                processGeneration != this.processGeneration) return false;
        processUp = false;
        fdSent = false;
        // Clearing the generation is what makes a second death report for it return false.
        this.processGeneration = NO_PROCESS;
        return true;
    }

    /** Tunnel teardown. Only resets the gates; destroying the process is the process owner's job. */
    public synchronized void onTunnelDown() {
        // The epoch is not bumped here. Because processGeneration is cleared, a later death or fd
        // report for the old process still returns false.
        interfaceUp = false;
        processUp = false;
        fdSent = false;
        processGeneration = NO_PROCESS;
    }

    /**
     * Readiness in an epoch strictly newer than {@code epochBeforeHandover}.
     */
    public synchronized boolean isReadyAfter(int epochBeforeHandover) {
        // Example: with epochBeforeHandover 3, a ready tunnel in epoch 3 gives false and a ready
        // tunnel in epoch 4 gives true.
        return epoch > epochBeforeHandover && isReady();
    }

    /**
     * Readiness of the current tunnel: interface up, process up and fd sent.
     */
    public synchronized boolean isReady() {
        return epoch != NO_EPOCH && interfaceUp && processUp && fdSent &&
                processGeneration != NO_PROCESS;
    }

    public synchronized boolean isInterfaceUp() {
        return interfaceUp;
    }

    public synchronized boolean isProcessUp() {
        return processUp;
    }

    public synchronized boolean isFdSent() {
        return fdSent;
    }
}
