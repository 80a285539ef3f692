/*
 * Takes each camera preview frame, samples a quarter-size grey image from it, runs an OpenCV Haar
 * cascade and draws mirrored red boxes over the detections. The constructor extracts the
 * classifier XML from Java resources into the cache directory, loads it and deletes the temporary
 * copy. onPreviewFrame refills grayFrame, replaces faces and calls postInvalidate so that onDraw
 * scales each rectangle from grayFrame size to view size. The memory storage is cleared before
 * each detection, so faces holds only the latest frame's results.
 */
package com.zaltenor.jamalert.service;

import static org.bytedeco.javacpp.opencv_core.*;
import static org.bytedeco.javacpp.opencv_objdetect.*;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.opencv_objdetect;

// Overlay view that detects faces in camera preview frames and draws boxes around them
final class FaceDetectionView extends View implements PreviewCallback {
	private CvHaarClassifierCascade cascade;
	private CvMemStorage storage;
	private IplImage grayFrame;
	private CvSeq faces;

	public FaceDetectionView(FacePreviewJavaCV context) throws IOException {
		super(context);

		// extract the classifier from the Java resources
		File classifierRoot = context.getCacheDir();
		File classifierFile = Loader.extractResource(getClass(), "/res/raw/haarcascade_frontalface_alt.xml", //
				classifierRoot, "classifier", ".xml");
		// A null or empty extracted file means the resource was not found, so construction fails
		// with IOException instead of loading nothing.
		if (classifierFile == null || classifierFile.length() <= 0) {
			throw new IOException("Could not extract the classifier file from Java resource.");
		}

		// load the classifier
		Loader.load(opencv_objdetect.class);
		cascade = new CvHaarClassifierCascade(cvLoad(classifierFile.getAbsolutePath()));
		// The cascade is already in memory once cvLoad returns, so the temporary copy can be
		// removed before the null check.
		classifierFile.delete();
		if (cascade.isNull()) {
			throw new IOException("Could not load the classifier file.");
		}
		// Reused for every detection; onPreviewFrame clears it before each call.
		storage = CvMemStorage.create();
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		Paint myPaint = new Paint();
		myPaint.setColor(Color.RED);
		myPaint.setTextSize(20);

		String title = "FacePreview - This side up.";
		float textWidth = myPaint.measureText(title);
		canvas.drawText(title, (getWidth() - textWidth) / 2, 20, myPaint);

		if (faces != null) {
			myPaint.setStrokeWidth(2);
			myPaint.setStyle(Paint.Style.STROKE);
			// Maps grayFrame coordinates to view pixels, e.g. a 1080-wide view over a 160-wide
			// frame gives 6.75.
			float scaleX = (float)getWidth() / grayFrame.width();
			float scaleY = (float)getHeight() / grayFrame.height();
			int total = faces.total();
			for (int i = 0; i < total; i++) {
				CvRect r = new CvRect(cvGetSeqElem(faces, i));
				int x = r.x(), y = r.y(), w = r.width(), h = r.height();
				// Both edges are mirrored: with view width 1080, scaleX 6.75, x 20 and w 40, t1 is
				// 945 and t2 is 675, so the box spans 675 to 945 after the swap below.
				float t1=getWidth()-(x*scaleX);
				float t2=getWidth()-((x+w)*scaleX);
				float left=0;
				float right=0;
		
				// reverse the 'x' scale because the image is mirrored
				
				if(t1>t2){
					left=t2;
					right=t1;
				}else{
					left=t1;
					right=t2;
				}
				
				// left, top, right, bottom
				canvas.drawRect(left, y * scaleY,
						 right, (y + h) * scaleY, myPaint);
			}
		}
	}

	@Override
	public final void onPreviewFrame(byte[] data, Camera camera) {
		// try detecting faces in a scaled-down image...
		try {
	
			Size size = camera.getParameters().getPreviewSize();
			int width = size.width;
			int height = size.height;

			// Reallocates only when the preview size changes, e.g. a 640x480 preview needs a
			// 160x120 image; otherwise the same image is overwritten each frame.
			boolean replaceFrame = (grayFrame == null || grayFrame.width() != width / 4 || grayFrame.height() != height / 4);

			if (replaceFrame) {
				grayFrame = IplImage.create(width / 4, height / 4, IPL_DEPTH_8U, 1);
			}
				
			int imageWidth  = grayFrame.width();
			int imageHeight = grayFrame.height();
			// Takes every fourth byte of every fourth row, treating the start of data as one
			// brightness byte per pixel: small row y reads source row 4*y (y=1 starts at byte 2560
			// for width 640) and column x reads column 4*x. widthStep can exceed the width because
			// image rows may be padded.
			int dataStride = 4*width;
			int imageStride = grayFrame.widthStep();
			ByteBuffer imageBuffer = grayFrame.getByteBuffer();
			for (int y = 0; y < imageHeight; y++) {
				int dataLine = y*dataStride;
				int imageLine = y*imageStride;
				for (int x = 0; x < imageWidth; x++) {
					imageBuffer.put(imageLine + x, data[4*x + dataLine]);
				}
			}

			// Releases the previous detection's sequence before faces is replaced on the next
			// line.
			cvClearMemStorage(storage);
			// Scale step 1.1 between search passes, at least 3 overlapping hits to keep a face,
			// and Canny pruning to skip regions with few edges.
			faces = cvHaarDetectObjects(grayFrame, cascade, storage, 1.1, 3, CV_HAAR_DO_CANNY_PRUNING);
			postInvalidate();
			// Returns the byte array to the camera's callback-buffer queue for reuse.
			camera.addCallbackBuffer(data);
		} catch (RuntimeException e) {
			// skip this frame
		}
	}
}
