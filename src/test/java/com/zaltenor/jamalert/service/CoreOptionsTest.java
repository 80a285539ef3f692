package com.zaltenor.jamalert.service;

import static com.zaltenor.jamalert.service.AppHarness.toasts;
import static com.zaltenor.jamalert.service.CoreLinkTest.await;
import static com.zaltenor.jamalert.service.CoreLinkTest.ink;
import static com.zaltenor.jamalert.service.CoreLinkTest.spoken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;

import com.zaltenor.jamalert.core.CoreStandIn;
import com.zaltenor.jamalert.service.ui.WebPage;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreOptionsTest {

    private JamalertServiceMainActivity a;
    private CoreStandIn core;

    // a key of the remote control; the app takes the next one 500 ms later
    private void key(int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        // 600 ms is past the 500 ms pause, so the next key is taken.
        AppHarness.run(600);
    }

    // a TV remote (no options menu was created) and a ready core
    private void remote() throws Exception {
        a = AppHarness.launch();
        core = CoreLinkTest.connect();
        CoreLinkTest.ttsReady(a);
        CoreLinkTest.send(core, "ZIBASEREADY");
        a.remoteOptionsAccess = false;
    }

    private String started() {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName() + JamalertServiceMainActivity.licenceMode;
    }

    @Test
    public void eachOptionIsDrawnSpokenAndRuns() throws Exception {
        // The loop below drops the activities started during launch, so started() sees only the
        // option's own activity.
        remote();
        while (shadowOf(a).getNextStartedActivity() != null) ;
        Set<String> spoken = new HashSet<String>();
        // Thirteen options, each one right key further on from the closed state.
        for (int i = 1; i <= 13; i++) {
            key(KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(i, a.menuOption);
            // title, command and comment lines
            assertTrue(ink(0, 125, 320, 165) > 0 && ink(0, 225, 320, 265) > 0 && ink(0, 345, 320, 385) > 0);
            // Each option speaks a different text; the set size checks this after the loop.
            spoken.add(spoken(a));
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            switch (i) {
                case 1: assertEquals(WebPage.class.getName() + false, started()); break;
                case 2: assertEquals("push0", await(core, "push")); break;
                case 3: assertFalse(a.autostart); break;
                case 4: assertTrue(toasts().contains(a.getString(R.string.ble_available_next_release))); break;
                case 5: assertEquals(a.getString(R.string.set_remove_central_panel_comment), spoken(a)); break;
                case 6: assertEquals(0, JamalertServiceMainActivity.rtDashboard); break;
                case 7: assertEquals(1, JamalertServiceMainActivity.designSkin); break;
                case 8: assertTrue(toasts().contains(a.getString(R.string.window_html5))); break;
                case 9: assertTrue(a.getSharedPreferences("com.zaltenor.jamalert.service.PrefsFile", 0).getBoolean("networkless", false)); break;
                case 10: assertEquals(WebPage.class.getName() + true, started()); break;
                case 11: assertEquals("ZUPGRADE:0", await(core, "ZUPGRADE")); break;
                case 12: break; // no Z-Wave files here; the e-mail export has its own test
                // Option 13 opens a dialog.
                default: assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            }
        }
        assertEquals(13, spoken.size());
    }

    private void log(String line) throws Exception {
        core.sendLog(line);
        // The log comes over its own socket, so its reader needs real time before the looper runs.
        Thread.sleep(150);
        AppHarness.run(100);
    }

    private static String text(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static AlertDialog click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppHarness.run(100);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void logOptionListsTheLogNewestFirst() throws Exception {
        remote();
        log("first");
        log("second");
        // left of the closed options is the last one, the log
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Each entry starts with the time in parentheses and a space, 11 characters such as
        // "(12:34:56) ".
        String stamp = "\\(..:..:..\\) ";
        assertTrue(text(ShadowAlertDialog.getLatestAlertDialog()).matches("(?s)" + stamp + "second\\s+" + stamp + "first\\s*"));
        log("third");
        // The positive button lists the log again, newest first, so "third" now leads.
        assertTrue(text(click(AlertDialog.BUTTON_POSITIVE)).startsWith("third", 11));
        // The neutral button keeps the dialog updated as log lines arrive.
        AlertDialog realtime = click(AlertDialog.BUTTON_NEUTRAL);
        log("fourth");
        assertTrue(text(realtime).startsWith("fourth", 11));
        // The negative button ends the updates, so later lines no longer reach the dialog.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(a.logRequested);
        log("fifth");
        assertTrue(text(realtime).startsWith("fourth", 11));
    }

    @Test
    public void remoteKeysWaitForTheCoreAndForEachOther() throws Exception {
        // The flag is static and would otherwise carry over from an earlier test.
        JamalertServiceMainActivity.zibaseReady = false; // as in a new process
        // the skin chosen in an earlier run comes back
        RuntimeEnvironment.getApplication().getSharedPreferences("com.zaltenor.jamalert.service.PrefsFile", 0).edit().putInt("design", 3).commit();
        // The stored skin is read at launch.
        a = AppHarness.launch();
        assertEquals(3, JamalertServiceMainActivity.designSkin);
        core = CoreLinkTest.connect();
        a.remoteOptionsAccess = false;
        // a key before the last one's 500 ms is dropped; ten right keys open the options before the core is ready
        for (int i = 1; i <= 10; i++) {
            // This key is taken. The one key() sends right after it falls within the 500 ms and is
            // dropped.
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            key(KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(i < 10 ? 0 : 1, a.menuOption);
        }
        String notReady = a.getString(R.string.zibase_not_yet_ready_for_options);
        // One toast for each of the nine taken keys before the tenth opens the options.
        assertEquals(9, toasts().stream().filter(notReady::equals).count());
        // while the options show, the core's lines are dropped, but for toasts
        core.send("WRITETEXT:9:X ; 20 ; 5 ; 5 ; RED ; 0\nMAKETOAST:0:still here");
        // The text line of the same chunk was dropped, while the toast still showed.
        assertTrue(AppHarness.runUntil(3000, () -> toasts().contains("still here")));
        assertEquals(null, a.textBySlot.get(9));
        // up closes them and clears their lines
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0, a.menuOption);
        assertEquals(0, ink(0, 125, 320, 385));
        // outside them, down hides the central panel from the next layout on
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // The panel stays hidden through RESETSCREEN, the layout that follows.
        CoreLinkTest.send(core, "RESETSCREEN");
        assertEquals(View.INVISIBLE, a.findViewById(R.id.imageView0).getVisibility());
        // once an options menu was created, keys only show the action bar
        a.remoteOptionsAccess = true;
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // The options stay closed.
        assertEquals(0, a.menuOption);
    }
}
