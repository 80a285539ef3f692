package com.zaltenor.jamalert.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Face preview of OPENSCANNER without a file name: FaceDetectionView (OpenCV Haar detection, boxes
 * drawn mirrored) over a CameraPreview of the FRONTORBACK camera that feeds it the preview frames.
 */
public class FacePreviewJavaCV extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        try {
            FrameLayout layout = new FrameLayout(this);
            FaceDetectionView faceView = new FaceDetectionView(this);
            // The camera preview is added first because a FrameLayout draws its children in the
            // order they were added, so the face view and its boxes land on top.
            layout.addView(new CameraPreview(this, faceView, getIntent().getStringExtra("FRONTORBACK")));
            layout.addView(faceView);
            setContentView(layout);
        } catch (IOException e) {
            // The classifier could not be read: say so instead of showing a preview.
            Log.e("Jamalert", "FacePreviewJavaCV: " + e.getMessage());
            new AlertDialog.Builder(this).setMessage(e.getMessage()).create().show();
        }
    }
}
