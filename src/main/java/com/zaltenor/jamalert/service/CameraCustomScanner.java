package com.zaltenor.jamalert.service;

import static org.bytedeco.javacpp.opencv_contrib.createLBPHFaceRecognizer;
import static org.bytedeco.javacpp.opencv_core.CV_32SC1;
import static org.bytedeco.javacpp.opencv_core.CV_8UC1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.opencv_contrib.FaceRecognizer;
import org.bytedeco.javacpp.opencv_core.Mat;
import org.bytedeco.javacpp.opencv_core.MatVector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Face scanner of OPENSCANNER with a file name. The camera's own face detection (FaceDetectListener)
 * drives it through CameraMessageHandler, which is main's scannerHandler while it runs (CLOSESCANNER
 * closes it). Page 2 learns a new face (samples cut from preview frames, named, trained into main's
 * faceRecognizer, kept in userFacesDir); page 3 recognizes faces and runs the reactions armed in
 * main's faceRecognitionList ("tag:command:catScript:action", tag a user name or "#" for any face).
 */
public class CameraCustomScanner extends Activity
        implements SurfaceHolder.Callback, Camera.PreviewCallback, DialogInterface.OnClickListener {

    /**
     * Pages 2 (learn) and 3 (recognize) are used as plain numbers. PAGE_LIST and PAGE_FACE are not
     * pages: showPage shows the user list or the face count and leaves page unchanged.
     */
    static final int PAGE_ONE = 1;
    static final int PAGE_LIST = 4;
    static final int PAGE_FACE = 5;
    static final String captureFrameCommand = "captureframe";
    static final String analyzeFrameCommand = "analyzeframe";
    static final String saveFrameCommand = "saveframe";
    static final String startScanCommand = "startscan";
    static final String stopScanCommand = "stopscan";
    /**
     * Slots 0..9 are also the recognizer's labels and the lines of the users file.
     */
    private static final int USER_COUNT = 10;
    private static final int USER_FREE = 1;
    /**
     * Samples a learning needs before it stops and asks for the name.
     */
    private static final int SAMPLE_COUNT = 10;
    /**
     * Faces are cut to 100 x 100 pixels, so one sample is 10000 bytes.
     */
    private static final int FACE_SIZE = 100;
    // One capture every few detection callbacks that see a face.
    private static final int FRAMES_PER_CAPTURE = 3;

    // userStates: 0 for a learned user, USER_FREE for a free slot; the slot is the recognizer's label.
    static String[] userNames = new String[USER_COUNT];
    static int[] userStates = new int[USER_COUNT];

    Camera camera;
    CameraPreview preview;
    ScannerHost overlay;
    CameraMessageHandler handler;
    TextView panelOne;
    TextView panelTwo;
    LinearLayout resultPanel;
    Button buttonTwo;
    Button buttonThree;
    Button footerButton;
    private TextView resultText;
    private TextView headerText;
    private ImageView iconView;
    boolean stopped = true;
    int page;
    int selectedUser;
    // faceCount: frames saved or analyzed while the face stays; faceFrames: detections since the last capture.
    int faceCount;
    int faceFrames;
    private boolean capturing;
    private boolean frozen;
    private byte[] frame;
    private int[] listedUsers;
    private final List<byte[]> samples = new ArrayList<byte[]>();
    private final Set<String> reacted = new HashSet<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new CameraMessageHandler(this);
        // Main reaches this scanner only through this handler, until onDestroy clears it.
        JamalertServiceMainActivity.scannerHandler = handler;
        loadUsers();
        FrameLayout root = new FrameLayout(this);
        preview = new CameraPreview(this, null, getIntent().getStringExtra("FRONTORBACK"));
        // Runs after CameraPreview's own callback, which opens the camera and starts its preview.
        preview.getHolder().addCallback(this);
        overlay = new ScannerHost(this);
        // Any non-zero NOACCELERATOR draws the overlay in software.
        if (getIntent().getIntExtra("NOACCELERATOR", 0) != 0) overlay.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        iconView = new ImageView(this);
        headerText = new TextView(this);
        headerText.setTextColor(Color.WHITE);
        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setBackgroundColor(0x80000000);
        panelOne = addText(controls, "Face scanner");
        panelTwo = addText(controls, "");
        buttonTwo = addButton(controls, "Learn a new face", new ShowPageTwoClickListener(this));
        buttonThree = addButton(controls, "Recognize faces", new ShowPageThreeClickListener(this));
        footerButton = addButton(controls, "Close", new StopClickListener(this));
        resultPanel = new LinearLayout(this);
        resultPanel.setOrientation(LinearLayout.VERTICAL);
        resultText = addText(resultPanel, "");
        addButton(resultPanel, "Stop", new StopClickListener(this));
        controls.addView(resultPanel);
        root.addView(preview);
        root.addView(overlay);
        root.addView(iconView);
        root.addView(headerText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP));
        root.addView(controls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
        setContentView(root);
        // Only shows the users; the users file is not rewritten.
        refreshUsers(false);
        showPage(PAGE_ONE);
    }

    @Override
    protected void onDestroy() {
        // Pending status messages are dropped so none runs on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        JamalertServiceMainActivity.scannerHandler = null;
        super.onDestroy();
    }

    private TextView addText(LinearLayout parent, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        parent.addView(view);
        return view;
    }

    private Button addButton(LinearLayout parent, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        parent.addView(button);
        return button;
    }

    private static File modelFile() {
        return new File(JamalertServiceMainActivity.userFacesDir + "faces.yml");
    }

    /** Main's recognizer, made (and loaded from the model file) the first time a face needs it. */
    private static FaceRecognizer recognizer() {
        if (JamalertServiceMainActivity.faceRecognizer == null) {
            // LBPH answers label -1 past distance 80, so strangers stay unknown.
            JamalertServiceMainActivity.faceRecognizer = createLBPHFaceRecognizer(1, 8, 8, 8, 80.0);
            // With no model file the recognizer starts empty and the first learning trains it.
            if (modelFile().exists()) JamalertServiceMainActivity.faceRecognizer.load(modelFile().getAbsolutePath());
        }
        return JamalertServiceMainActivity.faceRecognizer;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // CameraPreview opens a new camera for a new surface: no frozen image is left.
        frozen = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        camera = preview.camera;
        // No camera faces the requested way, or its preview display failed.
        if (camera == null) return;
        camera.setFaceDetectionListener(new FaceDetectListener(overlay));
        camera.startFaceDetection();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // CameraPreview has released it already.
        camera = null;
    }

    /** Hands a status or command to the handler, which runs it on the UI thread. */
    void setStatus(String status) {
        // what is 0 and the string travels as obj.
        handler.sendMessage(handler.obtainMessage(0, status));
    }

    void showPage(int newPage) {
        if (newPage == PAGE_FACE) {
            headerText.setText(overlay.lastFaceCount + " face(s)");
            return;
        }
        if (newPage == PAGE_LIST) {
            showUserList();
            return;
        }
        // page changes only for pages 1 to 3.
        page = newPage;
        if (page == PAGE_ONE) {
            // Page one ends any scan and any capture in flight, and restarts a frozen preview.
            stopped = true;
            capturing = false;
            resumePreview();
            panelOne.setVisibility(View.VISIBLE);
            panelTwo.setVisibility(View.VISIBLE);
            buttonTwo.setVisibility(View.VISIBLE);
            buttonThree.setVisibility(View.VISIBLE);
            footerButton.setVisibility(View.VISIBLE);
            resultPanel.setVisibility(View.GONE);
            iconView.setVisibility(View.GONE);
            return;
        }
        if (page == 2) {
            selectedUser = -1;
            // Walks down so the lowest free slot wins: with slots 2 and 5 free, slot 2 is used.
            for (int i = USER_COUNT - 1; i >= 0; i--) if (userStates[i] == USER_FREE) selectedUser = i;
            // All USER_COUNT slots hold a learned user.
            if (selectedUser < 0) {
                Toast.makeText(this, "No room for another user", Toast.LENGTH_LONG).show();
                showPage(PAGE_ONE);
                return;
            }
            resultText.setText("Learning a new face: look at the camera");
        } else {
            resultText.setText("Recognizing faces");
        }
        // The scan starts through the handler, after the current UI work.
        setStatus(startScanCommand);
    }

    void startScan() {
        resumePreview();
        samples.clear();
        reacted.clear();
        faceCount = 0;
        faceFrames = 0;
        capturing = false;
        stopped = false;
    }

    /** Ends a scan; a finished learning freezes the last image (shutter) and asks for the name. */
    void stopScan() {
        stopped = true;
        capturing = false;
        // Only a learning that reached SAMPLE_COUNT samples freezes the image and asks for the
        // name; any other stop just ends the scan.
        if (page == 2 && faceCount >= SAMPLE_COUNT) {
            camera.stopFaceDetection();
            camera.takePicture(new ShutterListener(this), null, new PictureTakenListener(this));
            // Marks the preview as stopped, so resumePreview restarts it and the face detection.
            frozen = true;
            askName(true);
        }
    }

    void cancelScan() {
        // Cancel on page one closes the scanner; on another page it goes back to page one.
        if (page == PAGE_ONE) finish();
        else showPage(PAGE_ONE);
    }

    // takePicture stops the preview and the face detection.
    private void resumePreview() {
        if (frozen) {
            camera.startPreview();
            camera.startFaceDetection();
            frozen = false;
        }
    }

    /** A face is in view; a new presence starts with no samples and no reactions done. */
    void resetFaces() {
        // Samples and reactions are cleared only until the first capture of a scan; once faceCount
        // is up they are kept.
        if (faceCount == 0) {
            samples.clear();
            reacted.clear();
            iconView.setVisibility(View.GONE);
        }
    }

    void startFaceTracking() {
        // Captures only on pages 2 and 3 while a scan runs, one at a time, once FRAMES_PER_CAPTURE
        // detections have passed.
        if ((page == 2 || page == 3) && !stopped && !capturing && faceFrames >= FRAMES_PER_CAPTURE) {
            capturing = true;
            faceFrames = 0;
            setStatus(captureFrameCommand);
        }
    }

    static void captureFrame(CameraCustomScanner scanner) {
        // One-shot: onPreviewFrame gets just the next preview frame.
        scanner.camera.setOneShotPreviewCallback(scanner);
    }

    /** Cuts the first face out of the frame's luminance plane into a FACE_SIZE square. */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Face[] faces = overlay.lastFaces;
        // The face left before the frame came: the capture is dropped and the next one may start.
        if (stopped || faces.length == 0) {
            capturing = false;
            return;
        }
        Camera.Size size = cam.getParameters().getPreviewSize();
        // Face rectangles run from -1000 to 1000 over the frame on both axes.
        Rect r = faces[0].rect;
        // On a 640-pixel-wide frame, rect.left -500 gives (500) * 640 / 2000 = column 160.
        int left = (r.left + 1000) * size.width / 2000;
        int top = (r.top + 1000) * size.height / 2000;
        // A face 1000 units wide on a 640-pixel frame is 320 pixels wide.
        int width = r.width() * size.width / 2000;
        int height = r.height() * size.height / 2000;
        frame = new byte[FACE_SIZE * FACE_SIZE];
        for (int y = 0; y < FACE_SIZE; y++) {
            for (int x = 0; x < FACE_SIZE; x++) {
                // Nearest-pixel sampling of the first width*height bytes, the luminance plane of
                // the default NV21 preview; with width 320, x = 50 reads column left + 160.
                frame[y * FACE_SIZE + x] = data[(top + y * height / FACE_SIZE) * size.width + left + x * width / FACE_SIZE];
            }
        }
        // Page 2 keeps the face as a sample; page 3 recognizes it.
        setStatus(page == 2 ? saveFrameCommand : analyzeFrameCommand);
    }

    static void saveFrame(CameraCustomScanner scanner) {
        scanner.samples.add(scanner.frame);
        scanner.faceCount++;
        scanner.resultText.setText("Learning a new face: " + scanner.faceCount + "/" + SAMPLE_COUNT);
        // The last sample stops the scan; capturing stays set so no further capture starts
        // meanwhile.
        if (scanner.faceCount >= SAMPLE_COUNT) scanner.setStatus(stopScanCommand);
        else scanner.capturing = false;
    }

    static void analyzeFrame(CameraCustomScanner scanner) {
        String name = "Unknown";
        // Before any face is learned every face is "Unknown" and the recognizer is not made.
        if (modelFile().exists()) {
            int[] label = new int[1];
            double[] distance = new double[1];
            recognizer().predict(faceMat(scanner.frame), label, distance);
            // Label -1, a face past the distance threshold, stays "Unknown".
            if (label[0] >= 0) name = userNames[label[0]];
            Log.d("Jamalert", "face " + label[0] + " distance " + distance[0]);
        }
        scanner.faceCount++;
        scanner.resultText.setText(name);
        // "Unknown" faces react too, through "#" entries or entries tagged "Unknown".
        scanner.react(name);
        scanner.capturing = false;
    }

    private static Mat faceMat(byte[] pixels) {
        Mat mat = new Mat(FACE_SIZE, FACE_SIZE, CV_8UC1);
        mat.data().put(pixels);
        return mat;
    }

    /**
     * Runs once per presence each armed entry for this user or for "#": "javascript" calls the
     * catScript function of the first page with the name; "scenario" hands the command to the
     * core's script engine and shows catScript as a logo unless it is "null".
     */
    private void react(String name) {
        for (String entry : JamalertServiceMainActivity.faceRecognitionList) {
            // Each entry needs four ':'-separated fields, so no field may hold ':'.
            String[] parts = entry.split(":");
            // reacted holds tags, so a tag fires once per presence: a later entry with the same
            // tag is skipped, and "#" fires only for the first face seen.
            if ((parts[0].equals(name) || parts[0].equals("#")) && reacted.add(parts[0])) {
                Log.d("Jamalert", "face reaction " + entry);
                if (parts[3].equals("javascript")) {
                    JamalertServiceMainActivity.callJavascript((JamalertServiceMainActivity) JamalertServiceMainActivity.appContext,
                            JamalertServiceMainActivity.webViews[0], parts[2], name);
                } else {
                    JamalertServiceMainActivity.sendCommand("SCRIPT:" + parts[1], 0);
                    // The logo is shown through the handler, on the UI thread.
                    if (!parts[2].equals("null")) setStatus("display:" + parts[2]);
                }
            }
        }
    }

    void showIcon(String name, boolean large) {
        // A large icon is 300 pixels square, a small one 150, centered.
        int size = large ? 300 : 150;
        // name must be the name of a drawable of this package.
        iconView.setImageResource(getResources().getIdentifier(name, "drawable", getPackageName()));
        iconView.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        iconView.setVisibility(View.VISIBLE);
    }

    private void askName(boolean learned) {
        EditText edit = new EditText(this);
        // Prefilled with the slot's current name, empty for a slot that was free.
        edit.setText(userNames[selectedUser]);
        DialogInterface.OnClickListener save = learned
                ? new ConfirmNameClickListener(this, edit) : new NameClickListener(this, edit);
        // Not cancelable, so OK or Cancel must answer.
        new AlertDialog.Builder(this)
                .setTitle(learned ? "Name of the new face" : "Rename the user")
                .setView(edit)
                .setPositiveButton("OK", save)
                .setNegativeButton("Cancel", new CancelClickListener(this))
                .setCancelable(false)
                .show();
    }

    void saveUserName(EditText edit) {
        // ':' separates the fields of the face list and of the users file.
        userNames[selectedUser] = JamalertServiceMainActivity.readText(edit).trim().replace(':', ' ');
    }

    /** Gives the learned samples to this user: the recognizer learns them and is saved. */
    void selectUser(int user) {
        // One label per sample, all equal to the user's slot.
        MatVector images = new MatVector(samples.size());
        Mat labels = new Mat(samples.size(), 1, CV_32SC1);
        int[] labelValues = new int[samples.size()];
        for (int i = 0; i < samples.size(); i++) {
            images.put(i, faceMat(samples.get(i)));
            labelValues[i] = user;
        }
        // The labels are a one-column 32-bit int matrix filled from the int array.
        new IntPointer(labels.data()).put(labelValues);
        File model = modelFile();
        // Update adds this user to the saved model; train would replace every learned user.
        if (model.exists()) recognizer().update(images, labels);
        else recognizer().train(images, labels);
        // The faces folder may not exist before the first save.
        model.getParentFile().mkdirs();
        recognizer().save(model.getAbsolutePath());
        // Samples are freed once learned.
        samples.clear();
    }

    /** Shows the learned users on page one, and writes them to the users file when save is set. */
    void refreshUsers(boolean save) {
        StringBuilder text = new StringBuilder("Users:");
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < USER_COUNT; i++) {
            // Only learned users are listed.
            if (userStates[i] == 0) text.append(' ').append(userNames[i]);
            // Every slot is written, free ones too, as "state:name", so line i is read back into
            // slot i.
            lines.append(userStates[i]).append(':').append(userNames[i]).append('\n');
        }
        panelTwo.setText(text);
        if (save) {
            try {
                // The users file is overwritten.
                FileWriter writer = new FileWriter(JamalertServiceMainActivity.userFacesDir + "users.txt");
                writer.write(lines.toString());
                writer.close();
            } catch (IOException e) {
                Log.e("Jamalert", "users not saved: " + e);
            }
        }
    }

    private static void loadUsers() {
        // Defaults: every slot free with an empty name, kept when the file is missing.
        Arrays.fill(userNames, "");
        Arrays.fill(userStates, USER_FREE);
        File file = new File(JamalertServiceMainActivity.userFacesDir + "users.txt");
        if (!file.exists()) return;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            for (int i = 0; i < USER_COUNT && (line = reader.readLine()) != null; i++) {
                // Limit 2: everything after the first ':' is the name, even an empty one.
                String[] parts = line.split(":", 2);
                userStates[i] = Integer.parseInt(parts[0]);
                userNames[i] = parts[1];
            }
            reader.close();
        } catch (IOException e) {
            Log.e("Jamalert", "users not read: " + e);
        }
    }

    /** The learned users; choosing one renames it, OK goes back to page one. */
    private void showUserList() {
        List<String> names = new ArrayList<String>();
        // Maps a position in the list to its slot.
        listedUsers = new int[USER_COUNT];
        for (int i = 0; i < USER_COUNT; i++) {
            if (userStates[i] == 0) {
                listedUsers[names.size()] = i;
                names.add(userNames[i]);
            }
        }
        new AlertDialog.Builder(this)
                .setTitle("Users")
                .setItems(names.toArray(new String[0]), this)
                .setPositiveButton("OK", new ListChoiceClickListener(this))
                .setCancelable(false)
                .show();
    }

    /** A user chosen in the list. */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the position in the list, not the slot.
        selectedUser = listedUsers[which];
        askName(false);
    }

    /** The overlay: draws the faces the camera found and whether one is in view. */
    static final class ScannerHost extends View {

        final CameraCustomScanner scanner;
        int lastFaceCount;
        /**
         * Empty rather than null, so capture and drawing work before the first detection.
         */
        Camera.Face[] lastFaces = new Camera.Face[0];
        private boolean faceFound;
        private final Paint paint = new Paint();

        ScannerHost(CameraCustomScanner scanner) {
            super(scanner);
            this.scanner = scanner;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setTextSize(30);
        }

        void setFaceFound(boolean found) {
            faceFound = found;
        }

        /** Keeps the faces the camera is sure of (score 50 and up, on its 1..100 scale). */
        static Camera.Face[] filterFaces(Camera.Face[] faces) {
            List<Camera.Face> kept = new ArrayList<Camera.Face>();
            for (Camera.Face face : faces) {
                if (face.score >= 50) kept.add(face);
            }
            return kept.toArray(new Camera.Face[0]);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setColor(faceFound ? Color.GREEN : Color.RED);
            canvas.drawText(faceFound ? "Face in view" : "No face", 10, getHeight() - 20, paint);
            // The front camera's preview is shown mirrored.
            boolean mirror = !"back".equals(scanner.preview.cameraPosition);
            for (Camera.Face face : lastFaces) {
                // On a 1080-pixel-wide view, rect.left 0 gives x = 540.
                float left = (face.rect.left + 1000) * getWidth() / 2000f;
                float right = (face.rect.right + 1000) * getWidth() / 2000f;
                if (mirror) {
                    // Mirroring maps x to width - x and swaps the edges: 100..300 on a 1000-pixel
                    // view becomes 700..900.
                    float mirroredLeft = getWidth() - right;
                    right = getWidth() - left;
                    left = mirroredLeft;
                }
                canvas.drawRect(left, (face.rect.top + 1000) * getHeight() / 2000f,
                        right, (face.rect.bottom + 1000) * getHeight() / 2000f, paint);
            }
        }
    }
}
