/*
 * Tests the playlist manager service by starting it with action intents and reading the local
 * broadcasts it sends back. ask waits until a new broadcast has arrived and the manager has been
 * destroyed after stopping itself. It then writes each broadcast as its action, plus ":id" when
 * one is given, followed by the status the manager saved. Playlist files are written as JSON text
 * here, or by the manager's own save.
 */
package com.lannotra.murottal.abu.bakar.alshatri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The playlist manager loads, expands, saves and cancels; the screen's refresh action. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * P prefixes the package's keys, A the manager's actions and broadcasts, and X its extras.
	 */
	static final String P = "com.lannotra.murottal.abu.bakar.alshatri.", A = P + "Audio503717.PlaylistManager.",
		X = P + "PlaylistManager.extra.", FILE = "Audio503717_playlist.json";
	static final long DAY = 86400000L;

	final Device device = new Device();
	/**
	 * Collects every broadcast of the test; each ask reads only those after its starting count.
	 */
	final List<Intent> answers = new ArrayList<>();

	/** Writes a playlist file of asset tracks (uri and title pairs) built at a given time */
	static void write(Context context, String id, long created, String... tracks) throws IOException {
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < tracks.length; i += 2) {
			// Pairs go uri then title: ("a.wav", "One") becomes {"uri":"a.wav","title":"One"}. An
			// odd count throws when reading tracks[i + 1].
			items.append(i > 0 ? "," : "").append("{\"uri\":\"" + tracks[i] + "\",\"title\":\"" + tracks[i + 1] + "\"}");
		}
		try (OutputStream out = context.openFileOutput(FILE, 0)) {
			out.write(("{\"id\":\"" + id + "\",\"created\":" + created + ",\"items\":[" + items + "]}").getBytes("UTF-8"));
		}
	}

	Intent manager(String action) {
		return new Intent(A + "action." + action, null, device.app, Audio503717_PlaylistManager.class);
	}

	Intent load() {
		// With a maximum age of one day, a file made a day and a minute ago loads as STALE.
		return manager("LOAD").putExtra(X + "FILENAME", FILE).putExtra(X + "MAX_AGE_MILLISECS", DAY);
	}

	Intent expand(int titles) {
		// The titles array is a parameter so that a test can pass one that doesn't pair with the
		// other arrays.
		return manager("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio503717_track_files)
			.putExtra(X + "TITLES_RES_ID", titles)
			.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio503717_track_descriptions)
			.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio503717_track_types);
	}

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		// Adding the default category lets the filter also match broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(A + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent);
			}
		}, filter);
	}

	/**
	 * Starts the manager as the screen does (or waits for a manager started otherwise) until it
	 * is done: its broadcasts, each with the playlist id it names, and the status in its prefs.
	 */
	String ask(Intent request) {
		int count = answers.size();
		if (request != null) {
			device.app.startService(request);
		}
		// A null request waits for a manager started some other way. A manager the Device never
		// built isn't in its live map, so for that one only the broadcast counts.
		device.until(() -> answers.size() > count && device.service(Audio503717_PlaylistManager.class) == null);
		StringBuilder result = new StringBuilder();
		for (Intent answer : answers.subList(count, answers.size())) {
			String id = answer.getStringExtra(X + "PLAYLIST_ID");
			result.append(answer.getAction().replace(A + "broadcast.", "")).append(id != null ? ":" + id : "").append(" ");
		}
		// For example "PLAYLIST_LOADED:old FRESH" for one loaded broadcast followed by the saved
		// status.
		return result + Audio503717_PlaylistManager.getStatus(device.app).name();
	}

	@Test
	public void loadsOnlyAFreshFileUnlessAnyAgeIsTaken() throws IOException {
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", ask(load()));
		write(device.app, "old", System.currentTimeMillis() - DAY - 60000, "al_fatihah.wav", "One");
		assertEquals("PLAYLIST_NOT_LOADED STALE", ask(load()));
		// The load from createLoadIntent takes the one-day-old file as well and reports it FRESH.
		assertEquals("PLAYLIST_LOADED:old FRESH", ask(Audio503717_PlaylistManager.createLoadIntent(device.app, FILE)));
		write(device.app, "new", System.currentTimeMillis() - 60000, "al_fatihah.wav", "One");
		assertEquals("PLAYLIST_LOADED:new FRESH", ask(load()));
		assertEquals("One", Audio503717_PlaylistManager.getCurrentPlaylist().getItem(0).title);
	}

	@Test
	public void aCancelledLoadReportsCancelled() throws IOException {
		write(device.app, "t", System.currentTimeMillis(), "al_fatihah.wav", "One");
		// The manager is built here rather than by the Device, so CANCEL arrives before LOAD in
		// this order.
		ServiceController<Audio503717_PlaylistManager> controller = Robolectric.buildService(Audio503717_PlaylistManager.class).create();
		controller.withIntent(manager("CANCEL")).startCommand(0, 1);
		controller.withIntent(load()).startCommand(0, 2);
		assertEquals("ERROR CANCELLED_LOADING", ask(null));
		controller.destroy();
	}

	@Test
	public void expandsTheShippedTracksAndSavesWhatLoadsBack() {
		Playlist playlist = new Playlist();
		playlist.id = "e";
		Audio503717_PlaylistManager.setCurrentPlaylist(playlist);
		// Expanding with SAVE_AFTER_EXPANDING sends two broadcasts, then leaves the SAVED status.
		assertEquals("PLAYLIST_EXPANDED:e PLAYLIST_SAVED SAVED", ask(expand(R.array.Audio503717_track_titles)
			.putExtra(X + "FILENAME", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", true)));
		Playlist expanded = Audio503717_PlaylistManager.getCurrentPlaylist();
		assertEquals("PLAYLIST_LOADED:e FRESH", ask(load()));
		Playlist loaded = Audio503717_PlaylistManager.getCurrentPlaylist();
		assertEquals(expanded.items, loaded.items);
		assertEquals("Live recitation", loaded.getItem(3).title);
		loaded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		loaded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		loaded.shuffleOrder = Arrays.asList(2, 0, 3, 1);
		loaded.setCurrentTrack(2);
		// The shuffle and repeat modes, the order and the current track are changed before saving,
		// and the reload must return every one of them.
		assertEquals("PLAYLIST_SAVED SAVED", ask(manager("SAVE").putExtra(X + "FILENAME", FILE)));
		ask(Audio503717_PlaylistManager.createLoadIntent(device.app, FILE));
		assertEquals(fields(loaded), fields(Audio503717_PlaylistManager.getCurrentPlaylist()));
	}

	@Test
	public void anExpandedListReachesAPlayThatWaitsForIt() {
		Playlist playlist = new Playlist();
		playlist.id = "e";
		Audio503717_PlaylistManager.setCurrentPlaylist(playlist);
		AudioService service = device.service(AudioService.class);
		// The play's PendingIntent starts an expand instead of a load, and the play must wait for
		// the result. Index 1 of the shipped list is An-Nas.
		device.app.startService(new Intent(service.getPlayAction(), null, device.app, AudioService.class)
			.putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", "e")
			.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(device.app, 1, expand(R.array.Audio503717_track_titles), 0)));
		device.until(service::isPlaying);
		assertEquals("An-Nas", service.getNowPlayingText());
	}

	/** The fields the screen compares with the service's list, and the current track */
	static List<Object> fields(Playlist p) {
		return Arrays.asList(p.id, p.name, p.source, p.folder, p.shuffleMode, p.repeatMode, p.created, p.version,
			p.items, p.shuffleOrder, p.getCurrentTrack());
	}

	@Test
	public void expandWithoutPlaylistOrWithMismatchedArraysAndSaveWithoutNameFail() {
		Audio503717_PlaylistManager.setCurrentPlaylist(null);
		// With no current playlist the error carries no id; with one, the error names "e".
		assertEquals("ERROR ERROR_EXPANDING", ask(expand(R.array.Audio503717_track_titles)));
		Playlist playlist = new Playlist();
		playlist.id = "e";
		Audio503717_PlaylistManager.setCurrentPlaylist(playlist);
		assertEquals("ERROR:e ERROR_EXPANDING", ask(expand(R.array.activity_000_classes)));
		// A SAVE with no file name fails and leaves the current playlist as it was.
		assertEquals("ERROR ERROR_SAVING", ask(manager("SAVE")));
		assertEquals(playlist, Audio503717_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void aFreshSavedListShowsAndTheRefreshActionBringsTheShippedOneBack() throws IOException {
		write(device.app, "t", System.currentTimeMillis(), "al_fatihah.wav", "One", "an_nas.wav", "Two");
		Audio503717 activity = device.launch().get();
		device.until(() -> StartTest.rowTitles(activity).equals(Arrays.asList("One", "Two")));
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		assertNull(refresh.getActionView());
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// While the refresh runs, its menu item shows an indeterminate progress bar; it is removed
		// when the refresh ends.
		assertTrue(((ProgressBar) refresh.getActionView()).isIndeterminate());
		device.until(() -> refresh.getActionView() == null);
		assertEquals(Arrays.asList("Al-Fatihah", "An-Nas", "Al-Ikhlas", "Live recitation"), StartTest.rowTitles(activity));
	}
}
