/*
 * Robolectric tests for setting a track as the ringtone, notification or alarm sound from a row's
 * context menu. Each test can serve one remote file from a local HttpServer and write a playlist
 * file that points at it. Each test also records the service's RINGTONE_SET and ERROR local
 * broadcasts, then long-presses a row and picks a menu item. Success means the type's default URI
 * points at a media store row flagged for that kind, in the matching folder, holding the track's
 * bytes. Failure means no insert and no default for any of the three types.
 */
package com.lannotra.murottal.abu.bakar.alshatri;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A track becomes the ringtone, notification or alarm sound from its context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

	/**
	 * Prefix of the service's broadcast actions; RINGTONE_SET and ERROR are appended to it.
	 */
	private static final String SERVICE = "com.lannotra.murottal.abu.bakar.alshatri.SetRingtoneService.";

	private final Device device = new Device();
	/**
	 * Every action received from the service, in arrival order; assertions compare the whole list,
	 * so any extra broadcast fails a test.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private Audio503717 activity;
	private HttpServer server;

	@Before
	public void mount() {
		// Runs before each test so the shared storage check passes unless a test removes the
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stop() {
		// Only tests that open a remote file create a server, so it may be null here.
		if (server != null) {
			server.stop(0);
		}
	}

	/** Opens the screen with the shipped tracks, or with one remote file at the path (the server has /a.mp3) */
	private void open(String path) throws IOException {
		if (path != null) {
			// Port 0 lets the system pick a free port, which is read back below to build the
			// playlist URI.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			// Only /a.mp3 has a handler, so a playlist pointing at another path such as
			// /missing.mp3 gets no file.
			server.createContext("/a.mp3", exchange -> {
				// The declared length 5 matches the five bytes of "bytes".
				exchange.sendResponseHeaders(200, 5);
				exchange.getResponseBody().write("bytes".getBytes());
				exchange.close();
			});
			server.start();
			// A playlist file written before launch makes the screen load one REMOTE_FILE item
			// titled T, hence a count of 1 below.
			try (FileOutputStream out = device.app.openFileOutput("Audio503717_playlist.json", 0)) {
				out.write(("{\"created\":" + System.currentTimeMillis() + ",\"items\":[{\"uri\":\"http://127.0.0.1:"
					+ server.getAddress().getPort() + path + "\",\"title\":\"T\",\"type\":\"REMOTE_FILE\"}]}").getBytes());
			}
		}
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		// Adding the default category lets broadcasts that carry it still match this filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before launch so no broadcast from the service can arrive unseen.
		LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
		// One row for the served file, otherwise the four shipped tracks.
		int count = path != null ? 1 : 4;
		activity = device.launch().get();
		device.until(() -> activity.recyclerView.getAdapter() != null
			&& activity.recyclerView.getAdapter().getItemCount() == count);
	}

	/** Long-presses a row and clicks an item of its context menu */
	private void choose(int row, int item) {
		// Measuring and laying out at 480 by 2000 makes the RecyclerView create the child views
		// that getChildAt returns.
		activity.recyclerView.measure(0, 0);
		activity.recyclerView.layout(0, 0, 480, 2000);
		activity.recyclerView.getChildAt(row).performLongClick();
		// With phone support the items are 0 track info, 1 ringtone, 2 notification and 3 alarm.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Runs the work queued by the click before the caller asserts.
		device.run();
	}

	/** Asserts that no sound was registered with the media store or made a default */
	private void assertNothingSet() {
		assertEquals(0, shadowOf(activity.getContentResolver()).getInsertStatements().size());
		for (int type : new int[] { TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM }) {
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, type));
		}
	}

	/** Answers the storage permission request as the system does with the user's answer */
	private void answer(int result) {
		// Granting first mirrors the system, where the permission is already held when the answer
		// arrives.
		if (result == PackageManager.PERMISSION_GRANTED) {
			grant();
		}
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// One result is supplied, matching the single storage permission requested.
		Intent answer = new Intent()
			.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
			.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result });
		// Delivers the answer through the activity-result path the platform uses for permission
		// requests.
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
			Activity.RESULT_OK, answer);
		device.run();
	}

	private void grant() {
		shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private void allowWriteSettings(int mode) {
		// Write-settings access is read from this app op for the app's uid and package;
		// MODE_ERRORED denies it and MODE_ALLOWED grants it.
		shadowOf((AppOpsManager) device.app.getSystemService(Context.APP_OPS_SERVICE))
			.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), device.app.getPackageName(), mode);
	}

	private byte[] asset(String name) throws IOException {
		// The shipped track's bytes, which a successful set must copy.
		return activity.getAssets().open("audio/" + name).readAllBytes();
	}

	/** Asserts that the type's default sound is a media store entry of that kind, in its folder, with the bytes */
	private void assertSet(int type, String kind, String folder, byte[] bytes) throws IOException {
		// Setting happens asynchronously, so this waits for the service's first broadcast before
		// checking anything.
		device.until(() -> !broadcasts.isEmpty());
		// Exactly one broadcast, the success action, and no ERROR.
		assertEquals(List.of(SERVICE + "RINGTONE_SET"), broadcasts);
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
		try (Cursor cursor = activity.getContentResolver().query(uri,
				new String[] { kind, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME }, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			// The kind flag column holds 1 when the entry is of that kind.
			assertEquals(1, cursor.getInt(0));
			assertEquals(folder, cursor.getString(1));
		}
		try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
			// A byte-for-byte match shows the track was copied into the entry, not just
			// registered.
			assertArrayEquals(bytes, in.readAllBytes());
		}
	}

	@Test
	public void setsTheRingtone() throws IOException {
		grant();
		open(null);
		// Row 0 is Al-Fatihah; item 1 sets the ringtone.
		choose(0, 1);
		assertSet(TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, Environment.DIRECTORY_RINGTONES,
			asset("al_fatihah.wav"));
	}

	@Test
	public void setsTheNotificationSound() throws IOException {
		grant();
		open(null);
		// Row 1 is An-Nas; item 2 sets the notification sound.
		choose(1, 2);
		assertSet(TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
			asset("an_nas.wav"));
	}

	@Test
	public void setsARemoteFileAsTheAlarmSound() throws IOException {
		grant();
		open("/a.mp3");
		choose(0, 3);
		// The five served bytes must end up in the alarm entry.
		assertSet(TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, Environment.DIRECTORY_ALARMS, "bytes".getBytes());
	}

	@Test
	public void aFileThatCannotBeFetchedSetsNothingAndReportsAnError() throws IOException {
		grant();
		// Nothing serves /missing.mp3, so the download fails and the service must broadcast ERROR
		// only.
		open("/missing.mp3");
		choose(0, 3);
		device.until(() -> !broadcasts.isEmpty());
		assertEquals(List.of(SERVICE + "ERROR"), broadcasts);
		assertNothingSet();
	}

	@Test
	public void withoutWriteSettingsAccessTheDialogOpensTheSystemScreenFirst() throws IOException {
		grant();
		// With access denied, choosing a sound first shows a dialog whose positive button opens
		// the system screen.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		open(null);
		choose(1, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.run();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
		// The system screen is opened for this app's package URI.
		assertEquals("package:com.lannotra.murottal.abu.bakar.alshatri", started.intent.getDataString());
		assertNothingSet();

		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		// Access is allowed before the result returns, and even a RESULT_CANCELED result must let
		// the pending set go through.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertSet(TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
			asset("an_nas.wav"));
	}

	@Test
	public void aRefusedStoragePermissionSetsNothingAndAGrantSetsTheChosenTrack() throws IOException {
		open(null);
		choose(0, 1);
		// The first request is refused, so nothing may be set.
		answer(PackageManager.PERMISSION_DENIED);
		assertNothingSet();

		// The second choice asks again; the grant must set An-Nas, the track chosen last, not the
		// refused Al-Fatihah.
		choose(1, 1);
		answer(PackageManager.PERMISSION_GRANTED);
		assertSet(TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, Environment.DIRECTORY_RINGTONES,
			asset("an_nas.wav"));
	}

	@Test
	public void refusesALiveStreamAndMissingSharedStorage() throws IOException {
		grant();
		open(null);
		// Row 3 is the live recitation, refused with a toast before anything is set.
		choose(3, 3);
		assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
		// Removing storage after the stream case shows the storage check is made on each choice.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(0, 3);
		assertEquals("Unable to set the alarm sound: no shared storage", ShadowToast.getTextOfLatestToast());
		assertNothingSet();
	}

	@Test
	public void withoutPhoneSupportTheRingtoneIsRefusedButNotTheAlarm() throws IOException {
		open(null);
		choose(0, 1);
		// Phone support is removed after the ringtone was chosen but before the permission answer,
		// so the check must run when the answer arrives.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		answer(PackageManager.PERMISSION_GRANTED);
		assertEquals("A ringtone cannot be set on a device without phone support", ShadowToast.getTextOfLatestToast());

		// The menu built now lacks the ringtone item, so item 2 is the alarm sound, as the two
		// labels confirm.
		choose(0, 2);
		ListAdapter menu = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		assertEquals("Set as notification sound", menu.getItem(1).toString());
		assertEquals("Set as alarm sound", menu.getItem(2).toString());
		assertSet(TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, Environment.DIRECTORY_ALARMS, asset("al_fatihah.wav"));
	}
}
