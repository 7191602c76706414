/*
 * Job 6: network reports become decisions, and HandoverDispatch turns each decision into the
 * service's calls; then the rules of adoption, coalescing, deferral, the failure ladder and
 * tickets.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.github.callanix.flutter_v2ray.v2ray.services.NetworkHandoverCoordinator.Decision;
import com.github.callanix.flutter_v2ray.v2ray.services.NetworkHandoverCoordinator.ExhaustionPolicy;
import com.github.callanix.flutter_v2ray.v2ray.services.NetworkHandoverCoordinator.Outcome;
import com.github.callanix.flutter_v2ray.v2ray.services.NetworkHandoverCoordinator.Phase;
import com.github.callanix.flutter_v2ray.v2ray.services.NetworkHandoverCoordinator.RecoveryTicket;
import com.github.callanix.flutter_v2ray.v2ray.services.NetworkHandoverCoordinator.Transport;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds coordinators timestamped network reports and recovery results, then checks the returned
 * Decision, phase, deferUntilMs, handles and failure count. With these arguments, a repeat
 * recovery waits 2000 ms after the previous result, and later failures climb a 5000 and 30000 ms
 * ladder. The fifth argument bounds the length of a recovery episode. One test checks
 * HandoverDispatch's table through a sink that logs each call.
 */
public class NetworkHandoverCoordinatorTest {

    /**
     * Handles are plain numbers that identify networks; the tests compare them with currentHandle
     * and targetHandle.
     */
    private static final long WIFI = 1L;
    private static final long CELL = 2L;
    private static final long ETHERNET = 3L;

    private final List<String> calls = new ArrayList<>();

    private final HandoverDispatch.Sink sink = new HandoverDispatch.Sink() {
        @Override public void startRecovery() { calls.add("startRecovery"); }
        @Override public void reportReconnecting() { calls.add("reportReconnecting"); }
        @Override public void scheduleTick() { calls.add("scheduleTick"); }
        @Override public void stopCompletely(String reason) { calls.add("stop:" + reason); }
        @Override public void bindCurrent() { calls.add("bindCurrent"); }
    };

    /**
     * Only the exhaustion policy varies between these coordinators.
     */
    private static NetworkHandoverCoordinator coordinator(ExhaustionPolicy policy) {
        return new NetworkHandoverCoordinator(2_000L, 5_000L, 2,
                new long[] {5_000L, 30_000L}, 600_000L, policy);
    }

    @Test
    public void lossOfTheBoundNetworkRecoversOnTheNextOne() {
        // Cellular is validated after the bound Wi-Fi and causes no sink call, so Wi-Fi stays
        // bound. Losing Wi-Fi then starts recovery aimed at the already validated cellular
        // network.
        NetworkHandoverCoordinator c = coordinator(ExhaustionPolicy.STOP_VPN);
        HandoverDispatch.route(c.onValidatedNetwork(WIFI, Transport.WIFI, 1_000L), sink);
        HandoverDispatch.route(c.onValidatedNetwork(CELL, Transport.CELLULAR, 2_000L), sink);
        HandoverDispatch.route(c.onNetworkLost(WIFI, 10_000L), sink);
        RecoveryTicket ticket = c.recoveryTicket();

        assertEquals(List.of("bindCurrent", "startRecovery"), calls);
        assertEquals(CELL, ticket.targetHandle);
        assertTrue(c.isCurrentRecovery(ticket));
        assertEquals(Phase.RECOVERING, c.phase());

        // No clock gap and a true first flag give SUCCESS. A successful result returns IGNORE,
        // makes the target current, retires the ticket and goes idle.
        RecoveryAttempt attempt = new RecoveryAttempt(10_000L, 10_000L, 2_000L);
        Outcome outcome = attempt.finish(true, false, false, 11_000L, 11_000L);
        assertEquals(Decision.IGNORE, c.onRecoveryFinished(outcome, 11_000L));
        assertEquals(CELL, c.currentHandle());
        assertFalse(c.isCurrentRecovery(ticket));
        assertEquals(Phase.IDLE, c.phase());
    }

    @Test
    public void everyDecisionIsDispatched() {
        String[][] expected = {
            {"IGNORE"}, {"ADOPTED", "bindCurrent"}, {"RECOVER", "startRecovery"}, {"COALESCED"},
            {"DEFER", "scheduleTick"}, {"RETRY_LATER", "reportReconnecting", "scheduleTick"},
            {"WAIT_FOR_NETWORK", "reportReconnecting"}, {"GIVE_UP", "stop:handover_give_up"},
        };
        // The length check fails the test when a Decision is added without a row. Each row's tail
        // is the exact ordered list of sink calls, so RETRY_LATER both reports reconnecting and
        // schedules a tick.
        assertEquals(Decision.values().length, expected.length);
        for (String[] row : expected) {
            calls.clear();
            HandoverDispatch.route(Decision.valueOf(row[0]), sink);
            assertEquals(row[0], List.of(row).subList(1, row.length), calls);
        }
    }

