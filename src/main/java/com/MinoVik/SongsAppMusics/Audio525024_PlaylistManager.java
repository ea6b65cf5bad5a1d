/*
 * A background service that loads, expands and saves playlists one intent at a time on its worker
 * thread, driven by the LOAD, EXPAND and SAVE actions. CANCEL is handled in onStartCommand on the
 * main thread, so it can interrupt the step that is running. Each step records a PlaylistStatus
 * both in a volatile field and in shared preferences, which lets the static helpers report
 * progress without a service instance. Results go out as local broadcasts (loaded, not loaded,
 * expanded, saved or error). The static currentPlaylist, set by a successful load or expand or by
 * setCurrentPlaylist, is what EXPAND and SAVE work on, so those actions need one of these to have
 * happened first.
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

public class Audio525024_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; it is replaced only after a load or expand
	 * succeeds, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Preferences file and key under which the status enum's name is persisted by setStatus and
	 * read back by readStatus.
	 */
	private static final String PREFS_NAME = "com.MinoVik.SongsAppMusics.Audio525024.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	/**
	 * Public extra keys that callers put on the action intents and that receivers read from the
	 * broadcasts; they use a different prefix from the action and broadcast names.
	 */
	public static final String FILENAME = "com.MinoVik.SongsAppMusics.PlaylistManager.extra.FILENAME";
	public static final String FILES_RES_ID = "com.MinoVik.SongsAppMusics.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID = "com.MinoVik.SongsAppMusics.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = "com.MinoVik.SongsAppMusics.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = "com.MinoVik.SongsAppMusics.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String MAX_AGE_MILLISECS = "com.MinoVik.SongsAppMusics.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String SAVE_AFTER_EXPANDING = "com.MinoVik.SongsAppMusics.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PLAYLIST_ID = "com.MinoVik.SongsAppMusics.PlaylistManager.extra.PLAYLIST_ID";
	public static final String PLAYLIST_STATUS = "com.MinoVik.SongsAppMusics.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.MinoVik.SongsAppMusics.Audio525024.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.MinoVik.SongsAppMusics.Audio525024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.MinoVik.SongsAppMusics.Audio525024.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.MinoVik.SongsAppMusics.Audio525024.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.MinoVik.SongsAppMusics.Audio525024.PlaylistManager.broadcast.ERROR";
	/**
	 * CANCEL never reaches the worker-thread logic; onStartCommand acts on it, and onHandleIntent
	 * ignores it.
	 */
	private static final String ACTION_LOAD = "com.MinoVik.SongsAppMusics.Audio525024.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.MinoVik.SongsAppMusics.Audio525024.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.MinoVik.SongsAppMusics.Audio525024.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.MinoVik.SongsAppMusics.Audio525024.PlaylistManager.action.CANCEL";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status;

	public Audio525024_PlaylistManager() {
		super("Audio525024_PlaylistManager");
		// Only the in-memory status starts as UNKNOWN; the persisted value keeps whatever the last
		// setStatus wrote.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Sets the max age to 0, which turns off the staleness check in loadPlaylist; an intent
	 * without this extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String name) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio525024_PlaylistManager.class);
		intent.putExtra(FILENAME, name);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or fails on open, or when the file is stale,
	 * missing or unreadable. In the first of these cases the status stays as the caller set it;
	 * otherwise it becomes STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Kept in the field so that a CANCEL or onDestroy on the main thread can mark this loader
		// cancelled while it reads.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist;

		if (loader != null) {
			try {
				playlist = null;
				// Captured before open, so the time spent opening the file is not counted in the
				// age.
				long systime = System.currentTimeMillis();
				loader.open(this, filename);
				if ((loader.isCancelled()) || (loader.hasFailed())) {
					return null;
				}
				long age = systime - loader.timestamp;
				// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before systime give an
				// age above the limit, so the result is STALE; a timestamp later than systime
				// gives a negative age and is also stale.
				if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

			return playlist;
		} else {
			return null;
		}

	}

	/**
	 * Gives UNKNOWN when no status has been stored; a stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(
				PREFS_NAME, 0);

		if (settings != null && settings.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(
					PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Common prefix of the action and broadcast names, not of the extra keys.
	 */
	public static String getPrefix() {
		return "com.MinoVik.SongsAppMusics.Audio525024.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty file name. On success it ends in SAVED with a
	 * saved broadcast that carries the name; invalid input or a write IOException ends in
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field while the status is SAVING, and onDestroy leaves such a loader
			// uncancelled, so teardown does not cut a write short.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				if (false)
					throw new IOException();
				this.loader.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory("android.intent.category.DEFAULT");
				broadcastIntent.putExtra(FILENAME, fileName);
				this.broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Uses commit, which writes synchronously, so the static status checks see the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS,
						newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name so receivers can tell which step failed; callers therefore set
	 * the status before calling. The file name and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra(PLAYLIST_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they report the last value written even when no
	 * service instance is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = readStatus(contextWrapper);
		return (storedStatus == PlaylistStatus.LOADING)
				|| (storedStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = readStatus(contextWrapper);
		return (storedStatus == PlaylistStatus.SAVING)
				|| (storedStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; IntentService runs onCreate before it hands any intent
		// to onHandleIntent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, a running read or write is left alone; otherwise it is marked cancelled. A
		// queued or running expander is always cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if ((this.loader.isReading()) || (this.loader.isWriting())) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if ((this.expander != null) && ((this.expander.isQueued()) || (this.expander.isRunning()))) {
			this.expander.cancel();
		}
		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist newPlaylist;
		Resources resources;

		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Persisted before the file name is checked, so isLoadingOrExpanding reports true
				// for the whole load.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(FILENAME);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				newPlaylist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after the load returns and wins over the result, so a
				// playlist that was read still ends as CANCELLED_LOADING.
				if ((this.cancelled)
						|| (((this.loader != null) && (this.loader.isCancelled())))
						|| (((this.expander != null) && (this.expander.isCancelled())))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (newPlaylist != null) {

						if (newPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent
									.setAction("com.MinoVik.SongsAppMusics.Audio525024.PlaylistManager.broadcast.PLAYLIST_LOADED");

							loadedIntent
									.addCategory("android.intent.category.DEFAULT");

							// Replaced before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = newPlaylist;
							loadedIntent.putExtra(FILENAME, filename);
							loadedIntent
									.putExtra(
											"com.MinoVik.SongsAppMusics.PlaylistManager.extra.PLAYLIST_ID",
											newPlaylist.id);

							this.broadcastManager.sendBroadcast(loadedIntent);
						}

					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent
								.setAction("com.MinoVik.SongsAppMusics.Audio525024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

						notLoadedIntent
								.addCategory("android.intent.category.DEFAULT");
						// The status tells receivers why nothing loaded, for example STALE versus
						// NOT_FOUND versus ERROR_LOADING.
						notLoadedIntent
								.putExtra(
										"com.MinoVik.SongsAppMusics.PlaylistManager.extra.STATUS",
										this.status.name());

						notLoadedIntent.putExtra(FILENAME, filename);

						this.broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist origPlaylist = currentPlaylist;
				if (origPlaylist != null) {
					String playlistId = origPlaylist.id;

					// A missing extra gives id 0, which getStringArray cannot resolve
					// (Resources.NotFoundException), so callers must supply all four array ids.
					int fileResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titleResId = intent
							.getIntExtra(TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(
							DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(
							TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(FILENAME);
					// A missing file name is null, and "".equals(null) is false, so the flag alone
					// enables the save; savePlaylist then rejects the null name with ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(filename)) && (intent
							.getBooleanExtra(SAVE_AFTER_EXPANDING, false)));

					newPlaylist = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else if (origPlaylist != null) {
						resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(
									origPlaylist.id, origPlaylist.title);
							if (this.expander != null) {
								String[] fileNames = resources.getStringArray(fileResId);
								String[] titles = resources.getStringArray(titleResId);
								String[] descriptions = resources.getStringArray(descResId);
								String[] trackTypes = resources.getStringArray(trackTypeResId);

								// Copies the original metadata so the expanded playlist keeps its
								// description, artwork, artist, genre and folder; only the tracks
								// come from the resource arrays.
								this.expander.description = origPlaylist.description;

								this.expander.artworkPath = origPlaylist.artworkPath;

								this.expander.artist = origPlaylist.artist;

								this.expander.genre = origPlaylist.genre;
								this.expander.folder = origPlaylist.folder;

								newPlaylist = this.expander.addTracks(fileNames,
										titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel that arrives during the build is caught here and overrides the
					// built playlist.
					if ((this.expander != null) && (this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the original playlist, and this happens before
							// currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(origPlaylist);

							if (newPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent
										.setAction("com.MinoVik.SongsAppMusics.Audio525024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

								expandedIntent
										.addCategory("android.intent.category.DEFAULT");

								currentPlaylist = newPlaylist;
								expandedIntent
										.putExtra(
												"com.MinoVik.SongsAppMusics.PlaylistManager.extra.PLAYLIST_ID",
												newPlaylist.id);
								this.broadcastManager.sendBroadcast(expandedIntent);
							}
							// Runs after the expanded broadcast, so the status goes from EXPANDED
							// to SAVING to SAVED or ERROR_SAVING, and the saved or error broadcast
							// follows the expanded one.
							if (saveAfterExpanding)
								savePlaylist(newPlaylist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else {
				// CANCEL also arrives here, because onStartCommand still passes it to super, and
				// it falls through with no effect.
				if (!ACTION_SAVE.equals(action))
					return;

				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; with nothing loaded it is null and the
				// save ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent
						.getStringExtra(FILENAME));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null)
				this.expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
