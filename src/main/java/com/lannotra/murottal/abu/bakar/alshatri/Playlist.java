package com.lannotra.murottal.abu.bakar.alshatri;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its current track, its repeat and shuffle modes and the shuffled order.
 * The screen and the player service share one instance while the service plays it.
 */
public class Playlist {

	/** How play goes on at the end of a track or the list */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** The order tracks follow each other in */
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** Where a playlist comes from */
	public enum Source { AUTOMATIC }

	/** Why the playlist moves on */
	public enum AdvanceReason {
		/** The user asked for the next track */
		MANUAL,
		/** The current track played to its end */
		COMPLETED,
		/** The current track could not be played */
		ERROR
	}

	/** The folder under the assets that holds the asset tracks */
	static final String ASSET_FOLDER = "audio";

	/** The random source of the shuffled orders */
	private static Random random;

	public String id;
	public String name;
	public String description;
	public String imageUrl;
	public String author;
	public String category;
	public Source source = Source.AUTOMATIC;
	/** The asset folder of the asset tracks */
	public String folder = ASSET_FOLDER;
	/** The class name of the screen that shows the list */
	public String className;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** When the list was built, in milliseconds */
	public long created;
	public int version;
	public List<AudioItem> items;
	/** The track indices in shuffled order, or null before the first shuffle */
	public List<Integer> shuffleOrder;
	/** The player state last seen for this list */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/** The current track index, -1 for none */
	private int currentTrack = -1;

	Playlist() {
	}

