/*
 * Tests the jamming watch through a plugged RFPlayer. It covers the set-up lines, the TCP bridge
 * at portBase + 6, LEVEL reports that set the LED level and raise or end the alert and its SMS,
 * the SMS wizard, the threshold edge, dropped short reports, the no-data timeout and SMS errors.
 * SMS go to the HTTPS provider from `HttpsHost`, which is shared across tests, so each test uses
 * its own login and `sent` keeps only that login's messages. Reports are written into the USB
 * shadow by `report`, which then waits for the app to react. The plugged device is held in fields,
 * so the `@After` method pulls it out even when a test fails.
 */
package com.zaltenor.jamalert.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.widget.EditText;

import com.zaltenor.jamalert.core.CoreStandIn;
import com.zaltenor.jamalert.https.HttpsStandIn;
import com.zaltenor.jamalert.service.logging.ConnectionState;
import com.zaltenor.jamalert.service.logging.DeviceType;

import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The jamming watch through a plugged RFPlayer, the SMS alert and wizard (the menu in
 * JammingMenuTest).
 */
@RunWith(RobolectricTestRunner.class)
public class JammingWatchTest {

    /**
     * A report with five space-separated fields; the %d sets LEVEL.
     */
    static final String REPORT = "ZIA55JAMMING: MODE=1 LEVEL=%d NOISE=3 VERSION=127\r\n";

    private UsbDevice device;
    private UsbDeviceConnection usb;

    @Test
    public void rfPlayerIsBridgedAndItsReportsRaiseAndEndTheSmsAlert() throws Exception {
        HttpsStandIn provider = HttpsHost.get();
        provider.addAccount("watcher", "pw1");
        JamalertServiceMainActivity activity = AppHarness.launch();
        // The port base the app is configured with: the core uses base and base + 1, the RFPlayer
        // bridge base + 6.
        int base = Integer.getInteger("jamalert.portBase");
        // The SMS settings are committed before plugging, so the first alert already finds a
        // login, a password, a phone and a message.
        prefs(activity).edit().putString("sms_login", "watcher").putString("sms_password", "pw1")
                .putString("sms_phone1", "0611223344").putString("sms_message", "Jammed!").commit();
        plug(activity);
        StringBuffer sent = AppHarness.drain(usb);
        assertTrue(AppHarness.runUntil(3000, () -> sent.toString().contains("ZIA++TRACE -* +JAMMING\r\n")));
        // The receiver command is sent twice in a row, and the default threshold 7 goes out as
        // well.
        assertTrue(sent.toString().contains("ZIA++RECEIVER +*\r\nZIA++RECEIVER +*\r\n"));
        assertTrue(sent.toString().contains("ZIA++JAMMING  7\r\n"));

        // the RFPlayer's TCP port carries bytes both ways
        Socket bridge = new Socket("127.0.0.1", base + 6);
        // The bridge counts only once the RFPlayer dongle's state becomes CONNECTED.
        assertTrue(AppHarness.runUntil(3000, () -> activity.usbDevices.get(DeviceType.RFPLAYER).state == ConnectionState.CONNECTED));
        Thread.sleep(300);
        bridge.getOutputStream().write("ZIA++STATUS\r\n".getBytes(StandardCharsets.US_ASCII));
        // Bytes written to the TCP port reach the stick unchanged.
        assertTrue(AppHarness.runUntil(3000, () -> sent.toString().contains("ZIA++STATUS\r\n")));

        // Level 8 is at or above the default threshold 7, so it raises the alert. Images up to
        // level 8 are lit, level 9 stays grey, the logo turns red and one SMS goes out.
        report(usb, String.format(REPORT, 8), () -> activity.jamAlert);
        assertEquals(8, activity.ledLevel);
        assertEquals(R.drawable.small_transparent, AppHarness.drawable(activity, "imageLevel8"));
        assertEquals(R.drawable.small_transparent_grey, AppHarness.drawable(activity, "imageLevel9"));
        assertEquals(R.drawable.jamalert318_red, AppHarness.drawable(activity, "imageView0"));
        // The SMS carries the saved message plus the "  (Jam'Alert)" suffix.
        assertEquals("Jammed!  (Jam'Alert)", last(sent(provider, "watcher")).msg);
        bridge.setSoTimeout(3000);
        // The report from the stick is relayed byte for byte to the TCP client.
        byte[] relayed = bridge.getInputStream().readNBytes(String.format(REPORT, 8).length());
        assertEquals(String.format(REPORT, 8), new String(relayed, StandardCharsets.US_ASCII));

        // Level 2 is below 7 and ends the alert, which sends the end-of-alert SMS.
        report(usb, String.format(REPORT, 2), () -> !activity.jamAlert);
        assertEquals(R.drawable.small_transparent_grey, AppHarness.drawable(activity, "imageLevel3"));
        assertEquals("End of the jamming alert  (Jam'Alert)", last(sent(provider, "watcher")).msg);

        CoreStandIn core = new CoreStandIn(base, base + 1);
        core.connect();
        // Called directly; it clears `usb`, so the `@After` call then does nothing.
        unplug();
        String lost = "The dongle 'RFPLAYER' is disconnected";
        // Each dongle disconnection shows its toast twice.
        assertEquals(2, Collections.frequency(AppHarness.toasts(), lost));
        // `PERIODICCHECKING` clears the pending message and shows it in red in the text view, with
        // a line asking to plug the stick in again.
        core.send("PERIODICCHECKING");
        assertTrue(AppHarness.runUntil(3000, () -> JamalertServiceMainActivity.pendingMessage == null));
        assertEquals(lost + "\nPlug it in again", activity.textView.getText().toString());
        assertEquals(Color.RED, activity.textView.getCurrentTextColor());
        core.close();
        bridge.close();
    }

