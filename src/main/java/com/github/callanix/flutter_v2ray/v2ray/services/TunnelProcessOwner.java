/*
 * Holds the one tunnel process this service owns, together with the stop, running and handover
 * flags that decide whether it may be started or restarted. A start runs reopenForNewStart, then
 * claimStart before launching and publish afterwards. publish registers a generation with the
 * shared TunnelSessionTracker and destroys any process it replaces. onProcessDeath and
 * destroyCurrent clear ownership and report the death to the tracker. Every method is synchronized
 * on this object, so the flags and the owned handle always change together.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

/**
 * Lifecycle gates of the tunnel process: user stop, service state and the owned process.
 * Process liveness does not mean tunnel readiness: that is {@link TunnelSessionTracker}.
 */
public final class TunnelProcessOwner {

    /** Minimal handle of the tunnel process. */
    public interface Tun2socks {
        void destroy();
    }

    /** Process death response verdict. */
    public enum DeathAction {
        /** Death for a generation other than the owned process: no side effects. */
        IGNORED_STALE,
        /** Cleanup only: user stopped, the service is not running, a handover is in progress, or the process was not owned. */
        CLEARED_ONLY,
        /** The owned process died while the service is running: a restart must follow. */
        RESTART
    }

    /**
     * Shared tracker. publish and the death paths keep its generation in step with current.
     */
    private final TunnelSessionTracker session;

    /**
     * userStopped stays set until reopenForNewStart, so until then every claimStart and publish is
     * refused and no death yields RESTART.
     */
    private boolean userStopped;
    private boolean serviceRunning;
    private boolean handoverInProgress;

    /**
     * current, currentEpoch and currentGeneration describe the same owned process. currentEpoch is
     * not reset when ownership is cleared, but a NO_PROCESS generation never matches a death.
     */
    private Tun2socks current;
    private int currentEpoch = TunnelSessionTracker.NO_EPOCH;
    private int currentGeneration = TunnelSessionTracker.NO_PROCESS;

    public TunnelProcessOwner(TunnelSessionTracker session) {
        this.session = session;
    }

    public synchronized void setServiceRunning(boolean running) {
        this.serviceRunning = running;
    }

    public synchronized void setHandoverInProgress(boolean value) {
        this.handoverInProgress = value;
    }

    public synchronized void markUserStopped() {
        this.userStopped = true;
        this.serviceRunning = false;
    }

    public synchronized boolean isUserStopped() {
        return userStopped;
    }

    /** Opens the gates for a new start and destroys any process left over. */
    public synchronized void reopenForNewStart() {
        // The old handle is captured first and destroyed only after the fields are reset, so
        // nothing here still points to it when destroy runs.
        Tun2socks staleProcess = current;
        userStopped = false;
        serviceRunning = true;
        current = null;
        currentEpoch = TunnelSessionTracker.NO_EPOCH;
        currentGeneration = TunnelSessionTracker.NO_PROCESS;
        handoverInProgress = false;
        if (staleProcess != null) destroyQuietly(staleProcess);
    }

    public synchronized boolean isHandoverInProgress() {
        return handoverInProgress;
    }

    /** Whether the new process may be launched against the given epoch. */
    public synchronized boolean claimStart(int epoch) {
        // A start is refused for NO_EPOCH or for a stale epoch. For example, epoch 3 is refused
        // once the tracker has moved on to 4.
        return !userStopped
                && serviceRunning
                && epoch != TunnelSessionTracker.NO_EPOCH
                && epoch == session.currentEpoch();
    }

    /**
     * Publishes a newly launched process: registers it in the tracker (generation) and
     * replaces the previous one, which is destroyed. Returns the generation,
     * or {@link TunnelSessionTracker#NO_PROCESS} if the epoch changed,
     * a stop intervened, or the tracker has no current epoch.
     */
    public synchronized int publish(int epoch, Tun2socks handle) {
        if (handle == null || userStopped
                || !serviceRunning
                || epoch == TunnelSessionTracker.NO_EPOCH
                || epoch != session.currentEpoch()) {
            return TunnelSessionTracker.NO_PROCESS;
        }
        // The tracker may still refuse the epoch. In that case nothing here changes, and the
        // handle is neither stored nor destroyed.
        int generation = session.onProcessStarted(epoch);
        if (generation == TunnelSessionTracker.NO_PROCESS) return TunnelSessionTracker.NO_PROCESS;
        Tun2socks previous = current;
        current = handle;
        currentEpoch = epoch;
        currentGeneration = generation;
        // Publishing the same handle twice keeps it alive; only a different previous handle is
        // destroyed.
        if (previous != null && previous != handle) destroyQuietly(previous);
        return generation;
    }

    /**
     * Process death. Only the death of the owned process (same epoch and generation) clears
     * ownership and may lead to a restart; the tracker is notified in every case.
     */
    public synchronized DeathAction onProcessDeath(int epoch, int generation) {
        // Example: with owned epoch 4 and generation 7, a death for (4, 6) is not owned. If the
        // tracker also rejects it, the verdict is IGNORED_STALE.
        boolean ownedDeath =
                generation != TunnelSessionTracker.NO_PROCESS
                        && generation == currentGeneration
                        && epoch == currentEpoch;
        if (ownedDeath) {
            current = null;
            currentGeneration = TunnelSessionTracker.NO_PROCESS;
        }
        // The tracker is called even for deaths not owned here, so it can drop a live generation
        // that this object no longer holds.
        boolean liveDeath = session.onProcessDied(epoch, generation);
        if (!ownedDeath && !liveDeath) return DeathAction.IGNORED_STALE;
        // A death of a process not owned here never triggers a restart.
        if (!ownedDeath || userStopped || !serviceRunning || handoverInProgress) {
            return DeathAction.CLEARED_ONLY;
        }
        return DeathAction.RESTART;
    }

    /** Destroys the owned process and reports its death to the tracker. */
    public synchronized void destroyCurrent(String reason) {
        Tun2socks handle = current;
        // The epoch and generation are captured before the fields are cleared. The tracker is then
        // told of the death before destroy runs.
        int staleEpoch = currentEpoch;
        int staleGeneration = currentGeneration;
        current = null;
        currentGeneration = TunnelSessionTracker.NO_PROCESS;
        if (staleGeneration != TunnelSessionTracker.NO_PROCESS) {
            session.onProcessDied(staleEpoch, staleGeneration);
        }
        if (handle != null) destroyQuietly(handle);
    }

    /** Whether a process is currently owned. */
    public synchronized boolean ownsProcess() {
        return current != null;
    }

    /** Generation of the owned process. */
    public synchronized int currentGeneration() {
        return currentGeneration;
    }

    /** Handle of the owned process (may be null). */
    public synchronized Tun2socks currentHandle() {
        return current;
    }

    /**
     * Exceptions from destroy are swallowed so that cleanup never aborts the surrounding state
     * change.
     */
    private static void destroyQuietly(Tun2socks process) {
        try {
            process.destroy();
        } catch (Exception ignored) {
            // Failures on destroy are not actionable.
        }
    }
}
