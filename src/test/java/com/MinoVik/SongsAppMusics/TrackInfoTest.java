/*
 * Checks the track-info dialog that Audio524962 opens from context-menu group 6 for asset, URL and
 * live-stream tracks. It also checks the status-page lookup for streams. Asset metadata is keyed
 * by a DataSource built from the asset's descriptor, and URL metadata by the URL itself. Each
 * stream is served by a loopback HttpServer that answers only at /7.html on the stream's host and
 * port. The tests confirm that a progress dialog comes first, that a failed status page is fetched
 * only once, that cancelling leaves no info dialog, and that another screen's callback records a
 * 404. useTracks is shared with RingtoneTest.
 */
package com.MinoVik.SongsAppMusics;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Track info from the context menu, and the other screens' status-page callback. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The screen's asset folder, which useTracks also gives to every playlist it builds.
     */
    private static final String FOLDER = "Audio524962/playlist_965635_739462_524962";
    /**
     * Every started server, so each one is stopped after the test.
     */
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private Host host;
    private Audio524962 screen;

    @Before
    public void start() {
        // Asset tracks are opened as (fd, offset, length) of the apk: key them by offset only.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        host = new Host();
        screen = Robolectric.buildActivity(Audio524962.class).setup().get();
        host.pump();
    }

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    @Test
    public void assetTrackShowsItsTagsAndFallsBackToTheItemTitle() throws Exception {
        // openFd gives the asset's offset and length inside the apk, and the key uses only the
        // offset.
        AssetFileDescriptor asset = host.app.getAssets().openFd(FOLDER + "/track2.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sine Waves");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        View info = showTrackInfo(1);

        // The first dialog shown is the progress dialog that stays up while metadata loads.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertEquals("Middle Tone", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals("Sine Waves", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        // The stream-status section is hidden for a track that is not a stream.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void urlTrackShowsTheTitleTagFromItsUrl() {
        String url = "http://127.0.0.1:9/song.mp3"; // never connected: the retriever is a shadow
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Song");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Band");
        // The listed title is replaced by the title tag read from the URL.
        useTracks(host, new AudioItem("Listed Song", "", url, AudioItem.TrackType.URL));

        View info = showTrackInfo(0);

        assertEquals("Tagged Song", text(info, R.id.title_text));
        assertEquals("Remote Band", text(info, R.id.artist_text));
        // The album heading is hidden when there is no album tag.
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
    }

    @Test
    public void liveStreamShowsItsServerStatusPage() throws Exception {
        // By the assertions below, the fields give 12 listeners, 40 peak, 100 maximum, 9 unique
        // and a 128 kbps bitrate. The song title follows the sixth comma and keeps its own comma.
        String url = serve(200, "<html><body>12,1,40,100,9,128,Night Show, part 2</body></html>", new AtomicInteger());
        useTracks(host, new AudioItem("Radio One", "", url, AudioItem.TrackType.STREAM));

        View info = showTrackInfo(0);

        // The shown title joins the item title and the song title from the page.
        assertTrue(text(info, R.id.title_text).startsWith("Radio One"));
        assertTrue(text(info, R.id.title_text).endsWith("Night Show, part 2"));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.contains("The stream is online"));
        assertTrue(status, status.contains("Listeners: 12 (9 unique)"));
        assertTrue(status, status.contains("Peak listeners: 40"));
        assertTrue(status, status.contains("Maximum listeners: 100"));
        assertTrue(status, status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void failedStatusPagesAreNotAskedAgain() throws Exception {
        // Each counter records how many times its /7.html was requested.
        AtomicInteger missingHits = new AtomicInteger();
        AtomicInteger garbageHits = new AtomicInteger();
        String missing = serve(404, "Not Found", missingHits);
        // Answers 200 but with no comma-separated fields, so the page cannot be read.
        String garbage = serve(200, "<html><body>ICY 200 OK</body></html>", garbageHits);
        useTracks(host, new AudioItem("Gone Radio", "", missing, AudioItem.TrackType.STREAM),
                new AudioItem("Odd Radio", "", garbage, AudioItem.TrackType.STREAM));

        // Robolectric prepares a managed dialog only when it creates it, so repeated asks are
        // checked on the fields the info dialog is filled from.
        String[] titles = {"Gone Radio", "Odd Radio"};
        for (int track = 0; track < 2; track++) {
            // Each track's info is asked for twice. Both times the title falls back to the item
            // title and the status text stays empty.
            for (int ask = 0; ask < 2; ask++) {
                showTrackInfo(track);
                assertEquals(titles[track], screen.trackInfoTitle);
                assertEquals("", screen.trackInfoShoutcast);
            }
        }
        // One request per server shows that a failed page is remembered and not fetched again.
        assertEquals(1, missingHits.get());
        assertEquals(1, garbageHits.get());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLoad() {
        List<Runnable> queued = new ArrayList<Runnable>();
        // Tasks are queued instead of run, so the cancel happens before any background work.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        screen.onContextItemSelected(contextItem(0));
        // Captured now, since the cancel clears the screen's field.
        MetadataTask<?, ?> task = screen.metadataTask;

        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The queued work runs only after the cancel, and the looper is then idled so the task's
        // completion reaches the screen.
        for (Runnable runnable : queued) {
            runnable.run();
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(task.isCancelled());
        assertNull(screen.metadataTask);
        assertNull(screen.pendingItem);
        // The progress dialog is still the latest one, so no info dialog followed the cancel.
        assertEquals("no info dialog after the cancel", progress, ShadowDialog.getLatestDialog());
    }

    /** Other screens: a 404 status page reaching their callback marks the page as failed. */
    @Test
    public void otherScreensRememberAMissingStatusPage() throws Exception {
        String url = serve(404, "Not Found", new AtomicInteger());
        Audio525024 owner = Robolectric.buildActivity(Audio525024.class).setup().get();
        AudioItem item = new AudioItem("Gone Radio", "", url, AudioItem.TrackType.STREAM);

        // The load goes straight through HtmlLoadTask to the other screen's callback, without that
        // screen's menu.
        new HtmlLoadTask(new ContentLoadCallback(owner, item)).execute(url);
        shadowOf(Looper.getMainLooper()).idle();

        // The failed page's URL is kept, and the title still comes from the item.
        assertEquals(url, owner.lastBadHtml);
        assertEquals("Gone Radio", owner.trackInfoTitle);
    }

    private View showTrackInfo(int track) {
        screen.onContextItemSelected(contextItem(track));
        host.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's scroll view holds every info field.
        return dialog.findViewById(R.id.scrollview);
    }

    private static RoboMenuItem contextItem(int track) {
        RoboMenuItem item = new RoboMenuItem();
        // Group 6 is track info, and the item id is the track position.
        item.setGroupId(6);
        item.setItemId(track);
        return item;
    }

    /** Puts the tracks on the screen the way a stored playlist reaches it: a LOAD by its manager. */
    static void useTracks(Host host, AudioItem... items) {
        Playlist playlist = new Playlist();
        // The id is the screen's class name and the folder is its asset folder.
        playlist.id = Audio524962.class.getName();
        playlist.folder = FOLDER;
        for (AudioItem item : items) {
            playlist.add(item);
        }
        try {
            new Playlist.PlaylistLoader(playlist).write(host.app, "test_playlist.json");
        } catch (java.io.IOException e) {
            // Rethrown unchecked, so callers need not declare IOException.
            throw new AssertionError(e);
        }
        // The file is loaded through the manager's load intent and then pumped, so the screen
        // shows the new tracks.
        host.deliver(Audio524962_PlaylistManager.createLoadIntent(host.app, "test_playlist.json"));
        host.pump();
    }

    /** A stream server on 127.0.0.1 whose /7.html answers with this status and body. */
    private String serve(int status, String body, AtomicInteger hits) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html has a handler, and the returned /stream address is never served. The screen
        // finds the status page from the stream's host and port.
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            byte[] bytes = body.getBytes("UTF-8");
            // Any status can be sent with the body, including 404.
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
