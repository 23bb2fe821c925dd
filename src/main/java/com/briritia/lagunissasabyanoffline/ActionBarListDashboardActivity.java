package com.briritia.lagunissasabyanoffline;

import android.widget.AdapterView;

/**
 * Abstract dashboard activity for screens that respond to clicks on list items.
 */
public abstract class ActionBarListDashboardActivity extends DashboardActivity
        implements AdapterView.OnItemClickListener {

}
