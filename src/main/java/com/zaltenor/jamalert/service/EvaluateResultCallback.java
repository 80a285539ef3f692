/*
 * Logs the value returned by a PageLoader script injection to Logcat under the Jamalert tag;
 * WebView delivers that value as a JSON-encoded string.
 */
package com.zaltenor.jamalert.service;

import android.util.Log;
import android.webkit.ValueCallback;

final class EvaluateResultCallback implements ValueCallback 
{
	final PageLoader loader;

	EvaluateResultCallback(PageLoader loader)
	{
		this.loader = loader;
	}

	@Override
	public final void onReceiveValue(Object value)
	{
		Log.d("Jamalert", "javascript injection return=" + (String) value);		
	}
}
