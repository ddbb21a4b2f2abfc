package com.lannotra.murottal.abu.bakar.alshatri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries by key (the track's uri), with their files under the app's cache
 * folder. The status listener hears each state change.
 */
public class AudioCacheMap {

	/**
	 * Told of the result of a file delete.
	 */
	public interface MapListener {
		void onDeleteResult(String key, String path, boolean success);
	}

	/** The map that stands for none */
	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

	/** The folder of the cached files, set by the application at start */
	private static String directory = "";

	/** The entries by key */
	final Map<String, CacheItem> entries = new ConcurrentHashMap<>();

	MapListener mapListener;
	StatusListener statusListener;

	public AudioCacheMap(MapListener mapListener) {
		this.mapListener = mapListener;
	}

	static void setDirectory(String path) {
		directory = path;
	}

	/** The folder of the cached files */
	public static String getDirectory() {
		return directory;
	}

	public boolean containsEntry(String key) {
		return key != null && entries.containsKey(key);
	}

	/** The entry for the key, or {@link CacheItem#empty()} */
	public CacheItem getItem(String key) {
		CacheItem item = key != null ? entries.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	/** The entry's state, NONE without an entry */
	public CacheItem.CacheState getStatus(String key) {
		return getItem(key).status;
	}

	/**
	 * The entry for the key, made with its file name when there is none yet.
	 */
	private CacheItem entry(String key) {
		CacheItem item = entries.get(key);
		if (item == null) {
			item = new CacheItem(fileNameFor(key));
			entries.put(key, item);
		}
		return item;
	}

	/**
	 * A file name for a key: its hash, then the extension of its last path segment.
	 */
	static String fileNameFor(String key) {
		String name = key.substring(key.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		String extension = dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
		return String.format(Locale.US, "%08x", key.hashCode()) + extension;
	}

	/** Sets the entry's state and tells the status listener when it changed */
	public void setState(String key, CacheItem.CacheState state) {
		CacheItem item = entry(key);
		if (item.status != state) {
			item.status = state;
			if (statusListener != null) {
				statusListener.onStatusChanged(key, state);
			}
		}
	}

	/** Sets whether the entry's file is cached */
	public void setFlag(String key, boolean cached) {
		entry(key).cached = cached;
	}

	/** Sets the stored play position */
	public void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	/** True when the entry is flagged as cached */
	public boolean hasFile(String key) {
		return containsEntry(key) && entries.get(key).cached;
	}

	/** The path of the entry's file in the cache folder */
	public String getFilePath(String key) {
		return new File(directory, entry(key).filename).getAbsolutePath();
	}

	/** The path of the entry's temporary download file */
	public String getTempPath(String key) {
		return getFilePath(key) + ".tmp";
	}

	public void setTempPath(String key, String path) {
		entry(key).tempPath = path;
	}

	/**
	 * Takes in every entry of the other map; the other map's entries win.
	 */
	public void mergeFrom(AudioCacheMap other) {
		entries.putAll(other.entries);
	}

	/**
	 * Writes the entries as a cache file holds them: their count, then each one's key, state,
	 * cached flag, file name and stored position.
	 */
	void write(DataOutputStream out) throws IOException {
		List<Map.Entry<String, CacheItem>> list = new ArrayList<>(entries.entrySet());
		out.writeInt(list.size());
		for (Map.Entry<String, CacheItem> entry : list) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.status.name());
			out.writeBoolean(item.cached);
			out.writeUTF(item.filename);
			out.writeInt(item.progress);
		}
	}

	/**
	 * Reads into this map the entries that {@link #write} wrote.
	 */
	void read(DataInputStream in) throws IOException {
		for (int count = in.readInt(); count > 0; count--) {
			String key = in.readUTF();
			CacheItem item = new CacheItem(null);
			item.status = CacheItem.CacheState.valueOf(in.readUTF());
			item.cached = in.readBoolean();
			item.filename = in.readUTF();
			item.progress = in.readInt();
			entries.put(key, item);
		}
	}
}
