/*
 * Lets a test wait in real time for work that finishes outside the main looper. It fails with an
 * AssertionError after timeoutMillis of wall-clock time.
 */
package ua.in.citybus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helper: runs the main looper until a condition holds, while network calls finish on their
 * own threads.
 */
public final class Loopers {
    private Loopers() {
    }

    public static void await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // Screens animate for ever (the vehicle markers): frames then wait for the clock.
        ShadowChoreographer.setPaused(true);
        long end = System.currentTimeMillis() + timeoutMillis;
        // Each round moves the looper clock 20 ms and then sleeps 20 ms, so both posted tasks and
        // other threads progress; a condition already true returns at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
