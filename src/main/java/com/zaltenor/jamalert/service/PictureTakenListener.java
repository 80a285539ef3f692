/*
 * Camera picture callback for the scanner that takes no action on the captured image bytes.
 */
package com.zaltenor.jamalert.service;

import android.hardware.Camera;

final class PictureTakenListener implements Camera.PictureCallback
{
	final CameraCustomScanner scanner;

	PictureTakenListener(CameraCustomScanner scanner)
	{
		this.scanner = scanner;
	}

	@Override
	public final void onPictureTaken(byte[] data , Camera camera) {}
}
