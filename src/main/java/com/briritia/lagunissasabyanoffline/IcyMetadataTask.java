/*
 * Fetches the /7.html status page from the server of a Shoutcast stream in the background and
 * parses it into a TrackInfo. load records the source and an error code, and onPostExecute reads
 * them on the UI thread. On failure the listener gets onError and then an empty TrackInfo.
 */
package com.briritia.lagunissasabyanoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status of a Shoutcast stream from the status page /7.html of the stream's server.
 * execute(streamUrl).
 */
public class IcyMetadataTask extends InfoLoadTask<String, TrackInfo> {
    static final int ERROR_BAD_SOURCE = -1;
    private static final int ERROR_NO_CONNECTION = -2;
    static final int ERROR_BAD_PAGE = -3;
    private static final int TIMEOUT_MILLISECS = 15000;
    private static final int MAX_PAGE_BYTES = 16384;

    private final TrackerListener listener;
    private String source;
    private int errorCode;

    public IcyMetadataTask(TrackerListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo load(String url) {
        // Kept for onError, which runs later on the UI thread.
        source = url;
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            if (!"http".equals(streamUrl.getProtocol()) && !"https".equals(streamUrl.getProtocol())) {
                errorCode = ERROR_BAD_SOURCE;
                return null;
            }
            connection = (HttpURLConnection) new URL(streamUrl, "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // Shoutcast sends the stream itself, not the page, to clients that are no browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_BAD_SOURCE;
                return null;
            }
            TrackInfo info = TrackInfo.parse(readPage(connection));
            if (info == null) {
                errorCode = ERROR_BAD_PAGE;
            }
            return info;
        } catch (MalformedURLException e) {
            errorCode = ERROR_BAD_SOURCE;
        } catch (IOException e) {
            errorCode = ERROR_NO_CONNECTION;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * The page is short; reading stops after MAX_PAGE_BYTES. Without a charset in its content
     * type the page is read as ISO-8859-1, the default of HTTP text.
     */
    private static String readPage(HttpURLConnection connection) throws IOException {
        String charset = "ISO-8859-1";
        String contentType = connection.getContentType();
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                param = param.trim();
                if (param.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                    // Example: a content type of text/html; charset="UTF-8" gives UTF-8, and a
                    // later charset parameter wins over an earlier one.
                    charset = param.substring("charset=".length()).replace("\"", "");
                }
            }
        }
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        try {
            byte[] buffer = new byte[4096];
            int count;
            // The limit is checked before each read, so the page can overrun it by up to one
            // buffer: from 16383 bytes, one more read can reach 20479.
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return page.toString(charset);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info != null) {
            listener.onTrackInfo(info);
        } else {
            // onError comes first, and an empty TrackInfo follows, so the listener gets
            // onTrackInfo whether the load worked or not.
            listener.onError(source, errorCode);
            listener.onTrackInfo(TrackInfo.empty());
        }
    }
}
