/*
 * Checks the download service against an HTTP server on a free loopback port, whose routes
 * redirect, hold back the answer, send HTML or answer 404. setUp starts the server, resets the
 * process-wide LocalBroadcastManager, creates the service and records every broadcast it sends,
 * and names() drains those records after idling the main looper. Most tests call onHandleIntent
 * directly on the test thread. Cancels need a running download, so downloadWhileCancelling runs
 * the download on a worker thread, and the two semaphores pass turns between the server handler
 * and the test so each cancel arrives while the answer is held.
 */
package com.MinoVik.SongsAppMusics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FileDownloader on its own: downloads from a server on this machine, refusals and cancel requests. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Prefix shared by the service's extras and actions, as in P + "extra.FROM_URI".
     */
    static final String P = "com.MinoVik.SongsAppMusics.";
    final byte[] song = "ID3 a short song".getBytes();
    /**
     * Both start with no permits: the handler releases requested once a /slow request has arrived,
     * and waits on release before it answers.
     */
    final Semaphore requested = new Semaphore(0), release = new Semaphore(0);
    /**
     * Filled by the receiver only while the main looper runs, so readers idle it first.
     */
    final List<Intent> events = new ArrayList<>();
    HttpServer server;
    String base;
    FileDownloader downloader;
    /**
     * Raised for each cancel so every onStartCommand gets a new id, which the wait loop compares
     * with the shadow's stopSelf id.
     */
    int startId;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Answers 302 to /song.mp3 with no body (length -1), so the saved bytes come from the
            // second request.
            if (path.equals("/old.mp3")) {
                exchange.getResponseHeaders().add("Location", "/song.mp3");
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
            // The 10 s timeout stops a handler from waiting forever when a test never releases it.
            if (path.startsWith("/slow")) {
                requested.release();
                try {
                    release.tryAcquire(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            // Only /page.mp3 claims text/html, the type that download() lists as unacceptable.
            exchange.getResponseHeaders().add("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The 404 still carries the full body, so the refusal has to come from the status
            // code. The declared length is the song's 16 bytes, which the redirect test expects as
            // TOTAL_BYTES.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(song);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // LocalBroadcastManager keeps one instance per process: drop the receivers of earlier tests
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // create() runs onCreate only; the tests hand intents to the service themselves.
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + event);
        }
        // An intent matches only if each of its categories is in the filter, so this also admits
        // broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(downloader).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * TO_PATH puts the file in the cache dir under the requested name. OVERWRITE is off, and the
     * timestamp is what cancels are compared with.
     */
    private Intent download(String name, long timestamp) {
        return new Intent(downloader, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", base + "/" + name)
                .putExtra(P + "extra.TO_PATH", target(name).getPath())
                .putExtra(P + "extra.TIMESTAMP", timestamp)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "audio_cache.dat")
                .putExtra(P + "extra.OVERWRITE", false)
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
    }

    private File target(String name) {
        return new File(downloader.getCacheDir(), name);
    }

    /**
     * A cancel names the uri and timestamp of the download it targets and carries no target path.
     */
    private Intent cancel(String name, long timestamp) {
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, downloader, FileDownloader.class);
        return cancel.putExtra(P + "extra.FROM_URI", base + "/" + name)
                .putExtra(P + "extra.TIMESTAMP", timestamp);
    }

    /** The event names, the way the receivers saw them. */
    private List<String> names() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent event : events) {
            // Keeps the text after the last dot, so an action ending in "broadcast.PROGRESS"
            // becomes "PROGRESS".
            names.add(event.getAction().substring(event.getAction().lastIndexOf('.') + 1));
        }
        // Cleared so the next call reports only later events.
        events.clear();
        return names;
    }

    /**
     * Runs a /slow download on a worker thread, as the IntentService does, and while the server
     * holds the answer hands each cancel to onStartCommand on this thread, as Android does.
     */
    private void downloadWhileCancelling(Intent download, Intent... cancels) throws Exception {
        // The worker blocks inside the /slow request, leaving this thread free to send cancels.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // Fails the test if the server has not seen the request within 10 s.
        assertTrue(requested.tryAcquire(10, TimeUnit.SECONDS));
        for (Intent cancel : cancels) {
            downloader.onStartCommand(cancel, 0, ++startId);
            // IntentService queues the cancel for its own worker too: wait until that worker is done with it
            for (int i = 0; i < 500 && shadowOf(downloader).getStopSelfId() != startId; i++) {
                // At most 500 polls of 10 ms, about 5 s, and the loop ends early once the shadow
                // has recorded stopSelf with this cancel's id.
                Thread.sleep(10);
            }
        }
        // Lets the held handler answer. The download then finishes or stops because of the cancel,
        // and join waits up to 10 s for it.
        release.release();
        worker.join(10000);
    }

    @Test
    public void downloadFollowsTheRedirectToThePathWithProgress() throws Exception {
        downloader.onHandleIntent(download("old.mp3", 1000));

        // The file has old.mp3's name although its bytes were served under /song.mp3.
        assertArrayEquals(song, Files.readAllBytes(target("old.mp3").toPath()));
        shadowOf(Looper.getMainLooper()).idle();
        // Events 0, 1 and 2 are DOWNLOADING, PROGRESS and DOWNLOADED, the order that names()
        // confirms at the end.
        Intent progress = events.get(1);
        assertEquals(song.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(song.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        Intent downloaded = events.get(2);
        assertEquals(target("old.mp3").getPath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
        // The cache service tells its own downloads by the tag it gave them
        assertEquals("audio_cache.dat", downloaded.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), names());
    }

    @Test
    public void refusedAnswersEndInAnErrorAndNoFile() {
        // Three refusals in turn: an HTML content type, a 404, and an intent with no extras at
        // all.
        downloader.onHandleIntent(download("page.mp3", 1000));
        downloader.onHandleIntent(download("missing.mp3", 1000));
        downloader.onHandleIntent(new Intent(downloader, FileDownloader.class));

        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 is the ERROR of page.mp3. Index 4 is the ERROR of the empty intent, which gets
        // no DOWNLOADING before it.
        assertNotNull(events.get(1).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(downloader.getString(R.string.error_invalid_parameters), events.get(4).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(List.of("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR"), names());
        assertFalse(target("page.mp3").exists());
        assertFalse(target("missing.mp3").exists());
    }

    @Test
    public void cancelRequestsApplyToTheRunningDownloadOnly() throws Exception {
        // An older cancel, an empty uri and another uri leave the download alone
        downloadWhileCancelling(download("slow1.mp3", 1000),
                cancel("slow1.mp3", 999), cancel("", 2000), cancel("song.mp3", 2000));
        // None of the three cancels matched, so the download ran to its end.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), names());
        assertTrue(target("slow1.mp3").exists());

        // A cancel with no extras cancels whatever runs: CANCELLED at once (and again when the
        // download stops), never DOWNLOADED, and no file; the service stops itself
        downloadWhileCancelling(download("slow2.mp3", 3000),
                new Intent(P + "FileDownloader.action.CANCEL", null, downloader, FileDownloader.class));
        List<String> events = names();
        // Only the first two events are pinned down; the later CANCELLED is not counted.
        assertEquals(List.of("DOWNLOADING", "CANCELLED"), events.subList(0, 2));
        assertFalse(events.contains("DOWNLOADED"));
        assertFalse(target("slow2.mp3").exists());
        assertTrue(shadowOf(downloader).isStoppedBySelf());
    }
}
