/*
 * Dialog button listener that cancels pending work: it drops every callback and message queued on
 * the owner's delayHandler, clears backPressedFlag, and stops the shared static controller if one
 * exists.
 */
package com.zaltenor.jamalert.service;

import android.content.DialogInterface;

final class CancelAllDialogListener
    implements android.content.DialogInterface.OnClickListener
{

    final JamalertServiceMainActivity owner;

    CancelAllDialogListener(JamalertServiceMainActivity owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        owner.delayHandler.removeCallbacksAndMessages(null);
        owner.backPressedFlag = false;
        if(JamalertServiceMainActivity.controller != null)
            JamalertServiceMainActivity.controller.stop();
    }
}
