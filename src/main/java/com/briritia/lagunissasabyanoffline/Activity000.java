/*
 * Launcher screen that fills a ListView with the localized titles of three audio screens and
 * starts the matching screen when a row is tapped. Row order comes from TITLES and the click looks
 * up SCREENS by row position, so the two arrays must keep the same length and order.
 */
package com.briritia.lagunissasabyanoffline;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by their titles and opens the one tapped.
 */
public class Activity000 extends ActionBarListDashboardActivity {
    /**
     * Parallel to TITLES: the row showing TITLES[i] opens SCREENS[i].
     */
    private static final Class<?>[] SCREENS = {Audio199771.class, Audio199778.class, Audio199830.class};
    private static final int[] TITLES = {
            R.string.Audio199771_activity_title, R.string.Audio199778_activity_title, R.string.Audio199830_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes SCREENS directly, so tapping the second row opens Audio199778.
        startActivity(new Intent(this, SCREENS[position]));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Passing false keeps the About item in this screen's menu.
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }
}
