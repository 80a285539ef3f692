/*
 * Tests how the app handles camera requests under Robolectric: taking a picture on a core line,
 * opening the face scanner from a page bridge, arming face recognition, and the cases with no
 * camera or with the app in the background. `launch` can add a camera with a chosen facing, then
 * connects a `CoreStandIn` on the first two ports from `PortConfig`. `started` picks out the
 * activity the main activity launched for a given class. `openScanner` builds that activity from
 * the captured intent, runs its surface callbacks by hand and presses a page button. `showFace`
 * feeds face detections and one preview frame to the scanner's camera. The main activity and its
 * web views are reached through statics of `JamalertServiceMainActivity`.
 */
package com.zaltenor.jamalert.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.View;

import com.zaltenor.jamalert.core.CoreStandIn;
import com.zaltenor.jamalert.service.support.PortConfig;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceCameraTest {

    // launches the app with the core connected; with a camera facing that way when facing >= 0
    private static CoreStandIn launch(int facing) throws Exception {
        JamalertServiceMainActivity main = AppHarness.launch();
        // A negative facing leaves the camera feature off and registers no camera, which gives the
        // camera-less device that `cameraLinesNeedACameraAndTheForeground` starts from.
        if (facing >= 0) {
            shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            // Registers camera id 0 with the chosen facing, so a request for the other facing
            // finds no matching camera, as the back-facing scanner in the second test shows.
            ShadowCamera.addCameraInfo(0, info);
        }
        // `ports[0]` and `ports[1]` are the pair the core side connects on, the same pair the
        // other test classes use for `CoreStandIn`.
        int[] ports = PortConfig.load();
        CoreStandIn core = new CoreStandIn(ports[0], ports[1]);
        core.connect();
        // Lets the app run for 300 before returning, so the connection is in place before a test
        // sends lines or reads from the core.
        AppHarness.run(300);
        return core;
    }

    private static JamalertServiceMainActivity main() {
        // `appContext` is a static cast to the main activity, so this helper only works after
        // `launch` has started the app.
        return (JamalertServiceMainActivity) JamalertServiceMainActivity.appContext;
    }

    // the next activity main started for the given class
    private static IntentForResult started(Class<?> cls) throws InterruptedException {
        // A one-element array, so the lambda passed to `runUntil` can store the match it finds.
        final IntentForResult[] found = new IntentForResult[1];
        AppHarness.runUntil(5000, () -> {
            // Takes started activities off the shadow's queue in order until one matches; those
            // for other classes are consumed and lost. The `found[0] == null` test comes first, so
            // nothing after the match is taken.
            for (IntentForResult next; found[0] == null && (next = shadowOf(main()).getNextStartedActivityForResult()) != null; ) {
                // An intent with no component, such as an implicit one, never matches and is
                // skipped.
                if (next.intent.getComponent() != null && cls.getName().equals(next.intent.getComponent().getClassName())) found[0] = next;
            }
            return found[0] != null;
        });
        // Stays null if no matching activity was started within 5000.
        return found[0];
    }

    // the next script line the app sent to the core
    private static String sent(CoreStandIn core) throws InterruptedException {
        // Skips core lines without "SCRIPT:" and returns the first that has it, or null once
        // `nextLine` returns null.
        for (String line; (line = core.nextLine(5000)) != null; ) if (line.contains("SCRIPT:")) return line;
        return null;
    }

    // opens the scanner the script asked for, its surface ready and a page chosen
    private static CameraCustomScanner openScanner(boolean learn) throws Exception {
        IntentForResult start = started(CameraCustomScanner.class);
        // Built from the intent the main activity started, so the scanner receives the same extras
        // the script request put there.
        CameraCustomScanner scanner = Robolectric.buildActivity(CameraCustomScanner.class, start.intent).setup().get();
        SurfaceHolder holder = scanner.preview.getHolder();
        // The surface callbacks run by hand in a fixed order, first the preview and then the
        // scanner, so the preview holds its camera before the scanner uses it; both get a 640x480
        // size.
        scanner.preview.surfaceCreated(holder);
        scanner.surfaceCreated(holder);
        scanner.preview.surfaceChanged(holder, 0, 640, 480);
        scanner.surfaceChanged(holder, 0, 640, 480);
        (learn ? scanner.buttonTwo : scanner.buttonThree).performClick();
        AppHarness.run(100);
        return scanner;
    }

    // the camera sees one face for three detections, then hands the frame the scanner asked for
    private static void showFace(CameraCustomScanner scanner) {
        // Reads the listener the scanner registered on the camera from the camera's
        // `mFaceListener` field, so detections can be fed to it directly.
        Camera.FaceDetectionListener detector = ReflectionHelpers.getField(scanner.camera, "mFaceListener");
        Camera.Face face = new Camera.Face();
        // Camera face coordinates run from -1000 to 1000 on each axis, so this rectangle covers
        // the middle 60% of the frame in both directions.
        face.rect = new Rect(-300, -300, 300, 300);
        // Face scores run from 1 to 100; 90 is a confident detection.
        face.score = 90;
        // Three detections are fed, each followed by a 50 run, so the scanner sees the face across
        // successive callbacks rather than once.
        for (int i = 0; i < 3; i++) {
            detector.onFaceDetection(new Camera.Face[] {face}, scanner.camera);
            AppHarness.run(50);
        }
        Camera.Size size = scanner.camera.getParameters().getPreviewSize();
        // NV21 preview frames hold 1.5 bytes per pixel. For a 640x480 preview that is 640 * 480 *
        // 3 / 2 = 460800 bytes.
        shadowOf(scanner.camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        AppHarness.run(50);
    }

    @Test
    public void takecampictTakesThePictureAndReportsBack() throws Exception {
        CoreStandIn core = launch(Camera.CameraInfo.CAMERA_FACING_BACK);
        // The line carries the facing, the file name and a command the app echoes back once the
        // picture is saved.
        core.send("TAKECAMPICT:back:snap.jpg:droidcmd [SNAPPED]");
        IntentForResult start = started(CameraPicture.class);
        // The main activity expects this request code on picture results; the assert pins it down.
        assertEquals(305414949, start.requestCode);

        CameraPicture camera = Robolectric.buildActivity(CameraPicture.class, start.intent).setup().get();
        // The picture activity has already finished once setup returns.
        assertTrue(camera.isFinishing());
        // The picture is saved under the requested name in the public Pictures directory.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "snap.jpg").exists());
        // The command after the file name goes back to the core as a script line.
        assertEquals("JCMD:0:SCRIPT:droidcmd [SNAPPED]", core.nextLine(5000));
        // Passes the picture activity's result code back to the main activity, which then shows
        // the toast checked next.
        shadowOf(main()).receiveResult(start.intent, shadowOf(camera).getResultCode(), null);
        assertTrue(AppHarness.toasts().contains("Photo taken!"));
    }

    @Test
    public void scannerRunsTheArmedReactionAndClosesOnRequest() throws Exception {
        launch(Camera.CameraInfo.CAMERA_FACING_FRONT);
        WebAppInterfaceCommands page = JamalertServiceMainActivity.webViews[0].androidBridge;
        // Arms face detection with the JavaScript callback `onFace`, which the scanner calls
        // later.
        page.armFaceDetection(1, "onFace");
        page.startFaceScanner("front");
        CameraCustomScanner scanner = openScanner(false);
        // The scanner's handler is published as the static `scannerHandler` of the main activity.
        assertEquals(scanner.handler, JamalertServiceMainActivity.scannerHandler);

        showFace(scanner);
        // With nothing learned, the detected face is passed to the callback as 'Unknown'.
        assertEquals("onFace('Unknown');",
                shadowOf(JamalertServiceMainActivity.webViews[0].webView).getLastEvaluatedJavascript());
        page.stopFaceScanner();
        // Closing the scanner is asynchronous, so the test waits for `isFinishing` rather than
        // checking it at once.
        assertTrue(AppHarness.runUntil(5000, scanner::isFinishing));
        // no camera faces back: the scanner opens and its surface goes without one
        page.startFaceScanner("back");
        CameraCustomScanner noCamera = openScanner(false);
        noCamera.preview.surfaceDestroyed(noCamera.preview.getHolder());
        // The preview ends with no camera, because none faces back.
        assertEquals(null, noCamera.preview.camera);
    }

    @Test
    public void faceListAddsOncePerFaceRemovesAndClears() throws Exception {
        launch(-1);
        WebAppInterfaceCommands page = JamalertServiceMainActivity.webViews[0].androidBridge;
        // The five-argument form arms a face with a logo and a scenario; the three-argument form
        // arms a JavaScript callback.
        page.armFaceRecognition("Ann", "droidcmd [HI]", "logo", "scenario", 0);
        page.armFaceRecognition("Ann", "x", "onAnn");
        page.armFaceRecognition("Bob", "x", "onBob");
        page.armFaceRecognition("Eve", "x", "logo", "wave", 0);
        page.disarmFaceRecognition("Ann");
        // The changes apply asynchronously, so the test waits for the list to settle. Ann is gone
        // after one disarm although she was armed twice, and Bob's entry reads
        // name:command:callback:javascript.
        assertTrue(AppHarness.runUntil(5000, () -> JamalertServiceMainActivity.faceRecognitionList.equals(
                Collections.singletonList("Bob:x:onBob:javascript"))));
        page.clearAllFaceArming();
        // `clearAllFaceArming` empties the list, again after a wait.
        assertTrue(AppHarness.runUntil(5000, () -> JamalertServiceMainActivity.faceRecognitionList.isEmpty()));
    }

    @Test
    public void learningAFaceAsksItsNameAndCancelGoesBackToPageOne() throws Exception {
        launch(Camera.CameraInfo.CAMERA_FACING_BACK);
        JamalertServiceMainActivity.webViews[0].androidBridge.startFaceScanner("back");
        CameraCustomScanner scanner = openScanner(true);
        // Ten rounds of detections and frames are fed, enough for learning to end and ask for the
        // new face's name.
        for (int i = 0; i < 10; i++) showFace(scanner);
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Name of the new face", shadowOf(name).getTitle().toString());
        // Cancelling the name dialog stops the scanner and returns to its first page: the result
        // panel is hidden and the learn button is shown again.
        name.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.run(50);
        assertTrue(scanner.stopped);
        assertEquals(View.GONE, scanner.resultPanel.getVisibility());
        assertEquals(View.VISIBLE, scanner.buttonTwo.getVisibility());
    }

    @Test
    public void cameraLinesNeedACameraAndTheForeground() throws Exception {
        CoreStandIn core = launch(-1);
        core.send("TAKECAMPICT:front:a.jpg:null");
        core.send("OPENSCANNER:front:scanner:null");
        // Without the camera feature, each of the two lines shows the toast once, so exactly two
        // are expected.
        assertTrue(AppHarness.runUntil(5000, () -> Collections.frequency(AppHarness.toasts(), "No camera on this device") == 2));

        // The camera feature is switched on after launch, so from here only the foreground rule
        // decides.
        shadowOf(main().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // a page script's request goes out at once in the foreground
        WebAppInterfaceCommands page = JamalertServiceMainActivity.webViews[0].androidBridge;
        page.launchFaceScannerPrim("front", "null", "null");
        // In the foreground, the page's request goes to the core as a droidcmd line with no delay.
        assertEquals("JCMD:0:SCRIPT:droidcmd [OPENSCANNER:front:null:null]", sent(core));
        // A scanner request from a page opens `FacePreviewJavaCV`, not `CameraCustomScanner`.
        assertEquals(FacePreviewJavaCV.class.getName(), started(FacePreviewJavaCV.class).intent.getComponent().getClassName());
        // the app goes to the background, as Android stops it
        ReflectionHelpers.<Instrumentation>getField(main(), "mInstrumentation").callActivityOnStop(main());
        // a request now wakes the app first and goes out delayed
        page.takeCamPict("front", "a.jpg", "null");
        // In the background, a page request first sends a wake-up line and then the request itself
        // with a dly4 prefix.
        assertEquals("JCMD:0:SCRIPT:droidcmd [TRYTOWAKEUP]", sent(core));
        assertEquals("JCMD:0:SCRIPT:droidcmd dly4 [TAKECAMPICT:front:a.jpg:null]", sent(core));
        // Core lines that reach the app in the background only produce toasts. The wait needs both
        // texts, one for the photo and one for image processing.
        core.send("OPENSCANNER:front:scanner:null");
        assertTrue(AppHarness.runUntil(5000, () -> AppHarness.toasts().containsAll(Arrays.asList(
                "Jamalert must be in foreground to take photo", "Jamalert must be in foreground to do images processing"))));
    }
}
