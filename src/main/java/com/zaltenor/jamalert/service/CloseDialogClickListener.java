/*
 * Close-icon listener for the question dialog built by ShowIconDialogRunnable, which dismisses it
 * without sending any answer over the terminal, unlike the yes and no buttons.
 */
package com.zaltenor.jamalert.service;

import android.app.Dialog;
import android.view.View;

final class CloseDialogClickListener implements android.view.View.OnClickListener
{

    private final Dialog dialog;
    final ShowIconDialogRunnable owner;

    CloseDialogClickListener(ShowIconDialogRunnable owner, Dialog dialog)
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
