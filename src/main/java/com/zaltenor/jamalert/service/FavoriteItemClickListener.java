/*
 * Item click listener for the favorites list: it reads the tapped row's name and path from two
 * text views, shows the name in a short toast, and returns the path to the calling activity before
 * finishing the list.
 */
package com.zaltenor.jamalert.service;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

final class FavoriteItemClickListener
    implements android.widget.AdapterView.OnItemClickListener
{

    final ListFavorites owner;

    FavoriteItemClickListener(ListFavorites owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterview, View view, int i, long l)
    {
        String name = ((TextView)view.findViewById(R.id.item11)).getText().toString();
        Toast.makeText(owner.getApplicationContext(), (new StringBuilder(String.valueOf("you selected: "))).append(name).toString(), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        String path = ((TextView)view.findViewById(R.id.item12)).getText().toString();
        // The result extra is a two-element String array holding a key and the path; mediaType
        // Music in any letter case gives music_path and any other value gives video_path, e.g.
        // MUSIC with /a.mp3 yields music_path and /a.mp3.
        if(owner.mediaType.equalsIgnoreCase("Music"))
            intent.putExtra("result", new String[] {
                "music_path", path
            });
        else
            intent.putExtra("result", new String[] {
                "video_path", path
            });
        // RESULT_OK, so the caller accepts the result extra.
        owner.setResult(Activity.RESULT_OK, intent);
        owner.finish();
    }
}
