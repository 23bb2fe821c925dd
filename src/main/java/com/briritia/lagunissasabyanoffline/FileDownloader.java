/*
 * Runs each requested download as its own task and keeps the running ones in a map keyed by source
 * URI, so each URI has at most one download at a time. onStartCommand starts or cancels tasks, and
 * each task copies the HTTP body to the target file in the background. The task reports back by
 * broadcast from the main thread, then removes itself from the map; the service stops itself once
 * the map is empty.
 */
package com.briritia.lagunissasabyanoffline;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, sending ACCEPT_HEADER as the Accept header and
 * refusing an answer whose content type is one of UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING
 * (FROM_URI, TO_PATH) once the answer is accepted, then DOWNLOADED (FROM_URI, TO_PATH, AUTOPLAY as
 * given), ERROR (FROM_URI, ERROR_MESSAGE) or CANCELLED (FROM_URI). The action CANCEL with FROM_URI
 * stops that URI's download. A failed or cancelled download leaves no file behind.
 */
public class FileDownloader extends Service {
    private static final String P = "com.briritia.lagunissasabyanoffline";
    /** Running downloads by FROM_URI; only touched on the main thread. */
    private final HashMap<String, DownloadTask> downloads = new HashMap<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The URI is read before the action is checked because both CANCEL and download requests
        // name their download by it.
        String fromUri = intent.getStringExtra(P + ".extra.FROM_URI");
        DownloadTask running = downloads.get(fromUri);
        if ((P + ".FileDownloader.action.CANCEL").equals(intent.getAction())) {
            if (null != running) {
                running.cancel(true);
            }
        } else if (null != fromUri && null == running) {
            DownloadTask task = new DownloadTask(intent);
            downloads.put(fromUri, task);
            // The thread pool lets downloads of different URIs run side by side instead of one
            // after another.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Covers a CANCEL with nothing to cancel and a request that started nothing; otherwise the
        // tasks stop the service through done().
        if (downloads.isEmpty()) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        for (DownloadTask task : new ArrayList<>(downloads.values())) {
            task.cancel(true);
        }
    }

    final class DownloadTask extends AsyncTask<Void, Void, String> {
        private final Intent request;
        private final String fromUri;
        private final String toPath;

        DownloadTask(Intent request) {
            this.request = request;
            this.fromUri = request.getStringExtra(P + ".extra.FROM_URI");
            this.toPath = request.getStringExtra(P + ".extra.TO_PATH");
        }

        /**
         * Returns null when the file is downloaded, else the error message.
         */
        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection connection = null;
            File file = new File(toPath);
            boolean complete = false;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                String accept = request.getStringExtra(P + ".extra.ACCEPT_HEADER");
                if (null != accept) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // Worked example: a 404 gives "HTTP 404 Not Found: " followed by the URI,
                    // which reaches onPostExecute as the ERROR message.
                    return "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri;
                }
                String type = connection.getContentType();
                // Drops parameters and case before the lookup, e.g. "Audio/MPEG; charset=x"
                // becomes "audio/mpeg"; a missing type becomes "" and is refused only if the list
                // holds "".
                type = null == type ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> refused = request.getStringArrayListExtra(P +
                        ".extra.UNACCEPTABLE_MIME_TYPES");
                if (null != refused && refused.contains(type)) {
                    return "Unacceptable content type " + type + ": " + fromUri;
                }
                // Sends DOWNLOADING from the main thread, before any bytes are written.
                publishProgress();
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file)) {
                    // Cancelling is checked before every read, so a cancelled copy stops within
                    // one 8192-byte chunk.
                    for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // Set only after the streams are closed; a cancel that arrived during the copy
                // leaves it false, so the finally block deletes the partial file.
                complete = !isCancelled();
                return null;
            } catch (IOException | RuntimeException e) {
                return e.toString();
            } finally {
                if (null != connection) {
                    connection.disconnect();
                }
                // Any early return (bad status, refused type, exception) leaves complete false, so
                // no file is left behind.
                if (!complete) {
                    file.delete();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            sendBroadcast(reply("DOWNLOADING").putExtra(P + ".extra.TO_PATH", toPath));
        }

        @Override
        protected void onPostExecute(String error) {
            if (null == error) {
                sendBroadcast(reply("DOWNLOADED").putExtra(P + ".extra.TO_PATH", toPath)
                        .putExtra(P + ".extra.AUTOPLAY",
                                request.getBooleanExtra(P + ".extra.AUTOPLAY", false)));
            } else {
                sendBroadcast(reply("ERROR").putExtra(P + ".extra.ERROR_MESSAGE", error));
            }
            done();
        }

        @Override
        protected void onCancelled() {
            // A cancel that arrives after the copy has finished finds complete true and the file
            // kept, so it is deleted here as well.
            new File(toPath).delete();
            sendBroadcast(reply("CANCELLED"));
            done();
        }

        private Intent reply(String action) {
            // The package is set so that only this app receives the reply.
            return new Intent(P + ".FileDownloader.broadcast." + action)
                    .addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName())
                    .putExtra(P + ".extra.FROM_URI", fromUri);
        }

        private void done() {
            // Removing the entry lets a later request for the same URI start a fresh download.
            downloads.remove(fromUri);
            if (downloads.isEmpty()) {
                stopSelf();
            }
        }
    }
}
