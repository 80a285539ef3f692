/*
 * Tests the action bar menu with an RFPlayer plugged in: the jamming threshold items, the
 * autostart toggle, the help page and the firmware upgrade, which is offered only after the stick
 * reports an older version. `AppHarness.drain` collects every byte the app writes to the stick, so
 * each menu action can be checked by what reaches it. The plugged device and its connection are
 * kept in fields so the `@After` method can pull the stick out even when the test fails midway.
 */
package com.zaltenor.jamalert.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.zaltenor.jamalert.service.logging.DeviceType;
import com.zaltenor.jamalert.service.ui.WebPage;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The action bar menu.
 */
@RunWith(RobolectricTestRunner.class)
public class JammingMenuTest {

    /**
     * Both stay null until `plug` runs, which `unplug` uses to tell that nothing was plugged.
     */
    private UsbDevice device;
    private UsbDeviceConnection usb;

    @Test
    public void thresholdAutostartHelpAndRfPlayerUpgradeMenus() throws Exception {
        JamalertServiceMainActivity activity = AppHarness.launch();
        // The same preferences file the app writes its settings to.
        SharedPreferences prefs = activity.getSharedPreferences("com.zaltenor.jamalert.service.PrefsFile", Context.MODE_PRIVATE);
        plug(activity);
        StringBuffer sent = AppHarness.drain(usb);
        // The set-up line only shows the stick is ready; later checks look for text added after
        // it.
        assertTrue(AppHarness.runUntil(5000, () -> sent.toString().contains("ZIA++TRACE -* +JAMMING")));

        // Choosing threshold 4 sets the static, saves it under "threshold", lights the cursor
        // images up to 4 (here 7 stays grey) and sends the command with two spaces before the
        // number.
        AppHarness.select(activity, R.id.jam_threshold_menu4);
        assertEquals(4, JamalertServiceMainActivity.jamThreshold);
        assertEquals(4, prefs.getInt("threshold", 0));
        assertEquals(R.drawable.cursor_jamalert, AppHarness.drawable(activity, "imageCursor4"));
        assertEquals(R.drawable.cursor_jamalert_grey, AppHarness.drawable(activity, "imageCursor7"));
        assertTrue(AppHarness.runUntil(3000, () -> sent.toString().contains("ZIA++JAMMING  4\r\n")));
        // A full second with nothing to wait for, so any repeat of the threshold command would
        // have arrived.
        AppHarness.runUntil(1000, () -> false);
        // The first and last positions are equal, so the command was sent only once.
        assertEquals(sent.indexOf("ZIA++JAMMING  4"), sent.lastIndexOf("ZIA++JAMMING  4"));

        // The item's title names the state that selecting it gives. Selecting "Autostart OFF"
        // turns autostart off, saves false and changes the title to "Autostart ON".
        assertEquals("Autostart OFF", activity.menuRef.findItem(R.id.multi_menu_auto_on).getTitle().toString());
        AppHarness.select(activity, R.id.multi_menu_auto_on);
        assertTrue(AppHarness.toasts().contains("Autostart is OFF"));
        assertFalse(prefs.getBoolean("auto", true));
        assertEquals("Autostart ON", activity.menuRef.findItem(R.id.multi_menu_auto_on).getTitle().toString());

        AppHarness.select(activity, R.id.menu_help);
        // Help opens the `WebPage` activity, whose title is checked after building it from the
        // same intent.
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebPage.class.getName(), help.getComponent().getClassName());
        assertEquals("Quick guide", Robolectric.buildActivity(WebPage.class, help).setup().get().getTitle().toString());

        // a report of an older firmware (V1.05) offers the upgrade to V1.27
        assertFalse(activity.menuRef.findItem(R.id.upgrade_rfplayer_menu).isVisible());
        // VERSION=105 is read as V1.05, which makes the upgrade item visible and names both
        // versions in its title.
        shadowOf(usb).writeIncomingData("ZIA55JAMMING: MODE=1 LEVEL=2 NOISE=1 VERSION=105\r\n".getBytes(StandardCharsets.US_ASCII));
        assertTrue(AppHarness.runUntil(3000, () -> activity.menuRef.findItem(R.id.upgrade_rfplayer_menu).isVisible()));
        assertEquals("Upgrade RFPlayer (V1.05->V1.27)", activity.menuRef.findItem(R.id.upgrade_rfplayer_menu).getTitle().toString());
        AppHarness.select(activity, R.id.upgrade_rfplayer_menu);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("RFPlayer upgrade", shadowOf(dialog).getTitle().toString());
        assertEquals("Keep the RFPlayer plugged in during the upgrade", shadowOf(dialog).getMessage().toString());
        // Confirming sends the whole firmware asset text to the stick; the wait checks that the
        // sent bytes end with it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String firmware = new String(activity.getAssets().open("rfplayerUpgrade/rfplayer_upgrade.txt").readAllBytes(),
                StandardCharsets.US_ASCII);
        assertTrue(AppHarness.runUntil(3000, () -> sent.toString().endsWith(firmware)));
        assertEquals("Flashing !", JamalertServiceMainActivity.statusText);
        // After 36000 of running, the upgrade flag is clear again.
        AppHarness.run(36000);
        assertTrue(AppHarness.toasts().contains("RFPlayer upgrade in progress"));
        assertFalse(JamalertServiceMainActivity.upgradeInProgress);
    }



    private void plug(JamalertServiceMainActivity activity) throws Exception {
        device = AppHarness.rfPlayer();
        usb = AppHarness.plugRfPlayer(activity, device);
    }

    // pulled out after its last bytes (see AppHarness.unplug)
    @After
    public void unplug() throws Exception {
        // Nothing was plugged in, so there is nothing to pull out.
        if (usb == null) return;
        AppHarness.unplug(device, usb);
    }
}
