package com.lannotra.murottal.abu.bakar.alshatri;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds of track.
	 */
	public enum ItemType {
		/** A file in the app's assets, under the playlist folder */
		ASSET,
		/** A file on a server */
		REMOTE_FILE,
		/** A live stream on a server */
		LIVE_STREAM;

		/** True for a live stream */
		public boolean isLive() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * Collects an item's fields; {@link #type} becomes the item's source.
	 */
	public static class Builder {
		public String uri;
		public String title;
		public String description;
		public ItemType type = ItemType.ASSET;

		public AudioItem build() {
			return new AudioItem(uri, title, description, null, null, null, type);
		}
	}

	/** The item that stands for no track */
	private static final AudioItem EMPTY = new AudioItem("", "", "", null, null, null, ItemType.ASSET);

	/** The asset name, or the URL of a remote file or stream */
	public final String uri;
	public final String title;
	public final String description;
	public final String album;
	public final String artist;
	public final String year;
	/** The kind of track */
	public final ItemType source;

	AudioItem(String uri, String title, String description, String album, String artist, String year,
			ItemType source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.album = album;
		this.artist = artist;
		this.year = year;
		this.source = source != null ? source : ItemType.ASSET;
	}

	/** The shared item that stands for no track */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** True for an asset */
	public boolean isAsset() {
		return source == ItemType.ASSET;
	}

	/** True for a track on a server: a remote file or a live stream */
	public boolean isRemote() {
		return source != ItemType.ASSET;
	}

	/** True when the uri is a link that can be shared */
	public boolean hasLink() {
		return isRemote() && uri != null && uri.length() > 0;
	}

	/**
	 * A uri for comparing: trimmed, without a trailing slash.
	 */
	public static String normalizeUri(String uri) {
		String result = uri.trim();
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/**
	 * True when both items are there and point at the same uri, ignoring case.
	 */
	public static boolean sameTrack(AudioItem a, AudioItem b) {
		return a != null && b != null && a.uri != null && b.uri != null
			&& normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
			&& ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
			&& ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
			&& source == other.source;
	}

	@Override
	public int hashCode() {
		return uri == null ? 0 : uri.toLowerCase(Locale.US).hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
				in.readString(), in.readString(), ItemType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
