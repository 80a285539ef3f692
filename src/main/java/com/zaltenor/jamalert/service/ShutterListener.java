/*
 * Camera shutter callback for the scanner that takes no action when the shutter fires.
 */
package com.zaltenor.jamalert.service;

import android.hardware.Camera;

final class ShutterListener implements Camera.ShutterCallback
{
	final CameraCustomScanner scanner;

	ShutterListener(CameraCustomScanner scanner)
	{
		this.scanner = scanner;
	}

	@Override
	public final void onShutter() {}
}
