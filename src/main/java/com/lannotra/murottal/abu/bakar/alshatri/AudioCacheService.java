/*
 * Keeps the current cache map of audio URIs to cached files and their states, and drives separate
 * services that download files (FileDownloader), load, save and update cache files
 * (AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater). Requests arrive as start intents or as
 * calls through the binder. Results come back as local broadcasts that four inner receivers turn
 * into map updates and this service's own broadcasts. A static registry maps cache file names to
 * maps so those services can reach a map by name. The loadFileName and saveFileName guards hold at
 * most one load and one save per name. The download count holds the foreground notification until
 * it drops to zero, and then any dirty map is saved.
 */
package com.lannotra.murottal.abu.bakar.alshatri;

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

import com.lannotra.murottal.abu.bakar.alshatri.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Besides start intents, the service is used through the ServiceBinder returned by onBind, which
 * wraps this instance.
 */
public class AudioCacheService extends Service implements CacheController {

	/**
	 * Start actions handled by onStartCommand; ACTION_START and ACTION_SET_ITEM start the service
	 * but have no branch body.
	 */
	final static String ACTION_START = "com.lannotra.murottal.abu.bakar.alshatri.AudioCache.action.START";
	final static String ACTION_DOWNLOAD = "com.lannotra.murottal.abu.bakar.alshatri.AudioCache.action.DOWNLOAD";
	final static String ACTION_DELETE = "com.lannotra.murottal.abu.bakar.alshatri.AudioCache.action.DELETE";
	final static String ACTION_SET_ITEM = "com.lannotra.murottal.abu.bakar.alshatri.AudioCache.action.SET_ITEM";
	final static String ACTION_SAVE_CACHE = "com.lannotra.murottal.abu.bakar.alshatri.AudioCache.action.SAVE_CACHE";
	final static String ACTION_LOAD_CACHE = "com.lannotra.murottal.abu.bakar.alshatri.AudioCache.action.LOAD_CACHE";

	/**
	 * Actions of the local broadcasts this service sends; every one carries CATEGORY_DEFAULT,
	 * matching the category used in the receivers' filters.
	 */
	public final static String BROADCAST_DOWNLOADED = "com.lannotra.murottal.abu.bakar.alshatri.AudioCache.broadcast.DOWNLOADED";
	public final static String BROADCAST_DELETED = "com.lannotra.murottal.abu.bakar.alshatri.AudioCache.broadcast.DELETED";
	public final static String BROADCAST_ALREADY_IN_CACHE = "com.lannotra.murottal.abu.bakar.alshatri.AudioCache.broadcast.ALREADY_IN_CACHE";
	public final static String BROADCAST_DOWNLOADING = "com.lannotra.murottal.abu.bakar.alshatri.AudioCache.broadcast.DOWNLOADING";
	public final static String BROADCAST_STATUS_CHANGE = "com.lannotra.murottal.abu.bakar.alshatri.AudioCache.broadcast.STATUS_CHANGE";
	public final static String BROADCAST_CANCELLED = "com.lannotra.murottal.abu.bakar.alshatri.AudioCache.broadcast.CANCELLED";
	public final static String BROADCAST_SAVED = "com.lannotra.murottal.abu.bakar.alshatri.AudioCache.broadcast.SAVED";
	public final static String BROADCAST_LOADED = "com.lannotra.murottal.abu.bakar.alshatri.AudioCache.broadcast.LOADED";
	public final static String BROADCAST_ERROR = "com.lannotra.murottal.abu.bakar.alshatri.AudioCache.broadcast.ERROR";

