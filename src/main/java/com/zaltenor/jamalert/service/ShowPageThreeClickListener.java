/*
 * Button handler that hides both panels, the third button and the footer button, shows the result
 * panel, and then asks the scanner for page 3.
 */
package com.zaltenor.jamalert.service;

import android.view.View;

final class ShowPageThreeClickListener implements View.OnClickListener
{
	final CameraCustomScanner scanner;

	ShowPageThreeClickListener(CameraCustomScanner scanner)
	{
		this.scanner = scanner;
	}

	@Override
	public final void onClick(View v)
	{
		this.scanner.panelOne.setVisibility(View.GONE);
		this.scanner.panelTwo.setVisibility(View.GONE);
		this.scanner.buttonThree.setVisibility(View.GONE);
		this.scanner.footerButton.setVisibility(View.GONE);
		this.scanner.resultPanel.setVisibility(View.VISIBLE);
		this.scanner.showPage(3);
	}
}
