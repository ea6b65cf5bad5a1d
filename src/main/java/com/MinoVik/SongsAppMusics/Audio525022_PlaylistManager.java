/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * recording each stage as a PlaylistStatus in a field and in private SharedPreferences, and
 * reporting outcomes by local broadcast. A load reads a file through Playlist.PlaylistLoader,
 * rejects it when too old, and stores it in the static currentPlaylist. An expand builds a new
 * playlist from currentPlaylist's metadata plus four resource string arrays, replaces
 * currentPlaylist with it and may save it; a save writes currentPlaylist. Expand and save
 * therefore need an earlier load or setCurrentPlaylist call. Cancels act in onStartCommand through
 * volatile fields that the worker checks.
 */
package com.MinoVik.SongsAppMusics;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio525022_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name is these three joined with dots plus a suffix, while the
	 * extra keys skip BASE_NAME.
	 */
	private static String PACKAGE_PREFIX = "com.MinoVik.SongsAppMusics.";
	private static String BASE_NAME = "Audio525022";
	private static String MANAGER_NAME = "PlaylistManager";
	
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + BASE_NAME + "." + MANAGER_NAME + ".action.EXPAND";
	public static final String ACTION_LOAD = PACKAGE_PREFIX + BASE_NAME + "." + MANAGER_NAME + ".action.LOAD";
	public static final String ACTION_SAVE = PACKAGE_PREFIX + BASE_NAME + "." + MANAGER_NAME + ".action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_PREFIX + BASE_NAME + "." + MANAGER_NAME + ".action.CANCEL";

	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + BASE_NAME + "." + MANAGER_NAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + BASE_NAME + "." + MANAGER_NAME + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + BASE_NAME + "." + MANAGER_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =PACKAGE_PREFIX + BASE_NAME + "." +  MANAGER_NAME + ".broadcast.PLAYLIST_SAVED";	
	public static final String BROADCAST_ERROR = PACKAGE_PREFIX + BASE_NAME + "." + MANAGER_NAME + ".broadcast.ERROR";
	public static final String EXTRA_FILENAME = PACKAGE_PREFIX + MANAGER_NAME + ".extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + MANAGER_NAME + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + MANAGER_NAME + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + MANAGER_NAME + ".extra.PLAYLIST_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + MANAGER_NAME + ".extra.DESCRIPTIONS_RES_ID";	
	public static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + MANAGER_NAME + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + MANAGER_NAME + ".extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + MANAGER_NAME + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = PACKAGE_PREFIX + MANAGER_NAME + ".extra.STATUS";
	public static final String PREF_STATUS = "STATUS";
	/**
	 * Names the preferences file that setStatus writes and getStatus reads; PREF_STATUS is the key
	 * holding the enum constant's name.
	 */
	static final String PREF_NAME = PACKAGE_PREFIX + BASE_NAME + "." + MANAGER_NAME;
	
	
	
	/**
	 * Static, so the loaded or expanded playlist outlives each service instance in the process;
	 * load and expand replace it, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	public Audio525022_PlaylistManager() {
		super("Audio525022_PlaylistManager");
	} 

	/**
	 * Builds a load request with a maximum age of 0, which loadPlaylist treats as accepting a file
	 * of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent result = new Intent(ACTION_LOAD, null, context, Audio525022_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return result;
	}
	
	/**
	 * Reads the file only when the loader is neither cancelled nor failed and the file is young
	 * enough; otherwise returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING, or
	 * left unchanged after a cancel or failure. Example: a maxAge of 86,400,000 and a timestamp
	 * 172,800,000 ms before now give STALE. A future timestamp gives a negative age, which is
	 * rejected unless maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if(playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					result = null;
				} else {
					long age = now - playlistLoader.timestamp; 
					// a non-positive maximum age accepts a playlist of any age
					if((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
						result = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Lets any component read the persisted status; a missing key gives UNKNOWN, and valueOf
	 * throws for a string that is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if((pref != null) && (pref.contains(PREF_STATUS))) {
			result = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	public static String getActionPrefix() {
		
			
		return PACKAGE_PREFIX + BASE_NAME + "." + MANAGER_NAME + ".";
		
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * Empty input or an IOException from the write gives ERROR_SAVING, and success gives SAVED
	 * plus PLAYLIST_SAVED with the filename; the status is set before broadcastError because that
	 * method reads it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader == null) {
			} else {
				try {
					playlistLoader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent bc = new Intent();
					bc.setAction(BROADCAST_PLAYLIST_SAVED);
					bc.addCategory(Intent.CATEGORY_DEFAULT);
					bc.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(bc);  
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	
	}
	
	/**
	 * Updates the field and commits to preferences synchronously, so getStatus elsewhere sees the
	 * new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if(pref != null) {
			SharedPreferences.Editor ed = pref.edit();
			if(ed != null) {
				ed.putString(PREF_STATUS, newStatus.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Copies the current status name into the broadcast; filename and playlist id are added only
	 * when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, not the field, so they work from outside the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader is not marked cancelled; otherwise a reading or writing loader
		// is, and a running or queued expander is cancelled.
		if((status != PlaylistStatus.SAVING)) {
			if(playlistLoader != null) {
				if(playlistLoader.isReading() || playlistLoader.isWriting()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isQueued())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME); 
				
				// Without the extra the limit is one day; createLoadIntent passes 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = null;
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The load counts as cancelled if the cancel flag is set or either helper
					// reports cancellation, and CANCELLED_LOADING then goes out as an error.
					if(!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
						if(playlist != null) {
							if(playlist != null) {
								Intent bc = new Intent();
								bc.setAction(BROADCAST_PLAYLIST_LOADED);
								bc.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, so receivers
								// calling getCurrentPlaylist get the new one.
								currentPlaylist = playlist;
								bc.putExtra(EXTRA_FILENAME, filename);
								bc.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(bc);
							}
						} else {
							Intent bc = new Intent();
							bc.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bc.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							bc.putExtra(EXTRA_STATUS, status.name());
							bc.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(bc);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				Playlist result = null;
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					final int filesResId, titlesResId, descriptionsResId, trackTypesResId;
					// All four array IDs must be passed; a missing extra gives 0, which is not a
					// valid resource ID for getStringArray.
					filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);		
					final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set to true and a filename other than empty; a null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean savePlayList =  !"".equals(savePlaylistFilename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if(cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist.id);
							return;
						} else {
							String[] files, titles, descriptions, trackTypes;
							Resources resources;
							if((playlist == null) || ((resources = getResources()) == null)) {
							} else {
								// The expander takes the source's id, title and other metadata,
								// then adds tracks from the four arrays and builds result.
								playlistExpander = new Playlist.PlaylistExpander(playlist.id,  playlist.title);
								if(playlistExpander != null) {
									files  = resources.getStringArray(filesResId);
									titles  = resources.getStringArray(titlesResId);
									descriptions  = resources.getStringArray(descriptionsResId);
									trackTypes  = resources.getStringArray(trackTypesResId);
									playlistExpander.description = playlist.description;
									playlistExpander.artworkPath = playlist.artworkPath;
									playlistExpander.artist = playlist.artist;
									playlistExpander.genre = playlist.genre;
									playlistExpander.folder = playlist.folder;
									result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();							
								}
							}
					} 
					// Checked after building, so a cancel that arrives during expansion reports
					// CANCELLED_EXPANDING instead of EXPANDED.
					if((playlistExpander != null) && playlistExpander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
					} else {
						if(result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the source playlist, while the broadcast and
							// currentPlaylist use the expanded result.
							AudioService.onPlaylistExpanded(playlist);
							if(result != null) {
								Intent bc = new Intent();
								bc.setAction(BROADCAST_PLAYLIST_EXPANDED);
								bc.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = result;
								bc.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcaster.sendBroadcast(bc);
							}
							if(savePlayList) {
								// The save runs after the EXPANDED broadcast, so its SAVED or
								// error broadcast follows it.
								savePlaylist(result, savePlaylistFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A save writes whatever currentPlaylist holds; a null one gives ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each request arrives, so a cancel reaches the loader and expander
	 * at once rather than waiting behind queued intents; super still queues the intent, where it
	 * does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
