package com.zaltenor.jamalert.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltenor.jamalert.core.CoreStandIn;
import com.zaltenor.jamalert.service.support.PortConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreLinkTest {

    static CoreStandIn connect() throws InterruptedException {
        int[] ports = PortConfig.load();
        // The core uses the first two ports, data and log. This must come after launch, which set
        // the property that load reads.
        CoreStandIn core = new CoreStandIn(ports[0], ports[1]);
        core.connect();
        // Gives the app time to accept the connections and run what it posts.
        AppHarness.run(300);
        return core;
    }

    // Android answers the engine check the app starts, then the engine reports it is ready
    static void ttsReady(JamalertServiceMainActivity a) {
        // The default locale is made available before onInit, so a language check made during
        // initialisation finds it.
        shadowOf(a).receiveResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        shadowOf(a.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    static String spoken(JamalertServiceMainActivity a) {
        // null until the app has spoken.
        return shadowOf(a.tts).getLastSpokenText();
    }

    // sends the lines and a DRAWHTTPSTATUS; its answer tells they were handled. Returns what the app sent before it.
    static List<String> send(CoreStandIn core, String... lines) throws Exception {
        for (String line : lines) core.send(line);
        // The app handles lines in order, so the ready answer comes after anything the earlier
        // lines made it send.
        core.send("DRAWHTTPSTATUS");
        List<String> sent = new ArrayList<String>();
        // Every line before the ready answer is collected. Five seconds of silence gives null and
        // fails.
        for (String l; !"DRAWHTTPREADY:ready".equals(l = core.nextLine(5000)); sent.add(l)) assertNotNull(l);
        // Then lets the main-looper work posted by those lines run.
        AppHarness.run(100);
        return sent;
    }

    // the next line the app sends that starts with the prefix, running the main looper meanwhile
    static String await(CoreStandIn core, String prefix) throws InterruptedException {
        String[] hit = new String[1];
        AppHarness.runUntil(5000, () -> {
            try {
                // Reads without waiting. Lines before the match are dropped, and lines after it
                // stay for later reads.
                for (String l; hit[0] == null && (l = core.nextLine(0)) != null; ) if (l.startsWith(prefix)) hit[0] = l;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return hit[0] != null;
        });
        // null if no matching line came within 5 s.
        return hit[0];
    }

    // pixels of the overlay in the rectangle that are not transparent
    static int ink(int x0, int y0, int x1, int y1) {
        int n = 0;
        // Counts every pixel other than 0, the fully transparent value, so opaque black counts
        // too.
        for (int x = x0; x < x1; x++) for (int y = y0; y < y1; y++) if (JamalertServiceMainActivity.overlayBitmap.getPixel(x, y) != 0) n++;
        return n;
    }

    @Test
    public void coreLinesReachTheirResults() throws Exception {
        // commit, not apply, so the values are stored before the activity reads them at launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.zaltenor.jamalert.service.PrefsFile", 0).edit()
                .putBoolean("demo", true).putBoolean("networkless", true).commit();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // The flag is static and would otherwise carry over from an earlier test in the same JVM.
        JamalertServiceMainActivity.voiceActive = false; // as in a new process
        JamalertServiceMainActivity a = AppHarness.launch();
        CoreStandIn core = connect();
        ttsReady(a);
        // logo, voice button and screen touches
        a.findViewById(R.id.imageView0).performClick();
        // The logo and voice-button clicks produce push0 and push1, which send collects below.
        a.findViewById(R.id.imageView).performClick();
        // A touch at 12, 34.5 is reported as "TOUCH : 12.0 34.5".
        a.findViewById(R.id.relative).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12, 34.5f, 0));
        // Kind 0 is a short toast and kind 1 a long one.
        assertEquals(Arrays.asList("push0", "push1", "TOUCH : 12.0 34.5"),
                send(core, "ZIBASEREADY", "MAKETOAST:0:short note", "MAKETOAST:1:long note", "TTSMSG:hello"));
        assertTrue(JamalertServiceMainActivity.zibaseReady);
        List<String> toasts = AppHarness.toasts();
        for (int id : new int[] {R.string.demo_mode, R.string.demo_mode_comment1, R.string.warning_networkless_mode}) {
            assertTrue(toasts.contains(a.getString(id)));
        }
        assertTrue(toasts.containsAll(Arrays.asList("short note", "long note")));
        assertEquals("hello", spoken(a));
        send(core, "SCENARIOSFROMUSER");
        assertFalse(JamalertServiceMainActivity.demoMode);
        assertTrue(AppHarness.toasts().contains(a.getString(R.string.demo_mode_exit)));

        send(core, "CENTRALICONSINVISIBILITY:1");
        assertEquals(View.INVISIBLE, a.findViewById(R.id.imageView0).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageViewMini).getVisibility());
        // WIFISTATE answers by speaking "ok".
        send(core, "CENTRALICONSINVISIBILITY:0", "WIFISTATE");
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageView0).getVisibility());
        assertEquals("ok", spoken(a));

        // the network goes, the charger is unplugged, an unplugged dongle left its message
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        a.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        // The check draws in the band from y 15 to 50, and RESETSCREEN clears it again.
        JamalertServiceMainActivity.pendingMessage = "Dongle lost";
        // Network loss is reported before loss of mains power, each as a trigger word.
        assertEquals(Arrays.asList("TRIGGERWORD:[NETWORKOFF]", "TRIGGERWORD:[POWEROFF]"), send(core, "PERIODICCHECKING"));
        assertTrue(ink(0, 15, 200, 50) > 0);
        send(core, "RESETSCREEN");
        assertEquals(0, ink(0, 15, 200, 50));

        send(core, "BROWSE:http%3A//example.org/page");
        assertEquals("http://example.org/page", shadowOf(a).getNextStartedActivityForResult().intent.getDataString());
        // From here on, starting an activity that nothing resolves throws, so SKYPE finds no app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        send(core, "SKYPE:bob:video");
        assertTrue(AppHarness.toasts().contains(a.getString(R.string.skype_not_found)));

        // last: the restart shows its messages now and would end the app 8 s later
        core.send("RESTART:5");
        // The restart is sent without send(), and last, because it would end the app. 5 is the
        // cause, shown as "(JNI:5)".
        String restart = a.getString(R.string.restart_msg3) + "(JNI:5).";
        assertTrue(AppHarness.runUntil(3000, () -> AppHarness.toasts().contains(restart)));
        // Only the request is checked; the looper never reaches the 8 s after which the app would
        // end.
        assertTrue(a.restartRequested);
    }

    @Test
    public void coreLinesOfAnotherShapeAreLeftAlone() throws Exception {
        JamalertServiceMainActivity a = AppHarness.launch();
        CoreStandIn core = connect();
        ttsReady(a);
        // Counted first, so toasts from earlier steps do not affect the check.
        int toasts = AppHarness.toasts().size();
        // a toast needs its kind and text, a spoken text one part, a restart its cause; nothing changed
        assertEquals(Arrays.asList(), send(core, "MAKETOAST:lonely", "TTSMSG:a:b", "RESTART", "PERIODICCHECKING"));
        assertEquals(toasts, AppHarness.toasts().size());
        assertEquals(null, spoken(a));
        assertFalse(a.restartRequested);
        // a busy test refuses a second call while the first one is open
        JamalertServiceMainActivity.skypeActive = true;
        // The flag is set directly, as if a call were still open.
        assertEquals(Arrays.asList("WARNING: Previous Skype session is not terminated and this request is canceled"),
                send(core, "SKYPE:bob:chat:TESTBUSY"));
        // a page request short of its script is refused, and the rest of its chunk still handled
        core.send("WEBVIEW:0:0:8:0:0:0:S:T\nMAKETOAST:0:after");
        // a 64-bit-only ARM device goes on to the camera check
        ShadowBuild.setSupported32BitAbis(new String[0]);
        ShadowBuild.setSupported64BitAbis(new String[] {"arm64-v8a"});
        // The WEBVIEW line and the "after" toast above came in one chunk, and the toast shows
        // handling went on.
        send(core, "OPENSCANNER:front:null:null");
        // The Robolectric device has no camera, so the check ends in that toast.
        assertTrue(AppHarness.toasts().containsAll(Arrays.asList("after", "No camera on this device")));
    }

    private static String script() {
        // The script last evaluated on the first page's WebView.
        return shadowOf(JamalertServiceMainActivity.webViews[0].webView).getLastEvaluatedJavascript();
    }

    // presses a button of the question once shown; returns the script run then
    private static String press(String question, int button) throws InterruptedException {
        // Waits for a dialog with this text, since an earlier dialog may still be the latest one.
        assertTrue(AppHarness.runUntil(3000, () -> ShadowDialog.getLatestDialog() != null && question.equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.draw_text)).getText().toString())));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        // Every button closes the dialog.
        assertFalse(dialog.isShowing());
        AppHarness.run(100);
        return script();
    }

    @Test
    public void questionsAreAnsweredToTheCoreOrTheScript() throws Exception {
        AppHarness.launch();
        CoreStandIn core = connect();
        core.send("ASK:Open the door?");
        // l_button_dial answers YES.
        press("Open the door?", R.id.l_button_dial);
        core.send("ASK:Open the gate?");
        // The close button answers nothing.
        press("Open the gate?", R.id.image_close);
        // with an icon left of the question
        core.send("ASK:jamalert318_red:Open the garage?");
        // m_button_dial answers NO.
        press("Open the garage?", R.id.m_button_dial);
        assertNotNull(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.draw_text)).getCompoundDrawables()[0]);
        // the gate's close button sent nothing
        assertEquals(Arrays.asList("ANSWER : YES", "ANSWER : NO"), send(core));

        // a script asks through the core, which sends the question back as ASKJS
        JamalertServiceMainActivity.webViews[0].androidBridge.askQuestion("Lights: on?", "onLights");
        // A colon in the question becomes a space, so "Lights: on?" travels as "Lights  on?",
        // because colons separate the fields of the line.
        assertEquals("JCMD:0:SCRIPT:droidcmd [ASKJS:0:Lights  on?:onLights]", await(core, "JCMD"));
        // For script questions, l_button_dial gives YES, m_button_dial NO and the close button
        // CANCEL.
        assertEquals("onLights('YES');", press("Lights  on?", R.id.l_button_dial));
        core.send("ASKJS:0:Heating?:onHeat");
        assertEquals("onHeat('NO');", press("Heating?", R.id.m_button_dial));
        core.send("ASKJS:0:Alarm?:onAlarm");
        assertEquals("onAlarm('CANCEL');", press("Alarm?", R.id.image_close));
        // a line typed back: title;message;ok;cancel
        send(core, "ASKJS:1:Your name;Who is there;Go;:onName");
        // Kind 1 asks for a typed line. The empty fourth part of the title text leaves the cancel
        // text empty.
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your name", shadowOf(input).getTitle().toString());
        ((EditText) shadowOf(input).getView()).setText("Bob's");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.run(100);
        // The apostrophe is escaped so the answer stays inside the script's single quotes.
        assertEquals("onName('Bob\\'s');", script());
    }
}
