/*
 * Listener for the dialog's third button, labeled ON-OFF or emulation: it dismisses the dialog and
 * runs ListShorcuts.runShortcutMode on the owning list activity with the stored icon, title and
 * mode and option 3.
 */
package com.zaltenor.jamalert.service;

import android.app.Dialog;
import android.view.View;

final class ShortcutSecondOptionListener
    implements android.view.View.OnClickListener
{

    private final Dialog dialog;
    private final String iconName;
    private final int mode;
    final ShortcutDialogRunnable owner;
    private final String title;

    ShortcutSecondOptionListener(ShortcutDialogRunnable owner, Dialog dialog, String iconName, String title, int mode)
    {
        this.owner = owner;
        this.dialog = dialog;
        this.iconName = iconName;
        this.title = title;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view)
    {
        dialog.dismiss();
        ListShorcuts.runShortcutMode(owner.owner, iconName, title, mode, 3);
    }
}
