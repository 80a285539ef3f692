package com.zaltenor.jamalert.service;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes one picture for TAKECAMPICT. Extras: FILENAME (relative names go under the public Pictures
 * folder, where DRAWPICT looks for them), FRONTORBACK ("back", anything else is the front camera)
 * and CALLBACK ("null" for none, else handed to the core's script engine once the file is written).
 * It answers RESULT_OK when the picture is saved (main's request 305414949).
 */
public class CameraPicture extends Activity implements Camera.PictureCallback {

    private Camera camera;
    private String fileName;
    private String callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileName = getIntent().getStringExtra("FILENAME");
        callback = getIntent().getStringExtra("CALLBACK");
        String position = getIntent().getStringExtra("FRONTORBACK");
        // Any value but "back", null included, picks the front camera.
        int facing = "back".equals(position) ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first camera that faces the requested way is used.
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) cameraId = i;
        }
        // No such camera: the activity ends with no RESULT_OK.
        if (cameraId < 0) {
            Log.d("cam", "noCamera:" + position);
            finish();
            return;
        }
        camera = Camera.open(cameraId);
        try {
            // The old camera API only shoots while a preview runs; an off-screen texture takes it.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            // The picture arrives in onPictureTaken; onCreate returns at once.
            camera.takePicture(null, null, this);
        } catch (IOException e) {
            Log.e("Jamalert", "CameraPicture preview: " + e);
            camera.release();
            finish();
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera cam) {
        // Released before writing, so the camera is freed even when the write fails.
        camera.release();
        // Absolute names are used as given.
        File file = fileName.startsWith("/") ? new File(fileName)
                : new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName);
        try {
            // Creates the target folder when it is missing.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
            Log.d("Jamalert", "Photo saved " + file.getAbsolutePath());
            // Runs only after the file is written; the text "null" means no callback.
            if (!callback.equals("null")) JamalertServiceMainActivity.sendCommand("SCRIPT:" + callback, 0);
            setResult(RESULT_OK);
        } catch (IOException e) {
            // On failure the result stays not OK and the activity still finishes.
            JamalertServiceMainActivity.terminal.sendLine("ERROR : Photo not saved File=" + file.getAbsolutePath() + "\n");
        }
        finish();
    }
}
