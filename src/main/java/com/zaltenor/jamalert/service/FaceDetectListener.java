/*
 * Handles camera face detection for the scanner and ignores callbacks once the scan is stopped. It
 * keeps the filtered face list on the host, counts frames that contain faces, and sets the status
 * to faces or nofaces.
 */
package com.zaltenor.jamalert.service;

import android.hardware.Camera;

final class FaceDetectListener implements Camera.FaceDetectionListener
{
	final CameraCustomScanner.ScannerHost overlay;

	FaceDetectListener(CameraCustomScanner.ScannerHost overlay)
	{
		this.overlay = overlay;
	}

	@Override
	public final void onFaceDetection(Camera.Face[] faces , Camera camera)
	{
		if ((camera != null) && (!this.overlay.scanner.stopped))
		{
			final Camera.Face[] filteredFaces = CameraCustomScanner.ScannerHost.filterFaces(faces);
			// The face page is redrawn only when the count changes, for example from 1 face to 2.
			if (overlay.lastFaceCount != filteredFaces.length)
			{
				overlay.scanner.showPage(CameraCustomScanner.PAGE_FACE);
				overlay.lastFaceCount = filteredFaces.length;
			}
			overlay.lastFaces = filteredFaces;
			if (filteredFaces.length > 0)
			{
				overlay.scanner.faceFrames += 1;
				overlay.scanner.setStatus("faces");
			}
			else
			{
				overlay.scanner.setStatus("nofaces");
			}
		}
	}
}
