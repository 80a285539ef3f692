/*
 * Runs the whole app for a set time as a manual harness: it asserts nothing and reports on
 * standard output under the prefixes app>, toast>, dialog>, rfplayer> and sms>. One loop of 100 ms
 * ticks advances the main looper and sleeps the same real time. Each tick prints the toasts and
 * dialogs new since the last tick and, when a feed file is given, attaches to the RFPlayer
 * connection once it exists and feeds it a line every ten ticks. The provider account is added
 * before launch and the SMS settings are saved just after it.
 */
package com.zaltenor.jamalert.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zaltenor.jamalert.https.HttpsStandIn;
import com.zaltenor.jamalert.service.support.PortConfig;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start of the program (README): launches the app under Robolectric with the launcher intent on
 * the ports of PortConfig, keeps its looper running in real time for -Djamalert.seconds, prints the
 * toasts and dialogs it shows and saves a screenshot (-Djamalert.screenshot). Options:
 * -Djamalert.sms=LOGIN:PASSWORD:PHONE starts the SMS provider stand-in and saves those SMS settings
 * as the wizard does; -Djamalert.rfplayer=FILE plugs the RFPlayer stand-in and feeds it the file's
 * lines, one a second.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        // The default of 30 seconds gives 300 ticks.
        long seconds = Long.getLong("jamalert.seconds", 30);
        String sms = System.getProperty("jamalert.sms");
        String feed = System.getProperty("jamalert.rfplayer");
        HttpsStandIn provider = null;
        if (sms != null) {
            // LOGIN:PASSWORD:PHONE splits into three parts; a colon inside a value would shift the
            // fields.
            String[] s = sms.split(":");
            provider = HttpsHost.get();
            provider.addAccount(s[0], s[1]);
        }
        System.out.println("app> starting");
        JamalertServiceMainActivity activity = AppHarness.launch(PortConfig.load()[0]);
        System.out.println("app> started; data port " + PortConfig.load()[0] + ", log port " + PortConfig.load()[1]);
        if (sms != null) {
            String[] s = sms.split(":");
            String[] keys = {"sms_login", "sms_password", "sms_phone1"};
            // Keys match the parts by index, so fewer than three parts throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < keys.length; i++) activity.saveString(keys[i], s[i]);
            activity.saveString("sms_message", activity.getString(R.string.your_alert_sms_msg_by_default));
        }
        // The whole feed is read before launch; null means no feed and no device plugged in.
        List<String> lines = feed == null ? null : Files.readAllLines(Paths.get(feed), StandardCharsets.UTF_8);
        UsbDevice rfPlayer = null;
        UsbDeviceConnection connection = null;
        if (lines != null) {
            rfPlayer = AppHarness.rfPlayer();
            AppHarness.plug(rfPlayer);
            System.out.println("app> RFPlayer plugged in");
        }
        int toasts = 0;
        int dialogs = 0;
        int fed = 0;
        for (long t = 0; t < seconds * 10; t++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            List<String> shown = AppHarness.toasts();
            // The counters keep their place across ticks, so each toast and dialog is printed once
            // while the lists only grow.
            for (; toasts < shown.size(); toasts++) System.out.println("toast> " + shown.get(toasts));
            List<Dialog> open = ShadowDialog.getShownDialogs();
            for (; dialogs < open.size(); dialogs++) System.out.println("dialog> " + describe(open.get(dialogs)));
            // The connection is polled each tick until AppHarness returns one; the assignment
            // inside the test makes drain start only once.
            if (lines != null && connection == null && (connection = AppHarness.connection(rfPlayer)) != null) {
                drain(((org.robolectric.shadows.ShadowUsbDeviceConnection) org.robolectric.shadow.api.Shadow.extract(connection)).getOutgoingDataStream());
            }
            if (connection != null && t % 10 == 0 && fed < lines.size()) {
                System.out.println("rfplayer< " + lines.get(fed));
                feedLine(connection, lines.get(fed++));
            }
        }
        if (provider != null) {
            for (HttpsStandIn.Sms sent : provider.sentSms()) System.out.println("sms> " + sent);
        }
        String file = System.getProperty("jamalert.screenshot", "target/screenshot.png");
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size; NATIVE graphics mode lets draw produce real
        // pixels, and PNG ignores the quality value.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("app> screenshot saved to " + file);
    }

    /**
     * Alert dialogs give title and message, other dialogs the draw_text view's text, or toString
     * when they have none.
     */
    private static String describe(Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            return shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage();
        }
        TextView text = dialog.findViewById(R.id.draw_text);
        return text == null ? dialog.toString() : text.getText().toString();
    }

    // the feeding thread stays alive for the run: Robolectric's USB pipe breaks when its writer ends
    private static void feedLine(final UsbDeviceConnection connection, final String line) {
        Thread feeder = new Thread() {
            @Override
            public void run() {
                ((org.robolectric.shadows.ShadowUsbDeviceConnection) org.robolectric.shadow.api.Shadow.extract(connection))
                        .writeIncomingData((line + "\r\n").getBytes(StandardCharsets.UTF_8));
                try {
                    // The endless sleep keeps the writer alive; the thread is a daemon, so it
                    // doesn't hold the JVM open at the end.
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {
                    return;
                }
            }
        };
        feeder.setDaemon(true);
        feeder.start();
    }

    // prints what the app writes to the RFPlayer
    private static void drain(final InputStream in) {
        Thread reader = new Thread() {
            @Override
            public void run() {
                java.io.BufferedReader lines = new java.io.BufferedReader(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
                try {
                    // Blank lines are skipped; the end of the stream stops the reader silently,
                    // while an IOException prints closed.
                    for (String line; (line = lines.readLine()) != null; ) {
                        if (line.trim().length() > 0) System.out.println("rfplayer> " + line.trim());
                    }
                } catch (java.io.IOException e) {
                    System.out.println("rfplayer> closed");
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }
}
