package com.briritia.lagunissasabyanoffline;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that the track info
 * could not be retrieved.
 */
final class Audio199771_ToastTask implements Runnable {
                final Audio199771 activity;

                Audio199771_ToastTask(Audio199771 activity) {
                        this.activity = activity;
                }

                @Override
                public final void run() {
                        // Closes dialog 3 and leaves all track info fields unchanged.
                        activity.removeDialog(3);
                        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                }
}
