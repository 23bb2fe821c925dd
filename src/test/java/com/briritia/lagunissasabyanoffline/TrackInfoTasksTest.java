/*
 * Runs the three info-loading tasks against local sources and records what they hand their
 * listeners. IcyMetadataTask is pointed at a throwaway HTTP server on localhost whose reply is set
 * through page. That covers a status line, a page that is no status line, a 404 and a stopped
 * server. The two metadata tasks read tags that Robolectric's MediaMetadataRetriever shadow holds
 * for an asset's descriptor range or for a file path. run makes each task's reports complete
 * before the assertions read them.
 */
package com.briritia.lagunissasabyanoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /** What the task reported, in order: TrackInfo / TrackMetadata / null results and error codes. */
    private final List<Object> reports = new ArrayList<>();
    /**
     * The test thread writes page and the server's handler thread reads it, hence volatile.
     */
    private volatile String page;

    private final TrackerListener tracker = new TrackerListener() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            reports.add(trackInfo);
        }

        @Override
        public void onError(String source, int code) {
            // Errors are recorded as source, space and code, so "-3" shows up as stream + " -3".
            reports.add(source + " " + code);
        }
    };

    private final MetadataListener metadataListener = new MetadataListener() {
        @Override
        public void onMetadata(TrackMetadata metadata) {
            reports.add(metadata == null ? "no metadata" : metadata.artist + "|" + metadata.album + "|" + metadata.year);
        }
    };

    @SafeVarargs
    private final <S> void run(InfoLoadTask<S, ?> task, S... source) throws Exception {
        reports.clear();
        // get waits for the background work, up to 10 seconds, and throws on timeout.
        task.execute(source).get(10, TimeUnit.SECONDS);
        // listeners are called on the UI thread
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void icyTaskReadsTheStatusPageOfTheStreamsServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
            // Only /7.html is served, and only while page is set. Anything else gets a 404 with no
            // body (length -1).
            boolean found = page != null && exchange.getRequestURI().getPath().equals("/7.html");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? body : new byte[0]);
            }
        });
        server.start();
        // The task is handed this stream url. Its report can only come from /7.html, so the task
        // must derive that status page from it.
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        try {
            // The first six comma fields are read as numbers: current 12, status 1, peak 40, max
            // 100, unique 9, bitrate 128. The title keeps its own commas and non-ASCII letter.
            page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,Ärzte, Band - Song, Live</body></html>";
            run(new IcyMetadataTask(tracker), stream);
            TrackInfo info = (TrackInfo) reports.get(0);
            assertEquals(1, reports.size());
            assertEquals("12 1 40 100 9 128", info.currentListeners + " " + info.status + " " + info.peakListeners
                    + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
            assertEquals("Ärzte, Band - Song, Live", info.getSongTitle());

            // a page that is no status line: -3, then the empty info so the screen shows its dialog
            page = "<html><body>Welcome</body></html>";
            run(new IcyMetadataTask(tracker), stream);
            assertEquals(stream + " -3", reports.get(0));
            assertSame(TrackInfo.empty(), reports.get(1));

            // no status page at all: -1
            page = null;
            run(new IcyMetadataTask(tracker), stream);
            assertEquals(stream + " -1", reports.get(0));
            assertSame(TrackInfo.empty(), reports.get(1));
        } finally {
            server.stop(0);
        }
        // no server: -2, which the screens do not record as a bad source
        run(new IcyMetadataTask(tracker), stream);
        // Once the server is stopped, the connection fails and the code is -2.
        assertEquals(stream + " -2", reports.get(0));
    }

    @Test
    public void metadataTasksReadTheTagsOfAnAssetOrFile() throws Exception {
        // The file stays empty: the shadow supplies the tags, not the file's bytes.
        File file = File.createTempFile("track", ".mp3");
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The shadow keys metadata by data source, here the descriptor with offset 0 and the
        // file's length, matching the asset the task reads.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        run(new AssetInfoTask(metadataListener), afd);
        assertEquals("The Artist||1999", reports.get(0));

        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        run(new LocalMetadataTask(metadataListener), "file://" + file.getPath());
        assertEquals("|The Album|", reports.get(0));

        // a file the retriever cannot read gives null
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/no/such.mp3"), new IllegalArgumentException());
        run(new LocalMetadataTask(metadataListener), "/no/such.mp3");
        assertEquals("no metadata", reports.get(0));
    }
}
