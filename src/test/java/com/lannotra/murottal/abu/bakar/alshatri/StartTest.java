/*
 * Robolectric test of the first launch: the shipped playlist, the title, idle player texts and the
 * SAVED playlist status. It also holds two static helpers that other tests in the package use to
 * read the screen; rowTitles lays out the RecyclerView before reading, so it can be polled while
 * loading.
 */
package com.lannotra.murottal.abu.bakar.alshatri;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher opens the playlist screen with the shipped tracks and idle controls. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** The titles of the rows on screen */
	static List<String> rowTitles(Audio503717 activity) {
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// Laying out at 480 by 2000 creates the row views; only rows that fit in that height
		// become children and are returned.
		recycler.measure(0, 0);
		recycler.layout(0, 0, 480, 2000);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < recycler.getChildCount(); i++) {
			titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
		}
		return titles;
	}

	static String text(Audio503717 activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void startsWithTheShippedTracksAndIdleControls() {
		Device device = new Device();
		Audio503717 activity = device.launch().get();
		// Loading finishes after launch, so this waits until the adapter is set and holds the four
		// shipped tracks.
		device.until(() -> activity.recyclerView.getAdapter() != null
			&& activity.recyclerView.getAdapter().getItemCount() == 4);

		assertEquals("Murottal Abu Bakar Al-Shatri", activity.getSupportActionBar().getTitle().toString());
		assertEquals(List.of("Al-Fatihah", "An-Nas", "Al-Ikhlas", "Live recitation"), rowTitles(activity));
		assertEquals("no track", text(activity, R.id.track_title));
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals("0:00", text(activity, R.id.time_total));
		// A fresh start leaves the playlist manager in the SAVED status.
		assertEquals(PlaylistManagerStatus.SAVED, Audio503717_PlaylistManager.getStatus(activity));
	}
}
