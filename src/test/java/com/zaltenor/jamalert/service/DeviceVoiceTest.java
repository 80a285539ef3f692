/*
 * Tests speech recognition as started from a page bridge or a core line. `launch` turns on the
 * microphone feature and can register a resolvable speech recognizer activity before the app
 * starts, then connects a `CoreStandIn`. `recognizer` picks out the recognizer launch from the
 * activities the main activity started, `hear` returns a list of matches to it as an activity
 * result, and `evaluated` waits for the JavaScript the app runs in the first web view.
 */
package com.zaltenor.jamalert.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;

import com.zaltenor.jamalert.core.CoreStandIn;
import com.zaltenor.jamalert.service.support.PortConfig;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class DeviceVoiceTest {

    /**
     * Set by `launch` and read by every helper, so each test calls `launch` first.
     */
    private static JamalertServiceMainActivity main;

    // a device with a microphone, and a speech recognizer installed when asked
    private static CoreStandIn launch(boolean recognizer) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // The recognizer is registered before the app launches. Without it the intent resolves to
        // nothing, which is the case `withoutRecognizerTheRequestOnlySaysSo` covers.
        if (recognizer) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "org.example.speech";
            info.activityInfo.name = "org.example.speech.Recognizer";
            shadowOf(pm).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), info);
        }
        main = AppHarness.launch();
        int[] ports = PortConfig.load();
        CoreStandIn core = new CoreStandIn(ports[0], ports[1]);
        core.connect();
        AppHarness.run(300);
        return core;
    }

    private static IntentForResult recognizer() throws InterruptedException {
        final IntentForResult[] found = new IntentForResult[1];
        AppHarness.runUntil(5000, () -> {
            // The recognizer intent names no component, so it is matched by action. Other started
            // activities are consumed on the way.
            for (IntentForResult next; found[0] == null && (next = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
                if (RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(next.intent.getAction())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    // the recognizer answers with what it heard
    private static void hear(IntentForResult asked, String... matches) {
        // Returns RESULT_OK with the matches in `EXTRA_RESULTS`, in the given order, as a
        // recognizer does.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(matches))));
    }

    private static boolean evaluated(String script) throws InterruptedException {
        return AppHarness.runUntil(5000, () -> script.equals(
                shadowOf(JamalertServiceMainActivity.webViews[0].webView).getLastEvaluatedJavascript()));
    }

    @Test
    public void voiceRecognitionAnswersTheScriptThatAsked() throws Exception {
        launch(true);
        WebAppInterfaceCommands page = JamalertServiceMainActivity.webViews[0].androidBridge;
        // `startVoiceRecognition` returns 1 when the request is sent. The prompt and the result
        // count of 3 travel in the intent's extras, as checked below.
        assertEquals(1, page.startVoiceRecognition("Say yes or no", "onAnswer", 3));
        IntentForResult asked = recognizer();
        // This plain request carries a different request code from a voiced action's.
        assertEquals(305414948, asked.requestCode);
        assertEquals("Say yes or no", asked.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        assertEquals(3, asked.intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        hear(asked, "yes", "yes sir");
        // The callback gets every match as a JSON array.
        assertTrue(evaluated("onAnswer([\"yes\",\"yes sir\"]);"));
    }

    @Test
    public void voicedActionGoesToItsFunctionAndTheButtonWaitsForTheRecognizer() throws Exception {
        CoreStandIn core = launch(true);
        WebAppInterfaceCommands page = JamalertServiceMainActivity.webViews[0].androidBridge;
        page.startVoicedAction("Which light?", 0, "onLight");
        // A voiced action first tells the core with a dly0 line that names the action callback and
        // the prompt.
        assertEquals("JCMD:0:SCRIPT:droidcmd dly0 [VOICERECOGNITION:action:onLight:Which light?]", core.nextLine(5000));
        IntentForResult asked = recognizer();
        assertEquals(305414947, asked.requestCode);
        // while the recognizer listens, neither a second request nor the voice button goes out
        assertEquals(0, page.startVoiceRecognition("again", "onAgain", 1));
        // The voice button is pressed while listening; the next core line being `PROCESSVOICELIST`
        // shows the press sent nothing.
        main.findViewById(R.id.imageView).performClick();
        hear(asked, "kitchen", "kitchens");
        assertEquals("JCMD:0:SCRIPT:droidcmd [PROCESSVOICELIST]", core.nextLine(5000));
        // The action callback gets the first match and then the full list.
        assertTrue(evaluated("onLight('kitchen', [\"kitchen\",\"kitchens\"]);"));
        main.findViewById(R.id.imageView).performClick();
        // Once the recognizer has answered, the voice button sends "push1" to the core.
        assertEquals("push1", core.nextLine(5000));
    }

    @Test
    public void withoutRecognizerTheRequestOnlySaysSo() throws Exception {
        CoreStandIn core = launch(false);
        // The core's line carries a source, the callback and the prompt, separated by colons.
        core.send("VOICERECOGNITION:user:onAnswer:Say something");
        assertTrue(AppHarness.runUntil(5000, () -> AppHarness.toasts().contains("Voice recognizer not present")));
        // No recognizer activity was started; `recognizer` returns null after waiting its 5000.
        assertNull(recognizer());
    }
}
