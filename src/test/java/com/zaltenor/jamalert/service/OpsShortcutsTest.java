/*
 * Checks the shortcut list that the app builds from the user's shortcuts.txt. Each line has a
 * name, an icon and a mode with a number. Tapping a row opens that mode's dialog, whose buttons
 * send ONOFF or sev lines to the core; an execute line acts at once. The setup writes the file,
 * connects a CoreStandIn to read what the app sends, and starts ListShorcuts with finishOnClose.
 */
package com.zaltenor.jamalert.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltenor.jamalert.core.CoreStandIn;
import com.zaltenor.jamalert.service.support.PortConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OpsShortcutsTest {

    private CoreStandIn core;
    private ListView rows;

    @Before
    public void start() throws Exception {
        AppHarness.launch();
        int[] ports = PortConfig.load();
        core = new CoreStandIn(ports[0], ports[1]);
        core.connect();
        // the scripts write the shortcuts with the file bridge
        new File(JamalertServiceMainActivity.userFilesDir).mkdirs();
        // Three good lines and one without fields. The one without fields is skipped, which leaves
        // three rows.
        Files.write(new File(JamalertServiceMainActivity.userFilesDir, "shortcuts.txt").toPath(),
                ("Lamp;icons/lamp.png;shortcut:2\nbroken line\nAlarm;alarm.png;shortcut:3\n"
                + "Heater;heater.png;execute:2\n").getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListShorcuts.class).putExtra("finishOnClose", true);
        // The activity's content view is the list itself.
        rows = (ListView) shadowOf(Robolectric.buildActivity(ListShorcuts.class, intent).setup().get()).getContentView();
    }

    // taps the row and returns the dialog it opens
    private Dialog tap(int position) {
        // Builds the row view the adapter would show, so the click carries a real view for that
        // position.
        View row = rows.getAdapter().getView(position, null, rows);
        rows.performItemClick(row, position, position);
        // The dialog is shown through the main looper, so it has to run before the dialog can be
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static Button button(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    private String nextOnOff() throws InterruptedException {
        // Skips the other lines the app sends and returns the first switch or alert line. It gives
        // null after 5 s with nothing sent.
        for (String line = core.nextLine(5000); line != null; line = core.nextLine(5000)) {
            if (line.contains("ONOFF:") || line.contains("sev ")) return line;
        }
        return null;
    }

    @Test
    public void tappedShortcutOpensItsDialogWhoseButtonsSwitchTheDevice() throws Exception {
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("Lamp", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.item11)).getText().toString());
        Dialog dialog = tap(0);
        assertEquals("Lamp", ((TextView) dialog.findViewById(R.id.draw_text)).getText().toString());
        assertEquals("ON", button(dialog, R.id.l_button_dial).getText().toString());
        assertEquals("OFF", button(dialog, R.id.m_button_dial).getText().toString());
        // For a shortcut:2 row, the left button (ON) sends OP:1 and closes the dialog; the middle
        // one (OFF) sends OP:0.
        button(dialog, R.id.l_button_dial).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("JCMD:0:ONOFF:[Lamp] OP:1 VAR:0 DIMVAL:0 PROT:0 DURING:0 AFTER:0", nextOnOff());
        button(tap(0), R.id.m_button_dial).performClick();
        assertEquals("JCMD:0:ONOFF:[Lamp] OP:0 VAR:0 DIMVAL:0 PROT:0 DURING:0 AFTER:0", nextOnOff());
    }

    @Test
    public void shortcutModesPickTheirButtonsAndActions() throws Exception {
        // mode 2's third button switches on then off
        button(tap(0), R.id.third_button_dial).performClick();
        // Two lines from one tap: on first, then off.
        assertTrue(nextOnOff().contains("[Lamp] OP:1"));
        assertTrue(nextOnOff().contains("[Lamp] OP:0"));
        // mode 3's third button emulates the detection as the device's alert line
        Dialog dialog = tap(1);
        assertEquals("Operation emulation", button(dialog, R.id.third_button_dial).getText().toString());
        button(dialog, R.id.third_button_dial).performClick();
        // sev 0 carries the row's name in brackets.
        assertEquals("JCMD:0:SCRIPT:sev 0 [Alarm]", nextOnOff());
        // execute runs at once, without a dialog
        tap(2);
        assertTrue(nextOnOff().contains("[Heater] OP:1"));
        // close leaves the list too when asked to
        dialog = tap(0);
        dialog.findViewById(R.id.image_close).performClick();
        assertFalse(dialog.isShowing());
        // finishOnClose makes the close image end the list activity as well.
        assertTrue(((android.app.Activity) rows.getContext()).isFinishing());
    }
}
