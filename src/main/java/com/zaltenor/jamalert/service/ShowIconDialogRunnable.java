/*
 * Runnable that shows a yes/no question dialog with the given text on the shared appContext. The
 * left and middle buttons send ANSWER : YES or ANSWER : NO over the static terminal, while the
 * close icon only dismisses the dialog, so closing it sends no answer.
 */
package com.zaltenor.jamalert.service;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.TextView;

final class ShowIconDialogRunnable
    implements Runnable
{

    final JamalertServiceMainActivity owner;
    private final String text;

    ShowIconDialogRunnable(JamalertServiceMainActivity owner, String text)
    {
        this.owner = owner;
        this.text = text;
    }

    @Override
    public final void run()
    {
        View view = LayoutInflater.from(JamalertServiceMainActivity.appContext).inflate(R.layout.dial_icon, null);
        Dialog dialog = new Dialog(JamalertServiceMainActivity.appContext);
        // FEATURE_NO_TITLE drops the title bar; it must be requested before setContentView or the dialog
        // throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Not cancelable, so the back key cannot close the dialog; the user must tap a button or
        // the close icon.
        dialog.setCancelable(false);
        dialog.show();
        // Layout is set after show() because the window size is applied only once shown.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView textview = view.findViewById(R.id.draw_text);
        // Each listener holds the dialog so that it can dismiss it before replying.
        view.findViewById(R.id.l_button_dial).setOnClickListener(new YesAnswerClickListener(this, dialog));
        view.findViewById(R.id.m_button_dial).setOnClickListener(new NoAnswerClickListener(this, dialog));
        view.findViewById(R.id.image_close).setOnClickListener(new CloseDialogClickListener(this, dialog));
        textview.setText(text);
    }
}
