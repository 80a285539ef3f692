package com.zaltenor.jamalert.service;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Host setting: SystemClock.sleep blocks the calling thread as on a device, instead of moving
 * Robolectric's clock forward, so the app's polling threads do not race the looper's clock.
 */
@Implements(SystemClock.class)
public class RealSleepSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            // Blocks for real time, so Robolectric's paused clock does not move during the sleep.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set, so the sleeping thread's loop can still see it and
            // stop.
            Thread.currentThread().interrupt();
        }
    }
}
