/*
 * Checks how Playlist moves with next and previous under each repeat and shuffle mode, using small
 * in-memory playlists. It then runs the real screen and AudioService through Host to see what
 * happens when the last track ends. registerTracks gives the shadow media player each shipped
 * track's duration, keyed the same way the service's data source will be. playFor advances the
 * main looper's clock so those durations pass.
 */
package com.MinoVik.SongsAppMusics;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playback rules: the playlist's order and repeat modes, the end of a track, the time text. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /** The shipped tracks as the shadow player knows them: 75 s, 62 s and 3 s long. */
    static void registerTracks() throws IOException {
        // Turns a descriptor into "asset@" plus its offset, the same key that track() builds, so
        // the player finds the registered info for an asset the service opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Milliseconds. Index 2 lasts 3 s, so playFor(4000) always runs past its end.
        int[] durations = {75000, 62000, 3000};
        for (int i = 0; i < durations.length; i++) {
            // The second MediaInfo argument is the preparation delay, zero here, so prepare
            // completes at once.
            ShadowMediaPlayer.addMediaInfo(track(i), new ShadowMediaPlayer.MediaInfo(durations[i], 0));
        }
    }

    /** The data source the service opens for the track at index (an asset: a part of the apk). */
    static DataSource track(int index) throws IOException {
        // The index is zero-based and the file names start at 1: index 0 opens track1.wav.
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio524962/playlist_965635_739462_524962/track" + (index + 1) + ".wav");
        try {
            return DataSource.toDataSource("asset@" + afd.getStartOffset());
        } finally {
            // Only the start offset is needed, so the descriptor is closed right after it is read.
            afd.close();
        }
    }

    /**
     * Items have asset type and titles "Track 0", "Track 1" and so on. No audio is opened, since
     * only the index logic is under test.
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeatMode) {
        Playlist playlist = new Playlist();
        for (int i = 0; i < size; i++) {
            playlist.add(new AudioItem("Track " + i, "", "t" + i + ".wav", AudioItem.TrackType.ASSET));
        }
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    @Test
    public void nextAndPreviousWrapOnlyWhenRepeatingAll() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // At the last index with OFF, both reasons return false and the index stays at 2.
        assertFalse(off.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(off.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps in both directions: next goes from 2 to 0, then previous goes from 0
        // back to 2.
        assertTrue(all.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void repeatingOneTrackRepeatsItOnlyWhenItEnds() {
        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // TRACK_ENDED keeps index 1 and returns true, while MANUAL still moves on to 2.
        assertTrue(one.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());
        // the user's next past the last track does not wrap either
        assertFalse(one.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleStartsWithTheCurrentTrackAndPlaysEachOnce() {
        Playlist playlist = playlist(10, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(4);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffles with index 4 current, which must stay first in the shuffled order.
        playlist.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(4);
        // Steps until next returns false, and each index it reaches must be new.
        while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            assertTrue("played twice: " + playlist.getCurrentIndex(), played.add(playlist.getCurrentIndex()));
        }
        // The start track plus nine steps covers all 10 tracks.
        assertEquals(10, played.size());
        // Nine steps back through the shuffled order end on the start track, 4.
        for (int i = 0; i < 9; i++) {
            assertTrue(playlist.previous());
        }
        assertEquals(4, playlist.getCurrentIndex());
    }

    /** The screen turns shuffle off by setting the mode: the list order must come back. */
    @Test
    public void turningShuffleOffPlaysTheListInOrderAgain() {
        Playlist playlist = playlist(10, Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // The mode is set back without another shuffle() call.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(0);
        for (int i = 1; i < 10; i++) {
            assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
            assertEquals(i, playlist.getCurrentIndex());
        }
    }

    /** The end of a track: OFF stops after the last one, ONE_TRACK plays it again, ALL_TRACKS wraps. */
    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() throws IOException {
        // The Host comes first so that the services and their binders exist when the screen binds.
        Host host = new Host();
        registerTracks();
        Audio524962 screen = Robolectric.buildActivity(Audio524962.class).setup().get();
        // Delivers whatever intents the screen started while it was being set up.
        host.pump();

        // Row 2 is the 3 s track. With the default mode it ends within the 4 s, the service stops
        // and the play button shows again.
        screen.onItemClicked(2);
        host.pump();
        playFor(4000);
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // With ONE_TRACK, the same 3 s track starts over at its end and is still playing after 4
        // s.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        screen.onItemClicked(2);
        host.pump();
        playFor(4000);
        assertTrue(host.audioService.isPlaying());
        assertEquals("High Tone", host.audioService.getCurrentItem().title);

        // With ALL_TRACKS, the end of the last track wraps to the first, and the screen's title
        // follows.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        playFor(4000);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Low Tone", host.audioService.getCurrentItem().title);
        assertEquals("Low Tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    private static void playFor(long millis) {
        // Moves the looper clock forward and runs every task that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
