/*
 * Tests drive the screen and the real player service through a Device, which delivers started
 * intents, destroys services that stopped themselves, and idles the main looper. Each test gets
 * its own Device, and with it reset static state. launch opens the screen and waits for its rows,
 * then picks up the live player. Every helper that acts (tap, click, menu, idle) then runs the
 * device until it is quiet, so service intents and looper messages have settled before the
 * asserts. The last tests call Playlist's advance and previous directly, and check a play that
 * waits for a playlist load.
 */
package com.lannotra.murottal.abu.bakar.alshatri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lannotra.murottal.abu.bakar.alshatri.AudioService.PlaybackState;
import com.lannotra.murottal.abu.bakar.alshatri.Playlist.AdvanceReason;
import com.lannotra.murottal.abu.bakar.alshatri.Playlist.RepeatMode;

import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The music controls through the screen and the real player service; and their rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	/**
	 * Written into the saved file and named in the play intent, so that the load and the play
	 * refer to the same list.
	 */
	static final String ID = "Audio503717/playlist_942571_622955_503717";
	/**
	 * Prefix of the player's extra keys, completed with TRACK_INDEX, PLAYLIST_ID or
	 * PLAYLIST_LOAD_INTENT.
	 */
	static final String EXTRA = "com.lannotra.murottal.abu.bakar.alshatri.extra.";

	/**
	 * JUnit makes a new instance per test, so each test starts a new Device and its reset of the
	 * app's static fields.
	 */
	final Device device = new Device();
	Audio503717 activity;
	AudioService service;

	static AudioItem track(String uri, String title) {
		return new AudioItem(uri, title, "", null, null, null,
			uri.startsWith("http") ? AudioItem.ItemType.REMOTE_FILE : AudioItem.ItemType.ASSET);
	}

	/** Saves the screen's playlist file with these tracks, as the manager loads it */
	void save(AudioItem... tracks) throws IOException {
		Playlist list = new Playlist();
		list.id = ID;
		list.items = Arrays.asList(tracks);
		list.created = System.currentTimeMillis();
		// Mode 0 writes the file afresh, so only these tracks are in it.
		try (DataOutputStream out = new DataOutputStream(device.app.openFileOutput("Audio503717_playlist.json", 0))) {
			new Playlist.PlaylistData(list).write(out);
		}
	}

	/** Opens the screen with the saved tracks, else the shipped four */
	void launch(AudioItem... tracks) throws IOException {
		// With no tracks nothing is saved, so the screen shows its shipped list; the count of 4
		// below must match it.
		if (tracks.length > 0) {
			save(tracks);
		}
		activity = device.launch().get();
		int count = tracks.length > 0 ? tracks.length : 4;
		// rows() is null until the screen sets its adapter, so it is checked before its count.
		device.until(() -> rows() != null && rows().getItemCount() == count);
		// The player was created by the Device for binding and is never destroyed while bound, so
		// this is the same object the screen uses.
		service = device.service(AudioService.class);
	}

	PlaylistAdapter rows() {
		return (PlaylistAdapter) activity.recyclerView.getAdapter();
	}

	View row(int i) {
		RecyclerView recycler = activity.recyclerView;
		// A layout pass creates the row children; without it getChildAt would find none.
		recycler.measure(0, 0);
		recycler.layout(0, 0, 480, 2000);
		return recycler.getChildAt(i);
	}

	String status(int i) {
		return ((TextView) row(i).findViewById(R.id.item_status)).getText().toString();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	int shown(int id) {
		return activity.findViewById(id).getVisibility();
	}

	void tap(int i) {
		row(i).performClick();
		device.run();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		device.run();
	}

	void menu(int id) {
		activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
		device.run();
	}

	/**
	 * Moves the main looper's clock ahead so messages due within that time run, as if playback
	 * time had passed.
	 */
	void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		device.run();
	}

	String pref(String key) {
		return activity.getSharedPreferences("com.lannotra.murottal.abu.bakar.alshatri.AudioActivity", 0)
			.getString(key, null);
	}

	String shared() {
		// Takes the next started activity off Robolectric's queue, so each call sees the next
		// share.
		return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void j2TappingARowPlaysIt() throws IOException {
		launch();
		tap(0);
		assertTrue(service.isPlaying());
		assertEquals("Al-Fatihah", text(R.id.track_title));
		assertEquals(View.VISIBLE, shown(R.id.pause));
		assertEquals(View.GONE, shown(R.id.play));
		assertEquals(Device.TRACK_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
		// Device's 5000 ms track shows as "0:05".
		assertEquals("0:05", text(R.id.time_total));
		assertEquals("Playing", status(0));
		idle(2500);
		// 2500 ms shows as "0:02": the half second is dropped.
		assertEquals("0:02", text(R.id.time_current));
		PendingIntent reopen = shadowOf(service).getLastForegroundNotification().contentIntent;
		assertTrue(shadowOf(reopen).getSavedIntent().getBooleanExtra("fromNotification", false));
	}

	@Test
	public void j3PausesBlinksResumesAndStops() throws IOException {
		launch();
		tap(0);
		idle(1000);
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals("Paused", status(0));
		assertEquals(View.VISIBLE, shown(R.id.play));
		idle(500);
		// While paused the current time blinks, so two samples 500 ms apart must differ.
		int blink = shown(R.id.time_current);
		idle(500);
		assertNotEquals(blink, shown(R.id.time_current));
		click(R.id.play);
		assertTrue(service.isPlaying());
		// One second played before the pause, and no time passes while paused, so play resumes
		// near 1000 ms.
		assertEquals(1000, service.getCurrentPosition(), 100);
		assertEquals(View.VISIBLE, shown(R.id.time_current));
		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
		assertEquals("Current track", status(0));
		assertTrue(shadowOf(service).getNotificationShouldRemoved());
	}

	@Test
	public void j4NextAndPreviousByTheServiceOrTheListAlone() throws IOException {
		launch();
		tap(0);
		click(R.id.next);
		assertEquals("An-Nas", service.getNowPlayingText());
		assertEquals("Playing", status(1));
		click(R.id.prev);
		assertEquals("Al-Fatihah", service.getNowPlayingText());

		// A one-track list is given straight to the service, so the screen and the service now
		// hold different lists.
		Playlist other = new Playlist();
		other.id = "other";
		other.items = Arrays.asList(track("an_nas.wav", "Other"));
		service.setPlaylist(other);
		device.app.startService(new Intent(service.getPlayAction(), null, device.app, AudioService.class));
		device.run();
		// Next then moves only the screen's list, to row 1, while the service keeps playing its
		// own list.
		click(R.id.next);
		assertEquals(1, rows().playlist.getCurrentTrack());
		assertSame(other, service.getPlaylist());
		assertEquals("Other", service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}

	@Test
	public void j5DraggingTheSeekBarSeeks() throws IOException {
		launch();
		tap(0);
		SeekBar bar = activity.findViewById(R.id.seekbar);
		// The listener is called as a user drag (fromUser true) to 3000 ms, which should move the
		// player, the bar and the time to 0:03.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
		device.run();
		assertEquals(3000, service.getCurrentPosition(), 100);
		assertEquals(3000, bar.getProgress(), 100);
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void j6ShuffleByButtonAndMenu() throws IOException {
		launch();
		tap(0);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// The service's shuffle order must equal the screen's and, once sorted, be a permutation
		// of the four rows.
		List<Integer> order = new ArrayList<>(service.getPlaylist().shuffleOrder);
		assertEquals(rows().playlist.shuffleOrder, order);
		order.sort(null);
		assertEquals(Arrays.asList(0, 1, 2, 3), order);
		menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
	}

	@Test
	public void j7RepeatCyclesAndRulesTrackEnds() throws IOException {
		launch(track("al_fatihah.wav", "One"), track("an_nas.wav", "Two"));
		// Repeat cycles from off to the current track, then all tracks, then off again, as the
		// three toasts show.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		tap(1);
		// On the current-track repeat, the end of track Two replays Two.
		idle(Device.TRACK_MILLIS + 100);
		assertEquals("Two", service.getNowPlayingText());
		assertTrue(service.isPlaying());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		// On repeat all, the end of the last track wraps round to One.
		idle(Device.TRACK_MILLIS);
		assertEquals("One", service.getNowPlayingText());
		assertEquals("Playing", status(0));
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
		assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
	}

	@Test
	public void j8SharesFromTheMenuAndTheRow() throws IOException {
		launch();
		tap(0);
		menu(R.id.share);
		assertEquals("Listening to Al-Fatihah", shared());
		row(2).performLongClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		int share = 0;
		// The Share entry is looked up by its label rather than its position in the dialog.
		while (!"Share".equals(dialog.getAdapter().getItem(share).toString())) {
			share++;
		}
		dialog.clickOnItem(share);
		assertEquals("Listening to Al-Ikhlas http://example.com/audio/al_ikhlas.mp3", shared());
	}

	@Test
	public void advancesAsTheRepeatAndShuffleModesSay() {
		Playlist list = new Playlist();
		list.items = Arrays.asList(track("a", "A"), track("b", "B"), track("c", "C"));
		list.setCurrentTrack(2);
		// Index 2 is the last of three, so with repeat off neither a completion nor a manual
		// advance moves on.
		assertFalse(list.advance(AdvanceReason.COMPLETED));
		assertFalse(list.advance(AdvanceReason.MANUAL));
		list.repeatMode = RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps index 2 on completion, but an ERROR still moves on, from 0 to 1.
		assertTrue(list.advance(AdvanceReason.COMPLETED));
		assertEquals(2, list.getCurrentTrack());
		list.setCurrentTrack(0);
		assertTrue(list.advance(AdvanceReason.ERROR));
		assertEquals(1, list.getCurrentTrack());
		list.repeatMode = RepeatMode.ALL_TRACKS;
		list.setCurrentTrack(2);
		// ALL_TRACKS wraps round: 2 goes to 0, and previous from 0 goes back to 2.
		assertTrue(list.advance(AdvanceReason.COMPLETED));
		assertEquals(0, list.getCurrentTrack());
		assertTrue(list.previous());
		assertEquals(2, list.getCurrentTrack());
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// With the order [2, 0, 1], a manual advance from track 2 goes to 0, the next entry in
		// that order. From 1, the last entry, it wraps round to 2.
		list.shuffleOrder = Arrays.asList(2, 0, 1);
		assertTrue(list.advance(AdvanceReason.MANUAL));
		assertEquals(0, list.getCurrentTrack());
		list.setCurrentTrack(1);
		assertTrue(list.advance(AdvanceReason.COMPLETED));
		assertEquals(2, list.getCurrentTrack());
		list.repeatMode = RepeatMode.OFF;
		// With repeat off, previous from track 2 fails, because 2 comes first in the shuffle
		// order.
		assertFalse(list.previous());
	}

	@Test
	public void failingTracksAreReportedAndBoundedByTheRetryCount() throws IOException {
		for (String uri : new String[] { "http://127.0.0.1:9/a.mp3", "http://127.0.0.1:9/b.mp3" }) {
			// The shadow player throws for these sources, so every track fails to load.
			ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("refused"));
		}
		launch(track("http://127.0.0.1:9/a.mp3", "A"), track("http://127.0.0.1:9/b.mp3", "B"));
		menu(R.id.repeat_mode_all);
		tap(0);
		assertTrue(service.isStopped());
		// Both tracks fail while repeat all is on; the service stops after two retries instead of
		// cycling between them.
		assertEquals(2, service.retryCount);
		assertEquals("Unable to play B", text(R.id.track_title));
	}

	@Test
	public void aPlayForAnUnheldPlaylistWaitsForItsLoad() throws IOException {
		// The screen isn't opened, so nothing has loaded the list; the play intent carries a
		// PendingIntent that loads it.
		save(track("al_fatihah.wav", "One"), track("an_nas.wav", "Two"));
		service = device.service(AudioService.class);
		Intent load = Audio503717_PlaylistManager.createLoadIntent(device.app, "Audio503717_playlist.json");
		device.app.startService(new Intent(service.getPlayAction(), null, device.app, AudioService.class)
			.putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", ID)
			.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(device.app, 1, load, 0)));
		device.until(service::isPlaying);
		assertEquals("Two", service.getNowPlayingText());

		Playlist first = service.getPlaylist();
		device.app.startService(load);
		// A second load produces a new list object, which the service takes over with track 1
		// still current and still playing.
		device.until(() -> service.getPlaylist() != first);
		assertEquals(1, service.getPlaylist().getCurrentTrack());
		assertEquals(PlaybackState.Playing, service.getPlaylist().playerState);
	}
}