	/**
	 * Extra keys shared with the worker services; EXTRA_FILENAME names a cache file,
	 * EXTRA_FROM_URI is the map key of a download.
	 */
	final static String EXTRA_FROM_URI= "com.lannotra.murottal.abu.bakar.alshatri.extra.FROM_URI";
	final static String EXTRA_AUTOPLAY= "com.lannotra.murottal.abu.bakar.alshatri.extra.AUTOPLAY";
	final static String EXTRA_AUTOPLAY_INTENT = "com.lannotra.murottal.abu.bakar.alshatri.extra.AUTOPLAY_INTENT";
	final static String EXTRA_OVERWRITE = "com.lannotra.murottal.abu.bakar.alshatri.extra.OVERWRITE";
	public final static String EXTRA_FILENAME = "com.lannotra.murottal.abu.bakar.alshatri.extra.FILENAME";
	public final static String EXTRA_ONLY_IF_CHANGED = "com.lannotra.murottal.abu.bakar.alshatri.extra.ONLY_IF_CHANGED";
	public final static String EXTRA_FILE = "com.lannotra.murottal.abu.bakar.alshatri.extra.FILE";
	public final static String EXTRA_STATUS = "com.lannotra.murottal.abu.bakar.alshatri.extra.STATUS";
	public final static String EXTRA_ERROR_MESSAGE = "com.lannotra.murottal.abu.bakar.alshatri.extra.ERROR_MESSAGE";

	/**
	 * Channel of the download notification, created in onCreate on API 26 and later and used by
	 * the notification builder.
	 */
	private final static String NOTIFICATION_CHANNEL_ID = "audio_cache";

	/**
	 * Registry from cache file name to its map, created lazily by putCacheMap; until the first put
	 * it is null and lookups return null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Name of the cache file whose load is in flight, or "" when none; startLoader drops a second
	 * request for the same name until a loader broadcast clears it.
	 */
	private String loadFileName;
	/**
	 * Name of the cache file being saved, or "" when none; blocks a second save of that name and
	 * stops close from unregistering its map.
	 */
	private String saveFileName;
	/**
	 * URIs with a download under way; created on first add and set back to null whenever removals
	 * empty it.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of downloads started by startDownload that still hold the foreground notification;
	 * each decrement clamps it at zero.
	 */
	private int activeDownloads;

	/**
	 * Cache file the current map belongs to, or "" for none; used as the default name for save and
	 * load and tagged onto each download.
	 */
	String currentFileName = "";
	/**
	 * Name to load once the running save finishes; each saver result starts its load and resets it
	 * to "".
	 */
	private String queuedFileName = "";
	/**
	 * Time of the last finished save; hasUnsavedChanges compares it with lastChangeTime.
	 */
	private long lastSaveTime;
	private long lastChangeTime;

	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Turns the map's delete results into a DELETED broadcast or an ERROR broadcast with a
	 * localized message naming the path.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {

		@Override
		public final void onDeleteResult(final String key, final String path, final boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}

	};

