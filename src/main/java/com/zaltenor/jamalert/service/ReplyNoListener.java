/*
 * No-button listener for a reply dialog from IconDialogRunnable: it dismisses the dialog and, only
 * when the first shared web view exists, passes the stored key with the answer NO to
 * callJavascript; otherwise the answer is dropped.
 */
package com.zaltenor.jamalert.service;

import android.app.Dialog;
import android.view.View;

final class ReplyNoListener implements android.view.View.OnClickListener
{
    final IconDialogRunnable owner;
    private final Dialog dialog;
    private final String key;

    ReplyNoListener(IconDialogRunnable owner, Dialog dialog, String key)
    {
        this.owner = owner;
        this.dialog = dialog;
        this.key = key;
    }

    @Override
    public final void onClick(View view)
    {
        dialog.dismiss();
        if(JamalertServiceMainActivity.webViews[0] != null)
        {
            JamalertServiceMainActivity.callJavascript(owner.activity, JamalertServiceMainActivity.webViews[0], key, "NO");
            return;
        } else
        {
            return;
        }
    }
}
