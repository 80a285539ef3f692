/*
 * Lists the favourites of one media type, sorted by name. Each row shows an entry's name in item11
 * and its stored value, as text, in item12. Taps go to a FavoriteItemClickListener built with this
 * activity.
 */
package com.zaltenor.jamalert.service;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Favourites list of the SHOWFAV command. Extra "Fav" is the media type: "Music" (any case) lists
 * Music_Prefs, anything else Video_Prefs (name -> path). A tap returns the path through
 * FavoriteItemClickListener.
 */
public class ListFavorites extends Activity {

    String mediaType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaType = getIntent().getStringExtra("Fav");
        String prefs = mediaType.equalsIgnoreCase("Music") ? "Music_Prefs" : "Video_Prefs";
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        // Copying into a TreeMap orders the rows alphabetically by key. String.valueOf shows
        // values that are not strings as text.
        for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(getSharedPreferences(prefs, Context.MODE_PRIVATE).getAll()).entrySet()) {
            Map<String, String> row = new HashMap<String, String>();
            row.put("name", entry.getKey());
            row.put("path", String.valueOf(entry.getValue()));
            rows.add(row);
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new SimpleAdapter(this, rows, R.layout.list_item,
                new String[] {"name", "path"}, new int[] {R.id.item11, R.id.item12}));
        listView.setOnItemClickListener(new FavoriteItemClickListener(this));
        setContentView(listView);
    }
}
