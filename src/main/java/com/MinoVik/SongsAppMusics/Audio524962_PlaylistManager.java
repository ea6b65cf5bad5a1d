/*
 * IntentService that loads, expands and saves a Playlist on its worker thread. It reports each
 * step through local broadcasts and through a status name persisted in private SharedPreferences.
 * onHandleIntent dispatches on LOAD, EXPAND and SAVE, calling setStatus before and after the work
 * so other components can poll readStatus or the is-helpers. The resulting playlist is kept in a
 * static field that EXPAND and SAVE read. CANCEL is intercepted in onStartCommand on the main
 * thread, where it flags cancellation and marks the active loader and expander as cancelled.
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

public class Audio524962_PlaylistManager
        extends IntentService
{
    /**
     * Process-wide playlist shared across service instances. It is written by LOAD and EXPAND
     * results and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread and read on the worker thread, hence volatile. It is never reset, so
     * it stays set for the life of this instance.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander of the job in progress, published so onStartCommand and onDestroy
     * can cancel them from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status written by setStatus; broadcasts read it for their STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio524962_PlaylistManager()
    {
        super("Audio524962_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager.action.LOAD", null, context, Audio524962_PlaylistManager.class);
        intent.putExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 makes loadPlaylist accept the file however old it is. Without this extra,
        // onHandleIntent would default to one day.
        intent.putExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file opens, the loader is neither cancelled nor failed, and
     * the file is fresh enough. Otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING
     * set, or with LOADING left as is when the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            PlaylistStatus errorStatus;
            try
            {
                long now = System.currentTimeMillis();
                this.loader.open(this, fileName);
                if (!this.loader.isCancelled())
                {
                    if (!this.loader.hasFailed())
                    {
                        long age = now - this.loader.timestamp;
                        // A max age of 0 or less disables the check. Otherwise the timestamp must
                        // not be in the future and must be at most maxAgeMillis old. Example: a
                        // one-day limit and a 25-hour-old file give STALE and null.
                        if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
                        {
                            playlist = this.loader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                            // broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught ahead of its superclass IOException, so a
                // missing file gets its own status.
                errorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errorStatus);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component even when the service is not
     * running. It returns UNKNOWN when nothing is stored; valueOf throws if the stored name
     * matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return "com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes through a new PlaylistLoader and broadcasts PLAYLIST_SAVED. A null playlist, a null
     * or empty name, or an IOException ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        try
        {
            if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
            {
                setStatus(PlaylistStatus.SAVING);
                this.loader = new Playlist.PlaylistLoader(playlist);
                if (this.loader == null) {
                    return;
                }
                if (false) {
                    throw new IOException();
                }
                this.loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory("android.intent.category.DEFAULT");
                savedIntent.putExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(savedIntent);
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when the guard fails or the write throws, since success returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field and persists the name synchronously with commit, so readStatus in another
     * component sees the change before the work continues.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed. The file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted value, so they reflect the last job even after the service
     * has stopped.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus playlistStatus = readStatus(wrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus playlistStatus = readStatus(wrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    public void onCreate()
    {
        super.onCreate();
        // IntentService runs onCreate before any onHandleIntent, so the broadcast manager is ready
        // for every job.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy()
    {
        // A save in progress is left to finish. Otherwise, a loader that is reading or writing is
        // marked cancelled, as is a running or queued expander.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.loader != null) && ((this.loader.isReading()) || (this.loader.isWriting()))) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isQueued())))
        {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets 0.
                long maxAgeMillis = intent.getLongExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((fileName != null) && (!"".equals(fileName)))
                {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after loading, so a CANCEL that arrived mid-load
                    // overrides any result and reports CANCELLED_LOADING.
                    if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The static field is set before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                        return;
                    }
                    // Reached when loadPlaylist returned null. The STATUS extra carries whatever
                    // it set: STALE, NOT_FOUND, ERROR_LOADING or LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                // A null or empty file name means no load is attempted.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
            else if ("com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                Playlist expanded;
                String playlistId;
                if (current != null)
                {
                    playlistId = current.id;
                    // Ids of four parallel string arrays consumed together by addTracks; each
                    // defaults to 0 when the extra is absent.
                    int filesResId = intent.getIntExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFileName = intent.getStringExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding;
                    // An empty save name turns saving off. A null name still allows it, and
                    // savePlaylist then reports ERROR_SAVING.
                    if ("".equals(saveFileName))
                        saveAfterExpanding = false;
                    else
                        saveAfterExpanding = intent.getBooleanExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    expanded = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        Resources resources;
                        if (current != null) {
                            resources = getResources();
                            if (resources != null) {
                                // The expander starts from the current playlist's id and title,
                                // and the remaining metadata is copied over before tracks are
                                // added.
                                this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                                if (this.expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    Playlist.PlaylistExpander playlistExpander = this.expander;
                                    playlistExpander.description = current.description;
                                    playlistExpander.artworkPath = current.artworkPath;
                                    playlistExpander.artist = current.artist;
                                    playlistExpander.genre = current.genre;
                                    playlistExpander.folder = current.folder;
                                    expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancelled expander takes precedence over a built result.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, because
                        // currentPlaylist is replaced only afterwards.
                        AudioService.onPlaylistExpanded(current);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expanded;
                            expandedIntent.putExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expanded, saveFileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing has been loaded, so there is no playlist id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again on its own path; this call also covers a null
                // playlist, which goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.MinoVik.SongsAppMusics.PlaylistManager.extra.FILENAME"));
            } else {
                "com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onHandleIntent runs jobs one at a time and would only see
        // it after the current job. Every intent, including CANCEL, is still passed on to
        // IntentService, which queues it.
        if ((intent != null) && ("com.MinoVik.SongsAppMusics.Audio524962.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
