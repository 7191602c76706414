/*
 * Job 9: the service starts a tunnel process, the tracker tells when it is ready, and the owner
 * decides what each process death means.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.github.callanix.flutter_v2ray.v2ray.services.TunnelProcessOwner.DeathAction;

import org.junit.Test;

public class TunnelProcessOwnerTest {

    private final TunnelSessionTracker tracker = new TunnelSessionTracker();
    /**
     * The owner is built on the tracker, so publishing and death handling move the same tracker
     * state that the assertions read.
     */
    private final TunnelProcessOwner owner = new TunnelProcessOwner(tracker);

    /**
     * Counts destroy calls, so a test can tell which published process the owner tore down.
     */
    private static final class Process implements TunnelProcessOwner.Tun2socks {
        int destroyed;

        @Override
        public void destroy() {
            destroyed++;
        }
    }

    @Test
    public void startedProcessBecomesReadyAndItsDeathRestarts() {
        // A start is only claimed after reopening, which also clears an earlier user stop, as the
        // end of staleEpochsAndUserStopAreRefused shows.
        owner.reopenForNewStart();
        int epoch = tracker.onInterfaceEstablished();
        assertTrue(owner.claimStart(epoch));
        Process process = new Process();
        int generation = owner.publish(epoch, process);
        assertFalse(tracker.isReady());
        // Publishing alone does not make the tracker ready; readiness needs the fd to be sent for
        // the same epoch and generation that publish returned.
        assertTrue(tracker.onFdSent(epoch, generation));
        // Readiness after epoch - 1 holds because the current epoch is newer than that baseline.
        assertTrue(tracker.isReadyAfter(epoch - 1));

        // A death of the current process, with no user stop and no handover, asks for a restart
        // and drops readiness; that epoch and generation are then stale, so a late fd send is
        // refused and a second death is ignored.
        assertEquals(DeathAction.RESTART, owner.onProcessDeath(epoch, generation));
        assertFalse(tracker.isReady());
        assertFalse(tracker.onFdSent(epoch, generation));
        assertEquals(DeathAction.IGNORED_STALE, owner.onProcessDeath(epoch, generation));

        Process next = new Process();
        owner.publish(epoch, next);
        // Only the latest published process is destroyed; the earlier one, already reported dead,
        // keeps a count of 0.
        owner.destroyCurrent("stop");
        assertEquals(1, next.destroyed);
        assertFalse(tracker.isProcessUp());
        assertEquals(0, process.destroyed);
    }

    @Test
    public void staleEpochsAndUserStopAreRefused() {
        owner.reopenForNewStart();
        int oldEpoch = tracker.onInterfaceEstablished();
        Process first = new Process();
        int oldGeneration = owner.publish(oldEpoch, first);
        // The new interface epoch makes oldEpoch stale: claiming or publishing with it is refused,
        // and publishing for the new epoch destroys the process from the old one.
        int epoch = tracker.onInterfaceEstablished();

        assertFalse(owner.claimStart(oldEpoch));
        assertEquals(TunnelSessionTracker.NO_PROCESS, owner.publish(oldEpoch, new Process()));
        Process second = new Process();
        int generation = owner.publish(epoch, second);
        assertEquals(1, first.destroyed);
        assertEquals(DeathAction.IGNORED_STALE, owner.onProcessDeath(oldEpoch, oldGeneration));

        // After a user stop no start can be claimed, and a death only clears state instead of
        // restarting.
        owner.markUserStopped();
        assertFalse(owner.claimStart(epoch));
        assertEquals(DeathAction.CLEARED_ONLY, owner.onProcessDeath(epoch, generation));

        owner.reopenForNewStart();
        assertTrue(owner.claimStart(epoch));
    }

    @Test
    public void deathDuringHandoverOnlyClears() {
        owner.reopenForNewStart();
        int epoch = tracker.onInterfaceEstablished();
        int generation = owner.publish(epoch, new Process());
        // While a handover is in progress a death is likewise only cleared, and afterwards the
        // owner holds no process.
        owner.setHandoverInProgress(true);

        assertEquals(DeathAction.CLEARED_ONLY, owner.onProcessDeath(epoch, generation));
        assertFalse(owner.ownsProcess());
    }
}
