/*
 * Exercises Audio524962's playback controls against the service reached through host.audioService:
 * row taps, play and pause, next and previous, stop, the seek bar, the repeat and shuffle modes,
 * sharing, and state across recreation. Before each test, PlaybackTest.registerTracks prepares the
 * track media, and then the activity is built. The helpers lay the RecyclerView out at 480×800 so
 * its rows exist, click a view and then pump the host, and advance the main looper by a set time
 * so timed UI updates run. The repeat and shuffle modes are read back both from the service and
 * from the screen's shared preferences.
 */
package com.MinoVik.SongsAppMusics;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playlist screen's playback: play, the controls, seek, modes, share, recreation. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private Host host;
    private ActivityController<Audio524962> controller;
    private Audio524962 screen;

    @Before
    public void start() throws IOException {
        host = new Host();
        // Track media are registered before the screen is built.
        PlaybackTest.registerTracks();
        controller = Robolectric.buildActivity(Audio524962.class).setup();
        screen = controller.get();
        host.pump();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        tapRow(1);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Middle Tone", host.audioService.getCurrentItem().title);
        assertEquals("Middle Tone", text(R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // 62000 ms is the track length, which the time label shows as 1:02 in m:ss.
        assertEquals(62000, seekBar.getMax());
        assertEquals("1:02", text(R.id.time_total));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.playing_indicator).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.playing_indicator).getVisibility());

        // After 5.5 s the label reads 0:05, so the seconds are truncated, not rounded.
        idle(5500);
        assertEquals("0:05", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 5000);
    }

    @Test
    public void aTrackThatFailsShowsTheServiceErrorAsTitle() throws IOException {
        // Preparing track 2 now throws, so the service stops and the title shows the error text.
        ShadowMediaPlayer.addException(PlaybackTest.track(2), new IOException("unreadable"));
        tapRow(2);
        assertTrue(host.audioService.isStopped());
        assertEquals("Unable to play the track", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));

        // a player error while playing ends the same way
        ShadowMediaPlayer.getMediaInfo(PlaybackTest.track(0)).scheduleErrorAtOffset(1000, 1, 0);
        tapRow(0);
        assertEquals("Low Tone", text(R.id.track_title));
        idle(2000);
        assertTrue(host.audioService.isStopped());
        assertEquals("Unable to play the track", text(R.id.track_title));
    }

    @Test
    public void pausePlayNextPreviousAndStop() {
        tapRow(0);
        idle(2000);
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // While paused, the current-time label blinks. Across four 500 ms steps both visibilities
        // appear, so the set ends up with exactly 2 values.
        Set<Integer> blink = new HashSet<Integer>();
        for (int i = 0; i < 4; i++) {
            idle(500);
            blink.add(visibility(R.id.time_current));
        }
        assertEquals(2, blink.size());

        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        // Track 0 played 2000 ms before the pause, so resuming from that point gives a position of
        // at least 2000.
        assertTrue("resumed where it paused", host.audioService.getCurrentPosition() >= 2000);
        idle(1500);
        // Once playback resumes, the blinking stops and the label stays visible.
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.next);
        assertEquals("Middle Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low Tone", text(R.id.track_title));
        // A second prev on the first track, with repeat off, stays on that track.
        click(R.id.prev);
        assertEquals("no wrap without repeat", "Low Tone", host.audioService.getCurrentItem().title);

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.pump();
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeksTheService() {
        tapRow(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Only a change flagged as coming from the user seeks. 30000 ms is shown as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.pump();
        assertEquals(30000, host.audioService.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
        assertEquals(30000, seekBar.getProgress());

        // setProgress reports the change as not from the user, so the service position stays at
        // 30000.
        seekBar.setProgress(10000);
        assertEquals("a change not made by the user does not seek", 30000, host.audioService.getCurrentPosition());
    }

    @Test
    public void theModeButtonsCycleTheModesWithAToast() {
        // Starting from OFF, each click moves OFF → ONE_TRACK → ALL_TRACKS → OFF. Each mode is
        // stored by its enum name under REPEAT_MODE.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], host.audioService.getRepeatMode());
            assertEquals(modes[i].name(), preference("REPEAT_MODE"));
        }
        // Shuffle toggles between SEQUENTIAL and SHUFFLE and is stored under PLAYLIST_MODE.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
    }

    @Test
    public void theMenuModesPersistAndAreCheckedOnTheNextScreen() {
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());

        // A fresh screen has to read the stored modes. onPrepareOptionsMenu is called directly so
        // the check marks get set.
        Audio524962 next = Robolectric.buildActivity(Audio524962.class).setup().get();
        host.pump();
        Menu menu = shadowOf(next).getOptionsMenu();
        next.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareSendsTheTrackOrTheAppTitle() {
        // With no track playing, the app title is shared instead.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Songs App Musics", sharedText());

        AudioItem item = host.audioService.getPlaylist().getItem(1);
        item.artist = "Ann";
        item.year = "1999";
        // The format is "Listening to <title> (<artist>, <year>)". Without an artist, the album
        // takes its place. A URL track also gets its address appended.
        assertEquals("Listening to Middle Tone (Ann, 1999)", shareFromContextMenu(1));
        item.artist = null;
        item.album = "Best";
        item.type = AudioItem.TrackType.URL;
        item.url = "http://example.com/b.mp3";
        assertEquals("Listening to Middle Tone (Best, 1999) http://example.com/b.mp3", shareFromContextMenu(1));

        // Once a row is playing, the menu share uses that track. Track 0 has no artist or year, so
        // no parentheses appear.
        tapRow(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Low Tone", sharedText());
    }

    @Test
    public void goToCurrentTrackToasts() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    /** The shown track-info dialog comes back filled, and the error text stays the title. */
    @Test
    public void trackInfoAndStatusTextSurviveRecreation() throws IOException {
        ShadowMediaMetadataRetriever.addMetadata(PlaybackTest.track(0), METADATA_KEY_ARTIST, "Ann");
        // Position 0, group 6: the track-info item from the row's own context menu.
        MenuItem info = contextItem(0, 6);
        screen.onContextItemSelected(info);
        host.pump();
        ShadowMediaPlayer.addException(PlaybackTest.track(2), new IOException("unreadable"));
        tapRow(2);

        // Recreation destroys the old instance, so screen must be fetched again before pumping.
        controller.recreate();
        screen = controller.get();
        host.pump();
        // Android shows a managed dialog again after recreation; Robolectric keeps none, so the test does
        screen.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Low Tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Ann", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Unable to play the track", text(R.id.track_title));
    }

    // helpers

    private RecyclerView list() {
        // Measures and lays out on every call, so view holders exist for the rows the tests use.
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, and this
        // line would then throw.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapRow(int position) {
        row(position).performClick();
        host.pump();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private String preference(String key) {
        // The modes are stored in this preferences file; mode 0 is private.
        return screen.getSharedPreferences("com.MinoVik.SongsAppMusics.AudioActivity", 0).getString(key, null);
    }

    /** The row's context menu as a long press builds it, and its item of the group. */
    private MenuItem contextItem(int position, int group) {
        // createContextMenu fills the builder through the screen's context-menu handler, the same
        // way a long press does.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    private String shareFromContextMenu(int position) {
        // Group 4 is the share action.
        screen.onContextItemSelected(contextItem(position, 4));
        return sharedText();
    }

    private String sharedText() {
        // Reading the next started activity consumes it, so each share is checked on its own
        // intent.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
