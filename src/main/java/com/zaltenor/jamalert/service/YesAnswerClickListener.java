/*
 * Yes-button listener for the text question dialog from ShowIconDialogRunnable: it dismisses the
 * dialog, then writes ANSWER : YES to the shared static terminal.
 */
package com.zaltenor.jamalert.service;

import android.app.Dialog;
import android.view.View;

final class YesAnswerClickListener implements android.view.View.OnClickListener
{

    private final Dialog dialog;
    final ShowIconDialogRunnable owner;

    YesAnswerClickListener(ShowIconDialogRunnable owner, Dialog dialog)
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
