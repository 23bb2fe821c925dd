package com.briritia.lagunissasabyanoffline;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * Base of AudioCacheLoader and AudioCacheSaver: each request runs as a task of its own and ends
 * with a broadcast named after the service (e.g. AudioCacheLoader.broadcast.LOADED) that carries
 * FILENAME. Tasks still running when the service is destroyed are cancelled.
 */
abstract class CacheFileService extends Service {
    static final String EXTRA_FILENAME = "com.briritia.lagunissasabyanoffline.extra.FILENAME";
    private final ArrayList<AsyncTask<Void, ?, ?>> tasks = new ArrayList<>();

    final void run(AsyncTask<Void, ?, ?> task) {
        tasks.add(task);
        task.execute();
    }

    /**
     * The reply broadcast of the given kind (LOADED, SAVED, CANCELLED, ERROR) for the file.
     */
    final Intent reply(String action, String filename) {
        Intent intent = new Intent(getClass().getName() + ".broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
    }

    /**
     * Sends a task's reply; the service stops once the last request it was given is done.
     */
    final void finish(AsyncTask<Void, ?, ?> task, Intent reply, int startId) {
        tasks.remove(task);
        sendBroadcast(reply);
        stopSelf(startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        for (AsyncTask<Void, ?, ?> task : new ArrayList<>(tasks)) {
            task.cancel(true);
        }
    }
}
