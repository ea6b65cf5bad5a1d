package com.MinoVik.SongsAppMusics;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The playback service. Screens bind to it to share their playlist and read its state, and start
 * it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions. It plays the playlist's items with a
 * MediaPlayer, reports through local broadcasts, and stays in the foreground while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "com.MinoVik.SongsAppMusics.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.MinoVik.SongsAppMusics.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.MinoVik.SongsAppMusics.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.MinoVik.SongsAppMusics.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.MinoVik.SongsAppMusics.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.MinoVik.SongsAppMusics.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.MinoVik.SongsAppMusics.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.MinoVik.SongsAppMusics.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.MinoVik.SongsAppMusics.extra.PLAYLIST_LOAD_INTENT";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, for the playlist managers' static calls. */
    private static volatile AudioService instance;

    public int playerType;

    private Playlist playlist;
    private MediaPlayer player;
    /** The item handed to the player; it may differ from the playlist's current item. */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean continuePlayback = true;
    /** A PLAY waiting for its playlist to be loaded: the playlist id and the track index. */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    /** The audio cache, bound so that a downloaded track plays from its file. */
    private AudioCacheApi audioCache;
    private boolean playingCachedFile;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = (AudioCacheApi) ((ServiceBinder<?>) binder).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        instance = this;
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        unbindService(cacheConnection);
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Removing the app's task (swiping it away) ends playback unless continuePlayback is set. The
     * screen clears the flag for the playback it starts; a play sent without the screen, such as
     * the download's autoplay intent, keeps the default and goes on.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (!continuePlayback) {
            stop();
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // "com.MinoVik.SongsAppMusics.audio.action.START" only creates the service: nothing to do.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming a playlist this service does not hold asks the playlist manager to load it
     * and waits for onPlaylistLoaded; any other PLAY plays at once.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        play(index);
    }

    /**
     * Plays the track at index. A paused track is resumed when asked for again or when no valid
     * index is given; with no valid index the current track plays, or the first when none is.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (state == PlaybackState.Paused && (!playlist.isValidIndex(index)
                || AudioItem.areSame(currentItem, playlist.getItem(index)))) {
            resume();
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        }
        playTrack(index);
    }

    /**
     * Starts preparing the item at index in a new player. The state, title and track broadcasts go
     * out before prepareAsync, so they precede onPrepared.
     */
    private void playTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                String path = audioCache != null && audioCache.isCached(item.url) ? audioCache.getPath(item.url) : "";
                playingCachedFile = new File(path).exists();
                player.setDataSource(playingCachedFile ? path : item.url);
            }
            Intent trackIntent = new Intent("com.MinoVik.SongsAppMusics.broadcast.TRACK_CHANGED");
            trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
            broadcast(trackIntent);
            broadcastNowPlayingText();
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail();
        }
    }

    private void resume() {
        if (player != null && state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    /** The player failed: playback stops, then the error text replaces the title on the screen. */
    private void fail() {
        stop();
        Intent intent = new Intent("com.MinoVik.SongsAppMusics.broadcast.ERROR");
        intent.putExtra("com.MinoVik.SongsAppMusics.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Records the state in the playlist too, broadcasts it, and keeps the service in the
     * foreground only while playing.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.MinoVik.SongsAppMusics.broadcast.STATE_CHANGED");
        intent.putExtra("com.MinoVik.SongsAppMusics.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(true);
        }
    }

    private Notification buildNotification() {
        Intent screenIntent = new Intent(this, Audio524962.class);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, screenIntent, flags))
                .setOngoing(true)
                .build();
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent("com.MinoVik.SongsAppMusics.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.MinoVik.SongsAppMusics.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** MediaPlayer listeners; a player replaced in the meantime is ignored. */

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer == player) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }

    /** The playlist decides the next track from its repeat and shuffle modes; at the end, stop. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            fail();
        }
        // Handled, so onCompletion does not follow.
        return true;
    }

    /** Playlist managers */

    /**
     * A playlist manager loaded a playlist. If a PLAY is waiting for it, the service adopts it and
     * plays the wanted track. Runs on the main thread, where the player lives.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * A playlist manager expanded a playlist; it passes the playlist as it was before. A stopped
     * service holding that playlist drops its stale copy, so the screen hands over the expanded
     * one on its next connection.
     */
    public static void onPlaylistExpanded(final Playlist original) {
        final AudioService service = instance;
        if (service != null && original != null) {
            service.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (original.isSamePlaylist(service.playlist) && service.isStopped()) {
                        service.setPlaylist(null);
                    }
                }
            });
        }
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /** Bound clients */

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the very instance passed, so the screen and the service share its current index. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is prepared while it plays or is paused. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** Live streams and remote files are streamed; assets and files from the audio cache are not. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset() && !playingCachedFile;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** Milliseconds into the prepared track, or -1. */
    public int getCurrentPosition() {
        return player != null && isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The prepared track's length in milliseconds, or -1. */
    public int getDuration() {
        return player != null && isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (player != null && isPrepared()) {
            player.seekTo(position);
            Intent intent = new Intent("com.MinoVik.SongsAppMusics.broadcast.POSITION_CHANGED");
            intent.putExtra("com.MinoVik.SongsAppMusics.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
