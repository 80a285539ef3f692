/*
 * Dialog list handler that ignores which item was picked, so every choice sends the
 * CameraCustomScanner to PAGE_ONE.
 */
package com.zaltenor.jamalert.service;

import android.content.DialogInterface;

/**
 * Returns to the first page.
 */
final class ListChoiceClickListener implements DialogInterface.OnClickListener
{
	final CameraCustomScanner scanner;

	ListChoiceClickListener(CameraCustomScanner scanner)
	{
		this.scanner = scanner;
	}

	@Override
	public final void onClick(DialogInterface dialog , int choice)
	{
		scanner.showPage(CameraCustomScanner.PAGE_ONE);
	}
}
