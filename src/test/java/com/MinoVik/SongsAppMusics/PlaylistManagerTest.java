/*
 * Sends the same requests to four playlist manager services and checks the broadcasts and stored
 * status each leaves. Each manager is wrapped in a Manager holding its action prefix and static
 * accessors. listen() creates a Host and one receiver for all five broadcasts of every manager.
 * send() delivers one intent through Host.deliver, which runs onHandleIntent on the test thread,
 * then idles the main looper and renders the broadcasts as text such as "PLAYLIST_NOT_LOADED
 * STALE". Playlist files sit in the app's files dir, where write() and read() edit them. The last
 * test also drives the screen, which reacts to the stored status and to the manager's broadcasts.
 */
package com.MinoVik.SongsAppMusics;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The playlist file through the four playlist managers and the screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras use this one prefix for every manager, while actions and broadcasts use the manager's
     * own prefix.
     */
    private static final String EXTRA = "com.MinoVik.SongsAppMusics.PlaylistManager.extra.";
    private static final String FILE = "Audio524962_playlist.json";
    /**
     * One day in milliseconds. Files dated two days back count as stale in these tests.
     */
    private static final long DAY = 86400000L;

    /** One manager: its class, the name in its action prefix and its static entry points. */
    private static final class Manager {
        final Class<?> type;
        final String prefix;
        /**
         * The first manager's status reader is readStatus and the second's is getStatus; wrapping
         * both as a Function lets the tests treat them alike.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;

        Manager(Class<?> type, String name, Function<ContextWrapper, PlaylistStatus> status,
                Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
            this.type = type;
            // For "Audio524962" this gives
            // "com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager.", followed by "action." in
            // request() and stripped along with "broadcast." in send().
            this.prefix = "com.MinoVik.SongsAppMusics." + name + ".PlaylistManager.";
            this.status = status;
            this.setCurrent = setCurrent;
            this.current = current;
        }
    }

    /**
     * The screen test takes index 0, so Audio524962's manager has to stay first.
     */
    private static final List<Manager> MANAGERS = Arrays.asList(
            new Manager(Audio524962_PlaylistManager.class, "Audio524962", Audio524962_PlaylistManager::readStatus,
                    Audio524962_PlaylistManager::setCurrentPlaylist, Audio524962_PlaylistManager::getCurrentPlaylist),
            new Manager(Audio525022_PlaylistManager.class, "Audio525022", Audio525022_PlaylistManager::getStatus,
                    Audio525022_PlaylistManager::setCurrentPlaylist, Audio525022_PlaylistManager::getCurrentPlaylist),
            new Manager(Audio525024_PlaylistManager.class, "Audio525024", Audio525024_PlaylistManager::readStatus,
                    Audio525024_PlaylistManager::setCurrentPlaylist, Audio525024_PlaylistManager::getCurrentPlaylist),
            new Manager(Audio525027_PlaylistManager.class, "Audio525027", Audio525027_PlaylistManager::readStatus,
                    Audio525027_PlaylistManager::setCurrentPlaylist, Audio525027_PlaylistManager::getCurrentPlaylist));

    private Host host;
    private ActivityController<Audio524962> screen;
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Kept in a field so close() can unregister the same receiver.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void listen() throws Exception {
        // The Host constructor resets LocalBroadcastManager, so the receiver is registered on the
        // fresh instance.
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (Manager m : MANAGERS) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(m.prefix + "broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void close() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // Only the screen test builds a screen; the other tests leave the field null.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTracksModesAndCurrentTrack() {
        for (Manager m : MANAGERS) {
            Playlist saved = playlist();
            saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            saved.setCurrentIndex(1);
            // Puts the playlist in the manager's static current slot, which is what SAVE writes to
            // the file.
            m.setCurrent.accept(saved);
            assertEquals("PLAYLIST_SAVED", send(m, request(m, "SAVE", FILE)));
            assertEquals(PlaylistStatus.SAVED, m.status.apply(host.app));

            // Clearing the slot makes the compared playlist come from the file, not from memory.
            m.setCurrent.accept(null);
            assertEquals("PLAYLIST_LOADED", send(m, request(m, "LOAD", FILE)));
            assertEquals(PlaylistStatus.FRESH, m.status.apply(host.app));
            // The prefix is the assertion message, so a failure names the manager.
            assertEquals(m.prefix, describe(saved), describe(m.current.get()));
        }
    }

    @Test
    public void expandBuildsThePlaylistFromTheArraysAndSavesIt() {
        for (Manager m : MANAGERS) {
            // The expected text keeps the shell's id, title and folder, but the two shell tracks
            // are replaced by the three array tracks.
            Playlist shell = playlist();
            m.setCurrent.accept(shell);
            Intent expand = request(m, "EXPAND", FILE)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio524962_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio524962_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio524962_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio524962_track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            // SAVE_AFTER_EXPANDING adds the second broadcast after the first.
            assertEquals("PLAYLIST_EXPANDED, PLAYLIST_SAVED", send(m, expand));
            assertEquals(PlaylistStatus.SAVED, m.status.apply(host.app));
            // the shell's identity and asset folder, the tracks of the arrays
            assertEquals(m.prefix, "list Songs in Audio524962/playlist_965635_739462_524962 (SEQUENTIAL OFF at -1):"
                    + " Low Tone ASSET track1.wav; Middle Tone ASSET track2.wav; High Tone ASSET track3.wav;",
                    describe(m.current.get()));
        }
    }

    @Test
    public void failedRequestsReportWhyInTheStatusAndABroadcast() throws Exception {
        for (Manager m : MANAGERS) {
            // Without FILENAME the request fails with ERROR rather than PLAYLIST_NOT_LOADED.
            assertEquals("ERROR ERROR_LOADING", send(m, request(m, "LOAD", null)));
            assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", send(m, request(m, "LOAD", "missing.json")));
            // A file dated two days back is refused as STALE.
            write("old.json", "{\"timestamp\": " + (System.currentTimeMillis() - 2 * DAY) + ", \"playlist\": {}}");
            assertEquals("PLAYLIST_NOT_LOADED STALE", send(m, request(m, "LOAD", "old.json")));
            // A fresh timestamp with an empty playlist object still fails, with ERROR_LOADING.
            write("bad.json", "{\"timestamp\": " + System.currentTimeMillis() + ", \"playlist\": {}}");
            assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", send(m, request(m, "LOAD", "bad.json")));
            // a file that is no JSON leaves the loader FAILED, and the status at LOADING
            write("corrupt.json", "not a playlist");
            assertEquals("PLAYLIST_NOT_LOADED LOADING", send(m, request(m, "LOAD", "corrupt.json")));
            assertEquals(PlaylistStatus.LOADING, m.status.apply(host.app));

            // With nothing in the current slot there is no playlist to expand.
            m.setCurrent.accept(null);
            assertEquals("ERROR ERROR_EXPANDING", send(m, request(m, "EXPAND", FILE)));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, m.status.apply(host.app));

            // CANCEL is acted on as it arrives, so the expansion queued behind it does not run
            m.setCurrent.accept(playlist());
            ((IntentService) host.service(m.type)).onStartCommand(request(m, "CANCEL", null), 0, 1);
            // The expansion that follows the cancel ends in ERROR with CANCELLED_EXPANDING instead
            // of expanding.
            assertEquals("ERROR CANCELLED_EXPANDING", send(m, request(m, "EXPAND", FILE)));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(host.app));
        }
    }

    /**
     * The saved playlist on the next start. The shipped arrays hold only asset tracks, so the
     * screen never starts a LOAD itself (onCreate loads only an expandable playlist); it does take
     * its playlist from the manager when it starts while the manager is loading, and expands the
     * arrays when the file is stale.
     */
    @Test
    public void screenShowsTheSavedPlaylistWhenFreshAndExpandsTheArraysWhenStale() throws Exception {
        // The screen is Audio524962, so the test uses that manager.
        Manager m = MANAGERS.get(0);
        m.setCurrent.accept(playlist());
        // Leaves a fresh file with the two saved tracks for the LOAD later on.
        send(m, request(m, "SAVE", FILE));
        // the status the manager stores as it starts reading the file
        host.app.getSharedPreferences("com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        // The screen finds the status at LOADING and waits for the manager, so its list starts
        // empty.
        screen = Robolectric.buildActivity(Audio524962.class).setup();
        host.pump();
        assertEquals("", rows(screen.get()));

        // LOAD goes through Host.deliver, and pump then runs the broadcast that fills the screen.
        host.deliver(request(m, "LOAD", FILE));
        host.pump();
        assertEquals("Saved One, Saved Two", rows(screen.get()));

        // a file older than a day is not loaded: the screen has the arrays expanded and saved
        write(FILE, read(FILE).replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + (System.currentTimeMillis() - 2 * DAY)));
        host.deliver(request(m, "LOAD", FILE));
        host.pump();
        // The screen reacts to the stale file by expanding the three array tracks, which the
        // manager also saves.
        assertEquals("Low Tone, Middle Tone, High Tone", rows(screen.get()));
        assertEquals(PlaylistStatus.SAVED, m.status.apply(host.app));
    }

    private static Playlist playlist() {
        Playlist playlist = new Playlist();
        playlist.id = "list";
        playlist.title = "Songs";
        playlist.folder = "Audio524962/playlist_965635_739462_524962";
        // A URL track with an artist, so a round trip must keep both the type and the " by" part.
        AudioItem remote = new AudioItem("Saved Two", "far", "http://127.0.0.1/two.mp3", AudioItem.TrackType.URL);
        remote.artist = "Band";
        playlist.add(new AudioItem("Saved One", "near", "track1.wav", AudioItem.TrackType.ASSET));
        playlist.add(remote);
        return playlist;
    }

    private static String describe(Playlist p) {
        StringBuilder text = new StringBuilder(p.id + " " + p.title + " in " + p.folder
                + " (" + p.shuffleMode + " " + p.repeatMode + " at " + p.getCurrentIndex() + "):");
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            text.append(' ').append(item.title).append(' ').append(item.type).append(' ').append(item.url)
                    .append(item.artist != null ? " by " + item.artist : "").append(';');
        }
        return text.toString();
    }

    private Intent request(Manager m, String action, String fileName) {
        Intent intent = new Intent(m.prefix + "action." + action, null, host.app, m.type);
        // Passing null leaves out FILENAME, which the error test uses for a LOAD with no file.
        return fileName != null ? intent.putExtra(EXTRA + "FILENAME", fileName) : intent;
    }

    /** Hands the intent to the manager; the broadcasts it sent, with their status if any. */
    private String send(Manager m, Intent intent) {
        // Cleared first so the result holds only the broadcasts this intent caused.
        broadcasts.clear();
        host.deliver(intent);
        // Local broadcasts reach the receiver only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder text = new StringBuilder();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // Strips the manager's broadcast prefix and appends the STATUS extra after a space
            // when present.
            text.append(text.length() > 0 ? ", " : "").append(broadcast.getAction().replace(m.prefix + "broadcast.", ""))
                    .append(status != null ? " " + status : "");
        }
        return text.toString();
    }

    private static String rows(Audio524962 screen) {
        // The adapter can be null before the screen has a list, and rows then returns "".
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        StringBuilder text = new StringBuilder();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            text.append(i > 0 ? ", " : "").append(((AudioItem) adapter.getItem(i)).title);
        }
        return text.toString();
    }

    private void write(String name, String text) throws Exception {
        // Mode 0 is private mode in the app's files dir, the same directory that getFileStreamPath
        // reads in read().
        OutputStream out = host.app.openFileOutput(name, 0);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private String read(String name) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(host.app.getFileStreamPath(name).toPath()), "UTF-8");
    }
}
