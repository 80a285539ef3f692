/*
 * Runs one script in a page's WebView; WebViewController.injectJavascript posts it to the view, so
 * evaluateJavascript runs on the thread that owns the WebView.
 */
package com.zaltenor.jamalert.service;

import android.widget.Toast;

final class JavascriptRunnable implements Runnable
{
	final WebViewController webViewController;
	private final String script;

	JavascriptRunnable(WebViewController webViewController , String script)
	{
		this.webViewController = webViewController;
		this.script = script;
	}

	@Override
	public final void run()
	{
        try 
        {
        	webViewController.webView.evaluateJavascript( script , new EvaluateCallback(this));
        } 
        catch (IllegalStateException e) 
        {
        	// An IllegalStateException from the WebView is shown as a long toast and printed, not
        	// rethrown.
        	String message = "Error ! Android says :\n"+e;
        	Toast.makeText(webViewController.context, message, Toast.LENGTH_LONG).show();
        	e.printStackTrace();
        }
	}
}
