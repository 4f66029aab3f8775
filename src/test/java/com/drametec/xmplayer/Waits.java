package com.drametec.xmplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper, letting its clock move on as real time does, until a condition holds that
 * background threads bring about.
 */
public class Waits {
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 30 seconds of real time.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Moves the looper clock 20 ms, then sleeps so background threads get real time too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
