/*
 * Shows the launcher list of galleries. onCreate lets the base class set R.layout.main, resolves
 * each title resource into a string for an ArrayAdapter on the gallery list, and registers the
 * activity as the click listener. A tap on row i starts the activity class at GALLERIES[i].
 */
package com.brarano.patchwork.fabric;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the galleries by title; choosing one opens it. */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    /**
     * Parallel to TITLES: row i shows TITLES[i] and opens GALLERIES[i], so both arrays must keep
     * the same length and order.
     */
    private static final Class<?>[] GALLERIES = {
            Photogallery_1577709409_78f2be99af_Content.class,
            Photogallery_1577709781_48ecf3c895_Content.class,
            Photogallery_1577710007_bab32d8df1_Content.class,
            Photogallery_1577710195_761e916651_Content.class,
            Photogallery_1577710304_f7988bef1f_Content.class,
            Photogallery_1577710407_a13b904bd3_Content.class,
            Photogallery_1577710535_5b9e5adafc_Content.class,
            Photogallery_1577710644_38172fe43a_Content.class,
            Photogallery_1577710782_d23b4c7ec3_Content.class};
    private static final int[] TITLES = {
            R.string.Photogallery_1577709409_78f2be99af_activity_title,
            R.string.Photogallery_1577709781_48ecf3c895_activity_title,
            R.string.Photogallery_1577710007_bab32d8df1_activity_title,
            R.string.Photogallery_1577710195_761e916651_activity_title,
            R.string.Photogallery_1577710304_f7988bef1f_activity_title,
            R.string.Photogallery_1577710407_a13b904bd3_activity_title,
            R.string.Photogallery_1577710535_5b9e5adafc_activity_title,
            R.string.Photogallery_1577710644_38172fe43a_activity_title,
            R.string.Photogallery_1577710782_d23b4c7ec3_activity_title};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TITLES holds resource ids, so each one is resolved with getString; an adapter over the
        // raw ints would show the numbers.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        // findViewById finds the list only because super.onCreate has already called
        // setContentView, which inflates R.layout.main.
        ListView list = (ListView) findViewById(R.id.gallery_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.main);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is the GALLERIES index because the adapter's items come from TITLES in
        // the same order. No extras are sent, so the gallery chooses its own first page.
        startActivity(new Intent(this, GALLERIES[position]));
    }
}
