/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome as a local broadcast. Each step's progress is written to
 * SharedPreferences, so the static status queries work from any component without a reference to
 * the running service. The last loaded or expanded playlist is kept in a static field, which
 * expand and save requests read as their input. Cancel requests act in onStartCommand on the main
 * thread, so they reach the loader and expander while the worker thread is still busy with an
 * earlier request.
 */
package com.MinoVik.SongsAppMusics;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio525027_PlaylistManager extends IntentService {
    /**
     * Shared root for the action and broadcast names below; getPrefix exposes it.
     */
    public static final String PREFIX = "com.MinoVik.SongsAppMusics.Audio525027.PlaylistManager.";

    private static final String PREFERENCES_NAME = "com.MinoVik.SongsAppMusics.Audio525027.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Used only when a load intent carries no max-age extra; one day is 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // extras use a prefix without the "Audio525027." part
    private static final String EXTRA_PREFIX = "com.MinoVik.SongsAppMusics.PlaylistManager.extra.";

    /**
     * Package-visible extras are the ones receivers read from broadcasts; the private ones are
     * only read back by this service.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLSECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private LocalBroadcastManager broadcastManager;

    static public String getPrefix() { return PREFIX; }

    /**
     * Volatile because onHandleIntent writes it on the worker thread and onDestroy reads it on the
     * main thread; setStatus mirrors each value into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader from the latest load or save, so cancellation and onDestroy can mark it
     * CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only ever assigned true here, by a cancel request, after which load and expand requests
     * handled by the same service instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance; replaced when a load or expand is broadcast and
     * read as the input of expand and save.
     */
    private static Playlist currentPlaylist;

    public Audio525027_PlaylistManager() {
        super("Audio525027_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio525027_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the instance field, so callers get an
     * answer even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise the stored name is turned back
     * into the enum, which round-trips because setStatus stores only name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio525027_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLSECS, 0L);

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While saving, the loader is left alone; otherwise a loader that is still reading or writing
     * is marked CANCELLED, and a queued or running expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isReading() || this.loader.isWriting()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isQueued() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * IntentService queues intents in super.onStartCommand, so checking for a cancel here acts at
     * once instead of waiting behind the request that is running; the cancel intent is still
     * queued and does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load: LOADING is recorded first; loadPlaylist then moves the status to FRESH, STALE,
            // NOT_FOUND or ERROR_LOADING.
            if (ACTION_LOAD.equals(action)){
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLSECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation from any of the three sources discards the result and
                    // overwrites whatever status loadPlaylist set, such as FRESH, with
                    // CANCELLED_LOADING.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            this.broadcastLoadedPlaylist(playlist, filename);
                        }
                        else {
                            // The not-loaded broadcast carries the status loadPlaylist recorded,
                            // for example STALE or NOT_FOUND.
                            this.broadcastLoadFailure(filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Copied to a local so the whole expansion works on one playlist even if the
                // static field is replaced meanwhile.
                final Playlist current = currentPlaylist;
                if (current != null) {
                    String source = current.id;
                    // A missing resource-id extra defaults to 0, which is never a valid resource
                    // id, so getStringArray would throw Resources.NotFoundException; all four ids
                    // must be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes the empty check, because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any work, so a request queued behind a cancel does nothing
                    // but report CANCELLED_EXPANDING.
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        if (current != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The new expander starts with the current playlist's id and
                                // title, and the rest of its details are copied next.
                                expander = new Playlist.PlaylistExpander(current.id, current.title);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

                                    // carry the current playlist's details over to the expanded one
                                    expander.genre = current.genre;
                                    expander.description = current.description;
                                    expander.artworkPath = current.artworkPath;
                                    expander.artist = current.artist;
                                    expander.folder = current.folder;

                                    playlist = expander
                                            .addTracks(files, titles, descriptions, trackTypeStrings)
                                            .build();
                                }
                            }
                        }
                    }
                    // The expander can be cancelled from the main thread while build runs, so this
                    // is checked after building; the error carries the source playlist's id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source);
                    }
                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is passed the playlist as it was before expanding; the
                            // expanded one becomes current only in broadcastExpandedPlaylist just
                            // below.
                            AudioService.onPlaylistExpanded(current);

                            if (playlist != null) {
                                broadcastExpandedPlaylist(playlist);
                            }
                            // Chaining the save moves the status from EXPANDED through SAVING to
                            // SAVED or ERROR_SAVING, all within this one request.
                            if (saveAfterExpanding) {
                                this.savePlaylist(playlist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, source);
                        }
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static current playlist is when this request runs; a null
                // playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * error starts true and is cleared only after the write and the saved broadcast both finish,
     * so a null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // A new loader wrapping the playlist replaces the field; since status is SAVING at
                // this point, onDestroy leaves it running.
                this.loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        this.loader.write(this, filename);

                        setStatus(PlaylistStatus.SAVED);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        error = false;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The in-memory field and the persisted copy are updated together; commit writes
     * synchronously, so the worker thread waits until the value is stored.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                String statusString = status.name();
                edit.putString(PREF_KEY_STATUS, statusString);
                edit.commit();
            }
        }
    }

    /**
     * The current status goes with every error so receivers can tell, for example,
     * CANCELLED_LOADING from ERROR_LOADING; filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastExpandedPlaylist(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending, so a receiver calling getCurrentPlaylist gets the expanded
            // playlist.
            currentPlaylist = playlist;

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastLoadedPlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // As with expansion, the loaded playlist becomes current before receivers are told.
            currentPlaylist = playlist;

            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastLoadFailure(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null unless the file opens and is fresh. The time is taken before open. With maxAge
     * one day and a timestamp two days old, loadAge is 172,800,000, which is larger than
     * 86,400,000, so the status becomes STALE. A timestamp in the future gives a negative age and
     * is also stale. A maxAge of 0 skips the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                // A cancelled or failed open returns null and leaves the status as LOADING.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    // loading got cancelled.
                }
                else {
                    long loadAge = now - this.loader.timestamp;
                    if (maxAge > 0 && (loadAge < 0 || loadAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only on a fresh read, before the caller checks
                        // for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // The FileNotFoundException catch must come before the IOException catch, since it
                // is the narrower type; a missing file is recorded as NOT_FOUND rather than as an
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
}
