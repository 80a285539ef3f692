/*
 * Checks the JavaScript bridges that a page loaded in the app's WebView can call: android, device
 * and file. Most calls return 1 or 0 for done or refused, and pass their work to the core as a
 * JCMD:0:SCRIPT or ONOFF line, which the tests read from a CoreStandIn. Other calls act in the app
 * directly, such as text-to-speech, the RS232 dongle and files under userFilesDir. Each test first
 * runs bridge, which launches the app, has the core open an inline page and returns the named
 * interface object.
 */
package com.zaltenor.jamalert.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import com.zaltenor.jamalert.core.CoreStandIn;
import com.zaltenor.jamalert.service.logging.DeviceType;
import com.zaltenor.jamalert.service.logging.UsbDongle;
import com.zaltenor.jamalert.service.support.PortConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class ScriptBridgeTest {

    private JamalertServiceMainActivity activity;
    private CoreStandIn core;

    // launches the app, connects the core and loads an inline page; returns its bridge of that name
    private Object bridge(String name) throws Exception {
        activity = AppHarness.launch();
        int[] ports = PortConfig.load();
        core = new CoreStandIn(ports[0], ports[1]);
        core.connect();
        // The inline page makes the app create its WebView and register the interfaces; the app's
        // WEBVIEWReqTaken:0 line confirms it took the request.
        core.send("WEBVIEW:0:0:8:0:0:0:S:T:<p>page</p>");
        line("WEBVIEWReqTaken:0");
        // Gives the looper 200 ms to show the page before the view is read.
        AppHarness.run(200);
        WebView view = activity.findViewById(R.id.webView);
        return shadowOf(view).getJavascriptInterface(name);
    }

    // the next line the app sends to the core that holds the text
    private String line(String text) throws Exception {
        // Lines without the text are read and dropped, so later calls must look for lines sent
        // after this one. A 5 s silence fails the test.
        for (String l; (l = core.nextLine(5000)) != null; ) {
            if (l.contains(text)) return l;
        }
        throw new AssertionError("no line with " + text);
    }

    @Test
    public void androidBridgeWritesAndSpeaksThroughTheCore() throws Exception {
        WebAppInterfaceCommands android = (WebAppInterfaceCommands) bridge("android");
        // Android answers the engine check the app starts, then the engine reports it is ready
        ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        shadowOf(activity).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // Arguments are slot, text, x, y and size; the colour defaults to WHITE.
        assertEquals(1, android.writeText(5, "Hello", 10, 20, 12));
        assertEquals("JCMD:0:SCRIPT:droidprint 5 10 20 12 WHITE [Hello]", line("droidprint"));
        android.speaks("Bon: [jour]");
        // "Bon: [jour]" is sent and spoken as "Bon  jour ", without the colon and brackets.
        assertEquals("JCMD:0:SCRIPT:droidtts [Bon  jour ]", line("droidtts"));
        assertTrue(AppHarness.runUntil(5000, () -> activity.textBySlot.get(5) != null
                && "Bon  jour ".equals(shadowOf(activity.tts).getLastSpokenText())));
        assertEquals(1, android.clearWriteText(5, ""));
        // Clearing slot 5 empties the app's text slot, as the core's reply comes through.
        assertTrue(AppHarness.runUntil(5000, () -> activity.textBySlot.get(5) == null));
    }

    @Test
    public void androidBridgeKeepsItsRanges() throws Exception {
        WebAppInterfaceCommands android = (WebAppInterfaceCommands) bridge("android");
        // variable slots 0..99
        android.varInt(99, 7);
        // Out-of-range slots are ignored on write and read back as 0 or "".
        android.varInt(100, 8);
        android.varStr(-1, "x");
        assertEquals(7, android.varInt(99));
        assertEquals(0, android.varInt(100));
        assertEquals("", android.varStr(-1));
        // text slots 0..100; y and size not negative; "%" marks x, y, size (and the 4th value of a picture)
        assertEquals(0, android.clearWriteText(101, ""));
        // A negative y refuses the call, and nothing is sent.
        assertEquals(0, android.writeText(6, "t", 5, -1, 12));
        assertEquals(0, android.drawPict("p", 1, -2, 3, 4));
        assertEquals(1, android.clearWriteText(100, "RED", 3));
        assertEquals("JCMD:0:SCRIPT:droidcmd dly3 [CLEARITEM:100 color RED]", line("CLEARITEM"));
        // "%-%" marks x and size, so -5 and 12 go out with %; a marked x may be negative.
        assertEquals(1, android.writeText(6, "t", -5, 20, 12, "%-%", "RED", "center"));
        assertEquals("JCMD:0:SCRIPT:droidprint 6 -5% 20 12% center RED [t]", line("droidprint"));
        // The four characters mark the second and fourth numbers: 2% and 4%.
        assertEquals(1, android.drawPict("p", 1, 2, 3, 4, "-%-%"));
        assertEquals("JCMD:0:SCRIPT:droidcmd [DRAWPICT:p 1 2% 3 4%]", line("DRAWPICT"));
        assertEquals(1, android.clearApkPict("My-App", 1, 2, 3, 4, "", "RED", 2));
        // The app name is lower-cased with - turned into _, and the delay 2 becomes dly2.
        assertEquals("JCMD:0:SCRIPT:droidcmd  dly2 [CLEARAPK:my_app 1 2 3 4 RED]", line("CLEARAPK"));
        // questions: yes/no like askQuestion, a line with type 1, nothing without a text
        assertEquals(1, android.askBinaryQuestion("Sure?", "yes no"));
        assertEquals("JCMD:0:SCRIPT:droidcmd [ASKJS:0:Sure?:yes no]", line("ASKJS"));
        assertEquals(1, android.askForLine("Name: [x]", "-"));
        // Type 1 asks for a line; the colon becomes a space and the brackets become braces.
        assertEquals("JCMD:0:SCRIPT:droidcmd [ASKJS:1:Name  {x}:-]", line("ASKJS"));
        assertEquals(0, android.askQuestion(null, "yes"));
        // the face scanner gets the script's file name and callback
        assertEquals(1, android.launchFaceScanner("front", "me.jpg", "onFace"));
        assertTrue(line("OPENSCANNER").endsWith("[OPENSCANNER:front:me.jpg:onFace]"));
        // phonetic keys
        assertEquals(1, android.phoneticCompare("Smith", "Smyth"));
        assertEquals(0, android.phoneticCompare("Smith", "Jones"));
        assertEquals(0, android.phoneticCompare(null, "Jones"));
        android.trace("step 1");
        assertEquals("TRACE JS - step 1", line("TRACE JS"));
    }

    @Test
    public void deviceBridgeSwitchesAlertsAndFeedsTheRs232Dongle() throws Exception {
        WebAppInterfaceDevice device = (WebAppInterfaceDevice) bridge("device");
        device.on("lamp");
        assertEquals("JCMD:0:ONOFF:[lamp] OP:1 VAR:0 DIMVAL:0 PROT:0 DURING:0 AFTER:0", line("ONOFF"));
        device.off("lamp");
        assertEquals("JCMD:0:ONOFF:[lamp] OP:0 VAR:0 DIMVAL:0 PROT:0 DURING:0 AFTER:0", line("ONOFF"));
        device.dim("lamp", 40);
        assertEquals("JCMD:0:ONOFF:[lamp] OP:2 VAR:0 DIMVAL:40 PROT:0 DURING:0 AFTER:0", line("ONOFF"));
        device.fullSet("[a]", 1, 2, 3, 4, 5, 6);
        // Brackets in the name become braces, and the six numbers fill OP, VAR, DIMVAL, PROT,
        // DURING and AFTER in order.
        assertEquals("JCMD:0:ONOFF:[{a}] OP:1 VAR:2 DIMVAL:3 PROT:4 DURING:5 AFTER:6", line("ONOFF"));
        assertEquals(1, device.FullAlertById("12", 2));
        assertEquals("JCMD:0:SCRIPT:sev 2 12", line("sev"));
        // Returns 0 because this core has no id for the label.
        assertEquals(0, device.setAlert("door")); // a label resolves to no id here
        device.changeRs232SerialRecParams(9600, 7, 1);
        assertEquals("RS232RECEIVERPARAMS:9600 7 1", line("RS232RECEIVERPARAMS"));

        // Returns 0 while no RS232 dongle is connected.
        assertEquals(0, device.sendData64ToRs232Serial("aGVsbG8="));
        device.presetRs232SerialBaudrate(9600, 7, 2, 1);
        // The preset is stored as comma-separated numbers and is used when a dongle connects.
        assertEquals("9600,7,2,1", activity.getSharedPreferences("com.zaltenor.jamalert.service.PrefsFile",
                Context.MODE_PRIVATE).getString("RS232SERIAL", null));
        UsbDevice serial = AppHarness.device("/dev/bus/usb/001/005", 1027, 24577, "ACME", "USB SERIAL");
        AppHarness.plug(serial);
        UsbDongle dongle = activity.usbDevices.get(DeviceType.RS232SERIAL);
        assertTrue(AppHarness.runUntil(10000, () -> dongle.connected));
        // The dongle opens at the preset rate, not the one set by changeRs232SerialRecParams.
        assertEquals(9600, dongle.baudRate);
        assertEquals(1, device.sendData64ToRs232Serial("aGVsbG8="));
        InputStream in = shadowOf(AppHarness.connection(serial)).getOutgoingDataStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (in.available() > 0) out.write(in.read());
        assertTrue(out.toString(), out.toString().contains("hello"));
    }

    @Test
    public void fileBridgeWritesReadsAndListsUnderTheUserFiles() throws Exception {
        WebAppFileInterface file = (WebAppFileInterface) bridge("file");
        File root = new File(JamalertServiceMainActivity.userFilesDir);
        // The folder must not exist yet, so every file seen here was made by this test.
        assertTrue(root.mkdirs());
        assertEquals(1, file.mkdir("logs"));
        assertEquals(1, file.writeLine("logs/a.txt", "one"));
        assertEquals(1, file.appendLine("logs/a.txt", "two"));
        // Line numbers start at 0.
        assertEquals("two", file.readLine("logs/a.txt", 1));
        assertEquals(1, file.exists("logs/a.txt"));
        // Ten bytes for six letters: the two lines end with four bytes in all.
        assertEquals(10, file.length("logs/a.txt"));
        // lastModified is given in seconds.
        assertEquals(new File(root, "logs/a.txt").lastModified() / 1000, file.lastModified("logs/a.txt"));
        // Entries are named relative to the zipped folder.
        assertEquals(1, WebAppFileInterface.zipDir("logs", "logs.zip"));
        try (ZipFile zip = new ZipFile(new File(root, "logs.zip"))) {
            assertTrue(zip.getEntry("a.txt") != null);
        }
        assertEquals(1, file.delete("logs/a.txt"));
        assertEquals(0, file.exists("logs/a.txt"));
    }

    @Test
    public void fileBridgeStaysInItsFolderAndReportsWhatFails() throws Exception {
        WebAppFileInterface file = (WebAppFileInterface) bridge("file");
        File root = new File(JamalertServiceMainActivity.userFilesDir);
        root.mkdirs();
        // ".." never leaves the folder
        assertEquals(1, file.writeLine("../../out.txt", "x"));
        assertTrue(new File(root, "out.txt").isFile());
        // reading past the end or a missing file gives null and an error line
        assertNull(file.readLine("out.txt", 1));
        // out.txt has one line, so index 1 is past its end.
        assertTrue(line("ERROR : Read error of line number (Could be Total Lines+1) =2 (requested=1)").endsWith("out.txt"));
        assertNull(file.readLine("none.txt", 0));
        assertTrue(line("ERROR : Read error of line number =0").endsWith("none.txt"));
        // writeLine does not create missing folders.
        assertEquals(0, file.writeLine("no/dir.txt", "x"));
        line("ERROR : Write error to File=");
        assertEquals(0, file.rollUp("none.txt", 1, 0));
        assertEquals(0, file.rollUpDir("none", 1, 0));
        // rollUp keeps the last lines once the file is over the size; rollUpDir deletes the files
        // older than the days, the newest ones excepted
        for (int i = 1; i <= 3; i++) file.appendLine("out.txt", "line " + i);
        // Returns 1 but keeps the file when it is below the 1000-byte limit.
        assertEquals(1, file.rollUp("out.txt", 2, 1000));
        assertEquals("x", file.readLine("out.txt", 0));
        assertEquals(1, file.rollUp("out.txt", 2, 5));
        assertEquals("line 2", file.readLine("out.txt", 0));
        file.mkdir("old");
        for (int i = 0; i < 3; i++) {
            file.writeLine("old/" + i, "x");
            // The files are 20, 18 and 16 days old.
            new File(root, "old/" + i).setLastModified(System.currentTimeMillis() - (20 - 2 * i) * 86400000L);
        }
        // Only old/0 is older than 19 days; the 1 keeps the newest file whatever its age.
        assertEquals(1, file.rollUpDir("old", 1, 19));
        assertEquals(0, file.exists("old/0"));
        assertEquals(1, file.exists("old/1"));
        assertEquals(1, file.exists("old/2"));
    }
}
