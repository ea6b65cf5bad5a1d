package com.MinoVik.SongsAppMusics;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar, and its own item-click and
 * context-menu callback for AudioListAdapter; refreshPlaylistAdapter passes the activity into the
 * adapter constructor three times.
 */
public class Audio524962 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {
    private static final String ACTIVITY_TYPE = "Audio";
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance; isParentReachable asks it with the argument
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Menu type (1 ringtone, 2 notification, 3 alarm) of a set-as-sound request waiting on a
     * permission, or -1 when none waits. It is set and cleared together with pendingTrackIndex and
     * is also the request code passed to requestPermissions.
     */
    private int permissionType;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When true, track 0 is played as soon as both a playlist and a bound service exist (see
     * onServiceConnected and refreshPlaylistAdapter), and the flag is then cleared.
     */
    private boolean pendingAutoPlay;
    /**
     * True when the playlist comes from the playlist-manager service instead of straight from
     * resource arrays. It enables the refresh action, the save in onStop and the reload in
     * onRestart, and it survives recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Records that the refresh spinner was requested while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu replays the request. Saved under the key StartProgressWhenActionReady.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background load feeding the track-info dialog; it is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * URL of the last live stream whose metadata lookup returned null. isNewTrackInfo refuses a
     * second lookup for that URL, and the value is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Inflated content of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is on screen; the dialog's OK and cancel handlers clear it. The fields
     * below hold that dialog's texts and scroll offset and are saved and restored with the
     * activity.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info dialog 3 is loading. showDialog takes only an id, so onContextItemSelected
     * leaves the item here for onPrepareDialog; it is cleared once a result is shown or the load
     * is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Set from the binder in onServiceConnected. onServiceDisconnected leaves it in place and
     * onDestroy clears it, so each use is guarded by a null check.
     */
    private AudioService audioService;
    private ServiceConnection audioServiceConnection;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBindPending is true from a
     * bindService call until onStop unbinds, and together they keep onStart from binding twice.
     */
    private boolean serviceBound;
    private boolean serviceBindPending;
    private AudioServiceReceiver audioReceiver;

