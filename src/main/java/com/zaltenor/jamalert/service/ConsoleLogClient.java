/*
 * Forwards each console message from a page's scripts to the terminal logger as two TRACE lines.
 * It also shows the first message after each page load as a toast.
 */
package com.zaltenor.jamalert.service;

import android.webkit.WebChromeClient;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

final class ConsoleLogClient extends WebChromeClient
{
	final WebViewController controller;

	ConsoleLogClient(WebViewController controller)
	{
		this.controller = controller;
	}

	@Override
	public final void onConsoleMessage( String message ,  int lineNumber ,  String sourceID )
	{
		String frontMessage = "TRACE -"+controller.pageLabel+"Script - Scenario '"+controller.scenarioName+"' triggered by '"+controller.triggerName+"' -  " + message+" -- From line "+ lineNumber + " of file";
		String backMessage = "TRACE -Source- " + sourceID ;

		// A line of 350 characters or more is dropped rather than cut.
		if ( frontMessage.length()<350) controller.logger.sendLine(frontMessage + "\n");
		// The about:blank check skips the placeholder pages that PageLoader loads when it clears
		// the cache.
		if (!backMessage.contains("about:blank") && (backMessage.length()<350))
		{
			// Replace characters that would be read as markup or break the line
			if ( backMessage.contains("<") )	backMessage = backMessage.replaceAll("<", "_");
			if ( backMessage.contains(">") )	backMessage = backMessage.replaceAll(">", "_");
			if ( backMessage.contains("\n") )	backMessage = backMessage.replaceAll("\n", " ");
			
			try
			{
				// Percent escapes in the source are decoded, so %20 becomes a space.
				backMessage = URLDecoder.decode(backMessage, "UTF-8");
				controller.logger.sendLine(backMessage + "\n");
			}
			catch (UnsupportedEncodingException e)
			{	e.printStackTrace();	}
		}
		// PageLoader sets this flag on every load, and clearing it here limits the toast to one
		// message per load.
		if ( controller.toastNextMessage )
		{
			frontMessage = controller.pageLabel + message + "  Line: " + lineNumber;
			Toast.makeText( controller.context , frontMessage , Toast.LENGTH_LONG ).show();
			controller.toastNextMessage = false;
		}
	}
}
