/*
 * Resets shared connection state to "INIT" and clears the upgrade, upload and upgrade-request
 * flags; clearing the first two stops StatusPollTimer's in-progress toast.
 */
package com.zaltenor.jamalert.service;

import android.util.Log;

final class InitRunnable implements Runnable {

	final StatusTickTimer owner;

	InitRunnable(final StatusTickTimer owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		Log.d("Jamalert","!!!!!!!!!!!!!!!!launched init!!!!!!!!!!!!!!!!");
		JamalertServiceMainActivity.connectionState = "INIT";
		JamalertServiceMainActivity.upgradeInProgress = false;
		JamalertServiceMainActivity.uploadInProgress = false;
		JamalertServiceMainActivity.upgradeRequested = false;
	}
}
