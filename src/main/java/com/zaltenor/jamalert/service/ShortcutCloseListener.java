/*
 * Close-icon listener for the shortcut dialog: it dismisses the dialog, then finishes the
 * ListShorcuts activity only when that activity's finishOnClose flag is set; no shortcut mode is
 * run.
 */
package com.zaltenor.jamalert.service;

import android.app.Dialog;
import android.view.View;

final class ShortcutCloseListener
    implements android.view.View.OnClickListener
{

    private final Dialog dialog;
    final ShortcutDialogRunnable owner;

    ShortcutCloseListener(ShortcutDialogRunnable owner, Dialog dialog)
    {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view)
    {
        dialog.dismiss();
        if(owner.owner.finishOnClose)
            owner.owner.finish();
    }
}
