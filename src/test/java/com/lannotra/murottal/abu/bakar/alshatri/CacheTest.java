/*
 * Robolectric tests that run the Audio503717 screen and AudioCacheService against an HttpServer on
 * a free local port. setUp writes a playlist whose four remote tracks point at that server. launch
 * waits until the list shows the tracks and the cache service is bound to its file. menu picks
 * entries from a row's context menu. The tests then poll with device.until for states, files,
 * notifications and broadcasts. restart ends the screen and the service and starts over with a new
 * Device, which lets the tests check what lasts through the cache files.
 */
package com.lannotra.murottal.abu.bakar.alshatri;

import static com.lannotra.murottal.abu.bakar.alshatri.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Downloads through the context menu and the bound cache service, the cache files,
 * and the refresh task, with remote tracks that a server on 127.0.0.1 serves.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	/** The tracks: a fast and a slow audio file, an HTML page and a missing file */
	static final String[] TRACKS = { "fast.mp3", "slow.mp3", "page.mp3", "missing.mp3" };
	/**
	 * The cache file the screen uses; launch asserts that the service has it open.
	 */
	static final String CACHE = "audio_cache.dat";
	/**
	 * An older cache file name. Its entries are merged in once, and the file is then deleted.
	 */
	static final String LEGACY = "Audio503717_cache.dat";

	HttpServer server;
	/**
	 * A cached pool lets a slow response run on its own thread while other requests are served.
	 * shutdownNow in tearDown interrupts any handler still sleeping.
	 */
	ExecutorService executor = Executors.newCachedThreadPool();
	String base;
	Device device;
	ActivityController<Audio503717> controller;
	Audio503717 activity;
	AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState("mounted");
		// Port 0 takes any free port; base reads the chosen port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.contains("missing")) {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			// The slow track sends 20 blocks of 4096 bytes with 100 ms between them, about two
			// seconds in all. That leaves time to see progress and to cancel. Other tracks send
			// one block, and the declared length, such as 20 * 4096 = 81920, matches the body.
			int chunks = path.contains("slow") ? 20 : 1;
			// page.mp3 is served as text/html, which the download refuses, as the error test
			// shows.
			exchange.getResponseHeaders().add("Content-Type", path.contains("page") ? "text/html" : "audio/mpeg");
			exchange.sendResponseHeaders(200, chunks * 4096L);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < chunks; i++) {
					out.write(new byte[4096]);
					out.flush();
					Thread.sleep(chunks > 1 ? 100 : 0);
				}
			} catch (IOException | InterruptedException e) {
				// The download was cancelled.
			}
		});
		server.setExecutor(executor);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		StringBuilder items = new StringBuilder();
		// One JSON item per track, with a comma before all but the first, the file name as the
		// title and REMOTE_FILE as the type.
		for (String track : TRACKS) {
			items.append(items.length() > 0 ? "," : "").append("{\"uri\":\"").append(base).append(track)
				.append("\",\"title\":\"").append(track).append("\",\"type\":\"REMOTE_FILE\"}");
		}
		device = new Device();
		Files.write(new File(device.app.getFilesDir(), "Audio503717_playlist.json").toPath(),
			("{\"id\":\"test\",\"created\":" + System.currentTimeMillis() + ",\"items\":[" + items + "]}").getBytes());
	}

	@After
	public void tearDown() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Opens the screen with the server's tracks and the cache service bound */
	void launch() {
		controller = device.launch();
		activity = controller.get();
		// The playlist loads asynchronously, so the test waits until the adapter has one row per
		// track.
		device.until(() -> activity.recyclerView.getAdapter() != null
			&& activity.recyclerView.getAdapter().getItemCount() == TRACKS.length);
		cache = device.service(AudioCacheService.class);
		assertEquals(CACHE, cache.currentFileName);
	}

	/** Chooses an entry of a row's context menu */
	void menu(int row, String title) {
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// The list is measured and laid out by hand so that its rows exist as children. A height
		// of 2000 leaves room for all four.
		recycler.measure(0, 0);
		recycler.layout(0, 0, 480, 2000);
		recycler.getChildAt(row).performLongClick();
		// The long press's context menu is read back as the latest alert dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The items are the menu's items, whose text is their title.
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).toString().equals(title)) {
				shadowOf(dialog).clickOnItem(i);
				// Running the main looper lets the chosen menu item's handling finish before the
				// caller checks the result.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("No menu item " + title);
	}

	String uri(int row) {
		return base + TRACKS[row];
	}

	CacheItem.CacheState status(int row) {
		return cache.getItem(uri(row)).status;
	}

	/** The broadcasts of an action, as they are sent */
	List<Intent> broadcasts(String action) {
		List<Intent> intents = new ArrayList<>();
		// The receiver is registered when this is called, so it only catches broadcasts sent
		// afterwards. The returned list fills as they arrive.
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				intents.add(intent);
			}
		}, filter);
		return intents;
	}

	/** The system ends the screen and the cache service, and the process */
	void restart() {
		// Runs the screen to its end, destroys the service directly, and drains pending work. A
		// new Device then stands for the new process.
		controller.pause().stop().destroy();
		cache.onDestroy();
		device.run();
		device = new Device();
		launch();
	}

	@Test
	public void downloadsIntoTheCacheWithAProgressNotification() {
		launch();
		NotificationManager manager = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Row 1 is the slow track, so a progress notification can be seen before the download
		// ends.
		menu(1, "Download");
		device.until(() -> {
			Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
			return notification != null && notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
		});
		device.until(() -> status(1) == DOWNLOADED);

		assertTrue(cache.isCached(uri(1)));
		// 20 * 4096 = 81920 bytes, the slow track's whole body.
		assertEquals(20 * 4096, new File(cache.getPath(uri(1))).length());
		// Once the download is done, the notification is gone and the service has left the
		// foreground.
		assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
		assertTrue(shadowOf(cache).isForegroundStopped());

		// A track already on disk raises no notification.
		menu(1, "Download");
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void downloadAndPlayStartsTheTrackThroughTheAutoplayIntent() {
		launch();
		menu(0, "Download and play");
		// Waits for a PLAY start of the player service with track index 0.
		device.until(() -> shadowOf(device.app).getAllStartedServices().stream().anyMatch(intent ->
			(AudioService.ACTION_PREFIX + "PLAY").equals(intent.getAction())
				&& intent.getIntExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.TRACK_INDEX", -1) == 0));
		assertEquals(DOWNLOADED, status(0));
		assertTrue(new File(cache.getPath(uri(0))).exists());
		AudioService player = device.service(AudioService.class);
		device.until(player::isPlaying);
		// The player plays the cached file rather than a stream.
		assertFalse(player.isStreaming());
	}

	@Test
	public void cancelStopsASlowDownloadAndLeavesNoFile() {
		launch();
		menu(1, "Download");
		// Cancelling only after DOWNLOADING is seen makes it stop a transfer that is still
		// running.
		device.until(() -> status(1) == DOWNLOADING);
		menu(1, "Cancel download");
		device.until(() -> status(1) == CANCELLED);

		assertFalse(cache.isCached(uri(1)));
		assertFalse(new File(cache.getPath(uri(1))).exists());
		// Neither the final file nor the partial .tmp file is left behind.
		assertFalse(new File(cache.getPath(uri(1)) + ".tmp").exists());
	}

	@Test
	public void rewindResetsThePositionAndDeleteRemovesTheFile() {
		launch();
		menu(0, "Download");
		device.until(() -> status(0) == DOWNLOADED);
		File file = new File(cache.getPath(uri(0)));
		// A nonzero position makes Rewind's reset to 0 visible.
		cache.setProgress(uri(0), 1234);

		menu(0, "Rewind");
		assertEquals(0, cache.getItem(uri(0)).progress);

		menu(0, "Delete");
		// Deleting removes the file and the cached mark, and the entry goes back to READY.
		device.until(() -> !file.exists() && !cache.isCached(uri(0)));
		assertEquals(READY, status(0));
	}

	@Test
	public void refusedAndFailedDownloadsEndInErrorAndOfflineNothingStarts() {
		launch();
		List<Intent> errors = broadcasts(AudioCacheService.BROADCAST_ERROR);
		menu(2, "Download");
		menu(3, "Download");
		// The page fails on its content type and the missing track on its 404.
		device.until(() -> status(2) == ERROR && status(3) == ERROR);

		// The service passes the downloader's message on, with the track's key.
		List<String> messages = errors.stream().map(intent -> intent.getStringExtra(AudioCacheService.EXTRA_FILE)
			+ " " + intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE))
			.collect(Collectors.toList());
		assertTrue(messages.contains(uri(2) + " Unable to download " + uri(2) + ": text/html"));
		assertTrue(messages.contains(uri(3) + " Unable to download " + uri(3) + ": 404 Not Found"));
		assertFalse(new File(cache.getPath(uri(2))).exists());

		ConnectivityManager connectivity = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, Download creates no entry and starts no foreground work.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		menu(0, "Download");
		assertFalse(cache.hasEntry(uri(0)));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void entriesSurviveARestartThroughTheCacheFile() {
		launch();
		menu(0, "Download");
		// The wait also covers the cache file being written, and device.run drains pending work
		// before the restart.
		device.until(() -> status(0) == DOWNLOADED && device.app.getFileStreamPath(CACHE).exists());
		device.run();

		restart();
		// After the restart the entry comes back only from the cache file.
		device.until(() -> cache.hasEntry(uri(0)));
		assertTrue(cache.isCached(uri(0)));
		assertEquals(DOWNLOADED, status(0));
	}

	@Test
	public void theLegacyCacheFileIsMergedOnceAndDeleted() throws IOException {
		AudioCacheMap legacy = new AudioCacheMap(null);
		legacy.setProgress(uri(1), 4321);
		// The legacy file is written before the first launch, with row 1 at 4321.
		AudioCacheSaver.write(device.app, LEGACY, legacy);
		launch();
		device.until(() -> !device.app.getFileStreamPath(LEGACY).exists());
		assertEquals(4321, cache.getItem(uri(1)).progress);

		legacy.setProgress(uri(1), 99);
		AudioCacheSaver.write(device.app, LEGACY, legacy);
		// A second legacy file, with 99, is left alone after the restart, and the progress stays
		// 4321. This is what shows the merge happens only once.
		restart();
		device.until(() -> cache.hasEntry(uri(1)));
		device.run();
		assertTrue(device.app.getFileStreamPath(LEGACY).exists());
		assertEquals(4321, cache.getItem(uri(1)).progress);
	}

	@Test
	public void aDownloadForAnotherCacheFileIsWrittenThereByTheUpdater() throws IOException {
		cache = device.service(AudioCacheService.class);
		// Before the screen starts, the service works on other.dat and starts the slow download
		// there. launch then moves the service to audio_cache.dat while the download is still
		// running.
		cache.setCurrentFile("other.dat", false);
		cache.startDownload(uri(1), false, false, null);
		// Registered before launch, so the single DOWNLOADED broadcast cannot be missed.
		List<Intent> downloaded = broadcasts(AudioCacheService.BROADCAST_DOWNLOADED);
		// The screen saves and closes other.dat and takes its own cache file.
		launch();
		device.until(() -> downloaded.size() == 1);

		// The finished entry is in other.dat and its file exists, while the map now current has no
		// entry for the track.
		CacheItem item = AudioCacheLoader.read(device.app, "other.dat").getItem(uri(1));
		assertTrue(item.cached);
		assertEquals(DOWNLOADED, item.status);
		assertTrue(new File(cache.getCachePath(item.filename)).exists());
		assertFalse(cache.hasEntry(uri(1)));
	}

	@Test
	public void aFileLoadedWhileNoneIsCurrentLoadsAgainOnTheNextRequest() throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		map.setProgress(uri(0), 1);
		AudioCacheSaver.write(device.app, "other.dat", map);
		cache = device.service(AudioCacheService.class);
		// The load is requested with no current file set on the service.
		Intent load = new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, device.app, AudioCacheService.class)
			.putExtra(AudioCacheService.EXTRA_FILENAME, "other.dat");
		device.app.startService(load);
		device.until(() -> AudioCacheService.getCacheMap("other.dat") != null);
		device.run();

		map.setProgress(uri(0), 2);
		AudioCacheSaver.write(device.app, "other.dat", map);
		device.app.startService(load);
		// The second load shows progress 2, so the first result was not kept in place of a fresh
		// read.
		device.until(() -> AudioCacheService.getCacheMap("other.dat").getItem(uri(0)).progress == 2);
	}

	@Test
	public void theRefreshTaskBringsFlagsAndStatesInLineOnAColdStart() throws IOException {
		// Row 0 is flagged with no file, row 1 is DOWNLOADED, row 2 is PLAYING and row 3 is
		// QUEUED.
		AudioCacheMap map = new AudioCacheMap(null);
		map.setFlag(uri(0), true);
		map.setState(uri(1), DOWNLOADED);
		map.setState(uri(2), PLAYING);
		map.setState(uri(3), QUEUED);
		AudioCacheSaver.write(device.app, CACHE, map);
		File file = new File(map.getFilePath(uri(1)));
		file.getParentFile().mkdirs();
		// A one-byte file makes row 1 count as cached, unlike row 0, which has only the flag.
		Files.write(file.toPath(), new byte[1]);

		// Started once from the launcher. As on a device, the list is there before the cache loader
		// has read the file, and the task runs again when the entries come.
		device.hold(AudioCacheLoader.class);
		launch();
		device.release(AudioCacheLoader.class);
		device.until(() -> cache.hasEntry(uri(3)) && status(3) == ERROR);
		assertFalse(cache.isCached(uri(0)));
		assertTrue(cache.isCached(uri(1)));
		// A QUEUED entry ends in ERROR and a PLAYING entry in STOPPED.
		assertEquals(STOPPED, status(2));
	}
}
