/*
 * Keeps a map of cached audio items keyed by source URI, and hands the slow work to other
 * services: AudioCacheSaver writes the map to a file, AudioCacheLoader reads one back, and
 * FileDownloader fetches the audio. Each of those services replies by broadcast to one of three
 * inner receivers, which update the map and re-broadcast the outcome under AudioCache actions.
 * Clients drive the service either by intent actions through onStartCommand or by binding and
 * calling the CacheLoader methods, which delegate to the current map. Switching cache files needs
 * a set order: the current map is saved first, and the pending file is loaded only after the saver
 * replies. Every status change from the map is both broadcast and passed to one client listener.
 */
package com.briritia.lagunissasabyanoffline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Service callbacks and receivers registered without a scheduler both run on the main thread, so
 * the fields below are shared without locking. The only work known to be asynchronous is in the
 * other services and in FileDeleteTask.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements CacheLoader {
    /**
     * Holds the live map. A LOADED reply replaces it with a new object, and onDestroy sets it to
     * null, so every delegating method checks it for null. Each assignment is an AudioCacheMap,
     * which the cast in saveCache depends on.
     */
    private CacheLoader cacheMap;
    /**
     * Names the file the current map was loaded from. It stays empty until a load succeeds, and
     * saveCache ignores empty names, so a map that was never loaded is not saved by onDestroy.
     */
    private String cacheFileName = "";
    /**
     * Names the file that switchCache wants loaded once the save in progress replies. An empty
     * value means no load is waiting.
     */
    private String pendingFileName = "";
    private boolean saving;
    private boolean loading;
    /**
     * Names the file currently being written. saveCache uses it to drop duplicate requests, and
     * the saver receiver acts only on replies that carry this exact name, so replies for older
     * saves are ignored.
     */
    private String savingFileName;
    /**
     * Plays the same role for loads: it blocks repeats in loadCache and filters the loader's
     * replies.
     */
    private String loadingFileName;
    private final Handler handler = new Handler();
    /**
     * Each receiver stays null until onCreate registers it, and onDestroy unregisters it and sets
     * it back to null, so neither step runs twice for the same object.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Holds at most one client listener, set through setListener. It is called after the
     * STATUS_CHANGE broadcast for each change.
     */
    private CacheLoader.Listener listener;

    /**
     * Creates the map here so that CacheLoader calls made before onCreate still have a map.
     * onCreate checks it again.
     */
    public AudioCacheService() {
        this.cacheMap = new AudioCacheMap();
    }

    /**
     * Attaches the status listener and registers the three receivers. Each registration is guarded
     * by a null check, so a receiver already present is never registered a second time.
     */
    @Override
    public void onCreate() {
        // Compared by reference: a map that is the EMPTY_CACHE instance itself is swapped for a
        // new map before any listener is attached to it.
        if (null == cacheMap || AudioCacheMap.EMPTY_CACHE == cacheMap) { //for safety
            cacheMap = new AudioCacheMap();
        }
        // Broadcasts first and then forwards to the client listener. The loader receiver attaches
        // the same pair of calls to each map it loads, because this listener stays on this map
        // object.
        cacheMap.setListener(new CacheLoader.Listener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.Status status) {
                broadcastStatusChange(fromUri, status);
                if (null != listener) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });
        if (null == downloaderReceiver) {
            // Covers the four FileDownloader replies. Every broadcast here carries
            // CATEGORY_DEFAULT, and an intent matches a filter only if the filter holds all of the
            // intent's categories, so the category must be added.
            IntentFilter downloadedFilter = new IntentFilter("com.briritia.lagunissasabyanoffline" +
                    ".FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.briritia.lagunissasabyanoffline" +
                    ".FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.briritia.lagunissasabyanoffline" +
                    ".FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.briritia.lagunissasabyanoffline" +
                    ".FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                registerAppReceiver(downloaderReceiver, downloadedFilter);
            }
        }
        if (null == saverReceiver) {
            // Covers the saver's three outcomes: saved, cancelled and error.
            IntentFilter saverFilter = new IntentFilter("com.briritia.lagunissasabyanoffline" +
                    ".AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.briritia.lagunissasabyanoffline" +
                    ".AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.briritia.lagunissasabyanoffline" +
                    ".AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                registerAppReceiver(saverReceiver, saverFilter);
                // Resets the save state so the first saveCache call is not blocked. An empty
                // savingFileName never equals a non-empty filename.
                saving = false;
                savingFileName = "";
            }
        }
        if (null == loaderReceiver) {
            // Covers the loader's three outcomes: loaded, cancelled and error.
            IntentFilter loaderFilter = new IntentFilter("com.briritia.lagunissasabyanoffline" +
                    ".AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.briritia.lagunissasabyanoffline" +
                    ".AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.briritia.lagunissasabyanoffline" +
                    ".AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From API 33 the receiver can be registered with an export flag. RECEIVER_NOT_EXPORTED keeps
     * broadcasts from other apps from reaching these receivers; before 33 the app's own
     * signature permission, which only its own broadcasts carry, does the same.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, getPackageName() + ".permission.APP_BROADCAST", null);
        }
    }

    /**
     * Dispatches on the intent's action. For SAVE_CACHE and LOAD_CACHE, a missing or empty
     * FILENAME falls back to the package name plus "_cache.dat". For example, SAVE_CACHE with no
     * extra calls saveCache("com.briritia.lagunissasabyanoffline_cache.dat").
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        // START only brings the service up, so the receivers registered in onCreate begin
        // listening.
        if (action.equals("com.briritia.lagunissasabyanoffline.AudioCache" +
                ".action.START")) {
            //service started, nothing to do
        } else if (action.equals("com.briritia.lagunissasabyanoffline" +
                ".AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.briritia.lagunissasabyanoffline" +
                    ".extra.FILENAME");
            saveCache((null == filename || filename.length() == 0) ? "com.briritia.lagunissasabyanoffline" +
                    "_cache.dat" : filename);
        } else if (action.equals("com.briritia.lagunissasabyanoffline" +
                ".AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.briritia.lagunissasabyanoffline" +
                    ".extra.FILENAME");
            loadCache((null == filename || filename.length() == 0) ? "com.briritia.lagunissasabyanoffline" +
                    "_cache.dat" : filename);
        } else if (action.equals("com.briritia.lagunissasabyanoffline" +
                ".AudioCache.action.SET_ITEM")) {
            //no action taken
        } else if (action.equals("com.briritia.lagunissasabyanoffline" +
                ".AudioCache.action.DOWNLOAD")) {
            // A missing OVERWRITE or AUTOPLAY extra reads as false. A missing FROM_URI gives null,
            // and download then returns false without doing anything.
            download(intent.getStringExtra("com.briritia.lagunissasabyanoffline" +
                            ".extra.FROM_URI")
                    , intent.getBooleanExtra("com.briritia.lagunissasabyanoffline" +
                            ".extra.OVERWRITE", false)
                    , intent.getBooleanExtra("com.briritia.lagunissasabyanoffline" +
                            ".extra.AUTOPLAY", false));
        } else if (action.equals("com.briritia.lagunissasabyanoffline" +
                ".AudioCache.action.DELETE")) {
            // The boolean result is not used here. Callers learn the outcome only from the DELETED
            // or ERROR broadcast.
            deleteCachedFile(intent.getStringExtra("com.briritia.lagunissasabyanoffline" +
                    ".extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated unless new start
        // intents are waiting.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Passes this service to a new ServiceBinder on each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true means that when a client binds again after all clients have unbound, the
        // system calls onRebind.
        return true; //allows rebinding
    }

    /**
     * Runs in this order: unregister the receivers, start a final save of the current file, then
     * detach the listener and drop the map. Because savingFileName is cleared first, the duplicate
     * guard cannot block that last save. Because the saver receiver is already gone, the reply to
     * that save is not handled here.
     */
    @Override
    public void onDestroy() {
        if (null != downloaderReceiver) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (null != loaderReceiver) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Does nothing when no cache file was ever loaded, since cacheFileName is then empty.
        saveCache(cacheFileName);
        if (null != cacheMap) {
            cacheMap.setListener(null);
        }
        // From here on the delegating methods return their neutral defaults.
        cacheMap = null;
    }

    /**
     * Starts AudioCacheSaver with the whole map as an extra. A second request for the file already
     * being saved is dropped until the saver replies and savingFileName is cleared.
     */
    private void saveCache(String filename) {
        // Rejects a null or empty name, a missing map, and the name already being saved. For
        // example, saving "a.dat" while "a.dat" is in progress is dropped. Saving "b.dat" while
        // "a.dat" is in progress starts a second save and moves savingFileName to "b.dat", so the
        // later SAVED reply for "a.dat" is ignored.
        if (null != filename && filename.length() > 0 && null != cacheMap
                && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this,AudioCacheSaver.class);
            // The map itself travels in the intent. The cast holds because every value assigned to
            // cacheMap is an AudioCacheMap.
            intent.putExtra("com.briritia.lagunissasabyanoffline" +
                            ".extra.AUDIO_CACHE",(AudioCacheMap) cacheMap);
            intent.putExtra("com.briritia.lagunissasabyanoffline" +
                            ".extra.FILENAME", filename);
            saving = true;
            savingFileName = filename;
            startService(intent);
        }
    }

    /**
     * Uses the same guard as saveCache, keyed on loadingFileName. The current map stays in use
     * until the LOADED reply replaces it.
     */
    final void loadCache(String filename) {
        if (null != filename && filename.length() > 0 && null != cacheMap
                && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this,AudioCacheLoader.class);
            intent.putExtra("com.briritia.lagunissasabyanoffline" +
                    ".extra.FILENAME", filename);
            loading = true;
            loadingFileName = filename;
            startService(intent);
            // Clears the pending name once its load has started, so a later saver reply does not
            // start the same load again.
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * The filename must not be null, and an empty name is ignored. For example, with cacheFileName
     * "a.dat", switchCache("b.dat") sets pendingFileName to "b.dat" and saves "a.dat". When SAVED
     * for "a.dat" arrives, the saver receiver loads "b.dat".
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            // With no file loaded yet, nothing needs saving first, so the load starts at once.
            if (null == cacheFileName || cacheFileName.length() == 0) {
                loadCache(filename);
            } else if (!filename.equals(cacheFileName)) {
                pendingFileName = filename;
                // If this save is dropped because "a.dat" is already being saved, the pending load
                // waits for that earlier save's reply instead.
                saveCache(cacheFileName);

                /* Wait till cache saved, the pending cache
                 * will be loaded in onReceive() of
                 * saverReceiver
                 */
            } else {
                // Asking for the file already loaded cancels any switch that was waiting.
                pendingFileName = "";
            }
        }
    }

    /**
     * Sends CANCEL to FileDownloader only for an item whose status is DOWNLOADING. Every other
     * status, QUEUED included, is left alone. The status changes later, when the downloader's
     * CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (null != cacheMap && null != fromUri && fromUri.length() > 0) {
            CacheItem.Status cacheItemStatus = cacheMap.getStatus(fromUri);
            if (cacheItemStatus == CacheItem.Status.QUEUED) {
                //queued downloads are not cancelled
            } else if (cacheItemStatus == CacheItem.Status.DOWNLOADING) {
                // An explicit intent that carries both the action and the FileDownloader class.
                Intent cancelDownloadIntent = new Intent("com.briritia.lagunissasabyanoffline" +
                        ".FileDownloader.action.CANCEL",null,getApplicationContext(),FileDownloader.class);
                cancelDownloadIntent.putExtra("com.briritia.lagunissasabyanoffline" +
                        ".extra.FROM_URI",fromUri);
                startService(cancelDownloadIntent);
            }
        }
    }

    /**
     * Returns true as soon as the URI is cached and caching is enabled, before the asynchronous
     * delete has finished. The result means the request was accepted, not that the file is gone.
     * For example, for a cached item whose file exists, this returns true at once, and the map
     * update and DELETED broadcast follow in the callback.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        boolean deleted = false;
        if(null != cacheMap && null != fromUri && fromUri.length() > 0
                && CachePreferences.isEnabled()) {
            if (cacheMap.isCached(fromUri)) {
                final String toPath = cacheMap.getPath(fromUri);
                if (null != toPath && toPath.length() > 0) {
                    File downloadedFile = new File(toPath);
                    if (downloadedFile.exists()) {
                        // The callback resets the item and broadcasts DELETED on success, or
                        // broadcasts ERROR on failure.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    // The service may have been destroyed, and its map dropped,
                                    // while the file was being deleted.
                                    if (null != cacheMap) {
                                        cacheMap.setDownloaded(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                    }
                                    // DELETED is sent even when the map was dropped, so listeners
                                    // still learn that the file was removed.
                                    Intent deletedIntent = new Intent();
                                    deletedIntent.setAction("com.briritia.lagunissasabyanoffline" +
                                            ".AudioCache.broadcast.DELETED");
                                    deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    deletedIntent.putExtra("com.briritia.lagunissasabyanoffline" +
                                            ".extra.FROM_URI", fromUri);
                                    deletedIntent.putExtra("com.briritia.lagunissasabyanoffline" +
                                            ".extra.TO_PATH",toPath);
                                    sendBroadcast(deletedIntent);
                                } else {
                                    // The message is the string resource formatted with the local
                                    // path, and FILE carries the source URI.
                                    Intent errorIntent = new Intent();
                                    errorIntent.setAction("com.briritia.lagunissasabyanoffline" +
                                            ".AudioCache.broadcast.ERROR");
                                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    errorIntent.putExtra("com.briritia.lagunissasabyanoffline" +
                                            ".extra.ERROR_MESSAGE",getString(R.string.unable_to_delete_file,toPath));
                                    errorIntent.putExtra("com.briritia.lagunissasabyanoffline" +
                                            ".extra.FILE",fromUri);
                                    sendBroadcast(errorIntent);
                                }
                            }
                        });
                        deleteTask.execute(toPath);
                    } else {
                        // The file is already missing, so only the map entry is reset, at once and
                        // with no DELETED broadcast.
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                // Also reached when the stored path is empty, in which case no file or map entry
                // is touched.
                deleted = true;
            }
        }
        return deleted;
    }

    /**
     * Takes one of two paths. If overwrite is false and the cached file still exists on disk, it
     * reports ALREADY_IN_CACHE, sets READY and returns true without checking whether caching is
     * enabled. Otherwise, when caching is enabled, it queues a FileDownloader job and returns
     * true. It returns false for an empty URI, a missing map, or caching turned off.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay) {
        if (null != cacheMap && null != fromUri && fromUri.length() > 0) {
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String destPath = cacheMap.getPath(fromUri);
                // An entry marked cached whose file has since vanished falls through to a fresh
                // download.
                if (new File(destPath).exists()) {
                    cacheMap.setStatus(fromUri,CacheItem.Status.READY);
                    Intent alreadyInCacheIntent = new Intent();
                    alreadyInCacheIntent.setAction("com.briritia.lagunissasabyanoffline" +
                            ".AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyInCacheIntent.putExtra("com.briritia.lagunissasabyanoffline" +
                            ".extra.FROM_URI",fromUri);
                    alreadyInCacheIntent.putExtra("com.briritia.lagunissasabyanoffline" +
                            ".extra.TO_PATH",destPath);
                    alreadyInCacheIntent.putExtra("com.briritia.lagunissasabyanoffline" +
                            ".extra.AUTOPLAY", autoPlay);
                    sendBroadcast(alreadyInCacheIntent);
                    return true;
                }
            }
            // When caching is off, a URI that was not already cached is not downloaded.
            if (CachePreferences.isEnabled()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                File destDir = new File(cacheMap.getCacheDirectory());
                // Creates the cache directory and any missing parents, and does nothing when they
                // already exist.
                destDir.mkdirs();
                // A new path is made on every download, stored in the map, and read back, so the
                // downloader writes to whatever path the map now holds.
                String destPath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri,destPath);
                Intent downloadIntent = new Intent(this,FileDownloader.class);
                downloadIntent.putExtra("com.briritia.lagunissasabyanoffline" +
                        ".extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.briritia.lagunissasabyanoffline" +
                        ".extra.TO_PATH", cacheMap.getPath(fromUri));
                downloadIntent.putExtra("com.briritia.lagunissasabyanoffline" +
                        ".extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.briritia.lagunissasabyanoffline" +
                        ".extra.AUTOPLAY", autoPlay);
                // The downloader is always told OVERWRITE false. The overwrite argument only
                // decides whether the existing-file shortcut above is skipped.
                downloadIntent.putExtra("com.briritia.lagunissasabyanoffline" +
                        ".extra.OVERWRITE", false);
                // Asks the downloader for audio and lists text/html as a MIME type it must not
                // accept.
                ArrayList<String> htmlMimeType = new ArrayList<>();
                htmlMimeType.add("text/html");
                downloadIntent.putStringArrayListExtra("com.briritia.lagunissasabyanoffline" +
                        ".extra.UNACCEPTABLE_MIME_TYPES", htmlMimeType);
                startService(downloadIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * Generic error with an empty FILE extra and no message.
     */
    final void broadcastError() {
        // Used for saver errors, loader errors and downloader errors that carry no message.
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.briritia.lagunissasabyanoffline" +
                ".AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.briritia.lagunissasabyanoffline" +
                ".extra.FILE","");
        sendBroadcast(errorIntent);
    }

    /**
     * Used only for saver and loader cancellations, so FILENAME holds a cache file name, not a
     * URI. Downloader cancellations only change the item's status.
     */
    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.briritia.lagunissasabyanoffline" +
                ".AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.briritia.lagunissasabyanoffline" +
                ".extra.FILENAME",filename);
        sendBroadcast(cancelledIntent);
    }

    /**
     * The status is sent as its enum name, for example DOWNLOADING becomes "DOWNLOADING", and
     * receivers can turn it back with valueOf.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent statusChangeIntent = new Intent();
        statusChangeIntent.setAction("com.briritia.lagunissasabyanoffline" +
                ".AudioCache.broadcast.STATUS_CHANGE");
        statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusChangeIntent.putExtra("com.briritia.lagunissasabyanoffline" +
                ".extra.STATUS",status.name());
        statusChangeIntent.putExtra("com.briritia.lagunissasabyanoffline" +
                ".extra.FILE",fromUri);
        sendBroadcast(statusChangeIntent);
    }

    /**
     * Each of the three outcomes clears the save state and then starts any pending load, so a
     * cache switch goes ahead even when the save fails or is cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (("com.briritia.lagunissasabyanoffline" +
                    ".AudioCacheSaver.broadcast.SAVED").equals(action)) {
                String filename = intent.getStringExtra("com.briritia.lagunissasabyanoffline" +
                        ".extra.FILENAME");
                // A reply for a name other than the current save is stale and is ignored.
                if (null != filename && filename.equals(savingFileName)) {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.briritia.lagunissasabyanoffline" +
                            ".AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.briritia.lagunissasabyanoffline" +
                            ".extra.FILENAME",filename);
                    sendBroadcast(savedIntent);
                    saving = false;
                    savingFileName = "";
                    if (null != pendingFileName && pendingFileName.length() > 0) {
                        // Clears pendingFileName here too, so the switch is abandoned even when
                        // loadCache drops the request because that file is already loading.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if (("com.briritia.lagunissasabyanoffline" +
                    ".AudioCacheSaver.broadcast.CANCELLED").equals(action)) {
                String filename = intent.getStringExtra("com.briritia.lagunissasabyanoffline" +
                        ".extra.FILENAME");
                if (null != filename && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";
                    if (null != pendingFileName && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if (("com.briritia.lagunissasabyanoffline" +
                    ".AudioCacheSaver.broadcast.ERROR").equals(action)) {
                String filename = intent.getStringExtra("com.briritia.lagunissasabyanoffline" +
                        ".extra.FILENAME");
                if (null != filename && filename.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (null != pendingFileName && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * On LOADED, replaces the whole map with the one carried in the reply and records it as the
     * current file. Cancelled and error replies leave the current map and cacheFileName unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (("com.briritia.lagunissasabyanoffline" +
                    ".AudioCacheLoader.broadcast.LOADED").equals(action)) {
                String filename = intent.getStringExtra("com.briritia.lagunissasabyanoffline" +
                        ".extra.FILENAME");
                if (null != filename && filename.equals(loadingFileName)) {
                    cacheFileName = filename;
                    // Any changes made to the previous map since its last save are not carried
                    // into the new one.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.briritia.lagunissasabyanoffline" +
                            ".extra.AUDIO_CACHE");
                    if (filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // Attaches the listener again, because the earlier one belongs to the previous
                    // map object.
                    cacheMap.setListener(new CacheLoader.Listener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.Status status) {
                            broadcastStatusChange(fromUri,status);
                            if (null != listener) {
                                listener.onStatusChanged(fromUri,status);
                            }
                        }
                    });
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.briritia.lagunissasabyanoffline" +
                            ".AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.briritia.lagunissasabyanoffline" +
                            ".extra.FILENAME",filename);
                    sendBroadcast(loadedIntent);
                    loading = false;
                    loadingFileName = "";
                }
            } else if (("com.briritia.lagunissasabyanoffline" +
                    ".AudioCacheLoader.broadcast.CANCELLED").equals(action)) {
                String filename = intent.getStringExtra("com.briritia.lagunissasabyanoffline" +
                        ".extra.FILENAME");
                if (null != filename && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if (("com.briritia.lagunissasabyanoffline" +
                    ".AudioCacheLoader.broadcast.ERROR").equals(action)) {
                String filename = intent.getStringExtra("com.briritia.lagunissasabyanoffline" +
                        ".extra.FILENAME");
                if (null != filename && filename.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles a reply only when its URI is in the current map. A download queued under a map that
     * a later load has replaced is therefore ignored if the new map lacks that URI. Only one
     * branch can match, since the action equals at most one string.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (("com.briritia.lagunissasabyanoffline" +
                    ".FileDownloader.broadcast.DOWNLOADING").equals(action)) {
                final String fromUri = intent.getStringExtra("com.briritia.lagunissasabyanoffline" +
                        ".extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0 && cacheMap.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.briritia.lagunissasabyanoffline" +
                            ".extra.TO_PATH");
                    // Moves the item from QUEUED to DOWNLOADING and re-broadcasts with the local
                    // path.
                    cacheMap.setStatus(fromUri,CacheItem.Status.DOWNLOADING);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.briritia.lagunissasabyanoffline" +
                            ".AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.briritia.lagunissasabyanoffline" +
                            ".extra.FROM_URI",fromUri);
                    downloadingIntent.putExtra("com.briritia.lagunissasabyanoffline" +
                            ".extra.TO_PATH",toPath);
                    sendBroadcast(downloadingIntent);
                }
            }
            if (("com.briritia.lagunissasabyanoffline" +
                    ".FileDownloader.broadcast.DOWNLOADED").equals(action)) {
                final String fromUri = intent.getStringExtra("com.briritia.lagunissasabyanoffline" +
                        ".extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0 && cacheMap.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.briritia.lagunissasabyanoffline" +
                            ".extra.TO_PATH");
                    // Marks the file as present and then sets DOWNLOADED. The AUTOPLAY value read
                    // below defaults to false when the reply lacks it.
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri,CacheItem.Status.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra("com.briritia.lagunissasabyanoffline" +
                            ".extra.AUTOPLAY", false);
                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.briritia.lagunissasabyanoffline" +
                            ".AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra("com.briritia.lagunissasabyanoffline" +
                            ".extra.FROM_URI",fromUri);
                    downloadedIntent.putExtra("com.briritia.lagunissasabyanoffline" +
                            ".extra.TO_PATH",toPath);
                    downloadedIntent.putExtra("com.briritia.lagunissasabyanoffline" +
                            ".extra.AUTOPLAY", autoPlay);
                    sendBroadcast(downloadedIntent);
                }
            } else if (("com.briritia.lagunissasabyanoffline" +
                    ".FileDownloader.broadcast.CANCELLED").equals(action)) {
                final String fromUri = intent.getStringExtra("com.briritia.lagunissasabyanoffline" +
                        ".extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0 && cacheMap.contains(fromUri)) {
                    // A cancelled download only changes the item's status. Unlike errors, no
                    // AudioCache broadcast is built here.
                    cacheMap.setStatus(fromUri,CacheItem.Status.CANCELLED);
                }
            } else if (("com.briritia.lagunissasabyanoffline" +
                    ".FileDownloader.broadcast.ERROR").equals(action)) {
                final String fromUri = intent.getStringExtra("com.briritia.lagunissasabyanoffline" +
                        ".extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0 && cacheMap.contains(fromUri)) {
                    // An ERROR reply sets the item's status to ERROR before the error is reported.
                    cacheMap.setStatus(fromUri,CacheItem.Status.ERROR);
                    // The downloader's message is forwarded in ERROR_MESSAGE, with the URI in
                    // FILE. When the downloader sent no message, the generic error with an empty
                    // FILE is sent instead.
                    String errMessage = intent.getStringExtra("com.briritia.lagunissasabyanoffline" +
                            ".extra.ERROR_MESSAGE");
                    if (null != errMessage && errMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.briritia.lagunissasabyanoffline" +
                                ".AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.briritia.lagunissasabyanoffline" +
                                ".extra.ERROR_MESSAGE",errMessage);
                        errorIntent.putExtra("com.briritia.lagunissasabyanoffline" +
                                ".extra.FILE",fromUri);
                        sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /* CacheLoader methods, delegated to the cache map held by this service */
    @Override
    public final CacheItem getItem(String fromUri) {
        // Each delegate falls back to a neutral value when the map is null, as it is after
        // onDestroy: CacheItem.empty(), Status.NONE, "" or false. Setters then do nothing.
        return null != cacheMap ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final void updateItem(String fromUri, int size, CacheItem.Status status) {
        if (null != cacheMap) {
            cacheMap.updateItem(fromUri, size, status);
        }
    }

    @Override
    public final CacheItem.Status getStatus(String fromUri) {
        // Returns NONE after onDestroy, so cancelDownload and other callers see an item that is
        // neither queued nor downloading.
        return null != cacheMap ? cacheMap.getStatus(fromUri) : CacheItem.Status.NONE;
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (null != cacheMap) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    @Override
    public final String getPath(String fromUri) {
        return null != cacheMap ? cacheMap.getPath(fromUri) : "";
    }

    @Override
    public final void setPath(String fromUri, String path) {
        if (null != cacheMap) {
            cacheMap.setPath(fromUri, path);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (null != cacheMap) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    @Override
    public final boolean contains(String fromUri) {
        // Returns false when no map is held, the same answer as for an unknown URI.
        return null != cacheMap && cacheMap.contains(fromUri);
    }

    @Override
    public final boolean isCached(String fromUri) {
        return null != cacheMap && cacheMap.isCached(fromUri);
    }

    @Override
    public final String getFileName(String uri) {
        return null != cacheMap ? cacheMap.getFileName(uri) : "";
    }

    @Override
    public final String getCacheDirectory() {
        return null != cacheMap ? cacheMap.getCacheDirectory() : "";
    }

    @Override
    public final String createPath(String fromUri) {
        // Returns "" without a map. download checks for the map first, so it never stores this
        // empty path.
        return null != cacheMap ? cacheMap.createPath(fromUri) : "";
    }

    /*
        Lets a client of this service set a listener that gets notified
        of status changes; status changes are also sent as broadcasts.
    */
    @Override
    public final void setListener(Listener listener) {
        // Only one listener is kept: a second call replaces the first, and null stops the
        // forwarding while the broadcasts continue.
        this.listener = listener;
    }

    @Override
    public final void setPosition(String fromUri, int position) {
        // Position updates are lost while no map is held.
        if (null != cacheMap) {
            cacheMap.setPosition(fromUri, position);
        }
    }

}
