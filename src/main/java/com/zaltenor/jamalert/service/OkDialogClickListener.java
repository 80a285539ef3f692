/*
 * Dialog button listener that ignores which dialog and which button fired it and simply calls the
 * owning activity's exitWithDelay.
 */
package com.zaltenor.jamalert.service;

import android.content.DialogInterface;

final class OkDialogClickListener
    implements android.content.DialogInterface.OnClickListener
{

    final JamalertServiceMainActivity owner;

    OkDialogClickListener(JamalertServiceMainActivity owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        owner.exitWithDelay();
    }
}
