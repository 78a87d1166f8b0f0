package com.jalsania.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.Supplier;

/** Waits in real time for work on background threads, idling the paused main looper meanwhile. */
final class MainLooper {

    private MainLooper() {}

    /** Returns the first non-null value that {@code poll} gives, within ten seconds. */
    static <T> T await(Supplier<T> poll) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = poll.get();
            if (value != null) return value;
            Thread.sleep(20);
        }
        throw new AssertionError("nothing came within ten seconds");
    }
}
