/*
 * Receives the result of a script run by JavascriptRunnable and discards it without any action.
 */
package com.zaltenor.jamalert.service;

import android.webkit.ValueCallback;

final class EvaluateCallback implements ValueCallback
{

	final JavascriptRunnable runner;

	EvaluateCallback(JavascriptRunnable runner)
	{
		this.runner = runner;
	}

	@Override
	public final void onReceiveValue(Object value)
	{
	}
}
