/*
 * Runnable that builds and shows the operation dialog for one shortcut of the ListShorcuts screen.
 * The mode picks up to three button labels; each label that is present shows its button and wires
 * a listener that later calls ListShorcuts.runShortcutMode with the same icon, title and mode plus
 * an option of 1, 2 or 3. The icon is resolved by name from the drawable resources, and the
 * resolved id is also stored in the owner's iconResId.
 */
package com.zaltenor.jamalert.service;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

final class ShortcutDialogRunnable
    implements Runnable
{

    private final String iconName;
    private final int mode;
    final ListShorcuts owner;
    private final String title;

    ShortcutDialogRunnable(ListShorcuts owner, int mode, String iconName, String title)
    {
        this.owner = owner;
        this.mode = mode;
        this.iconName = iconName;
        this.title = title;
    }

    @Override
    public final void run()
    {
        // Button labels depend on the shortcut mode; a null label hides the button
        String extraLabel;
        String offLabel;
        String launchLabel;
        // Mode 1 shows only a launch button; modes 2 and 5 show ON and OFF, plus ON-OFF when the
        // dialog has a title; mode 3 shows ON, OFF and the emulation label; any other mode hides
        // all three buttons, leaving only the close icon.
        switch(mode)
        {
        case 1:
            launchLabel = ListShorcuts.shortcutContext.getResources().getString(R.string.shortcut_launch);
            extraLabel = null;
            offLabel = null;
            break;

        case 2:
            launchLabel = "ON";
            if(!owner.noTitle)
            {
                extraLabel = "ON-OFF";
                offLabel = "OFF";
                break;
            }
            extraLabel = null;
            offLabel = "OFF";
            break;

        case 3:
            launchLabel = "ON";
            extraLabel = ListShorcuts.shortcutContext.getResources().getString(R.string.operation_emulation);
            offLabel = "OFF";
            break;

        case 5:
            launchLabel = "ON";
            if(!owner.noTitle)
            {
                extraLabel = "ON-OFF";
                offLabel = "OFF";
                break;
            }
            extraLabel = null;
            offLabel = "OFF";
            break;

        default:
            extraLabel = null;
            offLabel = null;
            launchLabel = null;
            break;
        }
        View view = LayoutInflater.from(ListShorcuts.shortcutContext).inflate(R.layout.dial_icon_shortcut, null);
        Dialog dialog = new Dialog(ListShorcuts.shortcutContext);
        // FEATURE_NO_TITLE removes the title bar; otherwise the dialog is titled, which is why modes 2
        // and 5 hide ON-OFF without a title.
        if(owner.noTitle)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        else
            dialog.setTitle(ListShorcuts.shortcutContext.getResources().getString(R.string.shortcut_operation));
        dialog.setContentView(view);
        // Because the dialog is not cancelable, the back key cannot close it; only a button or the
        // close icon dismisses it.
        dialog.setCancelable(false);
        dialog.show();
        // Size is applied after show().
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView textview = view.findViewById(R.id.draw_text);
        // getIdentifier returns 0 when no drawable has that name, and that case swaps in
        // ic_launcher; the id is kept on the owner, so it stays set after the dialog closes.
        owner.iconResId = owner.getResources().getIdentifier(iconName, "drawable", owner.getPackageName());
        if(owner.iconResId == 0)
            owner.iconResId = R.drawable.ic_launcher;
        Bitmap bitmap = BitmapFactory.decodeResource(owner.getResources(), owner.iconResId);
        // Every icon is drawn at 192 by 192 pixels, whatever its source size, to the left of the
        // title.
        BitmapDrawable bitmapdrawable = new BitmapDrawable(owner.getResources(), Bitmap.createScaledBitmap(bitmap, 192, 192, true));
        textview.setCompoundDrawablesWithIntrinsicBounds(bitmapdrawable, null, null, null);
        textview.setText(title);
        Button button = view.findViewById(R.id.l_button_dial);
        if(launchLabel != null)
        {
            // A hidden button is GONE, so it takes no space.
            button.setVisibility(View.VISIBLE);
            button.setText(launchLabel);
            // The left button runs option 1 of runShortcutMode, the middle button option 2 and the
            // third button option 3.
            button.setOnClickListener(new ShortcutLaunchListener(this, dialog, iconName, title, mode));
        } else
        {
            button.setVisibility(View.GONE);
        }
        button = view.findViewById(R.id.m_button_dial);
        if(offLabel != null)
        {
            button.setVisibility(View.VISIBLE);
            button.setText(offLabel);
            button.setOnClickListener(new ShortcutFirstOptionListener(this, dialog, iconName, title, mode));
        } else
        {
            button.setVisibility(View.GONE);
        }
        Button thirdButton = view.findViewById(R.id.third_button_dial);
        if(extraLabel != null)
        {
            thirdButton.setVisibility(View.VISIBLE);
            thirdButton.setText(extraLabel);
            thirdButton.setOnClickListener(new ShortcutSecondOptionListener(this, dialog, iconName, title, mode));
        } else
        {
            thirdButton.setVisibility(View.GONE);
        }
        // The close icon only dismisses the dialog, and it also finishes the owner when
        // finishOnClose is set.
        view.findViewById(R.id.image_close).setOnClickListener(new ShortcutCloseListener(this, dialog));
    }
}
