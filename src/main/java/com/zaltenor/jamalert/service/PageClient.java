package com.zaltenor.jamalert.service;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Reports each finished page load to the terminal.
 */
final class PageClient extends WebViewClient
{
	final WebViewController controller;

	PageClient(WebViewController controller)
	{
		this.controller = controller;
	}

	@Override
	public final void onPageFinished(WebView view , String url)
	{
		// A still running javascript execution was stopped by the new page
		if ( controller.jsRunning!=0 )
		{
			Toast.makeText(controller.context, controller.pageLabel + "Previous Javascript Stopped !",Toast.LENGTH_SHORT).show();
			controller.logger.sendLine("INFO : Previous Javascript Stopped!" + controller.pageLabel + "\n");	
		}
		// Reset after the check, so the warning is given once per stopped execution.
		controller.jsRunning = 0;
		
		// If this is the active page, pending events are dropped
		if ( JamalertServiceMainActivity.queueActive && (JamalertServiceMainActivity.queueIndex==controller.pageId) )
				JamalertServiceMainActivity.eventQueues[0].clear();
		
		Log.d("Jamalert", "onPageFinished!");
		// Tells the terminal this page is ready again.
		controller.logReady();
	}
}
