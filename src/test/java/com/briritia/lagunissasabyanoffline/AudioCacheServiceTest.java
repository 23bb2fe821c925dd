/*
 * Tests the audio cache service through its intents under Robolectric, against a local HTTP server
 * on a free port. The server serves a good audio file, an HTML page, a server error and a slow
 * stream held open by a latch, and a receiver on the application records each cache broadcast as
 * "EVENT" or "EVENT:STATUS". Each test queues action intents with startService. runUntil then
 * hands the queued intents to real service instances and idles the main looper until the recorded
 * events meet a condition. The services map keeps one instance per class, so later intents and
 * cache() reach the same cache.
 */
package com.briritia.lagunissasabyanoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The cache service driven by its intents, with the services it starts and a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.briritia.lagunissasabyanoffline";
    /**
     * Only the bytes matter: a downloaded file must equal them exactly, and the slow stream sends
     * them as each of its two chunks.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by component class name and filled by runUntil on the first intent for that class.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Broadcasts in arrival order, cleared by the tests between steps.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The Accept header of each request to a path set up by serve, so its size counts the requests
     * the cache made.
     */
    private final List<String> accepts = new ArrayList<>();
    /**
     * Holds the slow response open after its first chunk until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * The message of the last ERROR broadcast.
     */
    private String error;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the real port after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/track.mp3", 200, "audio/mpeg", AUDIO);
        serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        serve("/broken.mp3", 500, "text/plain", "oops".getBytes());
        // Length 0 in sendResponseHeaders means a chunked body of unknown length. The first chunk
        // is flushed so the client starts reading, and the handler then waits up to 10 seconds on
        // release before sending the rest.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(AUDIO);
            out.flush();
            try {
                release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Only the actions listed here reach the receiver, so an event left out would never appear
        // in events.
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(P + ".AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The 22 characters are ".AudioCache.broadcast.", so the package prefix plus that
                // part is stripped, leaving e.g. "DOWNLOADED".
                String event = intent.getAction().substring(P.length() + 22);
                String status = intent.getStringExtra(P + ".extra.STATUS");
                // Gives entries such as "STATUS_CHANGE:QUEUED" for broadcasts with a status and
                // bare "DOWNLOADED" for those without.
                events.add(null == status ? event : event + ":" + status);
                if (event.equals("ERROR")) {
                    error = intent.getStringExtra(P + ".extra.ERROR_MESSAGE");
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees a handler still waiting on the slow stream so it does not sit out its 10 second
        // wait.
        release.countDown();
        server.stop(0);
    }

    /**
     * Answers with a fixed length and records the Accept header before replying.
     */
    private void serve(String path, int code, String type, byte[] body) {
        server.createContext(path, exchange -> {
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** Sends an intent to the cache service as the screens do. */
    private void send(String action, String extra, String value) {
        // Under Robolectric this only queues the explicit intent; runUntil delivers it.
        app.startService(new Intent(P + ".AudioCache.action." + action, null, app,
                AudioCacheService.class).putExtra(P + ".extra." + extra, value));
    }

    /**
     * Null until runUntil has created the service from a first intent.
     */
    private AudioCacheService cache() {
        return (AudioCacheService) services.get(AudioCacheService.class.getName());
    }

    /**
     * Runs the app until done: hands each started service its intent (parcelled, as the system
     * does) and delivers what the main thread has, while the background tasks work.
     */
    private void runUntil(BooleanSupplier done) throws Exception {
        // At most 500 rounds of about 10 ms each, roughly five seconds plus the work, before the
        // test fails with the events seen so far.
        for (int i = 0; i < 500; i++) {
            Intent intent;
            while (null != (intent = shadowOf(app).getNextStartedService())) {
                // The parcel round trip serializes the extras as the system would, so an extra
                // that cannot be parcelled fails here as well.
                Parcel parcel = Parcel.obtain();
                intent.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                intent = Intent.CREATOR.createFromParcel(parcel);
                parcel.recycle();
                // Lets extras holding the app's own Parcelable classes be read back from the
                // parcel.
                intent.setExtrasClassLoader(getClass().getClassLoader());
                String name = intent.getComponent().getClassName();
                // Each service class is built once, from its first intent, and then reused so its
                // state lasts across intents.
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(
                            Class.forName(name).asSubclass(Service.class), intent).create().get());
                }
                services.get(name).onStartCommand(intent, 0, i + 1);
            }
            // Runs the main thread's posted work, which includes delivering broadcasts to the
            // receiver.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Gives the background download threads time to move on between rounds.
            Thread.sleep(10);
        }
        fail("timed out; events " + events);
    }

    @Test
    public void downloadsThenFindsItCachedThenDeletesIt() throws Exception {
        String uri = base + "/track.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        runUntil(() -> events.contains("DOWNLOADED"));
        // The status broadcast always comes just before the matching plain event.
        assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING",
                "DOWNLOADING", "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED"), events);
        assertEquals(Arrays.asList("audio/*"), accepts);
        CacheItem item = cache().getItem(uri);
        assertTrue(item.downloaded);
        File file = new File(item.path);
        assertEquals(cache().getCacheDirectory(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));

        events.clear();
        send("DOWNLOAD", "FROM_URI", uri);
        runUntil(() -> events.contains("ALREADY_IN_CACHE"));
        assertEquals(Arrays.asList("STATUS_CHANGE:READY", "ALREADY_IN_CACHE"), events);
        // The second DOWNLOAD is answered from the cache without a new request.
        assertEquals(1, accepts.size());

        events.clear();
        send("DELETE", "FROM_URI", uri);
        runUntil(() -> events.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache().getItem(uri).downloaded);
        // After the delete the item is still known, but not downloaded and READY.
        assertEquals(CacheItem.Status.READY, cache().getStatus(uri));
    }

    @Test
    public void deleteFinishingAfterTheServiceIsDestroyedStillReportsDeleted() throws Exception {
        String uri = base + "/track.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        runUntil(() -> events.contains("DOWNLOADED"));
        // deleteCachedFile is called directly and onDestroy runs before DELETED has been seen, yet
        // the broadcast must still come.
        File file = new File(cache().getPath(uri));
        assertTrue(cache().deleteCachedFile(uri));
        cache().onDestroy();
        runUntil(() -> events.contains("DELETED"));
        assertFalse(file.exists());
    }

    @Test
    public void htmlAnswerAndServerErrorAreErrors() throws Exception {
        for (String path : new String[]{"/page.mp3", "/broken.mp3"}) {
            events.clear();
            send("DOWNLOAD", "FROM_URI", base + path);
            runUntil(() -> events.contains("ERROR"));
            assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:ERROR", "ERROR"),
                    events);
            // The message holds the content type for the HTML page and the status code for the
            // 500. It is also the assertion message, so a failure prints it.
            assertTrue(error, error.contains(path.equals("/page.mp3") ? "text/html" : "500"));
            assertFalse(cache().isCached(base + path));
            assertFalse(new File(cache().getPath(base + path)).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        // DOWNLOADING means the first chunk has arrived while the rest is held back.
        runUntil(() -> events.contains("DOWNLOADING"));
        cache().cancelDownload(uri);
        runUntil(() -> true); // hands FileDownloader its CANCEL
        // The server finishes only after the cancel has been delivered.
        release.countDown();
        runUntil(() -> events.contains("STATUS_CHANGE:CANCELLED"));
        // A cancelled download leaves neither a cache entry nor a partial file.
        assertFalse(cache().isCached(uri));
        assertFalse(new File(cache().getPath(uri)).exists());
    }

    @Test
    public void savesAndLoadsTheCacheMap() throws Exception {
        // START with an empty filename serves here only to create the service.
        send("START", "FILENAME", "");
        runUntil(() -> null != cache());
        cache().setDownloaded("http://x/a.mp3", true);
        cache().setPosition("http://x/a.mp3", 1234);
        // The map file is written under the app's files directory.
        send("SAVE_CACHE", "FILENAME", "Audio199778_cache.dat");
        runUntil(() -> events.contains("SAVED"));
        assertTrue(new File(app.getFilesDir(), "Audio199778_cache.dat").exists());

        // Zeroing the position first shows that the load, not the earlier call, restores 1234.
        cache().setPosition("http://x/a.mp3", 0);
        send("LOAD_CACHE", "FILENAME", "Audio199778_cache.dat");
        runUntil(() -> events.contains("LOADED"));
        assertEquals(1234, cache().getItem("http://x/a.mp3").position);
        assertTrue(cache().isCached("http://x/a.mp3"));
        // The restored item still drives status broadcasts once the main looper runs.
        cache().setStatus("http://x/a.mp3", CacheItem.Status.PLAYING);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("STATUS_CHANGE:PLAYING", events.get(events.size() - 1));
    }
}
