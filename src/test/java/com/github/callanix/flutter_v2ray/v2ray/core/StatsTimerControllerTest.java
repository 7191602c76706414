/*
 * Job 13: the stats timer is created and cancelled on the poster, one at a time, and every
 * failure is counted instead of escaping.
 */
package com.github.callanix.flutter_v2ray.v2ray.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Drives StatsTimerController with a poster that only queues tasks, so each test decides when
 * posted work runs by calling runPosted. The failure logger records operation names. failureCount
 * shows that errors from posting, from the timer factory or from the logger stay inside the
 * controller. SingleSlot is tested directly with a disposer that always throws.
 */
public class StatsTimerControllerTest {

    private final List<Runnable> posted = new ArrayList<>();
    private final List<String> failures = new ArrayList<>();

    private static final class Timer implements StatsTimerController.Cancellable {
        boolean cancelled;

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Runs the queued tasks in posting order, then empties the queue so the next call starts
     * fresh.
     */
    private void runPosted() {
        for (Runnable task : posted) task.run();
        posted.clear();
    }

    @Test
    public void restartCancelsTheOldTimerAndStopTheCurrent() {
        StatsTimerController controller =
                new StatsTimerController(posted::add, (op, e) -> failures.add(op));
        Timer first = new Timer();
        Timer second = new Timer();

        // restart only posts work, so no timer exists until the posted task runs; that is why
        // hasActiveTimer is still false here.
        controller.restart(() -> first);
        assertFalse(controller.hasActiveTimer());
        runPosted();
        controller.restart(() -> second);
        runPosted();
        assertTrue(first.cancelled);
        assertFalse(second.cancelled);

        controller.stop();
        runPosted();
        assertTrue(second.cancelled);
        assertFalse(controller.hasActiveTimer());
        assertEquals(0, controller.failureCount());
    }

    @Test
    public void refusedPostAndThrowingWorkAreCounted() {
        // Both the poster and the logger throw, yet stop returns normally. The one refused post
        // counts once, so the throwing logger neither escapes nor adds a second count.
        StatsTimerController refusing = new StatsTimerController(
                task -> { throw new RejectedExecutionException(); },
                (op, e) -> { throw new IllegalStateException("logger"); });
        refusing.stop();
        assertEquals(1, refusing.failureCount());

        StatsTimerController controller =
                new StatsTimerController(posted::add, (op, e) -> failures.add(op));
        Timer kept = new Timer();
        controller.restart(() -> kept);
        // The factory throws inside the posted task, and the failure is logged under "restart".
        // The earlier timer is neither cancelled nor dropped, so an active timer remains.
        controller.restart(() -> { throw new IllegalStateException("no timer"); });
        runPosted();

        assertEquals(1, controller.failureCount());
        assertEquals(List.of("restart"), failures);
        assertFalse(kept.cancelled);
        assertTrue(controller.hasActiveTimer());
    }

    @Test
    public void disposerFailureStillEmptiesTheSlot() {
        // Every disposal throws, yet after clear and replace "b" the slot holds only "b": "a" is
        // not current, and forgetting "b" leaves the slot empty.
        SingleSlot<String> slot = new SingleSlot<>(r -> { throw new IllegalStateException(); });
        slot.replace("a");
        slot.clear();
        slot.replace("b");

        assertFalse(slot.forgetIfCurrent("a"));
        assertTrue(slot.forgetIfCurrent("b"));
        assertEquals(null, slot.get());
    }
}
