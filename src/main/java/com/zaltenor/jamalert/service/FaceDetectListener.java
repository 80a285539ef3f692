package com.zaltenor.jamalert.service;

import android.hardware.Camera;

final class FaceDetectListener implements Camera.FaceDetectionListener
{
	final CameraCustomScanner.ScannerHost faceDetector;

	FaceDetectListener(CameraCustomScanner.ScannerHost faceDetector)
	{
		this.faceDetector = faceDetector;
	}

	@Override
	public final void onFaceDetection(Camera.Face[] faces , Camera camera)
	{
		if ((camera != null) && (!this.faceDetector.scanner.stopped))
		{
			final Camera.Face[] filteredFaces = CameraCustomScanner.ScannerHost.filterFaces(faces);
			if (faceDetector.lastFaceCount != filteredFaces.length)
			{
				faceDetector.scanner.showPage(CameraCustomScanner.PAGE_FACE);
				faceDetector.lastFaceCount = filteredFaces.length;
			}
			faceDetector.lastFaces = filteredFaces;
			if (filteredFaces.length > 0)
			{
				faceDetector.scanner.faceFrames += 1;
				faceDetector.scanner.setStatus("faces");
			}
			else
			{
				faceDetector.scanner.setStatus("nofaces");
			}
		}
	}
}