    @Test
    public void betterNetworkIsAdoptedOnlyInsideTheSettleWindow() {
        NetworkHandoverCoordinator c = coordinator(ExhaustionPolicy.STOP_VPN);
        // Wi-Fi at 3000 is adopted directly, 2000 after the first adoption. Ethernet at 7000 comes
        // too late for that and needs a recovery.
        assertEquals(Decision.ADOPTED, c.onValidatedNetwork(CELL, Transport.CELLULAR, 1_000L));
        assertEquals(Decision.ADOPTED, c.onValidatedNetwork(WIFI, Transport.WIFI, 3_000L));
        assertEquals(WIFI, c.currentHandle());
        assertEquals(Decision.RECOVER, c.onValidatedNetwork(ETHERNET, Transport.ETHERNET, 7_000L));
        assertEquals(ETHERNET, c.targetHandle());
    }

    @Test
    public void recoveryCoalescesNewTargetsAndDebouncesTheNext() {
        NetworkHandoverCoordinator c = coordinator(ExhaustionPolicy.STOP_VPN);
        c.onValidatedNetwork(CELL, Transport.CELLULAR, 0L);
        // A core stop starts recovery on cellular. During it, the first new validated network
        // becomes the next target (COALESCED). A repeat report, loss of the old network and
        // another core stop are all ignored.
        assertEquals(Decision.RECOVER, c.onCoreStopped(10_000L));
        assertEquals(Decision.COALESCED, c.onValidatedNetwork(WIFI, Transport.WIFI, 10_100L));
        assertEquals(Decision.IGNORE, c.onValidatedNetwork(WIFI, Transport.WIFI, 10_200L));
        assertEquals(Decision.IGNORE, c.onNetworkLost(CELL, 10_300L));
        assertEquals(Decision.IGNORE, c.onCoreStopped(10_400L));

        // Success with a coalesced target starts the next recovery on that target at once instead
        // of going idle.
        assertEquals(Decision.RECOVER, c.onRecoveryFinished(Outcome.SUCCESS, 11_000L));
        assertEquals(WIFI, c.targetHandle());
        assertEquals(Decision.IGNORE, c.onRecoveryFinished(true, 12_000L));

        // The last recovery ended at 12000, so a new network at 13000 is deferred to 12000 + 2000
        // = 14000. A tick 1 ms earlier is ignored.
        assertEquals(Decision.DEFER, c.onValidatedNetwork(ETHERNET, Transport.ETHERNET, 13_000L));
        assertEquals(14_000L, c.deferUntilMs());
        assertEquals(Decision.IGNORE, c.onTick(13_999L));
        assertEquals(Decision.RECOVER, c.onTick(14_000L));
    }

    @Test
    public void failureLadderEndsInGiveUpUnderStopVpn() {
        NetworkHandoverCoordinator c = coordinator(ExhaustionPolicy.STOP_VPN);
        c.onValidatedNetwork(WIFI, Transport.WIFI, 0L);
        c.onCoreStopped(1_000L);

        // Failure ladder, step by step. The first failure at 2000 defers to 4000. The second, at
        // 5000, waits the first step, to 10000. The third, at 11000, waits 30000, to 41000. The
        // fourth exhausts the ladder, and STOP_VPN gives up.
        assertEquals(Decision.DEFER, c.onRecoveryFinished(false, 2_000L));
        assertEquals(4_000L, c.deferUntilMs());
        assertEquals(Phase.RETRY_SCHEDULED, c.phase());
        assertEquals(Decision.RECOVER, c.onTick(4_000L));
        assertEquals(Decision.RETRY_LATER, c.onRecoveryFinished(false, 5_000L));
        assertEquals(10_000L, c.deferUntilMs());
        c.onTick(10_000L);
        assertEquals(Decision.RETRY_LATER, c.onRecoveryFinished(false, 11_000L));
        assertEquals(41_000L, c.deferUntilMs());
        c.onTick(41_000L);
        assertEquals(Decision.GIVE_UP, c.onRecoveryFinished(false, 42_000L));
        assertEquals(Phase.GAVE_UP, c.phase());
        // Once the coordinator has given up, networks, verification results and core stops are
        // ignored and the phase holds. Only resetForNewTunnel adopts a network again.
        assertEquals(Decision.IGNORE, c.onValidatedNetwork(CELL, Transport.CELLULAR, 43_000L));
        assertEquals(Decision.IGNORE, c.onVerificationFinished(Outcome.FAILED, 44_000L));
        assertEquals(Decision.IGNORE, c.onCoreStopped(44_500L));
        assertEquals(Phase.GAVE_UP, c.phase());

        assertEquals(Decision.ADOPTED, c.resetForNewTunnel(45_000L));
    }

