package com.briritia.lagunissasabyanoffline;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads the cache map saved by AudioCacheSaver from the file FILENAME in the app's files folder.
 * Replies with the broadcast LOADED (FILENAME, and the map as AUDIO_CACHE; a file not written yet
 * gives an empty map), ERROR (unreadable file) or CANCELLED (the service was destroyed first).
 */
public class AudioCacheLoader extends Service {
    private final ArrayList<LoadTask> tasks = new ArrayList<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LoadTask task = new LoadTask(intent.getStringExtra("com.briritia.lagunissasabyanoffline" +
                ".extra.FILENAME"), startId);
        tasks.add(task);
        task.execute();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        for (LoadTask task : new ArrayList<>(tasks)) {
            task.cancel(true);
        }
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
            Intent intent = reply(null != cacheMap ? "LOADED" : "ERROR");
            if (null != cacheMap) {
                intent.putExtra("com.briritia.lagunissasabyanoffline.extra.AUDIO_CACHE", cacheMap);
            }
            finish(intent);
        }

        @Override
        protected void onCancelled() {
            finish(reply("CANCELLED"));
        }

        private Intent reply(String action) {
            Intent intent = new Intent("com.briritia.lagunissasabyanoffline" +
                    ".AudioCacheLoader.broadcast." + action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setPackage(getPackageName());
            intent.putExtra("com.briritia.lagunissasabyanoffline.extra.FILENAME", filename);
            return intent;
        }

        private void finish(Intent intent) {
            tasks.remove(this);
            sendBroadcast(intent);
            stopSelf(startId);
        }
    }
}