	/**
	 * Map in use; onCreate swaps it for a fresh one if it is null or the shared EMPTY_MAP.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	private StatusListener listener;

	/**
	 * Installed as the map's status listener: each state change marks the map dirty, is broadcast
	 * as STATUS_CHANGE with the state name and key, and is forwarded to listener if one is set.
	 */
	private StatusListener statusListener = new StatusListener() {

		@Override
		public final void onStatusChanged(final String key, final CacheState status) {
			// Stamping the change time makes hasUnsavedChanges true, so the next saveIfChanged or
			// ONLY_IF_CHANGED save writes the map.
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, key);
			broadcaster.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}

	};

	/**
	 * Every broadcast and receiver registration goes through this LocalBroadcastManager, so the
	 * messages stay within the app's process.
	 */
	LocalBroadcastManager broadcaster;

	@Override
	@SuppressWarnings("SpellCheckingInspection")
	public void onCreate() {
		super.onCreate();
		IntentFilter intentFilter;
		broadcaster = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist from API 26; the channel is low importance, hidden on the
		// lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		// Without this listener the map's state changes would not be broadcast or mark the map
		// dirty.
		cacheMap.statusListener = statusListener;

		// Each receiver is created and registered only while its field is null, so a second
		// onCreate on the same instance does not register it twice.
		if (downloaderReceiver == null) {
			intentFilter = new IntentFilter("com.lannotra.murottal.abu.bakar.alshatri.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.lannotra.murottal.abu.bakar.alshatri.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.lannotra.murottal.abu.bakar.alshatri.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.lannotra.murottal.abu.bakar.alshatri.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.lannotra.murottal.abu.bakar.alshatri.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcaster.registerReceiver(downloaderReceiver , intentFilter);
		}

		if (saverReceiver == null) {
			intentFilter = new IntentFilter("com.lannotra.murottal.abu.bakar.alshatri.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.lannotra.murottal.abu.bakar.alshatri.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.lannotra.murottal.abu.bakar.alshatri.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcaster.registerReceiver(saverReceiver, intentFilter);
				// A new saver receiver starts with no save in progress, so the save guard cannot
				// block the first save.
				saveFileName = "";
			}
		}

		if (loaderReceiver == null) {
			intentFilter = new IntentFilter("com.lannotra.murottal.abu.bakar.alshatri.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.lannotra.murottal.abu.bakar.alshatri.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.lannotra.murottal.abu.bakar.alshatri.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.lannotra.murottal.abu.bakar.alshatri.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcaster.registerReceiver(loaderReceiver, intentFilter);
				// Same for the load guard.
				loadFileName = "";
			}
		}

		if (updaterReceiver == null) {
			intentFilter = new IntentFilter("com.lannotra.murottal.abu.bakar.alshatri.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.lannotra.murottal.abu.bakar.alshatri.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.lannotra.murottal.abu.bakar.alshatri.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcaster.registerReceiver(updaterReceiver, intentFilter);
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String   action = intent.getAction();
		String filename;

		if (action.equals(ACTION_START)) {
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// If both the extra and currentFileName are empty, filename stays empty and startSaver
			// ignores it.
			if (filename == null || filename.length() == 0)
				if (currentFileName != null && currentFileName.length() > 0)
					filename = currentFileName;
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// With ONLY_IF_CHANGED the save runs only when lastChangeTime is later than
			// lastSaveTime; without it the map is saved regardless.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0)
				if (currentFileName != null && currentFileName.length() > 0)
					filename = currentFileName;
			// startLoader ignores an empty name and a name already loading.
			startLoader(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
		} else if (action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals(ACTION_DELETE)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteFile(fromUri);
		}

		return START_NOT_STICKY;
	}

	/**
	 * Runs when the last active download ends and in onDestroy; writes the map under
	 * currentFileName only if it changed since the last save.
	 */
	private void saveIfChanged() {

		if (hasUnsavedChanges()) {
			startSaver(currentFileName, cacheMap);
		}
	}

	final void saveCache(final String fileName) {
		startSaver(fileName, cacheMap);
	}

	/**
	 * Registers the map under fileName so AudioCacheSaver, which gets only the name, can fetch it
	 * with getCacheMap, then sets the save guard. A request for the same name while that save runs
	 * is dropped; the saver receiver clears the guard on SAVED, CANCELLED or ERROR.
	 */
	private void startSaver(
			final String fileName,
			final AudioCacheMap cacheMap) {
		if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(saveFileName)) {
			final Intent saver = new Intent(this, AudioCacheSaver.class);
			// Must happen before the saver starts, since it looks the map up by name.
			putCacheMap(fileName, cacheMap);
			saver.putExtra(EXTRA_FILENAME, fileName);
			saveFileName = fileName;
			ContextCompat.startForegroundService(this, saver);
		}
	}

	/**
	 * Starts AudioCacheLoader for the name and records it as the load in flight; the loader
	 * receiver then adopts whatever map is registered under that name. Empty names and a name
	 * already loading are ignored.
	 */
	final void startLoader(final String fileName) {
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadFileName)) {
			final Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra(EXTRA_FILENAME, fileName);
			loadFileName = fileName;
			startService(loader);
			// Loading a queued name directly means the saver receiver need not start it again.
			if (fileName.equals(queuedFileName))
				queuedFileName = "";
		}
	}

	/**
	 * A null map unregisters the name; a null or empty name is ignored.
	 */
	public static void putCacheMap(final String fileName, final AudioCacheMap cacheMap) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(fileName, cacheMap);
				} else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}

	public static AudioCacheMap getCacheMap(final String fileName) {
		if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(fileName);
		} else {
			return null;
		}
	}

	/**
	 * The path of the existing cached file of the uri in any registered map, or null.
	 */
	static String getCachedPath(final String uri) {
		// Checks every registered map and returns the path from the first one whose entry exists
		// on disk; ConcurrentHashMap gives no order, so with several matches any of them may win.
		if (uri != null && cacheMaps != null) {
			for (AudioCacheMap map : cacheMaps.values()) {
				if (map.hasFile(uri) && new File(map.getFilePath(uri)).exists()) {
					return map.getFilePath(uri);
				}
			}
		}
		return null;
	}

	/**
	 * Makes fileName current. If no map is registered under it, a fresh empty map is registered,
	 * made current and a load is started. Otherwise the registered map gets this service's
	 * listeners and becomes current; with merge, the previous current map is first passed to its
	 * mergeFrom.
	 */
	final void setCurrentFile(final String fileName, final boolean merge) {
		final AudioCacheMap loadedCacheMap = getCacheMap(fileName);
		if (loadedCacheMap == null) {
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = statusListener;
			putCacheMap(fileName, cacheMap);
			startLoader(fileName);
		} else {
			loadedCacheMap.mapListener = mapListener;
			loadedCacheMap.statusListener = statusListener;
			if (merge && cacheMap != null && loadedCacheMap != cacheMap)
				loadedCacheMap.mergeFrom(cacheMap);
			cacheMap = loadedCacheMap;
		}
		// Set in both branches, so the LOADED broadcast that the started load produces matches
		// currentFileName.
		currentFileName = fileName;
	}

	/**
	 * Lets go of a cache file: it stops being the current one and its map leaves the registry,
	 * except while a save of it is under way, whose saver still reads the map by name.
	 */
	final void close(final String fileName) {
		if (fileName != null && fileName.equals(currentFileName)) {
			currentFileName = "";
		}
		if (fileName != null && !fileName.equals(saveFileName)) {
			putCacheMap(fileName, null);
		}
	}

	/**
	 * The path of a file in the cache folder.
	 */
	public final String getCachePath(final String fileName) {
		// The name is resolved inside AudioCacheMap's directory and the absolute path returned.
		return new File(AudioCacheMap.getDirectory(), fileName).getAbsolutePath();
	}

	private boolean hasUnsavedChanges() {
		// Unsaved means the last change is newer: a change at 5000 ms after a save at 4000 ms
		// gives true; a save finishing at 6000 ms makes it false again.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * The set is created lazily because the receivers drop it to null once it is empty.
	 */
	private void addPendingDownload(final String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * False for a null key or when no download is pending.
	 */
	final boolean isPendingDownload(final String key) {
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}

	/**
	 * A plain download request: no overwrite, no autoplay, no autoplay intent.
	 */
	public final boolean requestDownload(final String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * Built once and reused, so progress updates change the text and bar of the same ongoing
	 * notification, which alerts only on its first showing.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			String message = getString(R.string.status_downloading);
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
					.setContentTitle(message)
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)

					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Returns true when the URI is already pending, when its cached file already exists (marked
	 * READY and answered with ALREADY_IN_CACHE), or when a download was started. Returns false
	 * when there is no map, the URI is null or empty, or the device is offline.
	 */
	public final boolean startDownload(
			final String fromUri,
			final boolean overwrite,
			final boolean autoplay,
			final PendingIntent autoplayIntent) {
		// A second request for a URI already downloading starts no second download and leaves the
		// counter alone.
		if (isPendingDownload(fromUri)) {
			return true;
		}
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// Without overwrite, a registered file that exists on disk ends the request; a
			// registered path whose file is missing falls through to a new download.
			if (!overwrite && cacheMap.hasFile(fromUri)) {
				String toFile = cacheMap.getFilePath(fromUri);
				if (new File(toFile).exists()) {
					cacheMap.setState(fromUri, CacheState.READY);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_ALREADY_IN_CACHE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FROM_URI, fromUri);
					intent.putExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.TO_PATH", toFile);
					broadcaster.sendBroadcast(intent);
					return true;
				}
			}
			if (NetworkUtil.isOnline()) {
				// The counter and the foreground notification are raised only for a download that
				// starts.
				Notification notification = getNotificationBuilder().setContentText("").build();
				// Incremented here and decremented by the DOWNLOADED, CANCELLED or ERROR result
				// for this URI; when it returns to zero the foreground notification is removed.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				// QUEUED until FileDownloader reports DOWNLOADING, which sets the state to
				// DOWNLOADING.
				cacheMap.setState(fromUri, CacheState.QUEUED);
				File dir = new File(cacheMap.getDirectory());
				// Creates the cache directory if needed; its result is not checked, and it is
				// false when the directory already exists.
				dir.mkdirs();
				// The temp path is stored in the map entry before the download starts.
				final String tempFile = cacheMap.getTempPath(fromUri);
				cacheMap.setTempPath(fromUri, tempFile);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.TO_PATH", cacheMap.getFilePath(fromUri));
				intent.putExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// Tags the download with the cache file current now, so a result arriving after
				// the current file changes is routed through progressDownloaded.
				intent.putExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				}
				intent.putExtra(EXTRA_OVERWRITE, false);
				final ArrayList<String> mimeTypes = new ArrayList<>();
				mimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				startService(intent);
				// Registering the URI as pending makes repeated requests return early and lets its
				// result decrement the counter.
				addPendingDownload(fromUri);
				return true;
			}

		}
		return false;
	}

	// removes the cached copy of an entry and resets its state to READY
	public final boolean deleteFile(final String key) {
		if (cacheMap != null && key != null && key.length() > 0 && NetworkUtil.isOnline() && cacheMap.hasFile(key)) {
			final String path = cacheMap.getFilePath(key);
			if (path != null && path.length() > 0) {
				final File file = new File(path);
				if (file.exists()) {
					FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

						@Override
						public final void onResult(final boolean success) {
							if (success) {
								cacheMap.setFlag(key, false);
								cacheMap.setState(key, CacheState.READY);
								broadcastDeleted(key, path);
							} else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					fileDeleteTask.execute(path);
				} else {
					cacheMap.setFlag(key, false);
					cacheMap.setState(key, CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * These accessors delegate to the current map; once onDestroy has cleared it they return an
	 * empty item, false or "", and the setters do nothing.
	 */
	public final CacheItem getItem(final String fileName) {
		return cacheMap != null ? cacheMap.getItem(fileName) : CacheItem.empty();
	}

	public final boolean hasEntry(final String fileName) {
		return cacheMap != null ? cacheMap.containsEntry(fileName) : false;
	}

	public final boolean isCached(final String fileName) {
		return cacheMap != null ? cacheMap.hasFile(fileName) : false;
	}

	public final void setFlag(final String fileName, final boolean cached) {
		if (cacheMap != null) {
			cacheMap.setFlag(fileName, cached);
		}
	}

	public final void setProgress(final String fileName, final int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(fileName, progress);
		}
	}

	public final void setStatus(final String fileName, final CacheState status) {
		if (cacheMap != null) {
			cacheMap.setState(fileName, status);
		}
	}

	public final String getPath(final String fileName) {
		return cacheMap != null ? cacheMap.getFilePath(fileName) : "";
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing the save guard here means the final saveIfChanged is not dropped as a
			// duplicate of a save still in flight.
			saveFileName = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadFileName = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.mapListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(final Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding clients get a ServiceBinder around this instance. onUnbind returning true asks
		// the system to call onRebind when clients bind again.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * The broadcast helpers below send local broadcasts with CATEGORY_DEFAULT; the keyed ones use
	 * EXTRA_FROM_URI or EXTRA_FILE for the map key and TO_PATH for the file path.
	 */
	final void broadcastDownloaded(final String fromUri, final String toFile) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.TO_PATH", toFile);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastLoaded(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDeleted(final String key, final String toFile) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.TO_PATH", toFile);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty EXTRA_FILE and no message; used when a load or save fails or a
	 * download error has no message.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(final String key, final String message) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, key);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Stores a true flag under "notfound_" plus the name in private preferences named after this
	 * class, so "a.dat" becomes key "notfound_a.dat". apply writes asynchronously. Null or empty
	 * names are skipped.
	 */
	private static void markNotFound(
			final Context context,
			final String fileName) {
		if (fileName != null && fileName.length() > 0) {
			final SharedPreferences prefs =
					context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Reads the flag markNotFound writes, defaulting to false. fileName must not be null because
	 * length() is called on it; an empty name gives false.
	 */
	static boolean isMarkedNotFound(
			final Context context,
			final String fileName) {
		boolean notFound = false;
		if (fileName.length() > 0) {
			final SharedPreferences prefs =
					context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + fileName, false);
			}
		}
		return notFound;
	}

	// merges a loaded cache file into the current map, then deletes that file
	private boolean mergeAndDeleteCache(final String fileName) {
		if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
			final AudioCacheMap loadedCacheMap = getCacheMap(fileName);
			if (loadedCacheMap != null) {
				loadedCacheMap.mapListener = mapListener;
				loadedCacheMap.statusListener = statusListener;
				if (loadedCacheMap != cacheMap && cacheMap != null) {
					loadedCacheMap.mergeFrom(cacheMap);
				}
				cacheMap = loadedCacheMap;
				// Registering under the current name lets the next save write the merged map to
				// the current file.
				putCacheMap(currentFileName, cacheMap);
				final File file = getFileStreamPath(fileName);
				final String path = file.getAbsolutePath();
				if (file.exists()) {
					new FileDeleteTask(new CacheDeleteCallback(this, path)).execute(path);
				}
				markNotFound(this, fileName);
				putCacheMap(fileName, null);
				return true;
			}
		}
		return false;
	}

	// hands a finished download of another cache file over to the updater
	private static void progressDownloaded(
			final AudioCacheService service,
			final String fileName,
			final String key,
			final String path,
			final Intent intent) {
		if (fileName != null && !fileName.isEmpty() && key != null && !key.isEmpty()
				&& path != null && !path.isEmpty()) {
			final Intent updater = new Intent("com.lannotra.murottal.abu.bakar.alshatri.AudioCacheUpdater.action.SET_DOWNLOADED",
					null, service.getApplicationContext(), AudioCacheUpdater.class);
			if (intent != null) {
				updater.putExtras(intent.getExtras());
			}
			updater.putExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.AUDIO_CACHE_FILENAME", fileName);
			updater.putExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.KEY", key);
			updater.putExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.PATH", path);
			ContextCompat.startForegroundService(service, updater);
		}
	}

	// last segment of a path, split on '/' or else '\'
	private static String systemDisplayName(final String path) {
		if (path == null) {
			return "";
		}
		int lastIndex = path.lastIndexOf('/');
		if (lastIndex < 0) {
			lastIndex = path.lastIndexOf('\\');
		}
		if (lastIndex >= 0) {
			return path.substring(lastIndex + 1);
		}
		return path;
	}

	/**
	 * Handles the loader's results. A merge-and-delete load is folded into the current map. A
	 * normal load is adopted only if its name is still current; a load of a name no longer current
	 * just clears the load guard.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.lannotra.murottal.abu.bakar.alshatri.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent
						.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (fileName != null && fileName.length() > 0) {
					final boolean mergeAndDelete = intent.getBooleanExtra(
							"com.lannotra.murottal.abu.bakar.alshatri.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						if (mergeAndDeleteCache(fileName)) {
							// Stamping the change time makes the merged map count as unsaved, so
							// the next saveIfChanged writes it.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						if (fileName.equals(currentFileName)) {
							// merge is true so the map in use while the load ran is passed to the
							// loaded map's mergeFrom before the loaded map becomes current.
							setCurrentFile(fileName, true);
							if (fileName.equals(queuedFileName))
								queuedFileName = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadFileName = ""; // loaded
						} else if (fileName.equals(loadFileName)) {
							loadFileName = "";
						}
					}
				}
			} else if ("com.lannotra.murottal.abu.bakar.alshatri.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent
						.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				// Only the load in flight is reported as cancelled; results for other names are
				// ignored.
				if (fileName != null && fileName.equals(loadFileName)) {
					broadcastCancelled(fileName);
					loadFileName = "";
				}
			} else if ("com.lannotra.murottal.abu.bakar.alshatri.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String fileName = intent
						.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				final boolean mergeAndDelete = intent.getBooleanExtra(
						"com.lannotra.murottal.abu.bakar.alshatri.extra.MERGE_AND_DELETE", false);
				// A missing file of a merge-and-delete load is only recorded in preferences; for a
				// normal load the load in flight gets a generic error and its guard is cleared.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadFileName)) {
						broadcastError();
						loadFileName = "";
					}
				}
			} else if ("com.lannotra.murottal.abu.bakar.alshatri.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent
						.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				final boolean mergeAndDelete = intent.getBooleanExtra(
						"com.lannotra.murottal.abu.bakar.alshatri.extra.MERGE_AND_DELETE", false);
				// Errors of merge-and-delete loads produce no broadcast and leave loadFileName
				// unchanged.
				if (!mergeAndDelete) {
					if (fileName != null && fileName.equals(loadFileName)) {
						broadcastError();
						loadFileName = "";
					}
				}
			}
		}

	}

	/**
	 * Handles the saver's results, but only for the save in flight. Each outcome clears the save
	 * guard and then starts the load queued behind it, if any.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.lannotra.murottal.abu.bakar.alshatri.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent
						.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if ((fileName != null) && fileName.equals(saveFileName)) {
					// Marks the map clean as of now, so hasUnsavedChanges stays false until the
					// next status change.
					lastSaveTime = System.currentTimeMillis();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(broadcastIntent);
					saveFileName = "";  // the save finished, so no save is in progress
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";  // there's no more queued file after we load it
					}
				}
			} else if ("com.lannotra.murottal.abu.bakar.alshatri.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent
						.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if ((fileName != null) && fileName.equals(saveFileName)) {
					broadcastCancelled(fileName);
					saveFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";  // there's no more queued file after we load it
					}
				}
			} else if ("com.lannotra.murottal.abu.bakar.alshatri.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent
						.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if ((fileName != null) && fileName.equals(saveFileName)) {
					broadcastError();
					saveFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";  // there's no more queued file after we load it
					}
				}
			}
		}

	}

	/**
	 * Handles AudioCacheUpdater's results for downloads handed over by progressDownloaded. On
	 * SAVED the autoplay intent is fired, DOWNLOADED is broadcast, and a pending key is removed
	 * and counted down. CANCELLED and ERROR only do the pending bookkeeping.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.lannotra.murottal.abu.bakar.alshatri.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra(
						"com.lannotra.murottal.abu.bakar.alshatri.extra.KEY");
				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra(
							"com.lannotra.murottal.abu.bakar.alshatri.extra.PATH");
					final boolean autoplay = intent.getBooleanExtra(
							AudioCacheService.EXTRA_AUTOPLAY, false);
					if (autoplay) {
						final PendingIntent autoplayIntent = intent.getParcelableExtra(
								AudioCacheService.EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								// A cancelled autoplay PendingIntent is ignored; the download
								// still counts as done.
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
							}
						}
					}
					if (isPendingDownload(key))
					{
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						// When the count reaches zero, a dirty map is saved and
						// stopForeground(true) removes the download notification.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.lannotra.murottal.abu.bakar.alshatri.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra(
						"com.lannotra.murottal.abu.bakar.alshatri.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.lannotra.murottal.abu.bakar.alshatri.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra(
						"com.lannotra.murottal.abu.bakar.alshatri.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key))
					{
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}

	}

	/**
	 * Handles FileDownloader's results. Each result counts as current when its cache file tag
	 * equals currentFileName. Results for another cache file still update this map when it holds
	 * an entry for the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final String fileName = intent
					.getStringExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.AUDIO_CACHE_FILENAME");
			// Compared at receipt time, so a download started before the current file changed
			// counts as another file's.
			final boolean onCurrentFilename =
					(fileName != null && fileName.equals(currentFileName));

			if ("com.lannotra.murottal.abu.bakar.alshatri.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent
						.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 &&
						(onCurrentFilename || cacheMap.containsEntry(fromUri))) {
					final String toFile = intent
							.getStringExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.TO_PATH");
					cacheMap.setState(fromUri, CacheState.DOWNLOADING);
					// Marks the URI pending even for a download not started through startDownload,
					// so its result is matched later.
					addPendingDownload(fromUri);
					final Intent downloadingIntent = new Intent();
					downloadingIntent.setAction(BROADCAST_DOWNLOADING);
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
					downloadingIntent.putExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.TO_PATH", toFile);
					broadcaster.sendBroadcast(downloadingIntent);
				}
			}

			if ("com.lannotra.murottal.abu.bakar.alshatri.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent
						.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (onCurrentFilename || cacheMap.containsEntry(fromUri)) {
						final String toFile = intent
								.getStringExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.TO_PATH");
						// Sets the cached flag and DOWNLOADED state before autoplay is fired and
						// DOWNLOADED is broadcast.
						cacheMap.setFlag(fromUri, true);
						cacheMap.setState(fromUri, CacheState.DOWNLOADED);
						final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoplay) {
							final PendingIntent autoplayIntent = intent
									.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ex) {
								}
							}
						}
						boolean adjustNotification = true;
						// The counter is left alone only when the result belongs to another cache
						// file and the URI is not pending here.
						if (!onCurrentFilename && !isPendingDownload(fromUri)) {
							adjustNotification = false;
						}
						// The URI leaves the pending set whether or not the counter is adjusted.
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toFile);
						if (adjustNotification) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs even if the branch above already updated this map, so another file's
					// download can update both maps.
					if (!onCurrentFilename) {
						final String toFile = intent
								.getStringExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.TO_PATH");
						progressDownloaded(AudioCacheService.this,
								fileName, fromUri, toFile, intent);
					}
				}
			} else if ("com.lannotra.murottal.abu.bakar.alshatri.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent
						.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 &&
						(onCurrentFilename || cacheMap.containsEntry(fromUri))) {
					// Both byte counts default to 0 when the extra is missing and are narrowed to
					// int for the notification's progress bar.
					final long progressBytes = intent
							.getLongExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent
							.getLongExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.TOTAL_BYTES", 0);
					final String toFile = intent
							.getStringExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.TO_PATH");
					final String displayName = toFile != null ? systemDisplayName(toFile) : "";
					final Notification notification = getNotificationBuilder()
							.setContentText(displayName)
							.setProgress((int)totalBytes, (int)progressBytes, false)
							.build();
					// Uses the same id as startForeground, so this updates the foreground
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification,
							notification);
				}
			} else if ("com.lannotra.murottal.abu.bakar.alshatri.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent
						.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 &&
						(onCurrentFilename || cacheMap.containsEntry(fromUri))) {

					// Unlike DOWNLOADED, a cancellation removes the URI from the pending set only
					// when the counter is adjusted.
					cacheMap.setState(fromUri, CacheState.CANCELLED);
					boolean adjustNotification = true;
					if (!onCurrentFilename && !isPendingDownload(fromUri)) {
						adjustNotification = false;
					}

					if (adjustNotification) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.lannotra.murottal.abu.bakar.alshatri.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent
						.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 &&
						(onCurrentFilename || cacheMap.containsEntry(fromUri))) {

					// Broadcasts the downloader's message for this URI when there is one,
					// otherwise a generic error.
					cacheMap.setState(fromUri, CacheState.ERROR);
					final String errorMessage = intent
							.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorMessage(fromUri, errorMessage);
					} else {
						broadcastError();
					}

					boolean adjustNotification = true;
					if (!onCurrentFilename && !isPendingDownload(fromUri)) {
						adjustNotification = false;
					}

					if (adjustNotification) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}

	}

}