    @Test
    public void retryForeverKeepsTheLastDelayAndEpisodeDeadlineGivesUp() {
        NetworkHandoverCoordinator c = coordinator(ExhaustionPolicy.RETRY_FOREVER);
        c.onValidatedNetwork(WIFI, Transport.WIFI, 0L);
        c.onCoreStopped(0L);
        long now = 0L;
        // Under RETRY_FOREVER, from the third failure on each wait reuses the last step of 30000,
        // and every tick restarts recovery. The five failures are all counted.
        for (int failure = 1; failure <= 5; failure++) {
            now += 1_000L;
            assertEquals(failure == 1 ? Decision.DEFER : Decision.RETRY_LATER,
                    c.onRecoveryFinished(false, now));
            if (failure >= 3) assertEquals(now + 30_000L, c.deferUntilMs());
            now = c.deferUntilMs();
            assertEquals(Decision.RECOVER, c.onTick(now));
        }
        assertEquals(5, c.consecutiveFailures());

        // The episode bound here is 3000 and the episode starts at 0, so the failure at 4000 gives
        // up although ladder steps remain.
        NetworkHandoverCoordinator bounded = new NetworkHandoverCoordinator(
                2_000L, 5_000L, 2, new long[] {5_000L, 30_000L}, 3_000L);
        bounded.onValidatedNetwork(WIFI, Transport.WIFI, 0L);
        bounded.onCoreStopped(0L);
        bounded.onRecoveryFinished(false, 1_000L);
        bounded.onTick(3_000L);
        assertEquals(Decision.GIVE_UP, bounded.onRecoveryFinished(false, 4_000L));

        // This three-argument coordinator has no ladder, and with a last argument of 1 its first
        // failure gives up at once.
        NetworkHandoverCoordinator noLadder = new NetworkHandoverCoordinator(2_000L, 5_000L, 1);
        noLadder.onValidatedNetwork(WIFI, Transport.WIFI, 0L);
        noLadder.onCoreStopped(0L);
        assertEquals(Decision.GIVE_UP, noLadder.onRecoveryFinished(false, 1_000L));
    }

    @Test
    public void interruptionIsNotAFailure() {
        NetworkHandoverCoordinator c = coordinator(ExhaustionPolicy.STOP_VPN);
        c.onValidatedNetwork(WIFI, Transport.WIFI, 0L);
        c.onCoreStopped(1_000L);
        // An interrupted recovery defers like a failure but leaves consecutiveFailures at 0. A
        // verification SUCCESS while a retry is scheduled is ignored. A FAILED one counts and
        // defers to 3000 + 2000.
        assertEquals(Decision.DEFER, c.onRecoveryFinished(Outcome.INTERRUPTED, 2_000L));
        assertEquals(0, c.consecutiveFailures());

        assertEquals(Decision.IGNORE, c.onVerificationFinished(Outcome.SUCCESS, 3_000L));
        assertEquals(Decision.DEFER, c.onVerificationFinished(Outcome.FAILED, 3_000L));
        assertEquals(1, c.consecutiveFailures());

        assertEquals(Decision.RECOVER, c.onTick(5_000L));
        // Losing Wi-Fi mid-recovery is ignored at first. When that attempt ends interrupted, no
        // validated network is left, so the coordinator waits, and the next validated network
        // restarts recovery directly.
        assertEquals(Decision.IGNORE, c.onNetworkLost(WIFI, 5_100L));
        assertEquals(Decision.WAIT_FOR_NETWORK, c.onRecoveryFinished(Outcome.INTERRUPTED, 6_000L));
        assertEquals(Phase.WAITING_NETWORK, c.phase());
        assertEquals(Decision.RECOVER, c.onValidatedNetwork(CELL, Transport.CELLULAR, 6_100L));
    }

    @Test
    public void ticketsGoStaleOnResetLossAndShutdown() {
        NetworkHandoverCoordinator c = coordinator(ExhaustionPolicy.STOP_VPN);
        c.onValidatedNetwork(WIFI, Transport.WIFI, 0L);
        c.onValidatedNetwork(CELL, Transport.CELLULAR, 0L);
        c.onCoreStopped(1_000L);
        // The attempt id and ticket are taken while recovery runs. A network loss during that
        // recovery already makes the attempt obsolete.
        int attempt = c.attemptId();
        RecoveryTicket ticket = c.recoveryTicket();
        assertFalse(c.isAttemptObsolete(attempt));

        c.onNetworkLost(WIFI, 1_100L);
        assertTrue(c.isAttemptObsolete(attempt));

        // resetForNewTunnel retires both the ticket and the attempt. shutdown makes even the
        // newest attempt id obsolete and ignores later events.
        assertEquals(Decision.ADOPTED, c.resetForNewTunnel(1_200L));
        assertFalse(c.isCurrentRecovery(ticket));
        assertTrue(c.isAttemptObsolete(attempt));

        c.shutdown();
        assertTrue(c.isAttemptObsolete(c.attemptId()));
        assertEquals(Phase.SHUTDOWN, c.phase());
        assertEquals(Decision.IGNORE, c.onCoreStopped(2_000L));
    }
}
