package com.zaltenor.jamalert.service;

/**
 * Opens the input dialog described by text; the typed input is reported under key.
 */
final class ShowMessageRunnable implements Runnable {

	final JamalertServiceMainActivity activity;
	private final String text;
	private final String key;

	ShowMessageRunnable(final JamalertServiceMainActivity activity, final String text, final String key) {
		this.activity = activity;
		this.text = text;
		this.key = key;
	}

	@Override
	public final void run() {
		activity.showInputDialog(text, key);
	}
}