	/**
	 * Restores a playlist that {@link PlaylistData#load} read, with its current track. The
	 * context is the one the data was read with.
	 */
	public Playlist(PlaylistData data, Context context) {
		JSONObject json = data.json;
		id = json.optString("id", null);
		name = json.optString("name", null);
		description = json.optString("description", null);
		imageUrl = json.optString("imageUrl", null);
		author = json.optString("author", null);
		category = json.optString("category", null);
		folder = json.optString("folder", null);
		className = json.optString("className", null);
		source = Source.valueOf(json.optString("source", Source.AUTOMATIC.name()));
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		created = json.optLong("created");
		version = json.optInt("version");
		JSONArray array = json.optJSONArray("items");
		if (array != null) {
			items = new ArrayList<>(array.length());
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				items.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
					item.optString("description", null), item.optString("album", null),
					item.optString("artist", null), item.optString("year", null),
					AudioItem.ItemType.valueOf(item.optString("type", AudioItem.ItemType.ASSET.name()))));
			}
		}
		array = json.optJSONArray("shuffleOrder");
		if (array != null) {
			shuffleOrder = new ArrayList<>(array.length());
			for (int i = 0; i < array.length(); i++) {
				shuffleOrder.add(array.optInt(i));
			}
		}
		currentTrack = json.optInt("currentTrack", -1);
	}

	/**
	 * Makes the shared random source of the shuffled orders ready.
	 */
	static synchronized void prepare() {
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * True when the app's track types hold a remote file or stream: such a list is built in the
	 * background by the playlist manager and refreshed from the network.
	 */
	public static boolean isExpandable(Context context) {
		for (String type : context.getResources().getStringArray(R.array.Audio503717_track_types)) {
			if (AudioItem.ItemType.valueOf(type) != AudioItem.ItemType.ASSET) {
				return true;
			}
		}
		return false;
	}

	/** True when the other list has this list's id */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	public int size() {
		return items != null ? items.size() : 0;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	/** The item at the index, or null outside the list */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The uri of the item at the index, or null outside the list */
	public String getTrackUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentTrack() {
		return currentTrack;
	}

	/** Makes a valid index the current track; others are ignored */
	public void setCurrentTrack(int index) {
		if (isValidIndex(index)) {
			currentTrack = index;
		}
	}

	public boolean isCurrentTrack(int index) {
		return index != -1 && index == currentTrack;
	}

	/** The current item, or null with no current track */
	public AudioItem getCurrentItem() {
		return getItem(currentTrack);
	}

	/**
	 * Makes a new shuffled order of all the tracks.
	 */
	public void shuffle() {
		prepare();
		List<Integer> order = new ArrayList<>(size());
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order, random);
		shuffleOrder = order;
	}

	/**
	 * The play order: the shuffled order in shuffle mode, else the list order.
	 */
	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffleOrder == null || shuffleOrder.size() != size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		List<Integer> order = new ArrayList<>(size());
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		return order;
	}

	/**
	 * Moves to the next track in play order. A completed track repeats in ONE_TRACK mode; the end
	 * of the order wraps to its start only in ALL_TRACKS mode.
	 *
	 * @return True when there is a track to play, false at the end of the list.
	 */
	public boolean advance(AdvanceReason reason) {
		if (size() == 0) {
			return false;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentTrack)) {
			return true;
		}
		List<Integer> order = playOrder();
		int position = order.indexOf(currentTrack) + 1;
		if (position >= order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentTrack = order.get(position);
		return true;
	}

	/**
	 * Moves to the previous track in play order; the start wraps to the end only in ALL_TRACKS
	 * mode.
	 *
	 * @return True when the current track changed.
	 */
	public boolean previous() {
		if (size() == 0) {
			return false;
		}
		List<Integer> order = playOrder();
		int position = order.indexOf(currentTrack) - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS || !isValidIndex(currentTrack)) {
				return false;
			}
			position = order.size() - 1;
		}
		currentTrack = order.get(position);
		return true;
	}

	/**
	 * Collects a playlist's fields, as the screen builds one from its resources.
	 */
	public static class Builder {

		/** The build states */
		public enum State { STARTED, CANCELLED, FINISHED }

		public String id;
		public String name;
		public State state = State.STARTED;
		public List<AudioItem> items;
		/** When the items were built */
		public long timestamp = System.currentTimeMillis();
		public Source source = Source.AUTOMATIC;
		public String folder = ASSET_FOLDER;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String className;

		/**
		 * @param context The screen the list is built for; its class is the default class name.
		 */
		public Builder(Context context) {
			className = context.getClass().getName();
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.items = items;
			playlist.created = timestamp;
			playlist.source = source;
			playlist.folder = folder;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.className = className;
			return playlist;
		}
	}

	/**
	 * Builds a playlist from the four track arrays in the background; {@link #cancel()} stops it
	 * between entries.
	 */
	public static class PlaylistBuilder {

		/** The build states */
		public enum BuilderState { PENDING, BUILDING, FINISHED, CANCELLED }

		public final String id;
		public final String name;
		public String description;
		public String imageUrl;
		public String author;
		public String category;
		public volatile BuilderState state = BuilderState.PENDING;
		/** The items built, null when the arrays do not match */
		private List<AudioItem> items;

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Builds one item a file, as the screen does: all four arrays must be there and of one
		 * length, else no list is built.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state == BuilderState.PENDING) {
				state = BuilderState.BUILDING;
			}
			items = null;
			if (files != null && titles != null && descriptions != null && types != null
					&& files.length == titles.length && files.length == descriptions.length
					&& files.length == types.length) {
				items = new ArrayList<>(files.length);
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					AudioItem.Builder itemBuilder = new AudioItem.Builder();
					itemBuilder.uri = files[i];
					itemBuilder.title = titles[i];
					itemBuilder.description = descriptions[i];
					itemBuilder.type = AudioItem.ItemType.valueOf(types[i]);
					items.add(itemBuilder.build());
				}
			}
			return this;
		}

		/**
		 * Returns the playlist, or null when cancelled or when no list could be built.
		 */
		public Playlist build() {
			if (isCancelled() || items == null) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.category = category;
			playlist.items = items;
			playlist.created = System.currentTimeMillis();
			state = BuilderState.FINISHED;
			return playlist;
		}

		public void cancel() {
			state = BuilderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == BuilderState.CANCELLED;
		}
	}

	/**
	 * A playlist as it is stored: JSON in the app's files. Its state tells the load or save
	 * under way, and a cancel is seen between the steps.
	 */
	public static class PlaylistData {

		/** The load and save states */
		public enum State { LOADING, SAVING, CANCELLED, ERROR, DONE }

		public volatile State state;
		/** When the stored list was built */
		public long timestamp;
		/** The stored fields */
		JSONObject json;

		public PlaylistData() {
		}

		/** Takes the fields of a playlist to save */
		public PlaylistData(Playlist playlist) {
			try {
				json = new JSONObject();
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("description", playlist.description);
				json.put("imageUrl", playlist.imageUrl);
				json.put("author", playlist.author);
				json.put("category", playlist.category);
				json.put("folder", playlist.folder);
				json.put("className", playlist.className);
				json.put("source", playlist.source.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("created", playlist.created);
				json.put("version", playlist.version);
				json.put("currentTrack", playlist.getCurrentTrack());
				JSONArray array = new JSONArray();
				for (int i = 0; i < playlist.size(); i++) {
					AudioItem item = playlist.items.get(i);
					array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("album", item.album)
						.put("artist", item.artist).put("year", item.year).put("type", item.source.name()));
				}
				json.put("items", array);
				if (playlist.shuffleOrder != null) {
					json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				}
				timestamp = playlist.created;
			} catch (JSONException e) {
				state = State.ERROR;
			}
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Reads the file from the app's files. Bad content sets the state to ERROR.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file.
		 * @throws IOException when it cannot be read.
		 */
		public void load(Context context, String filename) throws IOException {
			if (!isCancelled()) {
				state = State.LOADING;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(filename);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while (!isCancelled() && (count = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			if (isCancelled()) {
				return;
			}
			try {
				json = new JSONObject(new String(bytes.toByteArray(), Charset.forName("UTF-8")));
				timestamp = json.getLong("created");
				state = State.DONE;
			} catch (JSONException e) {
				state = State.ERROR;
			}
		}

		/**
		 * Writes the fields as JSON.
		 */
		public void write(DataOutputStream out) throws IOException {
			if (json == null) {
				throw new IOException("No playlist to write");
			}
			out.write(json.toString().getBytes(Charset.forName("UTF-8")));
		}
	}
}
