package com.briritia.lagunissasabyanoffline;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that the track info
 * could not be retrieved.
 */
final class Audio199771$19 implements Runnable {
                final Audio199771 this$0;

                Audio199771$19(Audio199771 audio1991711) {
                        this.this$0 = audio1991711;
                }

                @Override
                public final void run() {
                        // Closes dialog 3 and leaves all track info fields unchanged; unlike the
                        // success paths, cancelTrackInfoLoad is not called.
                        this$0.removeDialog(3);
                        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                }
}
