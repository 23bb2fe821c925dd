package com.briritia.lagunissasabyanoffline;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved by AudioCacheSaver from the file FILENAME in the app's files folder.
 * Replies with the broadcast LOADED (FILENAME, and the map as AUDIO_CACHE; a file not written yet
 * gives an empty map), ERROR (unreadable file) or CANCELLED (the service was destroyed first).
 */
public class AudioCacheLoader extends CacheFileService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        run(new LoadTask(intent.getStringExtra(EXTRA_FILENAME), startId));
        return START_NOT_STICKY;
    }

    final class LoadTask extends AsyncTask<Void, Void, AudioCacheMap> {
        private final String filename;
        private final int startId;

        LoadTask(String filename, int startId) {
            this.filename = filename;
            this.startId = startId;
        }

        @Override
        protected AudioCacheMap doInBackground(Void... params) {
            try {
                byte[] data = new AtomicFile(new File(getFilesDir(), filename)).readFully();
                return AudioCacheMap.fromJson(new JSONObject(new String(data, "UTF-8")));
            } catch (FileNotFoundException e) {
                return new AudioCacheMap();
            } catch (IOException | JSONException | IllegalArgumentException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(AudioCacheMap cacheMap) {
            Intent intent = reply(null != cacheMap ? "LOADED" : "ERROR", filename);
            if (null != cacheMap) {
                intent.putExtra("com.briritia.lagunissasabyanoffline.extra.AUDIO_CACHE", cacheMap);
            }
            finish(this, intent, startId);
        }

        @Override
        protected void onCancelled() {
            finish(this, reply("CANCELLED", filename), startId);
        }
    }
}
