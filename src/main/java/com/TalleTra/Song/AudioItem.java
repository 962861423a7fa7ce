/*
 * Describes one playable track and carries it between components as a Parcelable. Type records
 * where the audio comes from. matches and areSame compare tracks by type and uri, not by object
 * identity. writeToParcel and CREATOR must keep the same field order: type name, uri, title,
 * description, artist, album, year.
 */
package com.TalleTra.Song;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a downloadable URL, a live stream or a playlist file.
 */
public class AudioItem implements Parcelable {
	/** The kinds of track, named in the track-type arrays by their lower-case names. */
	public enum Type {
		ASSET, URL, LIVE, PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE;
		}

		static Type fromName(String name) {
			for (Type type : values()) {
				if (type.name().equalsIgnoreCase(name)) return type;
			}
			return isUrl(name) ? URL : ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(Type.ASSET, "", null, null);

	public Type type;
	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;

	public AudioItem(Type type, String uri, String title, String description) {
		this.type = type;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isUrl() {
		return isUrl(uri);
	}

	/** An http or https address, as opposed to an asset's name. */
	static boolean isUrl(String location) {
		return location != null && location.matches("(?i)https?://.*");
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isDownloadable() {
		// Requires both the URL type and an http(s) uri. A LIVE stream, or a URL item holding a
		// bare name, is not downloadable.
		return type == Type.URL && isUrl();
	}

	/** The same track: same kind and same uri. */
	public boolean matches(AudioItem other) {
		// A null uri never matches, not even another item whose uri is null.
		return other != null && type == other.type && uri != null && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same through a == b, but a single null does not.
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(type.name());
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Arguments are evaluated left to right, so the four reads follow the write order.
			// Type.valueOf throws for an unknown name.
			AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
