/*
 * Task that decodes an image file and sets it as the background of the given layout, picking the
 * background call by Android version.
 */
package com.zaltenor.jamalert.service;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.widget.RelativeLayout;

import java.io.File;

final class SetBackgroundRunnable implements Runnable {

	final JamalertServiceMainActivity activity;
	private final File file;
	private final RelativeLayout layout;

	SetBackgroundRunnable(final JamalertServiceMainActivity activity, final File file, final RelativeLayout layout) {
		this.activity = activity;
		this.file = file;
		this.layout = layout;
	}

	@SuppressLint("NewApi")
	@Override
	public final void run() {
		// decodeFile returns null when the file is missing or cannot be decoded.
		final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		final BitmapDrawable bitmapDrawable = new BitmapDrawable(activity.getResources(), bitmap);
		// use the decoded picture as the layout background
		if (Build.VERSION.SDK_INT > 16) {
			layout.setBackground(bitmapDrawable);
		} else {
			layout.setBackgroundDrawable(bitmapDrawable);
		}
	}
}
