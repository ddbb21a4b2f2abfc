/*
 * Robolectric tests of the Track info dialog reached from a row's context menu. Setup starts a
 * local HttpServer whose /7.html returns the text in page, delayed while the hold latch is up.
 * Setup also writes a playlist of an asset, a missing asset, a remote file on that server and a
 * live stream at the server root. Tests long-press a row, pick item 0 and read the resulting
 * AlertDialog's text views, with hidden views read as null. The error test also covers a failed
 * lookup, a status page that does not parse and cancelling the progress dialog while the request
 * is held.
 */
package com.lannotra.murottal.abu.bakar.alshatri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info from the context menu, for each kind of track and the error paths. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private final Device device = new Device();
	private HttpServer server;
	private String base;
	/**
	 * Volatile because the server thread reads it while the test thread sets it.
	 */
	private volatile String page;
	/**
	 * A zero count lets requests through at once; a test swaps in a count of one to keep a request
	 * waiting until it counts down.
	 */
	private volatile CountDownLatch hold = new CountDownLatch(0);
	private Audio503717 activity;

	/** Serves the status page and hands in an asset, a missing asset, a remote file and a stream. */
	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			try {
				// Waits at most ten seconds, so a latch that is never released cannot block the
				// handler forever.
				hold.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		JSONArray items = new JSONArray().put(item("al_fatihah.wav", "Al-Fatihah", "Surah 1", "ASSET"))
			.put(item("missing.wav", "Missing", "", "ASSET"))
			.put(item(base + "ikhlas.mp3", "Al-Ikhlas", "", "REMOTE_FILE"))
			.put(item(base, "Live", "", "LIVE_STREAM"));
		JSONObject json = new JSONObject().put("id", "t").put("name", "t").put("folder", "audio")
			.put("created", System.currentTimeMillis()).put("items", items);
		try (OutputStream out = device.app.openFileOutput("Audio503717_playlist.json", 0)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
		activity = device.launch().get();
		device.until(() -> StartTest.rowTitles(activity).contains("Live"));
	}

	@After
	public void tearDown() {
		// Releases any held request before stopping so no handler is left waiting.
		hold.countDown();
		server.stop(0);
	}

	private static JSONObject item(String uri, String title, String description, String type) throws Exception {
		return new JSONObject().put("uri", uri).put("title", title).put("description", description).put("type", type);
	}

	/** Long-presses the row, picks Track info and gives the progress dialog. */
	private Dialog trackInfo(int row) {
		// Called only to lay out the list, so the row children exist before getChildAt.
		StartTest.rowTitles(activity);
		activity.recyclerView.getChildAt(row).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		return ShadowDialog.getLatestDialog();
	}

	/** Waits for the info dialog after Track info on the row. */
	private AlertDialog info(int row) {
		trackInfo(row);
		// The progress dialog comes first; this waits until the latest dialog is a showing
		// AlertDialog holding the result.
		device.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
			&& ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// Hidden views give null, so assertions can tell an absent section from empty text.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void liveStreamShowsItsServersFigures() {
		// Six figures then the song title, which keeps its own comma; by the expected text 3 is
		// listeners, 1 online, 9 peak, 100 max, 5 unique and 128 the bitrate.
		page = "<html><body>3,1,9,100,5,128,Sura, verse 1</body></html>";
		AlertDialog dialog = info(3);
		assertEquals("Live\n\nSura, verse 1", text(dialog, R.id.title_text));
		assertEquals("Status: online\nListeners: 3 (5 unique)\nPeak listeners: 9\nMax listeners: 100\n"
			+ "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void assetShowsTitleAndDescriptionOnly() {
		AlertDialog dialog = info(0);
		assertEquals("Al-Fatihah", text(dialog, R.id.title_text));
		assertEquals("Surah 1", text(dialog, R.id.description_text));
		for (int id : new int[] { R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.shoutcast_heading }) {
			assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
		}
	}

	@Test
	public void remoteFileShowsItsTitleTag() {
		// Registers a title tag for the remote URI with no headers, so the shadow retriever
		// returns it for that source.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "ikhlas.mp3", new HashMap<>()),
			MediaMetadataRetriever.METADATA_KEY_TITLE, "Surat al-Ikhlas");
		// The title tag is appended after a blank line under the playlist title.
		assertEquals("Al-Ikhlas\n\nSurat al-Ikhlas", text(info(2), R.id.title_text));
	}

	/** A missing asset, a page that is not the seven figures, and a cancelled progress dialog. */
	@Test
	public void errorPaths() {
		// Row 1 is the missing asset, so the lookup fails with a toast and no info dialog.
		trackInfo(1);
		device.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Error getting the track info", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getDialogById(3));
		assertFalse(activity.showingTrackInfo);

		// Only five figures before the text, so the page is not read as the seven figures: the
		// stream section is hidden and the title stays bare.
		page = "<html><body>3,1,9,100,5,Sura</body></html>";
		AlertDialog dialog = info(3);
		assertEquals("Live", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.shoutcast_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();

		// From here each status request waits, so the task is still running when the progress
		// dialog is cancelled.
		hold = new CountDownLatch(1);
		Dialog progress = trackInfo(3);
		TrackInfoTask task = activity.trackInfoTask;
		progress.cancel();
		device.run();
		// Cancelling the progress dialog must cancel the running task.
		assertTrue(task.isCancelled());
		assertNull(shadowOf(activity).getDialogById(3));
		// Releasing the request lets the cancelled task finish; showingTrackInfo must still be
		// false afterwards.
		hold.countDown();
		device.until(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		device.run();
		assertFalse(activity.showingTrackInfo);
	}
}
