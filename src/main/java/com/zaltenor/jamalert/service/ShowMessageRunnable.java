package com.zaltenor.jamalert.service;

/**
 * Constructor arguments are stored swapped: message becomes text and text becomes title.
 */
final class ShowMessageRunnable implements Runnable {

	final JamalertServiceMainActivity activity;
	private final String text;
	private final String title;

	ShowMessageRunnable(final JamalertServiceMainActivity activity, final String message, final String text) {
		this.activity = activity;
		this.text = message;
		this.title = text;
	}

	@Override
	public final void run() {
		activity.showInputDialog(text, title);
	}
}
