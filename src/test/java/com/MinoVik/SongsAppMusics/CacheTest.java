package com.MinoVik.SongsAppMusics;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache as the screen drives it: the context items of groups 11 to 19 on URL tracks
 * served from this machine, the cache file across a restart, the merge of the old cache file.
 * The shipped playlist holds asset tracks only, so the playlist manager loads a saved playlist of
 * three URL tracks into the screen as it opens (the LOAD the autoplay intent uses too).
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    static final String P = "com.MinoVik.SongsAppMusics.";
    static final int SONG = 0, PAGE = 1, SLOW = 2;
    final byte[] song = "ID3 a short song".getBytes();
    final Semaphore requested = new Semaphore(0), release = new Semaphore(0);
    final List<String> cacheEvents = new ArrayList<>();
    /** What the player was given to open, in order. */
    final List<DataSource> opened = new ArrayList<>();
    HttpServer server;
    String[] urls;
    Host host;
    ActivityController<Audio524962> controller;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow.mp3")) {
                requested.release();
                try {
                    release.tryAcquire(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            exchange.getResponseHeaders().add("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(song);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        urls = new String[] {base + "/song.mp3", base + "/page.mp3", base + "/slow.mp3"};
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        // The registry of cache maps is static: a new test is a new process
        AudioCacheService.register("audio_cache.dat", null);
        AudioCacheService.register("Audio524962_cache.dat", null);
        Playlist playlist = new Playlist();
        playlist.id = Audio524962.class.getName();
        playlist.add(new AudioItem("Song", "", urls[SONG], AudioItem.TrackType.URL));
        playlist.add(new AudioItem("Page", "", urls[PAGE], AudioItem.TrackType.URL));
        playlist.add(new AudioItem("Slow", "", urls[SLOW], AudioItem.TrackType.URL));
        new Playlist.PlaylistLoader(playlist).write(RuntimeEnvironment.getApplication(), "Audio524962_playlist.json");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void start() {
        host = new Host();
        open();
    }

    /** The launcher opens the screen, which binds the cache service and changes to its cache file. */
    private void open() {
        host.app.startService(Audio524962_PlaylistManager.createLoadIntent(host.app, "Audio524962_playlist.json"));
        controller = Robolectric.buildActivity(Audio524962.class).setup();
        host.pump();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cacheEvents.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    /** The context item of that group on that row, as the item context menu would hand it over. */
    /** Chooses the row's context-menu entry of that group, which must be offered. */
    private void select(int group, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(host.app);
        controller.get().onCreateItemContextMenu(menu, row);
        MenuItem offered = null;
        for (int k = 0; k < menu.size(); k++) {
            if (menu.getItem(k).getGroupId() == group) {
                offered = menu.getItem(k);
            }
        }
        assertNotNull("group " + group + " is offered", offered);
        assertTrue(controller.get().onContextItemSelected(offered));
    }

    private CacheItem record(int row) {
        return host.cacheService.getItem(urls[row]);
    }

    private File cachedFile(int row) {
        return new File(host.cacheService.getPath(urls[row]));
    }

    private boolean downloadNotificationShown() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
    }

    @Test
    public void downloadItemStoresTheTrackInTheCache() throws Exception {
        start();
        select(12, SONG);
        host.pump();

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, record(SONG).status);
        assertTrue(record(SONG).cached);
        assertEquals(CacheSettings.getDirectory(), cachedFile(SONG).getParent());
        assertArrayEquals(song, Files.readAllBytes(cachedFile(SONG).toPath()));
        assertEquals(List.of("DOWNLOADED"), cacheEvents);
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void recordsHeldBeforeTheScreenChangesTheCacheFileAreKept() {
        host = new Host();
        // What the screen sends while it has no binding to the cache service
        host.deliver(new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", urls[SONG]));
        host.pump();
        open();

        assertTrue(record(SONG).cached);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, record(SONG).status);
    }

    @Test
    public void downloadAndPlayItemPlaysTheTrackOnceDownloaded() {
        start();
        select(11, SONG);
        // The user leaves before the download ends and the player service goes away: the play
        // request of the autoplay intent has the playlist loaded again by its manager
        controller.pause().stop().destroy();
        host.audioService.onDestroy();
        host.services.remove(AudioService.class);
        host.pump();

        assertTrue(record(SONG).cached);
        AudioService player = (AudioService) host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals(urls[SONG], player.getCurrentItem().url);
        assertEquals(List.of(DataSource.toDataSource(cachedFile(SONG).getPath())), opened);
    }

    @Test
    public void cachedTrackIsPlayedWithoutFetchingItAgain() {
        start();
        select(12, SONG);
        host.pump();
        String path = cachedFile(SONG).getPath();
        select(11, SONG);

        host.pump();
        // A new download would have given the record a new file name
        assertEquals(path, cachedFile(SONG).getPath());
        assertEquals(List.of("DOWNLOADED", "ALREADY_IN_CACHE"), cacheEvents);
        assertFalse("the download notification stays", downloadNotificationShown());
        assertEquals("the autoplay intent was not sent", AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(urls[SONG], host.audioService.getCurrentItem().url);
    }

    @Test
    public void downloadedTracksPlayFromTheCacheAndOthersStream() {
        start();
        select(11, SONG);
        host.pump();
        DataSource file = DataSource.toDataSource(cachedFile(SONG).getPath());
        assertEquals(List.of(file), opened);
        assertFalse(host.audioService.isStreaming());

        controller.get().onItemClicked(PAGE);
        host.pump();
        assertTrue(host.audioService.isStreaming());
        controller.get().onItemClicked(SONG);
        host.pump();
        assertEquals(List.of(file, DataSource.toDataSource(urls[PAGE]), file), opened);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertFalse(host.audioService.isStreaming());
    }

    @Test
    public void cancelItemStopsTheRunningDownload() throws Exception {
        start();
        select(12, SLOW);
        Intent download = shadowOf(host.app).getNextStartedService();
        FileDownloader downloader = (FileDownloader) host.service(FileDownloader.class);
        // Android runs the download on the downloader's worker thread and the cancel on this one
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        assertTrue(requested.tryAcquire(10, TimeUnit.SECONDS));
        select(13, SLOW);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // IntentService queues the cancel for its own worker too: wait until that worker is done with it
        for (int i = 0; i < 500 && shadowOf(downloader).getStopSelfId() != 2; i++) {
            Thread.sleep(10);
        }
        release.release();
        worker.join(10000);
        host.pump();

        assertEquals(CacheItem.CacheStatus.CANCELLED, record(SLOW).status);
        assertFalse(record(SLOW).cached);
        assertFalse(cachedFile(SLOW).exists());
        assertEquals(List.of(), cacheEvents);
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void rewindAndDeleteItemsResetTheRecord() {
        start();
        select(12, SONG);
        host.pump();
        File file = cachedFile(SONG);
        host.cacheService.setPosition(urls[SONG], 5000);

        select(18, SONG);
        assertEquals(0, record(SONG).position);
        select(19, SONG);
        host.pump();
        assertFalse(file.exists());
        assertFalse(record(SONG).cached);
        assertEquals(CacheItem.CacheStatus.READY, record(SONG).status);
        assertEquals(List.of("DOWNLOADED", "DELETED"), cacheEvents);
    }

    @Test
    public void htmlAnswerEndsInErrorAndNoFile() {
        start();
        select(12, PAGE);
        host.pump();

        assertEquals(CacheItem.CacheStatus.ERROR, record(PAGE).status);
        assertFalse(record(PAGE).cached);
        assertEquals(List.of("ERROR"), cacheEvents);
        String[] files = new File(CacheSettings.getDirectory()).list();
        assertEquals(0, files == null ? 0 : files.length);
    }

    @Test
    public void recordsSurviveARestartThroughTheCacheFile() {
        start();
        select(12, SONG);
        host.pump();
        String path = cachedFile(SONG).getPath();
        host.cacheService.setPosition(urls[SONG], 5000);
        host.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.pump();
        restart();

        assertTrue(record(SONG).cached);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, record(SONG).status);
        assertEquals(path, cachedFile(SONG).getPath());
        assertEquals(5000, record(SONG).position);
    }

    /** The app is closed, its process ends, and the launcher opens the screen again. */
    private void restart() {
        controller.pause().stop().destroy();
        host.cacheService.onDestroy();
        host.audioService.onDestroy();
        host.pump();
        AudioCacheService.register("audio_cache.dat", null);
        start();
    }

    @Test
    public void startMergesTheOldCacheFileAndDropsRecordsWhoseFileIsGone() throws Exception {
        // Written by an older version: one track whose file is in the cache, one whose file was removed
        File directory = new File(CacheSettings.getDirectory());
        directory.mkdirs();
        new FileOutputStream(new File(directory, "kept.mp3")).close();
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFileName(urls[SONG], "kept.mp3");
        old.setCached(urls[SONG], true);
        old.setStatus(urls[SONG], CacheItem.CacheStatus.DOWNLOADED);
        old.setFileName(urls[SLOW], "gone.mp3");
        old.setCached(urls[SLOW], true);
        old.setStatus(urls[SLOW], CacheItem.CacheStatus.DOWNLOADED);
        old.write(RuntimeEnvironment.getApplication(), "Audio524962_cache.dat");
        start();

        assertTrue(record(SONG).cached);
        assertEquals(directory + "/kept.mp3", cachedFile(SONG).getPath());
        assertFalse(RuntimeEnvironment.getApplication().getFileStreamPath("Audio524962_cache.dat").exists());
        // CacheSyncTask: the record of the removed file is no longer cached
        assertFalse("the record of the removed file is still cached", record(SLOW).cached);
    }
}
