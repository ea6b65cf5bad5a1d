/*
 * Keeps the audio cache map for one current cache file in memory and drives the helper services
 * that download, load, save and update cache files. It starts those helpers with intents, listens
 * for their local broadcasts, and republishes the outcomes as AudioCache broadcasts for the rest
 * of the app. Several fields tie the helpers together. currentFile, loaderFilename and
 * saverFilename name the file each step works on. pendingDownloads and activeDownloads track
 * downloads in flight. lastChangeMillis and lastSaveMillis decide whether a save is due. A static
 * registry lets a map be found by cache filename across the save, load and merge steps. onCreate
 * must register the receivers before any helper reports back, and onDestroy unregisters them
 * before it flushes unsaved changes.
 */
package com.MinoVik.SongsAppMusics;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by passing item queries and updates to the current map. Once onDestroy
 * has cleared that map, the methods return neutral defaults: false, an empty string, or
 * CacheItem.empty().
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * The registry is static, so every instance and every caller of getCache shares it. It stays
	 * null until the first register call, and until then getCache returns null for every name.
	 */
	private static Map<String, AudioCacheMap> caches;
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * An empty value means no cache file has been chosen yet. In that case changeFile adopts the
	 * new file and keeps the entries already in memory.
	 */
	private String currentFile = "";
	/**
	 * Names the file a saver was started for. startSaver will not start a second saver for the
	 * same name until a SAVED, CANCELLED or ERROR broadcast resets this to empty.
	 */
	private String saverFilename;
	/**
	 * Holds the uris whose download was started here or reported as DOWNLOADING. The receivers set
	 * it back to null once it empties, so isPending checks for null first.
	 */
	private Set<String> pendingDownloads;
	private int activeDownloads;
	/**
	 * Once a save ends in any outcome, the saver receiver loads a non-empty value here and then
	 * clears it. loadFile also clears it when it starts that same file.
	 */
	private String nextFile = "";
	/**
	 * On SAVED, this is set to saverStartMillis rather than to the time the broadcast arrives. A
	 * change made while the save runs therefore still counts. Example: save starts at 1000, a
	 * change comes at 1500, SAVED arrives at 2000. lastSaveMillis becomes 1000, which is below
	 * 1500, so the change stays unsaved.
	 */
	private long lastSaveMillis;
	private long lastChangeMillis;
	private long saverStartMillis;
	/**
	 * Names the file whose loader is running. loadFile will not start that file twice, and the
	 * loader's CANCELLED, FILE_NOT_FOUND and non-merge ERROR broadcasts count only when they name
	 * it.
	 */
	private String loaderFilename;
	/**
	 * Turns a delete result reported by the map into a DELETED broadcast, or into an ERROR
	 * broadcast with a message naming the path. The uri travels in the FILE extra.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDelete(String uri, String path, boolean success) {
			if (success) {
				AudioCacheService.this.broadcastDeleted(uri, path);
			}
			else AudioCacheService.this.broadcastErrorMessage(uri,
					getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * Every item status change stamps lastChangeMillis, which marks the cache as unsaved. The
	 * change is broadcast as STATUS_CHANGE with the enum name, then passed on to the optional
	 * listener.
	 */
	private Listener itemListener = new Listener() {
		@Override
		public final void onStatusChanged(String filename, CacheItem.CacheStatus status) {
			AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();
			Intent statusIntent = new Intent();
			statusIntent.setAction("com.MinoVik.SongsAppMusics.AudioCache.broadcast.STATUS_CHANGE");
			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			statusIntent.putExtra("com.MinoVik.SongsAppMusics.extra.STATUS", status.name());
			statusIntent.putExtra("com.MinoVik.SongsAppMusics.extra.FILE", filename);
			AudioCacheService.this.broadcastManager.sendBroadcast(statusIntent);
			// Reading the field into a local first means the null check and the call both see the
			// same reference.
			Listener listener = AudioCacheService.this.listener;
			if (listener != null) listener.onStatusChanged(filename, status);
		}
	};
	/**
	 * This map gets mapListener at construction. Its status listener is attached later, in
	 * onCreate or in setCurrentFile.
	 */
	AudioCacheMap cache = new AudioCacheMap(mapListener);

	/**
	 * A null cache removes the entry for filename. A null or empty filename is ignored, so no
	 * entry is ever kept under an empty key.
	 */
	public static void register(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (caches == null) caches = new ConcurrentHashMap<>();
			if (caches != null) {
				if (cache != null) {
					caches.put(filename, cache);
				} else
					caches.remove(filename);
			}
		}
	}
	private Listener listener;

	/**
	 * Returns null for a null or empty name, before any register call, and for a name with no
	 * entry.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0 && caches != null) {
			return caches.get(filename);
		}
		return null;
	}

	/**
	 * Starts a saver for currentFile only when a change is newer than the last save. It runs
	 * whenever activeDownloads falls to zero, and again in onDestroy.
	 */
	private void flushIfChanged() {
		if (hasUnsavedChanges()) {
			System.currentTimeMillis();
			startSaver(currentFile, cache);
		}
	}

	/**
	 * Records notfound_<filename> as true in the private preferences store "AudioCacheService".
	 * mergeFile checks this flag before it tries that file again. apply() writes the change in the
	 * background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService",
					Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Registers the map under filename before the saver starts, so getCache(filename) returns this
	 * map while the save runs. The recorded start time later becomes lastSaveMillis. A request for
	 * the file already being saved does nothing.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null) {
			if (!filename.equals(saverFilename)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				register(filename, cache);
				intent.putExtra("com.MinoVik.SongsAppMusics.extra.FILENAME", filename);
				saverFilename = filename;
				saverStartMillis = System.currentTimeMillis();
				// ContextCompat starts the saver as a foreground service on Android O and later,
				// and as a plain service on earlier versions.
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Switches the in-memory map to the one registered for filename. When none is registered, the
	 * map in memory (with merge set) or an empty one is registered at once and the loader is
	 * started. The loader's LOADED broadcast then calls back here with merge set, so entries held
	 * or added while loading are merged into the loaded map rather than lost.
	 */
	private void setCurrentFile(String filename, boolean merge) {
		AudioCacheMap cache = getCache(filename);
		if (cache == null) {
			// Without merge, or when there is no map, a fresh empty map replaces the current one.
			// Its entries are then left in the registry or dropped.
			if (!merge || this.cache == null) this.cache = new AudioCacheMap(this.mapListener);
			this.cache.statusListener = this.itemListener;
			register(filename, this.cache);
			// The map is registered before the loader starts. This way a later LOADED for this
			// name finds it, and the setCurrentFile(filename, true) made there merges it.
			loadFile(filename);
		} else {
			// The registered map may have come from another path, such as a loader or a merge. The
			// listeners are rebound so its deletes and status changes reach this service.
			cache.deleteListener = this.mapListener;
			cache.statusListener = this.itemListener;
			if (merge && this.cache != null && cache != this.cache)
				cache.mergeFrom(this.cache);
			this.cache = cache;
		}
		// currentFile is assigned last. The loader receiver only calls back here for a name that
		// already equals currentFile.
		this.currentFile = filename;
	}

	/**
	 * Both timestamps start at zero, so this is false until the first status change or load stamps
	 * lastChangeMillis.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeMillis > lastSaveMillis;
	}

	/**
	 * The builder is built once and reused. PROGRESS events change only its text and progress bar.
	 * The "audio_cache" channel it names is created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Always saves the in-memory map, whichever file name is passed. changeFile relies on this to
	 * save the outgoing file before switching.
	 */
	private void saveCacheFor(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * The set is created on first use. Adding a uri that is already pending has no effect.
	 */
	private void addPending(String uri) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(uri);
	}

	// Hands a download that finished for another cache file over to the updater of that file.
	private void startUpdater(String filename, String key, String path, Intent sourceIntent) {
		// The updater starts only when filename, key and path are all non-empty. A download
		// broadcast that carries no cache filename is therefore dropped here.
		if (filename != null && !filename.isEmpty()
				&& key != null && !key.isEmpty()
				&& path != null && !path.isEmpty()) {
			Intent updaterIntent = new Intent("com.MinoVik.SongsAppMusics.AudioCacheUpdater.action.SET_DOWNLOADED",
					null, getApplicationContext(), AudioCacheUpdater.class);
			if (sourceIntent != null) {
				// The source extras are copied first, so the three explicit extras below replace
				// any value of the same key, including the filename the downloader sent.
				updaterIntent.putExtras(sourceIntent.getExtras());
			}
			updaterIntent.putExtra("com.MinoVik.SongsAppMusics.extra.AUDIO_CACHE_FILENAME", filename);
			updaterIntent.putExtra("com.MinoVik.SongsAppMusics.extra.KEY", key);
			updaterIntent.putExtra("com.MinoVik.SongsAppMusics.extra.PATH", path);
			ContextCompat.startForegroundService(this, updaterIntent);
		}
	}

	/**
	 * Handles the result of updates to other cache files. It sends DOWNLOADED only for a saved
	 * update. The download counter drops only for a uri that this service still lists as pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean hadPending;
			String action = intent.getAction();
			if ("com.MinoVik.SongsAppMusics.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.KEY");
				if (uri != null && uri.length() > 0) {
					String path = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.PATH");
					// The autoplay PendingIntent is fired once the other file records the
					// download. If that intent was cancelled, the exception is swallowed and
					// nothing is played.
					if (intent.getBooleanExtra("com.MinoVik.SongsAppMusics.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.MinoVik.SongsAppMusics.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException _e) {}
						}
					}
					// Pending state is read before the uri is removed, because removal would make
					// isPending false and the counter would then never drop.
					hadPending = AudioCacheService.this.isPending(uri);
					if (hadPending) {
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(uri);
							if (AudioCacheService.this.pendingDownloads.isEmpty())
								AudioCacheService.this.pendingDownloads = null;
						}
					}
					AudioCacheService.this.broadcastDownloaded(uri, path);
					if (hadPending) {
						AudioCacheService.this.activeDownloads--;
						// The count is clamped at zero so extra end events cannot push it below.
						// Once nothing is in flight, unsaved changes are saved and
						// stopForeground(true) takes the download notification away.
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.flushIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			} else if ("com.MinoVik.SongsAppMusics.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.KEY");
				if (uri != null && uri.length() > 0) {
					hadPending = AudioCacheService.this.isPending(uri);
					if (hadPending) {
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(uri);
							if (AudioCacheService.this.pendingDownloads.isEmpty())
								AudioCacheService.this.pendingDownloads = null;
						}
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.flushIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			} else if ("com.MinoVik.SongsAppMusics.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.KEY");
				if (uri != null && uri.length() > 0) {
					hadPending = AudioCacheService.this.isPending(uri);
					if (hadPending) {
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(uri);
							if (AudioCacheService.this.pendingDownloads.isEmpty())
								AudioCacheService.this.pendingDownloads = null;
						}
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.flushIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean valid;
			boolean hadPending;
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.AUDIO_CACHE_FILENAME");
			// valid is true only when the download belongs to the current cache file. Events for
			// other files are still applied when the current map already reports the uri as
			// downloaded.
			valid = filename != null && filename.equals(AudioCacheService.this.currentFile);
			if ("com.MinoVik.SongsAppMusics.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.FROM_URI");
				// A DOWNLOADING event marks the item, lists it as pending, and republishes the
				// event as an AudioCache DOWNLOADING broadcast with the same uri and path.
				if (uri != null && uri.length() > 0 && (valid || AudioCacheService.this.cache.isDownloaded(uri))) {
					String path = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.TO_PATH");
					AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
					AudioCacheService.this.addPending(uri);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.MinoVik.SongsAppMusics.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.MinoVik.SongsAppMusics.extra.FROM_URI", uri);
					downloadingIntent.putExtra("com.MinoVik.SongsAppMusics.extra.TO_PATH", path);
					AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.MinoVik.SongsAppMusics.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (valid || AudioCacheService.this.cache.isDownloaded(uri)) {
						String path = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.TO_PATH");
						// The item is flagged as cached before its status turns DOWNLOADED.
						AudioCacheService.this.cache.setCached(uri, true);
						AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.MinoVik.SongsAppMusics.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.MinoVik.SongsAppMusics.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException _e) {
								}
							}
						}
						// For the current file the counter drops even when the uri is not in
						// pendingDownloads. A download started here always belongs to the file it
						// was started for.
						hadPending = valid || AudioCacheService.this.isPending(uri);
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(uri);
							if (AudioCacheService.this.pendingDownloads.isEmpty())
								AudioCacheService.this.pendingDownloads = null;
						}
						AudioCacheService.this.broadcastDownloaded(uri, path);
						if (hadPending) {
							AudioCacheService.this.activeDownloads--;
							if (AudioCacheService.this.activeDownloads <= 0) {
								AudioCacheService.this.activeDownloads = 0;
								AudioCacheService.this.flushIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
					// A download for another cache file is handed to the updater. This happens
					// even when the current map also knows the uri, so both maps record it.
					if (!valid) {
						String path = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.TO_PATH");
						AudioCacheService.this.startUpdater(filename, uri, path, intent);
					}
				}
			} else if ("com.MinoVik.SongsAppMusics.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (valid || AudioCacheService.this.cache.isDownloaded(uri)) {
						long progress = intent.getLongExtra("com.MinoVik.SongsAppMusics.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.MinoVik.SongsAppMusics.extra.TOTAL_BYTES", 0);
						String name = "";
						String path = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.TO_PATH");
						if (path != null) {
							name = path;
							// The notification shows only the last path segment. Example:
							// "/x/cache/a.mp3" gives "a.mp3". A path with no '/' is split on '\'
							// instead, and a path with neither is shown whole.
							int pos = name.lastIndexOf('/');
							if (pos < 0) pos = name.lastIndexOf('\\');
							if (pos >= 0) {
								name = name.substring(pos + 1);
							}
						}
						Notification notification = AudioCacheService.this.getNotificationBuilder()
								.setContentText(name)
								.setProgress((int) total, (int) progress, false).build();
						// The same id as startForeground is used, so each update replaces the
						// foreground notification instead of adding a new one.
						AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification,
								notification);
					}
				}
			} else if ("com.MinoVik.SongsAppMusics.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (valid || AudioCacheService.this.cache.isDownloaded(uri)) {
						AudioCacheService.this.cache.setStatus(uri,
								CacheItem.CacheStatus.CANCELLED);
						// The cancel is recorded in the item status first. Only a pending
						// download, or one for the current file, then releases the counter.
						if (valid || AudioCacheService.this.isPending(uri)) {
							if (AudioCacheService.this.pendingDownloads != null) {
								AudioCacheService.this.pendingDownloads.remove(uri);
								if (AudioCacheService.this.pendingDownloads.isEmpty())
									AudioCacheService.this.pendingDownloads = null;
							}
							AudioCacheService.this.activeDownloads--;
							if (AudioCacheService.this.activeDownloads <= 0) {
								AudioCacheService.this.activeDownloads = 0;
								AudioCacheService.this.flushIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
				}
			} else if ("com.MinoVik.SongsAppMusics.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (valid || AudioCacheService.this.cache.isDownloaded(uri)) {
						AudioCacheService.this.cache.setStatus(uri,
								CacheItem.CacheStatus.ERROR);
						String errorMessage = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.ERROR_MESSAGE");
						// A message from the downloader is passed on. Without one, the generic
						// ERROR broadcast is sent instead.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.MinoVik.SongsAppMusics.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// A message goes in the ERROR_MESSAGE extra. Without one,
							// broadcastError sends an empty FILE.
							errorIntent.putExtra("com.MinoVik.SongsAppMusics.extra.ERROR_MESSAGE", errorMessage);
							AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
						} else {
							AudioCacheService.this.broadcastError();
						}
						if (valid || AudioCacheService.this.isPending(uri)) {
							if (AudioCacheService.this.pendingDownloads != null) {
								AudioCacheService.this.pendingDownloads.remove(uri);
								if (AudioCacheService.this.pendingDownloads.isEmpty())
									AudioCacheService.this.pendingDownloads = null;
							}
							AudioCacheService.this.activeDownloads--;
							if (AudioCacheService.this.activeDownloads <= 0) {
								AudioCacheService.this.activeDownloads = 0;
								AudioCacheService.this.flushIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.MinoVik.SongsAppMusics.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// MERGE_AND_DELETE marks a load that mergeFile started, as opposed to one
					// started by loadFile.
					boolean merge = intent.getBooleanExtra("com.MinoVik.SongsAppMusics.extra.MERGE_AND_DELETE",
							false);
					if (merge) {
						// For a merge, the loaded map is adopted and marked as changed so it gets
						// saved, but only when merge finds a map registered under that name.
						if (AudioCacheService.this.merge(filename)) {
							AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(filename);
						}
					} else if (filename.equals(AudioCacheService.this.currentFile)) {
						// Passing true merges the entries held in memory while the load ran into
						// the loaded map.
						AudioCacheService.this.setCurrentFile(filename, true);
						if (filename.equals(AudioCacheService.this.nextFile))
							AudioCacheService.this.nextFile = "";
						// The merged result is marked as changed so the next flush writes it back.
						AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(filename);
						AudioCacheService.this.loaderFilename = "";
					}
				}
			} else if ("com.MinoVik.SongsAppMusics.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.loaderFilename)) {
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.loaderFilename = "";
				}
			} else if ("com.MinoVik.SongsAppMusics.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.MinoVik.SongsAppMusics.extra.MERGE_AND_DELETE",
						false);
				// A missing merge source is remembered, so mergeFile will not start a loader for
				// it again.
				if (merge) {
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(AudioCacheService.this.loaderFilename)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loaderFilename = "";
				}
			} else if ("com.MinoVik.SongsAppMusics.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.MinoVik.SongsAppMusics.extra.MERGE_AND_DELETE",
						false);
				// Errors while loading a merge source are not reported. Only the load of the
				// current file raises an ERROR broadcast.
				if (!merge) {
					if (filename != null && filename.equals(AudioCacheService.this.loaderFilename)) {
						AudioCacheService.this.broadcastError();
						AudioCacheService.this.loaderFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Each of the three outcomes frees saverFilename, so the same file can be saved again, and
	 * then starts any queued nextFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.MinoVik.SongsAppMusics.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.saverFilename)) {
					// See lastSaveMillis: using the start time keeps changes made during the save
					// marked as unsaved.
					AudioCacheService.this.lastSaveMillis = AudioCacheService.this.saverStartMillis;
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.MinoVik.SongsAppMusics.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.MinoVik.SongsAppMusics.extra.FILENAME", filename);
					AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
					AudioCacheService.this.saverFilename = "";
					if (AudioCacheService.this.nextFile != null
							&& AudioCacheService.this.nextFile.length() > 0) {
						AudioCacheService.this.loadFile(AudioCacheService.this.nextFile);
						AudioCacheService.this.nextFile = "";
					}
				}
			} else if ("com.MinoVik.SongsAppMusics.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.saverFilename)) {
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.saverFilename = "";
					if (AudioCacheService.this.nextFile != null
							&& AudioCacheService.this.nextFile.length() > 0) {
						AudioCacheService.this.loadFile(AudioCacheService.this.nextFile);
						AudioCacheService.this.nextFile = "";
					}
				}
			} else if ("com.MinoVik.SongsAppMusics.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.saverFilename)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.saverFilename = "";
					if (AudioCacheService.this.nextFile != null
							&& AudioCacheService.this.nextFile.length() > 0) {
						AudioCacheService.this.loadFile(AudioCacheService.this.nextFile);
						AudioCacheService.this.nextFile = "";
					}
				}
			}
		}
	}

	/** Broadcasts */

	final void broadcastLoaded(String filename) {
		// Every broadcast goes through LocalBroadcastManager, so it stays inside this process.
		// CATEGORY_DEFAULT is added so it matches filters that list that category.
		Intent intent = new Intent();
		intent.setAction("com.MinoVik.SongsAppMusics.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MinoVik.SongsAppMusics.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.MinoVik.SongsAppMusics.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MinoVik.SongsAppMusics.extra.FROM_URI", uri);
		intent.putExtra("com.MinoVik.SongsAppMusics.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.MinoVik.SongsAppMusics.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MinoVik.SongsAppMusics.extra.FROM_URI", uri);
		intent.putExtra("com.MinoVik.SongsAppMusics.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.MinoVik.SongsAppMusics.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MinoVik.SongsAppMusics.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.MinoVik.SongsAppMusics.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MinoVik.SongsAppMusics.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The FILE extra holds whatever the first argument is. Both callers shown here pass the item
	 * uri rather than a cache filename.
	 */
	final void broadcastErrorMessage(String filename, String message) {
		Intent intent = new Intent();
		intent.setAction("com.MinoVik.SongsAppMusics.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MinoVik.SongsAppMusics.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.MinoVik.SongsAppMusics.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/** Service */

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wrapping this service is returned for every bind.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on. The low importance, hidden
		// lock-screen content, no badge, no lights and no vibration keep progress updates quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A null map, or the shared AudioCacheMap.EMPTY instance, is replaced before a status
		// listener is attached. The listener is then never set on that shared object.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap(this.mapListener);
		}
		this.cache.statusListener = this.itemListener;
		// Each receiver is registered only if it is not set yet, so a repeated onCreate does not
		// register it twice.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.MinoVik.SongsAppMusics.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.MinoVik.SongsAppMusics.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.MinoVik.SongsAppMusics.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.MinoVik.SongsAppMusics.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.MinoVik.SongsAppMusics.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.MinoVik.SongsAppMusics.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.MinoVik.SongsAppMusics.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.MinoVik.SongsAppMusics.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Clears the saver's file name, so the first save after creation is not skipped as
				// a duplicate.
				saverFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.MinoVik.SongsAppMusics.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.MinoVik.SongsAppMusics.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.MinoVik.SongsAppMusics.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.MinoVik.SongsAppMusics.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loaderFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.MinoVik.SongsAppMusics.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.MinoVik.SongsAppMusics.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.MinoVik.SongsAppMusics.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the map is dropped, so no helper broadcast can reach a
		// service whose map is null.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saverFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loaderFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The flush runs before the map is cleared. startSaver registers the map in the static
		// registry, so it stays reachable by name after this.cache becomes null.
		flushIfChanged();
		if (this.cache != null) {
			this.cache.statusListener = null;
			this.cache.deleteListener = null;
		}
		this.cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.MinoVik.SongsAppMusics.AudioCache.action.START")) {
			// starting the service is all this action asks for
		} else if (action.equals("com.MinoVik.SongsAppMusics.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current file. If both are empty,
			// startSaver ignores the request.
			if ((filename == null || filename.length() == 0) && currentFile != null
					&& currentFile.length() > 0) {
				filename = currentFile;
			}
			// With ONLY_IF_CHANGED set, the save is skipped when no status change is newer than
			// the last completed save.
			boolean dirtyOnly = intent.getBooleanExtra("com.MinoVik.SongsAppMusics.extra.ONLY_IF_CHANGED", false);
			if (!dirtyOnly || hasUnsavedChanges())
				saveCacheFor(filename);
		} else if (action.equals("com.MinoVik.SongsAppMusics.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null
					&& currentFile.length() > 0) {
				filename = currentFile;
			}
			loadFile(filename);
		} else if (action.equals("com.MinoVik.SongsAppMusics.AudioCache.action.SET_ITEM")) {
			// not handled here
		} else if (action.equals("com.MinoVik.SongsAppMusics.AudioCache.action.DOWNLOAD")) {
			// The DOWNLOAD action passes its extras straight to download. A missing OVERWRITE or
			// AUTOPLAY extra defaults to false.
			download(intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.FROM_URI"),
					intent.getBooleanExtra("com.MinoVik.SongsAppMusics.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.MinoVik.SongsAppMusics.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.MinoVik.SongsAppMusics.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.MinoVik.SongsAppMusics.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	/** AudioCacheApi */

	@Override
	public final boolean queueDownload(String uri) {
		// Queues a plain download: the cached check still applies and nothing is played
		// afterwards.
		return download(uri, false, false, null);
	}

	@Override
	public final void cancelDownload(String uri) {
		// A cancel is sent only for an item that is QUEUED or DOWNLOADING. The downloader's
		// CANCELLED broadcast then updates status and counters through FileDownloaderReceiver.
		if (this.cache != null) {
			if (uri != null && uri.length() > 0) {
				CacheItem.CacheStatus status = this.cache.getStatus(uri);
				if (status == CacheItem.CacheStatus.QUEUED
						|| status == CacheItem.CacheStatus.DOWNLOADING) {
					Intent cancelIntent = new Intent(
							"com.MinoVik.SongsAppMusics.FileDownloader.action.CANCEL", null,
							getApplicationContext(),
							FileDownloader.class);
					cancelIntent.putExtra("com.MinoVik.SongsAppMusics.extra.FROM_URI", uri);
					cancelIntent.putExtra("com.MinoVik.SongsAppMusics.extra.TIMESTAMP",
							System.currentTimeMillis());
					cancelIntent.putExtra("com.MinoVik.SongsAppMusics.extra.AUDIO_CACHE_FILENAME", currentFile);
					startService(cancelIntent);
				}
			}
		}
	}

	@Override
	public final boolean deleteCachedFile(final String uri) {
		// Returns true as soon as a cached uri is found, even though the file is deleted later on
		// a background task and even when the path is empty. It returns false when there is no
		// map, the uri is empty, the cache is not writable, or the uri is not cached.
		if (this.cache != null) {
			if (uri != null && uri.length() > 0) {
				if (CacheSettings.canWriteCache()) {
					if (cache.isCached(uri)) {
						final String path = this.cache.getPath(uri);
						if (path != null && path.length() > 0) {
							File file = new File(path);
							if (file.exists()) {
								FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
									@Override
									public final void onResult(boolean success) {
										if (success) {
											AudioCacheService.this.cache.setCached(uri, false);
											AudioCacheService.this.cache.setStatus(uri,
													CacheItem.CacheStatus.READY);
											AudioCacheService.this.broadcastDeleted(uri, path);
										}
										else AudioCacheService.this.broadcastErrorMessage(uri,
												getString(R.string.unable_to_delete_file, path));
									}
								});
								task.execute(path);
							} else {
								cache.setCached(uri, false);
								cache.setStatus(uri, CacheItem.CacheStatus.READY);
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public final CacheItem getItem(String uri) {
		// After onDestroy there is no map, so an empty item is returned instead of null.
		if (this.cache != null) {
			return this.cache.getItem(uri);
		}
		return CacheItem.empty();
	}

	final boolean isPending(String uri) {
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}

	@Override
	public final boolean isDownloaded(String uri) {
		if (this.cache != null) {
			return this.cache.isDownloaded(uri);
		}
		return false;
	}

	@Override
	public final boolean isCached(String uri) {
		if (this.cache != null) {
			return this.cache.isCached(uri);
		}
		return false;
	}

	@Override
	public final String getPath(String uri) {
		if (this.cache != null) {
			return this.cache.getPath(uri);
		}
		return "";
	}

	@Override
	public final boolean contains(String uri) {
		return this.cache != null && this.cache.contains(uri);
	}

	/**
	 * The path a cache file of that name has inside the cache directory.
	 */
	@Override
	public final String getCacheFilePath(String fileName) {
		return CacheSettings.getDirectory() + "/" + fileName;
	}

	@Override
	public final void setPosition(String uri, int position) {
		if (this.cache != null) {
			this.cache.setPosition(uri, position);
		}
	}

	@Override
	public final void setStatus(String uri, CacheItem.CacheStatus status) {
		if (this.cache != null) {
			this.cache.setStatus(uri, status);
		}
	}

	@Override
	public final void setCached(String uri, boolean cached) {
		if (this.cache != null) {
			this.cache.setCached(uri, cached);
		}
	}

	@Override
	public final void changeFile(String filename) {
		// Switching to the current file does nothing. With no current file yet, the in-memory
		// entries are kept and become the new file's entries.
		if (filename.length() > 0) {
			if (this.cache != null) {
				if (filename.equals(currentFile)) return;
				if (currentFile == null || currentFile.length() <= 0) {
					setCurrentFile(filename, true);
					return;
				}
				// The outgoing map is registered and saved under its old name before the switch.
				// Because merge is false, the switch then gives the new file a fresh or registered
				// map.
				register(currentFile, this.cache);
				saveCacheFor(currentFile);
			}
			setCurrentFile(filename, false);
		}
	}

	@Override
	public final void mergeFile(String filename) {
		// The merge is skipped for the current file and for any file flagged as not found.
		// Otherwise a loader runs with MERGE_AND_DELETE, and its LOADED broadcast leads to merge.
		if (filename.length() > 0) {
			boolean canMerge = true;
			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences(
						"AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) {
					if (prefs.getBoolean("notfound_" + filename,
							false)) {
						canMerge = false;
					}
				}
			}
			if (canMerge && !filename.equals(currentFile)) {
				Intent mergeIntent = new Intent(this, AudioCacheLoader.class);
				mergeIntent.putExtra("com.MinoVik.SongsAppMusics.extra.FILENAME", filename);
				mergeIntent.putExtra("com.MinoVik.SongsAppMusics.extra.MERGE_AND_DELETE", true);
				startService(mergeIntent);
			}
		}
	}

	/**
	 * Takes the map the loader registered under filename and merges the current entries into it.
	 * That map becomes current and is registered under currentFile. The source file is then
	 * deleted from app-private storage, flagged as not found, and removed from the registry.
	 * Returns false when nothing is registered under that name.
	 */
	boolean merge(String filename) {
		if (filename != null && filename.length() > 0
				&& !filename.equals(currentFile)) {
			AudioCacheMap otherCache = getCache(filename);
			if (otherCache != null) {
				otherCache.deleteListener = this.mapListener;
				otherCache.statusListener = this.itemListener;
				if (otherCache != this.cache) {
					if (cache != null) otherCache.mergeFrom(this.cache);
				}
				this.cache = otherCache;
				register(currentFile, this.cache);
				// getFileStreamPath resolves the name inside the app's private files directory.
				File file = getFileStreamPath(filename);
				final String path = file.getAbsolutePath();
				if (file.exists()) {
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						@Override
						public final void onResult(boolean success) {
							// the merged file is no longer needed, nothing to do either way
						}
					});
					task.execute(path);
				}
				markNotFound(this, filename);
				if (caches != null) caches.remove(filename);
				return true;
			}
		}
		return false;
	}

	@Override
	public final boolean download(String uri, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
		// A uri already in flight counts as accepted, and no second download is started.
		if (isPending(uri)) return true;
		if (cache != null && uri != null && uri.length() > 0) {
			// A cached file that still exists is served without fetching. A cached entry whose
			// file is gone falls through and is fetched again.
			if (!force && cache.isCached(uri)) {
				String path = cache.getPath(uri);
				File file = new File(path);
				if (file.exists()) {
					cache.setStatus(uri, CacheItem.CacheStatus.READY);
					Intent alreadyInCacheIntent = new Intent();
					alreadyInCacheIntent.setAction("com.MinoVik.SongsAppMusics.AudioCache.broadcast.ALREADY_IN_CACHE");
					alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
					alreadyInCacheIntent.putExtra("com.MinoVik.SongsAppMusics.extra.FROM_URI", uri);
					alreadyInCacheIntent.putExtra("com.MinoVik.SongsAppMusics.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(alreadyInCacheIntent);
					// Nothing is fetched, so the track can be played at once.
					if (autoplay && autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException _e) {
						}
					}
					return true;
				}
			}
			// Without a writable cache, the item is left untouched and false is returned.
			if (CacheSettings.canWriteCache()) {
				cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
				File dir = new File(cache.getDirectory());
				dir.mkdirs();
				// The new file name is stored before TO_PATH is read, so getPath(uri) returns the
				// path the downloader should write to.
				String fileName = cache.newFileName(uri);
				cache.setFileName(uri, fileName);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.MinoVik.SongsAppMusics.extra.FROM_URI", uri);
				downloadIntent.putExtra("com.MinoVik.SongsAppMusics.extra.TO_PATH", cache.getPath(uri));
				downloadIntent.putExtra("com.MinoVik.SongsAppMusics.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.MinoVik.SongsAppMusics.extra.AUTOPLAY", autoplay);
				downloadIntent.putExtra("com.MinoVik.SongsAppMusics.extra.AUDIO_CACHE_FILENAME", currentFile);
				downloadIntent.putExtra("com.MinoVik.SongsAppMusics.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloadIntent.putExtra("com.MinoVik.SongsAppMusics.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				downloadIntent.putExtra("com.MinoVik.SongsAppMusics.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.MinoVik.SongsAppMusics.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableMimeTypes);
				// activeDownloads counts downloads in flight. Every end event for a pending uri
				// lowers it, and the one that brings it to zero saves changes and leaves
				// foreground. Only a download really started is counted.
				this.activeDownloads++;
				// The service goes to the foreground with the download notification before the
				// downloader starts, so it runs as a foreground service while the download is in
				// flight.
				startForeground(R.id.audio_download_notification,
						getNotificationBuilder().setContentText("").build());
				startService(downloadIntent);
				addPending(uri);
				return true;
			}
		}
		return false;
	}

	/**
	 * A request for the file whose loader is already running is ignored. Starting a file that is
	 * also queued as nextFile clears the queue, so it is not loaded twice.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loaderFilename)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.MinoVik.SongsAppMusics.extra.FILENAME", filename);
				loaderFilename = filename;
				startService(loadIntent);
				if (filename.equals(nextFile)) nextFile = "";
			}
		}
	}

}
