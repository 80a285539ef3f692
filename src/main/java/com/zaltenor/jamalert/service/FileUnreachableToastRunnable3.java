package com.zaltenor.jamalert.service;

import android.widget.Toast;

/**
 * Shows a short "File unreachable" toast.
 */
final class FileUnreachableToastRunnable3 implements Runnable {

	final JamalertServiceMainActivity activity;

	FileUnreachableToastRunnable3(final JamalertServiceMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		Toast.makeText(JamalertServiceMainActivity.appContext, "File unreachable", Toast.LENGTH_SHORT).show();
	}
}
