package com.briritia.lagunissasabyanoffline;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map of the AUDIO_CACHE extra, as JSON, to the file FILENAME in the app's files
 * folder, replacing it whole. Replies with the broadcast SAVED, ERROR or CANCELLED (when the
 * service is destroyed first), each with FILENAME. Saves run one after another.
 */
public class AudioCacheSaver extends CacheFileService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        run(new SaveTask(intent.getStringExtra(EXTRA_FILENAME), intent.getParcelableExtra(
                "com.briritia.lagunissasabyanoffline.extra.AUDIO_CACHE"), startId));
        return START_NOT_STICKY;
    }

    final class SaveTask extends AsyncTask<Void, Void, Boolean> {
        private final String filename;
        private final AudioCacheMap cacheMap;
        private final int startId;

        SaveTask(String filename, AudioCacheMap cacheMap, int startId) {
            this.filename = filename;
            this.cacheMap = cacheMap;
            this.startId = startId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            AtomicFile file = new AtomicFile(new File(getFilesDir(), filename));
            FileOutputStream out = null;
            try {
                byte[] data = cacheMap.toJson().toString().getBytes("UTF-8");
                out = file.startWrite();
                out.write(data);
                if (isCancelled()) {
                    file.failWrite(out);
                    return false;
                }
                file.finishWrite(out);
                return true;
            } catch (IOException | JSONException e) {
                if (null != out) {
                    file.failWrite(out);
                }
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            finish(this, reply(saved ? "SAVED" : "ERROR", filename), startId);
        }

        @Override
        protected void onCancelled() {
            finish(this, reply("CANCELLED", filename), startId);
        }
    }
}
