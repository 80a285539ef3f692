/*
 * Dialog button handler that cancels the running camera scan through
 * CameraCustomScanner.cancelScan, whichever button was pressed.
 */
package com.zaltenor.jamalert.service;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener
{
	final CameraCustomScanner scanner;

	CancelClickListener(CameraCustomScanner scanner)
	{
		this.scanner = scanner;
	}

	@Override
	public final void onClick(DialogInterface dialog , int which)
	{
		scanner.cancelScan();
	}
}
