/*
 * Builds and shows a title-less dialog from the dial_icon layout, writes message into its text
 * view and wires its yes, no and close controls. Each of the three listeners gets this runnable,
 * the dialog and the same key.
 */
package com.zaltenor.jamalert.service;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

final class IconDialogRunnable implements Runnable {

	final JamalertServiceMainActivity activity;
	private final String message;
	private final String key;

	IconDialogRunnable(final JamalertServiceMainActivity activity, final String message, final String key) {
		this.activity = activity;
		this.message = message;
		this.key = key;
	}

	@Override
	public final void run() {

		// custom dialog
		final View layout = LayoutInflater.from(JamalertServiceMainActivity.appContext).inflate(R.layout.dial_icon, null);

		final Dialog dialog = new Dialog(JamalertServiceMainActivity.appContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		// Back presses and outside taps do not dismiss it, so the dialog stays until code
		// dismisses it.
		dialog.setCancelable(false);
		dialog.show();
		// Sized on the window that show() has set up; WRAP_CONTENT in both directions fits the
		// window to the inflated layout.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		final TextView textView = layout.findViewById(R.id.draw_text);
		textView.setText(message);

		// The yes listener goes on l_button_dial and the no listener on m_button_dial.
		final Button yesButton = layout.findViewById(R.id.l_button_dial);
		yesButton.setOnClickListener(new ReplyYesListener(this, dialog, key));

		final Button noButton = layout.findViewById(R.id.m_button_dial);
		noButton.setOnClickListener(new ReplyNoListener(this, dialog, key));

		final ImageButton imageButton = layout.findViewById(R.id.image_close);
		imageButton.setOnClickListener(new ReplyCancelListener(this, dialog, key));
	}
}
