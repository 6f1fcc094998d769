/*
 * A track value object passed between components as a Parcelable string array. The form of the uri
 * decides how the track is played: relative paths are assets, http and https are web links, and
 * anything else is a file path. The type adds whether the track is a live stream.
 */
package com.mivorio.dev455392.app969479;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist's folder, an
 * absolute file path or an http(s) URL.
 */
public class AudioItem implements Parcelable {

	/** Track type, as named in the pages' track type arrays. */
	public enum Type {
		FILE, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** Parses a track type array entry; an unknown value is a plain file. */
		static Type parse(String value) {
			for (Type type : values()) {
				if (type.name().equalsIgnoreCase(value)) return type;
			}
			return FILE;
		}
	}

	/**
	 * Shared instance; every caller of empty() gets this same object.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	/**
	 * artist, album and year start empty and are not constructor arguments. They are set
	 * afterwards and still travel through the parcel.
	 */
	public String title, artist = "", album = "", year = "", uri, description;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isWebLink() {
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	public boolean isDownloadable() {
		// A STREAM-typed URL is never offered for download, while FILE and PLAYLIST URLs are.
		return isWebLink() && !type.isLiveStream();
	}

	/** An APK asset: no scheme and not an absolute path. */
	public boolean isAsset() {
		return !uri.startsWith("/") && !uri.contains(":");
	}

	public boolean isSameTrack(AudioItem other) {
		// An empty uri never matches, so areSame treats two empty items as the same only when they
		// are one object.
		return other != null && uri.length() > 0 && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || a != null && a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This order is what createFromParcel reads back. Index 3 carries the enum name for
		// Type.valueOf.
		out.writeStringArray(new String[] {uri, title, description, type.name(), artist, album, year});
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String[] values = in.createStringArray();
			AudioItem item = new AudioItem(values[0], values[1], values[2], Type.valueOf(values[3]));
			item.artist = values[4];
			item.album = values[5];
			item.year = values[6];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
