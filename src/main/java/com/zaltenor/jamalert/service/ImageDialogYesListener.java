/*
 * Yes-button listener for the image question dialog: it dismisses the dialog first and then writes
 * the line ANSWER : YES to the shared static terminal.
 */
package com.zaltenor.jamalert.service;

import android.app.Dialog;
import android.view.View;

final class ImageDialogYesListener implements android.view.View.OnClickListener
{

    private final Dialog dialog;
    final ShowIconImageDialogRunnable owner;

    ImageDialogYesListener(ShowIconImageDialogRunnable owner, Dialog dialog)
    {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view)
    {
        dialog.dismiss();
        JamalertServiceMainActivity.terminal.sendLine("ANSWER : YES\n");
    }
}
