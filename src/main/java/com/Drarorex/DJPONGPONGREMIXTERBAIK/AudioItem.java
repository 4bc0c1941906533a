package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. The uri is an asset path (relative to Playlist.folder) for asset tracks and
 * a URL for the others; type comes from the screen's R.array.*_track_types entry.
 */
public class AudioItem implements Parcelable {

	/** The kinds of track in the *_track_types arrays, by their string form there. */
	public enum TrackType {
		ASSET("asset"), FILE("file"), STREAM("stream"), FEED("feed");

		final String typeName;

		TrackType(final String typeName) {
			this.typeName = typeName;
		}

		/** A live stream: played as it comes, never downloaded. */
		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** The type whose string form is name (ignoring case); unknown or null names are remote files. */
		static TrackType fromName(final String name) {
			for (TrackType type : values()) {
				if (type.typeName.equalsIgnoreCase(name == null ? "" : name.trim())) {
					return type;
				}
			}
			return FILE;
		}
	}

	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public String uri;
	public TrackType type = TrackType.FILE;

	public AudioItem() {
	}

	AudioItem(final String uri, final String title, final String description, final TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** An item that stands for "no track": it matches no real item. */
	public static AudioItem empty() {
		return new AudioItem();
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A remote audio file: it can be downloaded and cached. */
	public boolean isRemote() {
		return type == TrackType.FILE && isWebUri();
	}

	/** The uri means something outside the app (a web address), so it is worth adding to a share text. */
	public boolean hasShareableUri() {
		return !isAsset() && isWebUri();
	}

	private boolean isWebUri() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** Same track: same uri, type and title. An empty item or null matches nothing. */
	public boolean matches(final AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri) && type == other.type
				&& (title == null ? other.title == null : title.equals(other.title));
	}

	public static boolean areSame(final AudioItem a, final AudioItem b) {
		return a != null && a.matches(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(description);
		dest.writeString(uri);
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			final AudioItem item = new AudioItem();
			item.title = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			item.uri = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
