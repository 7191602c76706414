/*
 * Plays a VPN service's part on the plain JVM against the built classes: establishes a tunnel and
 * verifies it, reports networks to the handover coordinator and carries out its decisions, writes
 * and reads back the state snapshot, and ends with the full stop. It prints what each call returned.
 * Run from the project root: mvn -B -q compile && java -cp target/classes example/TunnelServiceExample.java
 */
import com.github.callanix.flutter_v2ray.v2ray.services.HandoverDispatch;
import com.github.callanix.flutter_v2ray.v2ray.services.NetworkHandoverCoordinator;
import com.github.callanix.flutter_v2ray.v2ray.services.NetworkHandoverCoordinator.Decision;
import com.github.callanix.flutter_v2ray.v2ray.services.NetworkHandoverCoordinator.Outcome;
import com.github.callanix.flutter_v2ray.v2ray.services.NetworkHandoverCoordinator.Transport;
import com.github.callanix.flutter_v2ray.v2ray.services.RecoveryAttempt;
import com.github.callanix.flutter_v2ray.v2ray.services.TunnelProcessOwner;
import com.github.callanix.flutter_v2ray.v2ray.services.TunnelSessionTracker;
import com.github.callanix.flutter_v2ray.v2ray.services.TunnelStateSnapshot;
import com.github.callanix.flutter_v2ray.v2ray.services.TunnelTeardown;
import com.github.callanix.flutter_v2ray.v2ray.services.TunnelVerifier;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeMap;

public class TunnelServiceExample {

    static void say(String line) {
        System.out.println(line);
    }

    public static void main(String[] args) throws Exception {
        // 1. Establish a tunnel, launch tun2socks, hand it the fd and verify the new generation.
        TunnelSessionTracker tracker = new TunnelSessionTracker();
        TunnelProcessOwner owner = new TunnelProcessOwner(tracker);
        owner.reopenForNewStart();
        int baseline = tracker.currentEpoch();
        int epoch = tracker.onInterfaceEstablished();
        say("onInterfaceEstablished -> epoch " + epoch);
        say("claimStart -> " + owner.claimStart(epoch));
        int generation = owner.publish(epoch, () -> say("  tun2socks destroyed"));
        say("publish -> generation " + generation);
        say("onFdSent -> " + tracker.onFdSent(epoch, generation) + ", ready " + tracker.isReady());
        TunnelVerifier verifier = new TunnelVerifier(tracker, new TunnelVerifier.Clock() {
            public long nowMs() { return System.currentTimeMillis(); }
            public void sleepMs(long delayMs) throws InterruptedException { Thread.sleep(delayMs); }
        }, 2_000L, 50L, 100L);
        // On a device the probe is Tun0Probe.probe(context, timeoutMs) >= 1 over the app's own VPN
        // network; the JVM has none, so this stand-in passes traffic on its second try.
        int[] probes = {0};
        say("TunnelVerifier.await -> " + verifier.await(baseline, () -> false, () -> ++probes[0] >= 2)
                + " after " + probes[0] + " probes");

        // 2. Report networks to the coordinator and carry out each decision.
        NetworkHandoverCoordinator coordinator = new NetworkHandoverCoordinator(
                2_000L, 5_000L, 2, new long[] {5_000L, 30_000L}, 600_000L);
        HandoverDispatch.Sink sink = new HandoverDispatch.Sink() {
            public void startRecovery() { say("  sink: startRecovery on " + coordinator.targetHandle()); }
            public void reportReconnecting() { say("  sink: reportReconnecting"); }
            public void scheduleTick() { say("  sink: scheduleTick at " + coordinator.deferUntilMs()); }
            public void stopCompletely(String reason) { say("  sink: stopCompletely " + reason); }
            public void bindCurrent() { say("  sink: bindCurrent " + coordinator.currentHandle()); }
        };
        route("Wi-Fi 100 validated", coordinator.onValidatedNetwork(100L, Transport.WIFI, 1_000L), sink);
        route("cellular 200 validated",
                coordinator.onValidatedNetwork(200L, Transport.CELLULAR, 2_000L), sink);
        route("Wi-Fi 100 lost", coordinator.onNetworkLost(100L, 11_000L), sink);
        RecoveryAttempt attempt = new RecoveryAttempt(11_000L, 11_000L,
                RecoveryAttempt.DEFAULT_SLEEP_TOLERANCE_MS);
        Outcome outcome = attempt.finish(true, false, false, 12_500L, 12_500L);
        say("RecoveryAttempt.finish -> " + outcome);
        route("recovery finished", coordinator.onRecoveryFinished(outcome, 12_500L), sink);
        say("phase -> " + coordinator.phase() + ", current handle " + coordinator.currentHandle());

        // 3. Record the state in a snapshot file and read it back as the app does.
        File dir = Files.createTempDirectory("tunnel-state").toFile();
        long now = System.currentTimeMillis();
        TunnelStateSnapshot.write(dir, new TunnelStateSnapshot()
                .put(TunnelStateSnapshot.K_UPDATED_AT, now)
                .put(TunnelStateSnapshot.K_PID, ProcessHandle.current().pid())
                .put(TunnelStateSnapshot.K_SERVICE_RUNNING, true)
                .put(TunnelStateSnapshot.K_TUN_UP, tracker.isInterfaceUp())
                .put(TunnelStateSnapshot.K_TUN2SOCKS_UP, tracker.isProcessUp())
                .put(TunnelStateSnapshot.K_FD_SENT, tracker.isFdSent())
                .put(TunnelStateSnapshot.K_EPOCH, tracker.currentEpoch())
                .put(TunnelStateSnapshot.K_STATE, "CONNECTED")
                .put(TunnelStateSnapshot.K_PHASE, coordinator.phase().name().toLowerCase())
                .serialize());
        say("written to " + new File(dir, TunnelStateSnapshot.FILE_NAME));
        // On a device TunnelStateReader.read(context) makes both liveness checks; here the process
        // is this one and the VPN network is taken as present.
        say("channel map -> " + new TreeMap<>(TunnelStateSnapshot.toChannelMap(
                TunnelStateSnapshot.parse(TunnelStateSnapshot.read(dir)), true, true, now + 250L)));

        // 4. The full stop, once.
        TunnelTeardown teardown = new TunnelTeardown();
        TunnelTeardown.Effects effects = new TunnelTeardown.Effects() {
            public void markStopped(String reason) { say("  markStopped " + reason); }
            public void stopHandover() { coordinator.shutdown(); say("  stopHandover"); }
            public void stopForeground() { say("  stopForeground"); }
            public void destroyTun2socks(String reason) { say("  destroyTun2socks"); owner.destroyCurrent(reason); }
            public void markTunnelDown() { tracker.onTunnelDown(); say("  markTunnelDown"); }
            public void stopCore() { say("  stopCore"); }
            public void closeTun() { say("  closeTun"); }
            public void stopSelf() { say("  stopSelf"); }
            public void publishStopped(String reason) { say("  publishStopped " + reason); }
        };
        TunnelTeardown.StepErrors errors = (step, e) -> say("  step failed: " + step + " " + e);
        say("fullStop -> " + teardown.fullStop("user_stop", effects, errors));
        say("fullStop again -> " + teardown.fullStop("user_stop", effects, errors));
        say("ready " + tracker.isReady() + ", owns process " + owner.ownsProcess()
                + ", phase " + coordinator.phase());
    }

    static void route(String event, Decision decision, HandoverDispatch.Sink sink) {
        say(event + " -> " + decision);
        HandoverDispatch.route(decision, sink);
    }
}
