/*
 * Maps each NetworkHandoverCoordinator decision to zero, one or two calls on a Sink that the
 * service supplies. The coordinator decides and this switch acts, so tests can check the mapping
 * with a fake Sink. No state is kept, and the order of calls within a case is fixed.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

/**
 * Translates a {@link NetworkHandoverCoordinator.Decision} into the concrete side effects the service performs, and nothing else.
 *
 * Every Decision value is mapped to its effect in this one place.
 */
public final class HandoverDispatch {

    /** The reason handed to {@link Sink#stopCompletely} when the handover gives up. */
    public static final String GIVE_UP_REASON = "handover_give_up";

    /** The single place a Decision becomes a call. */
    public static void route(NetworkHandoverCoordinator.Decision decision, Sink sink) {
        // Switching on a null enum throws NullPointerException before any case runs, so the caller
        // must pass a real Decision.
        switch (decision) {
            case RECOVER:
                sink.startRecovery();
                return;
            case COALESCED:
                // A coalesced target is re-evaluated when the running recovery finishes.
                return;
            case GIVE_UP:
                sink.stopCompletely(GIVE_UP_REASON);
                return;
            case ADOPTED:
                sink.bindCurrent();
                return;
            // RETRY_LATER and DEFER both schedule a tick so that onTick can re-evaluate at
            // deferUntilMs. WAIT_FOR_NETWORK schedules none, because the next step comes from a
            // network report, not from time.
            case RETRY_LATER:
                sink.reportReconnecting();
                sink.scheduleTick();
                return;
            case DEFER:
                sink.scheduleTick();
                return;
            case WAIT_FOR_NETWORK:
                sink.reportReconnecting();
                return;
            case IGNORE:
                return;
            // With every current Decision value handled above, this branch only covers values
            // added later, and it does nothing.
            default:
                return;
        }
    }

    public interface Sink {
        void startRecovery();

        /** Reports that the VPN is reconnecting. */
        void reportReconnecting();
        void scheduleTick();
        void stopCompletely(String reason);
        /** Invoked on ADOPTED only. */
        void bindCurrent();
    }

    private HandoverDispatch() {}
}