    @Test
    public void wizardSavesEachSettingThenSendsTheTestSms() throws Exception {
        HttpsStandIn provider = HttpsHost.get();
        provider.addAccount("wizard", "pw2");
        JamalertServiceMainActivity activity = AppHarness.launch();
        plug(activity);

        AppHarness.select(activity, R.id.menu_wizard);
        // Each step checks the dialog's title, types the answer and confirms. Skipping the second
        // phone leaves `sms_phone2` unset.
        answer("SMS provider login", "wizard", AlertDialog.BUTTON_POSITIVE);
        answer("SMS provider password", "pw2", AlertDialog.BUTTON_POSITIVE);
        answer("Your alert phone number", "0622334455", AlertDialog.BUTTON_POSITIVE);
        answer("Your second alert phone number", null, AlertDialog.BUTTON_NEGATIVE);
        // No text is typed, so the field keeps the default message the wizard fills in.
        assertEquals("Jamming detected!", answer("Your alert SMS message", null, AlertDialog.BUTTON_POSITIVE));
        answer("Sending a test SMS", null, AlertDialog.BUTTON_POSITIVE);

        SharedPreferences prefs = prefs(activity);
        assertEquals("wizard", prefs.getString("sms_login", null));
        assertEquals("pw2", prefs.getString("sms_password", null));
        assertEquals("0622334455", prefs.getString("sms_phone1", null));
        assertNull(prefs.getString("sms_phone2", null));
        assertEquals("Jamming detected!", prefs.getString("sms_message", null));
        // A successful test SMS stores a 32-character API key.
        assertEquals(32, prefs.getString("apikey", "").length());
        List<HttpsStandIn.Sms> sent = sent(provider, "wizard");
        assertEquals(1, sent.size());
        assertEquals("0622334455", sent.get(0).dest);
        assertEquals("GET", sent.get(0).method);
        assertEquals("TEST: Jamming detected!  (Jam'Alert)", sent.get(0).msg);
        // The toast shows the test message without the suffix that the SMS carries.
        assertTrue(AppHarness.toasts().contains("TEST: Jamming detected!"));

        AppHarness.select(activity, R.id.menu_test_sms);
        // The menu item sends a second test SMS with the saved settings.
        assertEquals(2, sent(provider, "wizard").size());
    }

    @Test
    public void thresholdEdgeShortReportsAndSilenceTimeout() throws Exception {
        JamalertServiceMainActivity activity = AppHarness.launch();
        int base = Integer.getInteger("jamalert.portBase");
        // the startup check waits 15 s for data, then greys the logo
        AppHarness.run(13500);
        assertFalse(activity.greyNoData);
        AppHarness.run(3000);
        assertTrue(activity.greyNoData);

        plug(activity);
        // Level 6 is below threshold 7: it is shown but raises no alert and tries no SMS.
        report(usb, String.format(REPORT, 6), () -> activity.ledLevel == 6);
        assertFalse(activity.greyNoData);
        assertFalse(activity.jamAlert);
        assertEquals(0, alertsTried());
        // Level 7 is enough for the alert, so the threshold is inclusive. With no SMS settings,
        // the attempt shows up only as toasts.
        report(usb, String.format(REPORT, 7), () -> activity.jamAlert);
        assertEquals(1, alertsTried());
        // A higher level during the alert tries no new SMS.
        report(usb, String.format(REPORT, 9), () -> activity.ledLevel == 9);
        // Falling to 6 ends the alert, which is the second attempt.
        report(usb, String.format(REPORT, 6), () -> !activity.jamAlert);
        assertEquals(2, alertsTried());
        // fewer than five values: the report is dropped
        report(usb, "ZIA55JAMMING: MODE=1 LEVEL=9\r\n", () -> false);
        assertEquals(6, activity.ledLevel);
        assertEquals(2, alertsTried());

        // silence greys the logo only after a new check is asked for (here by the core's ZIBASEREADY)
        AppHarness.run(20000);
        assertFalse(activity.greyNoData);
        CoreStandIn core = new CoreStandIn(base, base + 1);
        core.connect();
        core.send("ZIBASEREADY");
        // `ZIBASEREADY` starts a new countdown; 17000 later the logo is grey.
        assertTrue(AppHarness.runUntil(3000, () -> activity.pollCountdown > 0));
        AppHarness.run(17000);
        assertTrue(activity.greyNoData);
        core.close();
    }

