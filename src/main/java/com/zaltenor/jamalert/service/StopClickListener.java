/*
 * View click handler for a stop button; it uses the same CameraCustomScanner.cancelScan as the
 * dialog-side CancelClickListener.
 */
package com.zaltenor.jamalert.service;

import android.view.View;

/**
 * Cancels the running scan.
 */
final class StopClickListener implements View.OnClickListener
{
	final CameraCustomScanner scanner;

	StopClickListener(CameraCustomScanner scanner)
	{
		this.scanner = scanner;
	}

	@Override
	public final void onClick(View v)
	{
		this.scanner.cancelScan();
	}
}
