/*
 * Runnable that shows the same yes/no dialog layout as ShowIconDialogRunnable, with an icon drawn
 * left of the text. The icon is looked up among drawable resources by iconName; the yes and no
 * buttons send ANSWER : YES or ANSWER : NO over the static terminal, and the close icon just
 * dismisses the dialog.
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
import android.widget.TextView;

final class ShowIconImageDialogRunnable
    implements Runnable
{

    private final String iconName;
    final JamalertServiceMainActivity owner;
    private final String text;

    ShowIconImageDialogRunnable(JamalertServiceMainActivity owner, String iconName, String text)
    {
        this.owner = owner;
        this.iconName = iconName;
        this.text = text;
    }

    @Override
    public final void run()
    {
        View view = LayoutInflater.from(JamalertServiceMainActivity.appContext).inflate(R.layout.dial_icon, null);
        Dialog dialog = new Dialog(JamalertServiceMainActivity.appContext);
        // FEATURE_NO_TITLE drops the title bar; it must be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Not cancelable, so only the two buttons or the close icon can close the dialog.
        dialog.setCancelable(false);
        dialog.show();
        // Size is applied after show().
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView textview = view.findViewById(R.id.draw_text);
        // iconName must name a drawable in this package, because the id is looked up by name at
        // run time and no fallback icon is applied here.
        int iconResId = owner.getResources().getIdentifier(iconName, "drawable", owner.getPackageName());
        Bitmap bitmap = BitmapFactory.decodeResource(owner.getResources(), iconResId);
        // The icon is scaled to 150 by 150 pixels whatever its source size, smaller than the 192
        // used for shortcut icons.
        BitmapDrawable bitmapdrawable = new BitmapDrawable(owner.getResources(), Bitmap.createScaledBitmap(bitmap, 150, 150, true));
        textview.setText(text);
        textview.setCompoundDrawablesWithIntrinsicBounds(bitmapdrawable, null, null, null);
        view.findViewById(R.id.l_button_dial).setOnClickListener(new ImageDialogYesListener(this, dialog));
        view.findViewById(R.id.m_button_dial).setOnClickListener(new ImageDialogNoListener(this, dialog));
        view.findViewById(R.id.image_close).setOnClickListener(new ImageDialogCloseListener(this, dialog));
    }
}
