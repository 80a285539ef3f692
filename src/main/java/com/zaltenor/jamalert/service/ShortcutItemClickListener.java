/*
 * Item click listener for the shortcut list: it reads the tapped row's name, icon and command from
 * its text views, adjusts the icon name to match the design setting, and hands all three to
 * launchShortcut.
 */
package com.zaltenor.jamalert.service;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

final class ShortcutItemClickListener
    implements android.widget.AdapterView.OnItemClickListener
{

    final ListShorcuts owner;

    ShortcutItemClickListener(ListShorcuts owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterview, View view, int i, long l)
    {
        String name = ((TextView)view.findViewById(R.id.item11)).getText().toString();
        ((TextView)view.findViewById(R.id.item12)).getText().toString();
        ((TextView)view.findViewById(R.id.item13)).getText().toString();
        String icon = ((TextView)view.findViewById(R.id.item14)).getText().toString();
        String command = ((TextView)view.findViewById(R.id.item15)).getText().toString();
        // E.g. an icon base name of alarm.png becomes alarm, and becomes alarm_flat when
        // designPref is nonzero.
        icon = ListShorcuts.iconBaseName(icon).replaceAll(".png", "");
        if(JamalertServiceMainActivity.designPref != 0)
            icon = (new StringBuilder(String.valueOf(icon))).append("_flat").toString();
        owner.launchShortcut(icon, name, command);
    }
}
