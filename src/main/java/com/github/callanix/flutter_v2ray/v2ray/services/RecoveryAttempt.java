/*
 * Decides how a recovery chain ended, separating real failures from chains cut short by a
 * handover, a user stop or device sleep. The elapsed and uptime readings taken at the chain's
 * start are fixed at construction. finish compares later readings against them through sleptMs,
 * where sleep is the part of elapsed time that uptime did not count.
 */
package com.github.callanix.flutter_v2ray.v2ray.services;

/**
 * Учёт одной recovery-цепочки: сколько девайс проспал с момента её старта.
 *
 * Сон считается в {@link #sleptMs}: прирост elapsed-времени сверх прироста uptime
 * (uptime во время сна не идёт). Все таймстемпы передаются явно, поэтому логику можно
 * проверять на синтетических последовательностях.
 */
public final class RecoveryAttempt {

    /** Порог сна по умолчанию. */
    public static final long DEFAULT_SLEEP_TOLERANCE_MS = 2_000L;

    /**
     * Baselines for sleptMs. Both clocks should be read at the same moment, because any skew
     * between them is counted as sleep.
     */
    private final long startElapsedMs;
    private final long startUptimeMs;
    private final long sleepToleranceMs;

    public RecoveryAttempt(
            long startElapsedMs, long startUptimeMs, long sleepToleranceMs) {
        this.startElapsedMs = startElapsedMs;
        this.startUptimeMs = startUptimeMs;
        this.sleepToleranceMs = sleepToleranceMs;
    }

    /**
     * Суммарное время сна с начала цепочки: прирост elapsed-времени минус прирост uptime,
     * не меньше нуля.
     */
    public long sleptMs(long elapsedMs, long uptimeMs) {
        // Example: if elapsed grew by 10_000 and uptime by 7_000, then 3_000 ms were slept. A
        // negative result from clock skew is clamped to zero.
        long spannedMs = elapsedMs - startElapsedMs;
        long awakeMs = uptimeMs - startUptimeMs;
        return Math.max(0L, spannedMs - awakeMs);
    }

    /**
     * Терминальный исход цепочки: SUCCESS при успехе; INTERRUPTED при handover или остановке
     * пользователем; иначе INTERRUPTED, если девайс проспал дольше порога, и FAILED в
     * остальных случаях.
     */
    public NetworkHandoverCoordinator.Outcome finish(
            boolean pendingRestoredOk,
            boolean userStopped,
            boolean handoverInProgress,
            long elapsedMs,
            long uptimeMs) {
        // The checks run in priority order, so a restored tunnel counts as SUCCESS even if a stop
        // or handover also happened.
        if (pendingRestoredOk) {
            return NetworkHandoverCoordinator.Outcome.SUCCESS;
        }
        if (handoverInProgress || userStopped) {
            return NetworkHandoverCoordinator.Outcome.INTERRUPTED;
        }
        // The comparison is strictly greater than the tolerance, so with the default 2_000 exactly
        // 2_000 ms of sleep still ends as FAILED.
        if (sleptMs(elapsedMs, uptimeMs) > sleepToleranceMs) {
            return NetworkHandoverCoordinator.Outcome.INTERRUPTED;
        }
        return NetworkHandoverCoordinator.Outcome.FAILED;
    }
}
