/*
 * Task that does nothing when run, for places that take a Runnable but need no work.
 */
package com.zaltenor.jamalert.service;

final class NoOpRunnable implements Runnable {

	final JamalertServiceMainActivity activity;

	NoOpRunnable(final JamalertServiceMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// noop
	}
}
