/*
 * Checks how the app ends and comes back, driving it under Robolectric with System.exit blocked by
 * a security manager that records each exit status. It covers four paths: a crash on any thread, a
 * RESTART line from the core, the Back key's shut-down dialog, and a crash or restart within a
 * minute of the last crash. Each test launches the app in start before NoExit is installed, and
 * stop removes it. The tests then read the toasts, the AlarmManager shadow's scheduled alarms and
 * the recorded statuses.
 */
package com.zaltenor.jamalert.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;

import com.zaltenor.jamalert.core.CoreStandIn;
import com.zaltenor.jamalert.service.support.PortConfig;

import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OpsCrashRestartTest {

    // stops System.exit (the app's exit and relaunch end with it) and records its status
    private static final class NoExit extends SecurityManager {
        /**
         * Thread-safe list because checkExit runs on whatever thread calls System.exit, the
         * crashing thread or the looper, while the test thread reads it. Statuses appear in call
         * order, so "[0, 2]" means the crash exit came first.
         */
        final List<Integer> exits = new CopyOnWriteArrayList<Integer>();
        /**
         * Empty permission checks let every other operation through, so installing this manager
         * blocks nothing but exit.
         */
        @Override public void checkPermission(Permission perm) { }
        @Override public void checkPermission(Permission perm, Object context) { }
        @Override public void checkExit(int status) {
            exits.add(status);
            // Throwing is what stops the exit: the caller's code ends at its System.exit call
            // instead of the JVM ending.
            throw new SecurityException("exit " + status);
        }
    }

    private final NoExit noExit = new NoExit();
    private JamalertServiceMainActivity activity;

    @Before
    public void start() {
        activity = AppHarness.launch();
        // Installed only after launch, so start-up runs without it; stop sets it back to null.
        System.setSecurityManager(noExit);
    }

    @After
    public void stop() {
        System.setSecurityManager(null);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Messages sent on the returned connection reach the app as lines from its core.
     */
    private static CoreStandIn core() throws Exception {
        int[] ports = PortConfig.load();
        CoreStandIn core = new CoreStandIn(ports[0], ports[1]);
        core.connect();
        return core;
    }

    // an uncaught exception on one of the app's threads
    private static void crash() throws InterruptedException {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("crash");
            }
        });
        thread.start();
        // The default handler runs on the crashing thread before that thread ends, so once join
        // returns, the handler's toasts, alarm and exit call are done. The 20 s bound keeps a
        // handler that never returns from hanging the test.
        thread.join(20000);
    }

    // runs the looper past the 8 s of the restart runnable, whose System.exit stops it
    private void runUntilExit(long millis) {
        // Passes only when an exit happens within millis: NoExit's SecurityException ends
        // AppHarness.run, while a normal return reaches fail.
        try {
            AppHarness.run(millis);
            fail("no exit");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void crashShowsRestartMessagesAndSetsRelaunchAlarm() throws Exception {
        // After launch, the default handler is a CrashHandler holding the Application.
        CrashHandler handler = (CrashHandler) Thread.getDefaultUncaughtExceptionHandler();
        assertSame(RuntimeEnvironment.getApplication(), handler.app);
        long before = System.currentTimeMillis();
        crash();
        assertTrue(AppHarness.toasts().contains("Jam'Alert restarts (Java code)"));
        assertTrue(AppHarness.toasts().contains("Please wait"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertSame(JamalertServiceMainActivity.relaunchIntent, alarm.operation);
        assertEquals(AlarmManager.RTC, alarm.type);
        // The relaunch is set for at least 12 s after the crash.
        assertTrue(alarm.triggerAtTime >= before + 12000);
        assertEquals("[0]", noExit.exits.toString());
    }

    @Test
    public void restartFromCoreShowsMessagesAndRelaunches() throws Exception {
        core().send("RESTART:5");
        assertTrue(AppHarness.runUntil(5000, () -> AppHarness.toasts().contains("Jam'Alert will be back in a few seconds(JNI:5).")));
        assertTrue(activity.restartRequested);
        // Six seconds is short of the 8 s restart delay, so nothing has exited yet; the next 3 s
        // carry the looper past it, to exit status 2.
        AppHarness.run(6000);
        assertTrue(noExit.exits.isEmpty());
        runUntilExit(3000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(JamalertServiceMainActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals("[2]", noExit.exits.toString());
    }

    @Test
    public void backOpensExitDialogWhoseNoCancelsAndWhoseTimeoutExits() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Shut down Jam'Alert?", shadowOf(dialog).getTitle().toString());
        // Answering No must also drop the 30 s timeout: the 31 s that follow pass without an exit.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHarness.run(31000);
        assertTrue(noExit.exits.isEmpty());
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With the second dialog left open, nothing happens by 29.9 s, and exit 0 comes within the
        // next 0.3 s. The timeout is about 30 s from the Back press.
        AppHarness.run(29900);
        assertTrue(noExit.exits.isEmpty());
        runUntilExit(300);
        assertTrue(activity.isFinishing());
        assertEquals("[0]", noExit.exits.toString());
    }

    @Test
    public void noRelaunchAfterCrashOrRestartWithinAMinuteOfTheLastCrash() throws Exception {
        CoreStandIn core = core();
        // A last crash 50 s ago falls within the minute, which turns both the crash and the
        // restart below into a plain exit.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.zaltenor.jamalert.service.PrefsFile", Context.MODE_PRIVATE)
                .edit().putLong("lastcrash", System.currentTimeMillis() - 50000).commit();
        crash();
        // The "(2)" message replaces "Please wait", and no relaunch alarm is set.
        assertTrue(AppHarness.toasts().contains("Jam'Alert will be back in a few seconds(2)"));
        assertFalse(AppHarness.toasts().contains("Please wait"));
        core.send("RESTART:7");
        assertTrue(AppHarness.runUntil(5000, () -> AppHarness.toasts().contains("Jam'Alert will be back in a few seconds(JNI:7).")));
        // The restart is still announced, but restartRequested stays false.
        assertFalse(activity.restartRequested);
        runUntilExit(8100);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // Status 0 from the crash handler, then 2 from the restart after 8 s, with no alarm
        // scheduled for either.
        assertEquals("[0, 2]", noExit.exits.toString());
    }
}
