/*
 * Shows a plain list of page titles and starts the page at the tapped position. PAGES and TITLES
 * are parallel arrays: the titles are resolved once in onCreate, and the list position indexes
 * PAGES.
 */
package com.mivorio.dev455392.app969479;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the pages and opens the one tapped.
 */
public class HomeActivity extends ListActivity {
	/**
	 * Must keep the same length and order as TITLES, since a tapped row's position picks the class
	 * here.
	 */
	private static final Class<?>[] PAGES = {Audio529087.class, Audio529109.class, Audio529126.class, Audio529128.class,
			Custompage865868.class};
	private static final int[] TITLES = {R.string.Audio529087_activity_title, R.string.Audio529109_activity_title,
			R.string.Audio529126_activity_title, R.string.Audio529128_activity_title, R.string.Custompage865868_activity_title};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++) titles[i] = getString(TITLES[i]);
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		startActivity(new Intent(this, PAGES[position]));
	}
}
