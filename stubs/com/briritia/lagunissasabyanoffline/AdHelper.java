package com.briritia.lagunissasabyanoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad service's helper. It loads and shows no ads: the banner's place stays hidden.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void setupBanner(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
