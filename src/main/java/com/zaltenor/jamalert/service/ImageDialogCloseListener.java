/*
 * Close-icon listener for the image question dialog built by ShowIconImageDialogRunnable; it
 * dismisses the dialog and sends no answer over the terminal, unlike the yes and no buttons.
 */
package com.zaltenor.jamalert.service;

import android.app.Dialog;
import android.view.View;

final class ImageDialogCloseListener implements android.view.View.OnClickListener
{

    private final Dialog dialog;
    final ShowIconImageDialogRunnable owner;

    ImageDialogCloseListener(ShowIconImageDialogRunnable owner, Dialog dialog)
    {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view)
    {
        dialog.dismiss();
    }
}
