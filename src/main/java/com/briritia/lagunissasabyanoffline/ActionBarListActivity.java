package com.briritia.lagunissasabyanoffline;

import android.widget.AdapterView;

/**
 * Abstract activity for screens that respond to clicks on list items.
 */
public abstract class ActionBarListActivity extends AndromoActivity
        implements AdapterView.OnItemClickListener {

}
