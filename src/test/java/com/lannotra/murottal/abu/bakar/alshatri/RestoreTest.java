/*
 * Robolectric test that drives the playlist screen through a refresh and then a recreation. It
 * waits for four rows and sets the now-playing title through a local broadcast. It then clicks
 * refresh and stores EXPANDING as the playlist manager's status before recreating. The new
 * activity must rebuild the spinner from that stored status, show it at once, keep the title, and
 * clear it when the expansion ends, leaving the same rows.
 */
package com.lannotra.murottal.abu.bakar.alshatri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Recreating the screen keeps the refresh spinner of an expansion under way and the title. */
@RunWith(RobolectricTestRunner.class)
public class RestoreTest {

	@Test
	public void recreatingKeepsARunningSpinnerAndTheTitle() {
		Device device = new Device();
		ActivityController<Audio503717> controller = device.launch();
		// Waiting for the startup load to finish keeps it apart from the refresh that follows.
		device.until(() -> StartTest.rowTitles(controller.get()).size() == 4);
		String p = "com.lannotra.murottal.abu.bakar.alshatri.";
		LocalBroadcastManager.getInstance(device.app).sendBroadcast(new Intent(p + "broadcast.NOW_PLAYING_TEXT_CHANGED")
			.putExtra(p + "extra.NOW_PLAYING_TEXT", "Al-Fatihah"));
		device.until(() -> StartTest.text(controller.get(), R.id.track_title).equals("Al-Fatihah"));
		shadowOf(controller.get()).clickMenuItem(R.id.refresh);
		// The manager takes the expansion up.
		device.app.getSharedPreferences(p + "Audio503717.PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();

		Audio503717 activity = controller.recreate().get();
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		assertNotNull(refresh.getActionView());
		assertEquals("Al-Fatihah", StartTest.text(activity, R.id.track_title));
		// refresh belongs to the recreated activity's menu, so its action view turning null shows
		// the new instance cleared the spinner itself.
		device.until(() -> refresh.getActionView() == null);
		assertEquals(4, StartTest.rowTitles(activity).size());
		assertEquals("Al-Fatihah", StartTest.text(activity, R.id.track_title));
	}
}