    @Test
    public void missingRfPlayerOrSettingsProviderErrorsAndApiKeyReset() throws Exception {
        HttpsStandIn provider = HttpsHost.get();
        provider.addAccount("broke", "pw3", 0);
        // a new process has seen no RFPlayer yet (the flag outlives the apps of earlier tests)
        JamalertServiceMainActivity.rfPlayerReady = false;
        JamalertServiceMainActivity activity = AppHarness.launch();
        // With no RFPlayer seen, the test SMS is refused and its toast appears twice.
        AppHarness.select(activity, R.id.menu_test_sms);
        assertEquals(2, count("An RFPlayer is needed"));

        plug(activity);
        prefs(activity).edit().putString("sms_login", "broke").putString("sms_password", "bad")
                .putString("sms_message", "Help").commit();
        AppHarness.select(activity, R.id.menu_test_sms);
        // Login, password and message are set but phone 1 is not, and the toast names it.
        assertEquals(2, count("Some information is missing\n(phone 1?).\nOpen the SMS wizard from the menu"));

        prefs(activity).edit().putString("sms_phone1", "0633445566").putString("sms_phone2", "1234567").commit();
        AppHarness.select(activity, R.id.menu_test_sms);
        // A wrong password gets "bad identification", and no API key is stored.
        assertEquals(2, count("SMS provider: bad identification"));
        assertNull(activity.getPrefValue("apikey"));

        prefs(activity).edit().putString("sms_password", "pw3").commit();
        AppHarness.select(activity, R.id.menu_test_sms);
        // With valid credentials, each phone's error is reported separately, prefixed Tel1 or
        // Tel2, and no SMS is recorded.
        assertEquals(2, count("Tel1: SMS provider: not enough credit"));
        assertEquals(2, count("Tel2: SMS provider: invalid phone number"));
        assertTrue(sent(provider, "broke").isEmpty());

        // the wizard keeps the API key while the credentials stay, and drops it when one changes
        String key = activity.getPrefValue("apikey");
        AppHarness.select(activity, R.id.menu_wizard);
        // No text keeps the login, and the key stays. A new password drops the key.
        answer("SMS provider login", null, AlertDialog.BUTTON_POSITIVE);
        assertEquals(key, activity.getPrefValue("apikey"));
        answer("SMS provider password", "pw4", AlertDialog.BUTTON_POSITIVE);
        assertNull(activity.getPrefValue("apikey"));
        // Refusing the phone number closes the wizard with no further dialog.
        answer("Your alert phone number", null, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    // checks the showing dialog's title, types the text (if any), presses the button; returns the field's text
    private static String answer(String title, String text, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        // Null when the dialog has no input view, as for the "Sending a test SMS" step.
        EditText field = (EditText) shadowOf(dialog).getView();
        if (text != null) field.setText(text);
        dialog.getButton(button).performClick();
        AppHarness.run(100);
        // Reads the field after the click, so it returns the text the wizard kept, or null if
        // there is no field.
        return field == null ? null : field.getText().toString();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.zaltenor.jamalert.service.PrefsFile", Context.MODE_PRIVATE);
    }

    private static int count(String toast) {
        return Collections.frequency(AppHarness.toasts(), toast);
    }

    // each alert or end-of-alert SMS tried without settings shows the "lacks" toast twice
    private static int alertsTried() {
        // Each attempt shows the toast twice, so the count is halved; for example four toasts mean
        // two attempts.
        return (int) AppHarness.toasts().stream().filter(t -> t.startsWith("Some information is missing")).count() / 2;
    }

    private static List<HttpsStandIn.Sms> sent(HttpsStandIn provider, String login) {
        List<HttpsStandIn.Sms> sent = provider.sentSms();
        // Keeps only this login's SMS, since the provider serves every test in the run.
        sent.removeIf(sms -> !sms.login.equals(login));
        return sent;
    }

    private static HttpsStandIn.Sms last(List<HttpsStandIn.Sms> sent) {
        // Throws if the list is empty, which fails the test when no SMS was sent.
        return sent.get(sent.size() - 1);
    }

    private static void report(UsbDeviceConnection usb, String text, BooleanSupplier seen) throws Exception {
        shadowOf(usb).writeIncomingData(text.getBytes(StandardCharsets.US_ASCII));
        // The result of `runUntil` is ignored; callers assert the app's state afterwards.
        AppHarness.runUntil(5000, seen);
    }

    // plugs the RFPlayer in and keeps the connection the app opened on it
    private void plug(JamalertServiceMainActivity activity) throws Exception {
        device = AppHarness.rfPlayer();
        usb = AppHarness.plugRfPlayer(activity, device);
    }

    // the RFPlayer sends its last bytes and is pulled out: its IN pipe breaks once the feeding thread
    // ends; waits for the disconnection toasts, so no read loop or toast of this test outlives it
    @After
    public void unplug() throws Exception {
        if (usb == null) return;
        // `usb` is cleared before pulling the stick out, so a second call, from the test and then
        // from `@After`, finds null and returns, even if the first call throws.
        UsbDeviceConnection pulled = usb;
        usb = null;
        AppHarness.unplug(device, pulled);
    }
}