    // The current playlist
    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
     * onServiceConnected or refreshPlaylistAdapter first sees both a playlist and a service acts
     * on it and resets it to -1.
     */
    private int autoPlayTrack;
    // Blink helpers
    private BlinkController blinkHelper;
    /**
     * Visibility that the next blink tick applies to the elapsed-time view; each tick flips it.
     */
    private boolean blinkVisible;
    // View cache
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Self-rescheduling poll that moves the seek bar; it is built in the constructor.
     */
    private Runnable progressRunnable;
    /**
     * Last text given to the track title, kept even while the title view cannot be found.
     * refreshPlaybackUi and the receivers compare it with the no_track string, and it is saved
     * under the key StatusText.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * App title resource id, looked up once in onCreate and -1 before that; share texts fall back
     * to this title.
     */
    int appTitleId;
    private int pendingTrackIndex;
    /**
     * Refreshed from PodcastPreferences in each onStart. The intents built here that set a player
     * type extra set it to 0.
     */
    private PlayerType playerType;
    private ServiceConnection cacheServiceConnection;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingPlaylistTask;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * One Toast reused by showToast, so a new mode message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast;
    /**
     * Tints for enabled and idle controls, both recomputed by applyToolbarTheme; the constructor's
     * starting value remains if no toolbar theme is found.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Flags that decide which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; all start true.
     */
    private boolean ringtoneOptionEnabled;
    private boolean notificationOptionEnabled;
    private boolean alarmOptionEnabled;
    private boolean shareOptionEnabled;
    /**
     * Whether the toolbar share action stays in the options menu.
     */
    private boolean shareMenuVisible;
    /**
     * Created in the constructor, which runs on the main thread, so runnables posted here from
     * task callbacks touch dialogs and fields on that thread.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation;

    /**
     * Sets defaults and builds the two service connections and the two runnables. The -1 values
     * mark "none yet" for the title id, the pending permission request, the pending track, the
     * rotation and the auto-play track.
     */
    public Audio524962() {
        super();
        appTitleId = -1;
        permissionType = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        activeColor = -536870913;
        inactiveColor = -536870913;
        serviceBound = false;
        serviceBindPending = false;
        ringtoneOptionEnabled = true;
        notificationOptionEnabled = true;
        alarmOptionEnabled = true;
        shareOptionEnabled = true;
        shareMenuVisible = true;
        blinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        // On connect, the service is taken from the binder and the UI is refreshed. The two
        // playlists are reconciled before any auto-play, so playTrackAt starts from the playlist
        // the service will use.
        audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The checks below allow for a null result from service.get().
                Audio524962.this.audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
                Audio524962.this.serviceBound = true;
                // The UI refresh comes first, so the seek bar and title reflect the service's
                // state even when no playlist is loaded yet.
                Audio524962.this.refreshPlaybackUi();
                if (Audio524962.this.audioService != null && Audio524962.this.isPlayingCurrentPlaylist() && Audio524962.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio524962.this.startBlink();
                }
                // There are three cases. If the service already plays this same playlist, its
                // object, with its current index and state, replaces ours in the activity and the
                // adapter. If the service has no tracks, it takes ours. If it plays another
                // playlist, that playlist is left alone.
                if (Audio524962.this.playlist != null && Audio524962.this.audioService != null) {
                    Playlist servicePlaylist = Audio524962.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio524962.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio524962.this.playlist = servicePlaylist;
                            Audio524962.this.audioService.playerType = 0;
                            Audio524962.this.audioService.setContinuePlayback(false);
                            AudioListAdapter audioListAdapter = (AudioListAdapter) Audio524962.this.recyclerView.getAdapter();
                            if (audioListAdapter != null) {
                                audioListAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio524962.this.audioService.setPlaylist(Audio524962.this.playlist);
                        Audio524962.this.audioService.playerType = 0;
                        Audio524962.this.audioService.setContinuePlayback(false);
                    }
                    // A track named by the intent comes before the generic play-first-track
                    // request, and both flags are cleared so a later reconnect does not play
                    // again.
                    if (Audio524962.this.autoPlayTrack >= 0) {
                        Audio524962.this.playTrackAt(Audio524962.this.autoPlayTrack);
                        Audio524962.this.autoPlayTrack = -1;
                        Audio524962.this.pendingAutoPlay = false;
                    } else if (Audio524962.this.pendingAutoPlay) {
                        Audio524962.this.playTrackAt(0);
                        Audio524962.this.pendingAutoPlay = false;
                    }
                }
                // Runs last because getShuffleMode and getRepeatMode may fall back to the
                // service's modes.
                Audio524962.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference.
                Audio524962.this.serviceBound = false;
            }
        };

        // After connecting, the cache service gets the shared cache file name and this screen's
        // own cache file name before the first CacheSyncTask starts, so the sync reads records
        // with both calls applied.
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio524962.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
                Audio524962.this.cacheServiceBound = true;
                Audio524962.this.audioCacheService.changeFile("audio_cache.dat");
                Audio524962.this.audioCacheService.mergeFile("Audio524962_cache.dat");
                Audio524962.this.startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio524962.this.cacheServiceBound = false;
                // Drops the queued playlist task together with the binding.
                Audio524962.this.pendingPlaylistTask = null;
            }
        };
        // Blinks the elapsed-time text while paused. INVISIBLE rather than GONE keeps the text's
        // space, so the layout does not shift.
        blinkHelper = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Audio524962.this.currentTimeView != null) {
                    if (Audio524962.this.blinkVisible) {
                        Audio524962.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio524962.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio524962.this.blinkVisible = !Audio524962.this.blinkVisible;
                }
            }
        });
        // Reads the position every second while the service reports playing. The runnable reposts
        // itself only from inside its checks, so a pause, a stop, or onStop nulling seekBar ends
        // the chain.
        progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Audio524962.this.audioService != null && Audio524962.this.seekBar != null) {
                    int position = Audio524962.this.audioService.getCurrentPosition();
                    // A position of -1 means none is known. The text then shows 0:00, and
                    // setProgress(-1) is clamped by SeekBar to its minimum.
                    if (position != -1) {
                        Audio524962.this.seekBar.setProgress(position);
                        Audio524962.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio524962.this.seekBar.setProgress(position);
                        Audio524962.this.setCurrentTime("0:00");
                    }
                    if (Audio524962.this.audioService.isPlaying()) {
                        Audio524962.this.seekBar.postDelayed(Audio524962.this.progressRunnable, 1000L);
                    }
                }
            }
        };
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the argument "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activities that count as this screen's parents come from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Group ids: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info, 11 to 19
     * playback and cache. Each item's id is the track index i. The header uses the track title if
     * the item exists; track info is offered only then.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        // When the index is invalid or there is no playlist, nothing is added to the menu.
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem audioItem = this.playlist.getItem(i);
            // With no item at the index, only the generic title is set, and the track-info,
            // playback and cache entries are left out; the sound and share entries still appear.
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony hardware, which isPhoneAvailable reports.
            if (this.ringtoneOptionEnabled && isPhoneAvailable()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationOptionEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmOptionEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareOptionEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
            // Groups 11 to 19 are offered under the conditions their handlers in
            // onContextItemSelected check.
            if (audioItem != null) {
                // isCurrent means this row is the current track of the playlist the service is
                // playing. A playing current row offers Pause, a paused one offers Resume, and
                // anything else offers Play.
                boolean isCurrent = isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(i);
                if (isCurrent && this.audioService.isPlaying()) {
                    contextMenu.add(16, i, 0, R.string.audio_context_menu_pause);
                } else if (isCurrent && this.audioService.isPaused()) {
                    contextMenu.add(15, i, 0, R.string.audio_context_menu_resume);
                } else {
                    contextMenu.add(14, i, 0, R.string.audio_context_menu_play);
                }
                // Stop is offered whenever the service is not stopped on the current row.
                boolean started = isCurrent && !this.audioService.isStopped();
                if (started) {
                    contextMenu.add(17, i, 0, R.string.audio_context_menu_stop);
                }
                // Rewind appears when the current track has started, or when the cache keeps a
                // saved position above zero for this URL, so a half-played track can be reset
                // without playing it.
                if (started || (this.audioService != null && this.audioCacheService != null
                        && this.audioCacheService.getItem(audioItem.url).position > 0)) {
                    contextMenu.add(18, i, 0, R.string.audio_context_menu_rewind);
                }
                // Cache actions apply only to cacheable, non-live tracks while the cache service
                // is bound; a queued or downloading track offers just Cancel.
                if (this.audioCacheService != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    CacheItem.CacheStatus status = this.audioCacheService.getItem(audioItem.url).status;
                    boolean cached = this.audioCacheService.isCached(audioItem.url);
                    if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                        contextMenu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
                    } else {
                        // On a cached track nothing is fetched and Download and play plays it at once
                        contextMenu.add(11, i, 0, R.string.audio_context_menu_download_and_play);
                        contextMenu.add(cached ? 19 : 12, i, 0, cached ? R.string.audio_context_menu_delete_download
                                : R.string.audio_context_menu_download);
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClicked(int i) {
        // Negative indexes are ignored.
        if (i >= 0) {
            playTrackAt(i);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio524962_activity_title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. The result code is not consulted; the permission itself is checked again
        // instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // If the permission is granted and a request is still pending, it moves on to the
                // storage-permission step; otherwise the pending request is dropped.
                if (this.permissionType != -1 && this.pendingTrackIndex != -1) {
                    setAsSoundWithPermission(this.permissionType, this.pendingTrackIndex);
                }
            } else {
                this.permissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this activity's playlist to the service, then starts it at the list's
            // current index (0 without a playlist) through a play intent rather than a direct
            // call.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.MinoVik.SongsAppMusics.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.MinoVik.SongsAppMusics.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and Next go to the service when it plays this playlist. Otherwise they
                // move only the list's current index and redraw the rows, starting no playback,
                // and with no playlist a toast reports it.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, each with its own toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // with its own toast.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Context-menu item ids are track indexes (see onCreateItemContextMenu), and group ids
        // pick the action; an id of -1 goes to the superclass.
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Setting a system sound needs two grants. Write-settings comes first, through
                    // the system screen and onActivityResult, then storage inside
                    // setAsSoundWithPermission. A disabled option does nothing but still reports
                    // the item handled.
                    if (this.ringtoneOptionEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationOptionEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmOptionEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (this.shareOptionEnabled) {
                        // Share sends the item's text through a plain-text ACTION_SEND intent,
                        // using the app title when the item has neither title nor URL.
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = buildShareText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppTitleHelper.getAppTitle(this, this.appTitleId));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            // showDialog passes only an id, so the item goes through pendingItem;
                            // onPrepareDialog for dialog 3 starts the actual metadata load.
                            this.pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download and play wraps a play intent for this index in a PendingIntent and
                    // gives it to the cache service as the autoplay intent for the download of
                    // this URL.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code. With flags 0,
                            // getService returns the existing PendingIntent, with its old extras,
                            // for an equal intent and code, so a reused code would carry an
                            // earlier track index or title.
                            int requestCode = RequestCodeGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.MinoVik.SongsAppMusics.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.MinoVik.SongsAppMusics.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.MinoVik.SongsAppMusics.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.MinoVik.SongsAppMusics.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            // The playlist id, the manager's action prefix and a nested
                            // PendingIntent for loading the saved playlist file travel with the
                            // play intent, so the receiving service has the means to reach this
                            // playlist.
                            playIntent.putExtra("com.MinoVik.SongsAppMusics.extra.PLAYLIST_MANAGER_PREFIX", Audio524962_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.MinoVik.SongsAppMusics.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio524962_PlaylistManager.createLoadIntent(this, "Audio524962_playlist.json");
                            playIntent.putExtra("com.MinoVik.SongsAppMusics.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A null PendingIntent stops the action with a toast.
                            if (service == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service takes the call directly. Otherwise a DOWNLOAD
                            // intent starts the service with the same URL, autoplay flag and
                            // PendingIntent as extras.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.url, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.MinoVik.SongsAppMusics.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.MinoVik.SongsAppMusics.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.MinoVik.SongsAppMusics.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.MinoVik.SongsAppMusics.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // A plain download takes the same two routes as above, but with
                            // autoplay off and nothing to play afterwards.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.queueDownload(audioItem.url);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.MinoVik.SongsAppMusics.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.MinoVik.SongsAppMusics.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.MinoVik.SongsAppMusics.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound service; without it the click is still reported
                    // handled.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                    break;
                // Play and Resume both go through playTrackAt, which sends a play intent for this
                // index to the service.
                case 14:
                case 15:
                    playTrackAt(itemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // The menu may have been built for a state that has since changed, so pause
                    // and stop check again that the row is still the service's current track
                    // before acting.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 0;
                        this.audioService.setContinuePlayback(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 0;
                        this.audioService.setContinuePlayback(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                case 18:
                    // On the service's current track, Rewind seeks to 0 and clears the cached
                    // position. On any other track, only the cached resume position is cleared.
                    // The rows are redrawn when either happened.
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 0;
                            this.audioService.setContinuePlayback(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setPosition(this.playlist.getUrl(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setPosition(this.playlist.getUrl(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Delete goes to the bound cache service, or as a DELETE intent when
                            // the service is unbound.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.url);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.MinoVik.SongsAppMusics.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.MinoVik.SongsAppMusics.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                // Unknown groups reach the superclass.
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Known groups whose conditions failed still break out to here and report the item
            // handled.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Steps run in order: views and listeners, saved state, the auto-play request, then the
        // playlist. The playlist is either built synchronously here or arrives later through
        // PlaylistManagerReceiver.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio524962_activity_title);
        // The control bar is inflated from a ViewStub swapped for the music_controls layout.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id the layout gives it.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // The buttons may already be cached, so lookups run only when the field is null; each
        // button found routes its clicks to onClick.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView is used without a null check here and in several methods, so the layout has
        // to contain R.id.recycler.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appTitleId == -1) {
            this.appTitleId = AppTitleHelper.getAppTitleId(this);
        }
        // True when track info was shown or being loaded before the restart
        boolean restoringTrackInfo;
        // Restores the track-info dialog's state, the last failed URL, the title text and the menu
        // flags saved by onSaveInstanceState.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            // A restored pendingItem means a metadata load was under way. It counts as track info
            // being restored, which sets the playlist max age below to 0.
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // The restored title is written to the view at once; refreshPlaybackUi keeps it until
            // the service is bound.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // -1 when the extra is absent.
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.pendingAutoPlay = false;
        // When the playlist manager is idle, an expandable playlist is loaded from its saved JSON
        // file, and any other playlist is built here from the resource arrays. When the manager is
        // busy, its broadcast will deliver the playlist.
        if (!Audio524962_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio524962_track_types, R.array.Audio524962_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A max age of one day; 0 is passed instead when track info was being shown or
                // restored.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The non-expandable playlist is built synchronously from the four resource
                // arrays, given the stored shuffle and repeat modes and this class's name as id,
                // and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio524962/playlist_965635_739462_524962";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio524962_track_files,
                        R.array.Audio524962_track_titles,
                        R.array.Audio524962_track_descriptions,
                        R.array.Audio524962_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A fresh start while the manager is busy still needs the two flags; after recreation
            // they already came from the bundle.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio524962_track_types, R.array.Audio524962_track_files);
            }
            // If an expansion is running, the spinner is requested now; updateRefreshMenu keeps
            // the request in progressRunning while the menu does not exist yet.
            if (Audio524962_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        // The hardware volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));
        // The display rotation is stored once here.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarTheme derive the colors from the toolbar theme;
        // onToolbarSwatchReady calls it again with the swatch's text color.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info, and dialog 3 is the spinner shown while that info loads. Both
        // are managed dialogs, so onPrepareDialog runs before each showing.
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both closing paths clear showingTrackInfo, so the next onSaveInstanceState does
                // not mark the dialog as open.
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio524962.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio524962.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the load, clears the pending item and
                        // removes the dialog so it is not brought back with the activity. Nothing
                        // happens when no task is running.
                        if (Audio524962.this.metadataTask != null) {
                            Audio524962.this.metadataTask.cancel(true);
                            Audio524962.this.metadataTask = null;
                            Audio524962.this.pendingItem = null;
                            Audio524962.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is always shown in the toolbar.
        if (this.shareMenuVisible) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                findItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item survives only when needRefreshAction is set, and a spinner request made
        // before the menu existed is replayed here.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                updateRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata load and drops the item and service references.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean handled;
        switch (menuItem.getItemId()) {
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh stores the list position first, then asks the manager to rebuild the
                // playlist and starts the spinner.
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices from the menu need a playlist and show no toast; without a playlist
            // the item falls through to the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share prefers what the service is playing: its now-playing text, unless it equals
            // no_track, plus the current item's URL when shareable. Text "X" with a shareable URL
            // gives listening_to("X"), a space, then the URL. Without a prepared service the
            // list's current item is used, and an empty result falls back to the app title.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppTitleHelper.getAppTitle(this, this.appTitleId)) : shareText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Shuffle choices leave handled false, so the item is also passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here stores the list position and player state while the activity is leaving the
        // foreground.
        saveListState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is the track-info dialog. Each optional field hides its heading, divider line
        // and text together when null or empty, and shows all three otherwise.
        if (id == 2) {
            // The dialog is filled only while showingTrackInfo is true and its view exists, and
            // the title falls back to track_has_no_title.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description has been laid out,
                        // restoring the offset saved with the activity; a fresh dialog uses offset
                        // 0.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio524962.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the load for pendingItem. Live streams go through HtmlLoadTask
            // unless the same URL failed last time, and other tracks read tags from an asset or
            // from the URL.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A URL that failed before goes straight to the dialog with
                    // TrackMetadata.empty(), which fillTrackInfo treats like no metadata.
                    if (isNewTrackInfo(audioItem.url)) {
                        this.pendingItem = audioItem;
                        // The task is kept in metadataTask so the spinner's cancel handler and
                        // onDestroy can cancel it.
                        HtmlLoadTask htmlLoadTask = new HtmlLoadTask(new HtmlLoadTask.ItemCallback() {
                            @Override
                            public final void onLoaded(TrackMetadata trackMetadata) {
                                if (trackMetadata == null) {
                                    // Remember the failing status page so it is not requested again
                                    Audio524962.this.lastBadHtml = audioItem.url;
                                }
                                Audio524962.this.showTrackInfo(audioItem, trackMetadata);
                            }
                        });
                        this.metadataTask = htmlLoadTask;
                        htmlLoadTask.execute(audioItem.url);
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = audioItem;
                // For non-live tracks the listener fills the fields from the tags and shows dialog
                // 2. Posting to the handler puts the dialog work on the main thread, whatever
                // thread calls back.
                TagLoadListener tagLoadListener = new TagLoadListener() {
                    @Override
                    public final void onTagsLoaded(final String title, final String artist, final String album, final String year) {
                        Audio524962.this.metadataTask = null;
                        Audio524962.this.pendingItem = null;
                        if (Audio524962.this.handler != null) {
                            Audio524962.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio524962.this.removeDialog(3);
                                    // The playlist title replaces an empty tag title, e.g. tag
                                    // title "" and item title "Intro" give "Intro".
                                    Audio524962.this.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    Audio524962.this.trackInfoArtist = artist;
                                    Audio524962.this.trackInfoAlbum = album;
                                    Audio524962.this.trackInfoYear = year;
                                    // The stream-status text is blank here, so onPrepareDialog
                                    // hides that section.
                                    Audio524962.this.trackInfoShoutcast = "";
                                    Audio524962.this.trackInfoDescription = audioItem.description;
                                    Audio524962.this.trackInfoScrollY = 0;
                                    Audio524962.this.showingTrackInfo = true;
                                    Audio524962.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are opened as file descriptors, with the path prefixed by the
                // playlist folder when one is set. Folder "music" and URL "a.mp3" give
                // "music/a.mp3"; a null or empty folder leaves "a.mp3".
                if (audioItem.isAsset()) {
                    AssetLoadTask assetLoadTask = new AssetLoadTask(tagLoadListener);
                    this.metadataTask = assetLoadTask;
                    try {
                        String folder = this.playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + audioItem.url : audioItem.url;
                        assetLoadTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the dialog still appears, filled from
                        // the playlist item alone.
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio524962.this.removeDialog(3);
                                    Audio524962.this.fillTrackInfo(audioItem, null);
                                    Audio524962.this.trackInfoScrollY = 0;
                                    Audio524962.this.showingTrackInfo = true;
                                    Audio524962.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track has its tags read from the URL.
                UrlLoadTask urlLoadTask = new UrlLoadTask(tagLoadListener);
                this.metadataTask = urlLoadTask;
                urlLoadTask.execute(audioItem.url);
                return;
            }
            // With no pending item nothing can be loaded, so the spinner is removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio524962.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries of the shuffle and repeat submenus so they match the stored
        // modes.
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleChoice = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatChoiceId;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatChoiceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatChoiceId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatChoiceId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatChoice = repeatMenu.findItem(repeatChoiceId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu types from setAsSoundWithPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the permissionType passed to requestPermissions. On a grant, the pending
        // track goes to startSetRingtoneService with the matching RingtoneManager type; a denial
        // shows nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, also for request codes handled by
        // the superclass.
        this.permissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to a stopped screen, an expandable playlist follows the manager's saved
        // status: EXPANDED expands again, SAVED reloads the file with a one-day max age, and other
        // statuses do nothing.
        if (this.playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio524962_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A running metadata load is saved as its item, so onCreate treats the track info as being
        // restored.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise no
        // offset is saved and onCreate restores 0.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindPending blocks a second bind until onStop unbinds.
        if (!this.serviceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            Intent startIntent = new Intent("com.MinoVik.SongsAppMusics.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.MinoVik.SongsAppMusics.extra.PLAYER_TYPE", 0);
            // Binding also creates the service if it is not running.
            bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceBound records what bindService returns, so it is true as soon as the bind is
        // accepted, before onServiceConnected runs.
        if (!this.cacheServiceBound) {
            this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are registered with LocalBroadcastManager, so they hear only broadcasts
        // sent inside this app. Each is registered once per start and set to null again in onStop.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.MinoVik.SongsAppMusics.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.MinoVik.SongsAppMusics.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.MinoVik.SongsAppMusics.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.MinoVik.SongsAppMusics.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.MinoVik.SongsAppMusics.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.MinoVik.SongsAppMusics.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.MinoVik.SongsAppMusics.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.MinoVik.SongsAppMusics.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // The UI is refreshed with whatever service reference is held now; onServiceConnected
        // refreshes it again once the bind completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio524962_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistService();
        }
        // The sync task reads activity fields on a background thread, so it is cancelled before
        // the services are unbound.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding covers a completed bind and one still pending. It also clears
        // serviceBindPending so the next onStart binds again.
        if (this.serviceBound || this.serviceBindPending) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping the cached title and seek bar views ends the progress poll, which stops when
        // seekBar is null, and makes later calls look the views up again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means there is no swatch color. Otherwise the color also goes to the control bar
        // background, and the control tints then follow the text color.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static String getEventKey() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds "title (details) url" inside the listening_to string. Example: title "Song", artist
     * "A", album "B" gives "Song (A, B)". Details are joined with ", " in the order artist, album,
     * year; the parentheses appear only if one is present. With no title, the item's URL alone is
     * used; with neither, the text is empty and the callers share the app title.
     */
    private String buildShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        // A year alone gives "Song (1999)", and album with year gives "Song (B,
                        // 1999)".
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A shareable URL is appended after a space, giving the title text, a space, then
                // the URL; without one only the title text remains.
                text = audioItem.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.url : title;
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        // Non-empty text is wrapped in listening_to; empty text comes back empty so the callers
        // can substitute the app title.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved playlist file, passing its allowed age in
        // milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
        // latter starts an expansion in PlaylistManagerReceiver.
        Intent intent = new Intent("com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager.action.LOAD", null, this,
                Audio524962_PlaylistManager.class);
        intent.putExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.FILENAME", "Audio524962_playlist.json");
        intent.putExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills dialog 2's fields for a live stream or for an item whose tags could not be read.
     * Artist, album and year are set empty; with metadata, the title gets the stream title after a
     * blank line and the status field gets five lines.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
        String shoutcastInfo;
        // The shared TrackMetadata.empty() instance is compared by identity and treated like null.
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Item "Radio" with stream title "Song" gives "Radio", two line separators, then
            // "Song"; an empty stream title leaves "Radio".
            this.trackInfoTitle = trackMetadata.getStreamTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + trackMetadata.getStreamTitle() : audioItem.title;
            // The lines are online or offline from serverStatus (nonzero counts as online),
            // current and unique listeners, peak listeners, maximum listeners, and bitrate, each
            // formatted by its string resource.
            shoutcastInfo = new StringBuilder()
                    .append(getString(trackMetadata.serverStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            trackMetadata.currentListeners, trackMetadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            trackMetadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            trackMetadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            trackMetadata.bitrate)).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the task and pending item at once, then on the handler swaps the spinner for dialog
     * 2. It is called from the live-stream callback and for URLs that failed before.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio524962.this.removeDialog(3);
                    Audio524962.this.fillTrackInfo(audioItem, trackMetadata);
                    Audio524962.this.trackInfoScrollY = 0;
                    Audio524962.this.showingTrackInfo = true;
                    Audio524962.this.showDialog(2);
                }
            });
        }
    }

    /**
     * True when the cache service is bound and the file it maps this name to exists on disk.
     */
    private boolean isCachedFileExisting(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * A null URL counts as not new.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place. If the service holds
     * another object for the same logical playlist, its current track index is carried over and
     * its player state copied. If the service holds a different playlist, the service is left
     * untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isSame(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // is playing. Otherwise the playing item is searched in newPlaylist, first as
                    // the same item and then by URL, giving -1 if absent. Example: the service
                    // index -1 while playing an item now at position 5 of newPlaylist gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is invalid in newPlaylist, such as -1, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service holds any playlist. When the
                // service holds none, newPlaylist is handed over with its own state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 0;
        }
    }

    /**
     * Starts the refresh spinner by expanding the action view. progressRunning stays true only
     * when the menu item does not exist yet, so onCreateOptionsMenu can replay it.
     */
    private void updateRefreshMenu() {
        this.progressRunning = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressRunning = false;
        }
    }

    /**
     * Collapses the action view if present and forgets any pending spinner request.
     */
    void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressRunning = false;
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and to save it to the
     * JSON file afterwards. The empty Playlist built here carries the path, load mode, current
     * modes and id, and it reaches the manager through its static current playlist before the
     * service starts.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio524962_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio524962/playlist_965635_739462_524962";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio524962_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.FILES_RES_ID", R.array.Audio524962_track_files);
        intent.putExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio524962_track_titles);
        intent.putExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio524962_track_descriptions);
        intent.putExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio524962_track_types);
        intent.putExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.FILENAME", "Audio524962_playlist.json");
        intent.putExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The result arrives as PLAYLIST_EXPANDED, or as an ERROR broadcast with status
        // ERROR_EXPANDING, and both stop the spinner in PlaylistManagerReceiver.
        updateRefreshMenu();
    }

    /**
     * The playlist reaches the manager through its static field, which is set before startService
     * so it is in place when the SAVE intent is handled.
     */
    private void savePlaylistService() {
        Intent intent = new Intent("com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager.action.SAVE", null, this,
                Audio524962_PlaylistManager.class);
        intent.putExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.FILENAME", "Audio524962_playlist.json");
        Audio524962_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * restores the scroll position stored by saveListState and acts on a pending auto-play request
     * if a service reference is held.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio524962));
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Auto-play does not interrupt other playback: it starts only when the service
                    // is stopped, or paused on another playlist. Example: autoPlayTrack 2 with a
                    // stopped service plays track 2; with the service playing, nothing starts, yet
                    // the request is still cleared.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.pendingAutoPlay) {
                    // Nothing is pending, so pendingAutoPlay is left as it is.
                    return;
                } else {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        playTrackAt(0);
                    }
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * Stores the request, then checks the storage permission. Without it, an explanation comes
     * first when the system says one is due, or the permission is asked for at once, and the
     * answer returns in onRequestPermissionsResult with the menu type as request code. With it,
     * the service starts now and the request is cleared.
     */
    private void setAsSoundWithPermission(int permission, int trackIndex) {
        this.permissionType = permission;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // once the user confirms the dialog.

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Audio524962.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio524962.this.permissionType);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The cancel button and any other choice clear the pending
                                        // request.
                                        Audio524962.this.permissionType = -1;
                                        Audio524962.this.pendingTrackIndex = -1;
                                        return;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio524962.this.permissionType = -1;
                                Audio524962.this.pendingTrackIndex = -1;
                            }
                        }

                );
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permission);
            return;
        }
        // Menu type 3 (alarm) is sent as TYPE_ALARM (4), the value getRingtoneTypeLabel expects
        // for alarms. Passing 3 on would throw there.
        switch (permission) {
            case 1:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Stores the request and asks the user to open the system screen where this app can be allowed
     * to modify system settings; the result comes back in onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int permission, int trackIndex) {
        this.permissionType = permission;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens that screen for this app.
                                intent.setData(Uri.parse("package:com.MinoVik.SongsAppMusics"));
                                Audio524962.this.startActivityForResult(intent, 50);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio524962.this.permissionType = -1;
                                Audio524962.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio524962.this.permissionType = -1;
                        Audio524962.this.pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, and its switch tells them apart by the button
        // constant.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks run in order: external storage mounted ("mounted" is Environment.MEDIA_MOUNTED), a
     * playlist, a valid index, not a live stream, and a phone for a ringtone. Each failure shows its
     * own toast.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        AudioItem audioItem;
        String externalStorageState = Environment.getExternalStorageState();
        // Each check stops at its first failure with a toast; the storage and live-stream toasts
        // name the sound type through getRingtoneTypeLabel.
        if (externalStorageState == null || !externalStorageState.equals("mounted")) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            if (!this.playlist.isValidIndex(trackIndex)) {
                audioItem = null;
            } else {
                audioItem = this.playlist.getItem(trackIndex);
            }
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            } else if (isPhoneAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.MinoVik.SongsAppMusics.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.MinoVik.SongsAppMusics.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.MinoVik.SongsAppMusics.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the view cannot be found, so refreshPlaybackUi and the
        // receivers can still compare it.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * The view is looked up on first use and cached; onStop does not clear this cache.
     */
    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * The stored name wins whenever getPrefs returns an object, since a missing key yields OFF and
     * valueOf does not return null. The playlist, service and OFF fallbacks are reached only when
     * getPrefs returns null, and an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * A named preferences file, unlike getPreferences, which saveListState uses and which is
     * private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.MinoVik.SongsAppMusics.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Follows the same rules as getRepeatMode, under the key PLAYLIST_MODE with SEQUENTIAL as
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, and with a playlist
     * also its player state and current index. commit writes synchronously, so the values are on
     * disk before the method returns.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service's playlist is the same playlist as the one shown here; most
     * playback controls and all service broadcasts are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 WRITE_SETTINGS is granted at install, so there is nothing to check at runtime.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Applies the mode to the service, the playlist, the indicator and the preferences, then shows
     * the message; menu callers pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Sets the mode on both playlists and reshuffles ours on SHUFFLE. The service's playlist
        // is shuffled too when there is no playlist here or when sharesOrderWith reports it does
        // not share ours, so a shared order is shuffled once.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.sharesOrderWith(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current icon and takes only the active tint; other modes reset the plain
     * shuffle icon with the idle tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator_shuffle = findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator_shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    indicator_shuffle.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator_shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon with the active tint, ALL_TRACKS uses the plain icon
     * with the active tint, and OFF uses the plain icon with the idle tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator_repeat = findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator_repeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator_repeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Reads the modes through the getters so the indicators match the stored preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * When both buttons exist, exactly one is visible: pause only when playing is true and the
     * service plays this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (!playing || !isPlayingCurrentPlaylist()) {
            showPause = false;
        } else {
            showPause = true;
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * A color of -1 means the active color comes from the toolbar theme's text color; without a
     * toolbar theme, activeColor keeps its previous value. The idle color is the theme's secondary
     * text color for that active color, or the active color itself.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), this.activeColor);
        }
        // Playback buttons and time texts take the active color. Shuffle and repeat start idle
        // until updateModeIndicators tints them by mode.
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    private void playTrackAt(int i) {
        if (this.playlist != null) {
            // The list's current index moves first, so the service and the adapter see the chosen
            // track. With no item at i or no service, only the index moves.
            this.playlist.setCurrentIndex(i);
        }
        AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = audioListAdapter != null ? (AudioItem) audioListAdapter.getItem(i) : null;
        if (!(item == null || this.audioService == null)) {
            // The service gets this playlist and setContinuePlayback(false) before the play intent
            // names the index.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setContinuePlayback(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.MinoVik.SongsAppMusics.extra.TRACK_INDEX", i);
            startService(playIntent);
            // Clearing the cached title view makes refreshPlaybackUi write the service's
            // now-playing text, since it rewrites the title when that field is null.
            this.trackTitleView = null;
            // When unbound, it binds with the same play intent and marks the bind pending;
            // onServiceConnected then refreshes the UI.
            if (this.serviceBound) {
                refreshPlaybackUi();
                return;
            }
            this.serviceBindPending = true;
            bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Puts the seek bar and the elapsed text back to zero.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Rebuilds the playback UI from the service. When the service is not playing this playlist,
     * the controls are disabled and zeroed. Otherwise the seek bar gets the duration and position,
     * the title is set if needed, polling starts while playing, and a listener lets the user seek.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call, since onStop clears it.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // Before the service is bound, a status text restored by onCreate stays.
                if (this.audioService != null || this.statusText == null) {
                    setTrackTitle(getString(R.string.no_track));
                }
                resetBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when no title view is cached, or the stored text is
                // null or no_track, so a message already on screen, such as an error, stays.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                // -1 means no position, and progress and text then show zero; a duration of -1
                // likewise gives a total of 0:00.
                int position = this.audioService.getCurrentPosition();
                String currentTime;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);
                int duration = this.audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Starts the one-second poll, which progressRunnable keeps going while playback
                // lasts.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only in the playlist the service is playing; the
                    // elapsed text follows the thumb either way.
                    if (fromUser && Audio524962.this.audioService != null) {
                        if (Audio524962.this.isPlayingCurrentPlaylist()) {
                            Audio524962.this.audioService.seekTo(progress);
                        }
                        Audio524962.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Reconciles the cache records with the files on disk again, replacing a sync still running.
     */
    private void startCacheSync() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        // The task reads the activity through this field, so it is set before execute.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    private void startBlink() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Stops blinking and leaves the time visible; does nothing before the time view has been
     * looked up.
     */
    void resetBlink() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text, then given new text on each call.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Background pass over this playlist that brings each track's cache record in line with the
     * file on disk and with what the service is playing. It reads activity fields from a worker
     * thread and returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio524962 activity;

        @Override
        protected final Boolean doInBackground(Void... voids) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a service all the rules below apply; without one, only the file-on-disk
                // rules in the else branch.
                if (this.activity.audioService != null) {
                    boolean isCurrent = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, playingItem is AudioItem.empty();
                    // isPlayingItem then matters only together with isCurrent, which is false in
                    // that case.
                    AudioItem playingItem = isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    int i = 0;
                    // Cancellation is checked before each item, so a cancelled sync stops part-way
                    // through.
                    while (i < count && !isCancelled()) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isPlayingItem = audioItem.isSameAs(playingItem);
                            if (this.activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A record marked cached is unmarked when caching is off or its
                                // file is gone. A DOWNLOADED record not yet marked cached is
                                // marked when caching is on and its file exists, and is otherwise
                                // reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && this.activity.isCachedFileExisting(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cachingEnabled && this.activity.isCachedFileExisting(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCached(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With auto-download on, a QUEUED cacheable non-live track is
                                // queued again. A PLAYING or STREAMING status on a track the
                                // service is not playing becomes STOPPED.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(audioItem.url);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isCurrent || !isPlayingItem)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track the service is playing gets STREAMING or PLAYING according
                            // to isStreaming, or PAUSED; other service states leave its record
                            // alone.
                            if (isCurrent && isPlayingItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    this.activity.audioCacheService.setStatus(url, this.activity.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    int count = this.activity.playlist.size();
                    int i = 0;
                    while (i < count && !isCancelled()) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (this.activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && this.activity.isCachedFileExisting(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cachingEnabled && this.activity.isCachedFileExisting(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCached(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            // The flag tells onPostExecute whether the rows need redrawing.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Redraws only when the task was not cancelled and something changed.
            if (!isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A cache file loaded after the service connected brings records the first CacheSyncTask did
     * not see, so they are reconciled with the files again.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored while the cache service is unbound; onServiceConnected starts its own sync.
            if (Audio524962.this.audioCacheService != null) {
                Audio524962.this.startCacheSync();
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the control bar and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this playlist, so playback of
            // another playlist does not change this screen.
            if (!Audio524962.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.MinoVik.SongsAppMusics.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.STATE");
                // The state extra is parsed with valueOf, which throws on a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets the position.
                    case Preparing:
                        if (Audio524962.this.audioService != null) {
                            Audio524962.this.setTrackTitle(Audio524962.this.audioService.getNowPlayingText());
                        }
                        Audio524962.this.updatePlayPauseButtons(true);
                        Audio524962.this.resetBlink();
                        if (Audio524962.this.seekBar != null) {
                            Audio524962.this.seekBar.setProgress(0);
                        }
                        Audio524962.this.setCurrentTime("0:00");
                        break;
                    // Stopped zeroes the seek bar, shows play, stops blinking and blanks any title
                    // other than no_track.
                    case Stopped:
                        Audio524962.this.resetSeekBar();
                        Audio524962.this.updatePlayPauseButtons(false);
                        Audio524962.this.resetBlink();

                        // Keep the "no track" message; clear any other title.
                        if (Audio524962.this.statusText != null
                                && !Audio524962.this.statusText.equals(Audio524962.this.getString(R.string.no_track))) {
                            Audio524962.this.setTrackTitle("");
                        }
                        break;
                    // Playing runs a full refresh, which also restarts the position poll.
                    case Playing:
                        Audio524962.this.refreshPlaybackUi();
                        Audio524962.this.updatePlayPauseButtons(true);
                        Audio524962.this.resetBlink();
                        break;
                    // Paused shows play and blinks the elapsed time.
                    case Paused:
                        Audio524962.this.updatePlayPauseButtons(false);
                        Audio524962.this.startBlink();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after each state change so they can reflect the new state.
                RecyclerView.Adapter adapter = Audio524962.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.MinoVik.SongsAppMusics.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0.
                if (Audio524962.this.seekBar != null) {
                    int position = intent.getIntExtra("com.MinoVik.SongsAppMusics.extra.SEEK_POSITION", 0);
                    Audio524962.this.seekBar.setProgress(position);
                    Audio524962.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            } else if ("com.MinoVik.SongsAppMusics.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text while stopped is blanked unless
                // the stored title is null or no_track; e.g. stopped with "Song A" shown, new text
                // "Song B" gives "".
                if (!(text == null || text.length() == 0)) {
                    if (Audio524962.this.audioService != null && Audio524962.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (!(Audio524962.this.statusText == null || Audio524962.this.statusText.equals(Audio524962.this.getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                } else {
                    text = Audio524962.this.getString(R.string.no_track);
                }
                Audio524962.this.setTrackTitle(text);
                return;
            } else if (!"com.MinoVik.SongsAppMusics.broadcast.TRACK_CHANGED".equals(action)) {
                // An ERROR broadcast shows its message as the title; without a message nothing
                // changes.
                if ("com.MinoVik.SongsAppMusics.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio524962.this.setTrackTitle(message);
                        return;
                    }
                }
                return;
            } else {
                // TRACK_CHANGED lands here and changes nothing.
                return;
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the one shown, a
     * missing saved file starts an expansion, and the spinner stops on an expand error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // assignToService is decided before the playlist is replaced. It stays true only when
            // a service exists and holds either no playlist or the one shown so far, so a service
            // playing something else keeps its playlist.
            boolean assignToService = true;
            if ("com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio524962.this.audioService == null
                        || Audio524962.this.audioService.getPlaylist() != null
                        && !Audio524962.this.audioService.getPlaylist().isSamePlaylist(Audio524962.this.playlist)) {
                    assignToService = false;
                }
                // The stored shuffle and repeat modes override those of the loaded playlist.
                Playlist.RepeatMode repeatMode = Audio524962.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio524962.this.getShuffleMode();
                // The manager hands the playlist over through its static field; a null there
                // leaves everything as it was.
                Playlist loadedPlaylist = Audio524962_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio524962.this.playlist = loadedPlaylist;
                    Audio524962.this.playlist.repeatMode = repeatMode;
                    Audio524962.this.playlist.shuffleMode = shuffleMode;
                    // Syncing comes first so the service's current track carries over into the new
                    // playlist; the list, indicators and saved file follow.
                    Audio524962.this.syncServicePlaylist(Audio524962.this.playlist);
                    Audio524962.this.refreshPlaylistAdapter();
                    Audio524962.this.updateModeIndicators();
                    // Saves the loaded playlist back through the manager.
                    Audio524962.this.savePlaylistService();
                    if (assignToService) {
                        Audio524962.this.audioService.setPlaylist(Audio524962.this.playlist);
                        Audio524962.this.audioService.playerType = 0;
                    }
                    // A service paused on this playlist gets the blinking time again after the
                    // refresh.
                    Audio524962.this.refreshPlaybackUi();
                    if (Audio524962.this.audioService != null && Audio524962.this.isPlayingCurrentPlaylist()
                            && Audio524962.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio524962.this.startBlink();
                    }
                }
                return;
            } else if ("com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, it is built from the resource arrays instead.
                Audio524962.this.expandPlaylist();
                return;
            } else if ("com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without the save or the playback refresh; the spinner
                // stops whether or not a playlist came back.
                if (Audio524962.this.audioService == null
                        || Audio524962.this.audioService.getPlaylist() != null
                        && !Audio524962.this.audioService.getPlaylist().isSamePlaylist(Audio524962.this.playlist)) {
                    assignToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio524962.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio524962.this.getShuffleMode();
                Playlist expandedPlaylist = Audio524962_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio524962.this.playlist = expandedPlaylist;
                    Audio524962.this.playlist.repeatMode = repeatMode;
                    Audio524962.this.playlist.shuffleMode = shuffleMode;
                    Audio524962.this.syncServicePlaylist(Audio524962.this.playlist);
                    Audio524962.this.refreshPlaylistAdapter();
                    Audio524962.this.updateModeIndicators();
                    if (assignToService) {
                        Audio524962.this.audioService.setPlaylist(Audio524962.this.playlist);
                        Audio524962.this.audioService.playerType = 0;
                    }
                }
                Audio524962.this.stopRefreshAnimation();
                return;
            } else if ("com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do after a save.
                return;
            } else {
                if ("com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // Only ERROR_EXPANDING has an effect, stopping the spinner, and load and
                        // save errors are passed over. A null status is ignored, and an unknown
                        // one makes valueOf throw.
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                Audio524962.this.stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                }
                return;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.MinoVik.SongsAppMusics.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.MinoVik.SongsAppMusics.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
