package com.briritia.lagunissasabyanoffline;

import android.widget.Toast;

/**
 * Clear progress dialog and show Toast stating that track information
 * was unavailable
 */
final class AudioPlayerAltActivityToastTask implements Runnable {
    /** Parent activity */
    private final Audio199830 activity;
    
    AudioPlayerAltActivityToastTask(Audio199830 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Remove progress dialog
        this.activity.removeDialog(Audio199830.DIALOG_GET_TRACK_INFO);
            
        // Show the fact that we couldn't load track info
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
