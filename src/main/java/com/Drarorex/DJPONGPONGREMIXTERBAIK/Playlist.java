package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks with its play cursor, its shuffle and repeat modes and the metadata of the feed it was
 * expanded from. Built by PlaylistBuilder (straight from a screen's arrays, or expanded by its manager) and written
 * to / read from the app's private files by PlaylistLoader.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum AdvanceReason { MANUAL }

	public enum PlaylistSource { AUTOMATIC }

	/** Sub-folder of the app's assets that holds the asset tracks. */
	static final String ASSET_FOLDER = "audio";

	private static final Random random = new Random();

	/** The playlist's id, "Audio6211NN/playlist_…": the same logical list has the same id. */
	public String id;
	public String title;
	public String folder = ASSET_FOLDER;
	public String ownerClassName;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;

	public String author;
	public String description;
	public String imageUrl;
	public String website;
	public String category;
	public String type;
	public String options;
	public int centeredIndex;
	public int version;
	public int typicalNumBeforeExpanding;
	public int typicalNumAfterExpanding;
	public long typicalIntervalBeforeExpanding;
	public long typicalIntervalAfterExpanding;

	private final List<AudioItem> items = new ArrayList<>();

	/** Playing order under SHUFFLE: item indexes, each once. Null until shuffle() first runs. */
	private int[] order;

	private int currentIndex = -1;

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(final int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** -1 when no track is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(final int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(final int index) {
		return index != -1 && index == currentIndex;
	}

	public String getItemUri(final int index) {
		final AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public int indexOf(final AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(final String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves the cursor to the next track of the playing order (the list's order, or the shuffled one). ONE_TRACK keeps
	 * the current track; at the end ALL_TRACKS starts the order again and OFF stays on the last track.
	 */
	public void next(final AdvanceReason reason) {
		if (items.isEmpty() || (repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)) {
			return;
		}
		final int[] playOrder = playingOrder();
		final int position = positionOf(playOrder, currentIndex);
		if (position == -1) {
			currentIndex = playOrder[0];
		} else if (position + 1 < playOrder.length) {
			currentIndex = playOrder[position + 1];
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = playOrder[0];
		}
	}

	/** The mirror of next: back one track of the playing order; ALL_TRACKS wraps from the first to the last. */
	public void previous() {
		if (items.isEmpty() || (repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)) {
			return;
		}
		final int[] playOrder = playingOrder();
		final int position = positionOf(playOrder, currentIndex);
		if (position == -1) {
			currentIndex = playOrder[0];
		} else if (position > 0) {
			currentIndex = playOrder[position - 1];
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = playOrder[playOrder.length - 1];
		}
	}

	/**
	 * Makes a new shuffled playing order that visits every track once, starting with the current track (if any), so
	 * shuffling never changes what is playing.
	 */
	public void shuffle() {
		final List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				indexes.add(i);
			}
		}
		Collections.shuffle(indexes, random);
		if (isValidIndex(currentIndex)) {
			indexes.add(0, currentIndex);
		}
		order = new int[indexes.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = indexes.get(i);
		}
	}

	private int[] playingOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (order == null || order.length != items.size()) {
				shuffle();
			}
			return order;
		}
		final int[] sequential = new int[items.size()];
		for (int i = 0; i < sequential.length; i++) {
			sequential[i] = i;
		}
		return sequential;
	}

	private static int positionOf(final int[] playOrder, final int index) {
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/** The same logical list (same id), whatever its tracks and cursor. */
	public boolean isSamePlaylist(final Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** Equal: the same list with the same tracks in the same order. */
	public boolean matches(final Object other) {
		if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
			return false;
		}
		final Playlist playlist = (Playlist) other;
		if (playlist.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!AudioItem.areSame(getItem(i), playlist.getItem(i))) {
				return false;
			}
		}
		return true;
	}

	/** The very same object. */
	public boolean isSameInstance(final Playlist other) {
		return this == other;
	}

	/** True if the arrays hold an entry that a manager has to expand (a podcast feed). */
	public static boolean isExpandable(final Context context, final int typesArrayRes, final int filesArrayRes) {
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(typesArrayRes);
		final String[] files = resources.getStringArray(filesArrayRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.FEED && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/** Left over from a logging switch; logging is off. */
	public static boolean isLoggingEnabled() {
		return false;
	}

	JSONObject toJson() throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("title", title);
		json.put("folder", folder);
		json.put("ownerClassName", ownerClassName);
		json.put("playerState", playerState.name());
		json.put("shuffleMode", shuffleMode.name());
		json.put("repeatMode", repeatMode.name());
		json.put("author", author);
		json.put("description", description);
		json.put("imageUrl", imageUrl);
		json.put("website", website);
		json.put("category", category);
		json.put("type", type);
		json.put("options", options);
		json.put("centeredIndex", centeredIndex);
		json.put("version", version);
		json.put("typicalNumBeforeExpanding", typicalNumBeforeExpanding);
		json.put("typicalNumAfterExpanding", typicalNumAfterExpanding);
		json.put("typicalIntervalBeforeExpanding", typicalIntervalBeforeExpanding);
		json.put("typicalIntervalAfterExpanding", typicalIntervalAfterExpanding);
		json.put("currentIndex", currentIndex);
		final JSONArray jsonItems = new JSONArray();
		for (AudioItem item : items) {
			final JSONObject jsonItem = new JSONObject();
			jsonItem.put("title", item.title);
			jsonItem.put("artist", item.artist);
			jsonItem.put("album", item.album);
			jsonItem.put("year", item.year);
			jsonItem.put("description", item.description);
			jsonItem.put("uri", item.uri);
			jsonItem.put("type", item.type.name());
			jsonItems.put(jsonItem);
		}
		json.put("items", jsonItems);
		if (order != null) {
			final JSONArray jsonOrder = new JSONArray();
			for (int index : order) {
				jsonOrder.put(index);
			}
			json.put("order", jsonOrder);
		}
		return json;
	}

	static Playlist fromJson(final JSONObject json) throws JSONException {
		final Playlist playlist = new Playlist();
		playlist.id = json.optString("id", null);
		playlist.title = json.optString("title", null);
		playlist.folder = json.optString("folder", null);
		playlist.ownerClassName = json.optString("ownerClassName", null);
		playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.author = json.optString("author", null);
		playlist.description = json.optString("description", null);
		playlist.imageUrl = json.optString("imageUrl", null);
		playlist.website = json.optString("website", null);
		playlist.category = json.optString("category", null);
		playlist.type = json.optString("type", null);
		playlist.options = json.optString("options", null);
		playlist.centeredIndex = json.optInt("centeredIndex");
		playlist.version = json.optInt("version");
		playlist.typicalNumBeforeExpanding = json.optInt("typicalNumBeforeExpanding");
		playlist.typicalNumAfterExpanding = json.optInt("typicalNumAfterExpanding");
		playlist.typicalIntervalBeforeExpanding = json.optLong("typicalIntervalBeforeExpanding");
		playlist.typicalIntervalAfterExpanding = json.optLong("typicalIntervalAfterExpanding");
		final JSONArray jsonItems = json.getJSONArray("items");
		for (int i = 0; i < jsonItems.length(); i++) {
			final JSONObject jsonItem = jsonItems.getJSONObject(i);
			final AudioItem item = new AudioItem(jsonItem.optString("uri", null), jsonItem.optString("title", null),
					jsonItem.optString("description", null), AudioItem.TrackType.valueOf(jsonItem.getString("type")));
			item.artist = jsonItem.optString("artist", null);
			item.album = jsonItem.optString("album", null);
			item.year = jsonItem.optString("year", null);
			playlist.items.add(item);
		}
		final JSONArray jsonOrder = json.optJSONArray("order");
		if (jsonOrder != null && jsonOrder.length() == playlist.items.size()) {
			playlist.order = new int[jsonOrder.length()];
			for (int i = 0; i < playlist.order.length; i++) {
				playlist.order[i] = jsonOrder.getInt(i);
			}
		}
		playlist.setCurrentIndex(json.optInt("currentIndex", -1));
		return playlist;
	}

	/**
	 * Builds a Playlist. A screen builds one straight from its four arrays (fromResources); a manager expands one
	 * (addTracks), which fetches each podcast feed entry over HTTP and puts one AudioItem per enclosure in its place,
	 * the feed's channel filling in the list's metadata. cancel() stops an expansion from another thread.
	 */
	public static class PlaylistBuilder {

		private enum BuildState { PENDING, RUNNING, FINISHED }

		/** The id of the playlist to build. */
		public String name;
		public PlaylistSource source;
		public String ownerClassName;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		public String title;
		public String author;
		public String description;
		public String imageUrl;
		public String website;
		public String category;
		public String type;
		public String options;
		public int centeredIndex;
		public int version;
		public int tempTypicalNumBeforeExpanding;
		public int tempTypicalNumAfterExpanding;
		public long tempTypicalIntervalBeforeExpanding;
		public long tempTypicalIntervalAfterExpanding;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile BuildState state = BuildState.PENDING;
		private volatile boolean cancelled;
		private volatile HttpURLConnection connection;
		private boolean failed;

		public PlaylistBuilder(final Context context) {
		}

		public PlaylistBuilder(final String id, final String title) {
			this.name = id;
			this.title = title;
		}

		/** Adds one track per entry of the four arrays; podcast feeds stay unexpanded entries. */
		public PlaylistBuilder fromResources(final Context context, final int filesRes, final int titlesRes,
				final int descriptionsRes, final int typesRes) {
			final Resources resources = context.getResources();
			final String[] files = resources.getStringArray(filesRes);
			final String[] titles = resources.getStringArray(titlesRes);
			final String[] descriptions = resources.getStringArray(descriptionsRes);
			final String[] types = resources.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
						AudioItem.TrackType.fromName(entry(types, i))));
			}
			return this;
		}

		/** Adds one track per entry, each podcast feed expanded into its episodes. Blocks while feeds are fetched. */
		public PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions,
				final String[] types) {
			state = BuildState.RUNNING;
			try {
				for (int i = 0; i < files.length && !cancelled && !failed; i++) {
					final AudioItem.TrackType trackType = AudioItem.TrackType.fromName(entry(types, i));
					if (trackType == AudioItem.TrackType.FEED) {
						expandFeed(files[i]);
					} else {
						items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), trackType));
					}
				}
			} finally {
				state = BuildState.FINISHED;
			}
			return this;
		}

		private static String entry(final String[] array, final int index) {
			return array != null && index < array.length ? array[index] : null;
		}

		private void expandFeed(final String feedUrl) {
			try {
				final HttpURLConnection feedConnection = (HttpURLConnection) new URL(feedUrl).openConnection();
				connection = feedConnection;
				feedConnection.setConnectTimeout(15000);
				feedConnection.setReadTimeout(15000);
				try {
					if (feedConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + feedConnection.getResponseCode() + " for " + feedUrl);
					}
					final InputStream in = feedConnection.getInputStream();
					final XmlPullParser parser = Xml.newPullParser();
					parser.setInput(in, null);
					parseFeed(parser);
				} finally {
					connection = null;
					feedConnection.disconnect();
				}
			} catch (IOException | XmlPullParserException | RuntimeException e) {
				if (!cancelled) {
					e.printStackTrace();
					failed = true;
				}
			}
		}

		/** Reads an RSS document: the channel's fields into the builder, an AudioItem per item with an enclosure. */
		private void parseFeed(final XmlPullParser parser) throws IOException, XmlPullParserException {
			final List<AudioItem> episodes = new ArrayList<>();
			String channelTitle = null;
			String channelAuthor = null;
			AudioItem episode = null;
			final List<String> path = new ArrayList<>();
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
					event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					final String tag = parser.getPrefix() == null ? parser.getName() : parser.getPrefix() + ":" + parser.getName();
					path.add(tag);
					if ("item".equals(tag)) {
						episode = new AudioItem(null, null, null, AudioItem.TrackType.FILE);
					} else if ("enclosure".equals(tag) && episode != null) {
						episode.uri = parser.getAttributeValue(null, "url");
					} else if ("itunes:image".equals(tag) && episode == null && imageUrl == null) {
						imageUrl = parser.getAttributeValue(null, "href");
					} else if ("itunes:category".equals(tag) && episode == null && category == null) {
						category = parser.getAttributeValue(null, "text");
					}
				} else if (event == XmlPullParser.TEXT) {
					final String text = parser.getText().trim();
					final String tag = path.isEmpty() ? "" : path.get(path.size() - 1);
					final String parent = path.size() < 2 ? "" : path.get(path.size() - 2);
					if (text.length() == 0) {
						continue;
					}
					if (episode != null) {
						if ("title".equals(tag)) {
							episode.title = text;
						} else if ("description".equals(tag) || ("itunes:summary".equals(tag) && episode.description == null)) {
							episode.description = text;
						} else if ("author".equals(tag) || "itunes:author".equals(tag)) {
							episode.artist = text;
						} else if ("pubDate".equals(tag)) {
							final Matcher year = Pattern.compile("\\b(\\d{4})\\b").matcher(text);
							episode.year = year.find() ? year.group(1) : null;
						}
					} else if ("channel".equals(parent)) {
						if ("title".equals(tag)) {
							channelTitle = text;
						} else if ("itunes:author".equals(tag) || "managingEditor".equals(tag)) {
							channelAuthor = text;
						} else if ("description".equals(tag) && description == null) {
							description = text;
						} else if ("link".equals(tag) && website == null) {
							website = text;
						} else if ("category".equals(tag) && category == null) {
							category = text;
						}
					} else if ("url".equals(tag) && "image".equals(parent) && imageUrl == null) {
						imageUrl = text;
					}
				} else if (event == XmlPullParser.END_TAG) {
					if ("item".equals(parser.getName()) && episode != null) {
						if (episode.uri != null && episode.uri.length() > 0) {
							episodes.add(episode);
						}
						episode = null;
					}
					path.remove(path.size() - 1);
				}
			}
			if (author == null) {
				author = channelAuthor;
			}
			if (title == null) {
				title = channelTitle;
			}
			for (AudioItem item : episodes) {
				if (item.artist == null) {
					item.artist = channelAuthor;
				}
				item.album = channelTitle;
				items.add(item);
			}
		}

		/** Not started yet. */
		public boolean isPending() {
			return state == BuildState.PENDING;
		}

		public boolean isRunning() {
			return state == BuildState.RUNNING;
		}

		/** Stops a running expansion; build() then gives null. */
		public void cancel() {
			cancelled = true;
			final HttpURLConnection running = connection;
			if (running != null) {
				running.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** The playlist, its cursor on the first track (in shuffled order under SHUFFLE); null if an expansion failed or was cancelled. */
		public Playlist build() {
			if (failed || cancelled) {
				return null;
			}
			final Playlist playlist = new Playlist();
			playlist.id = name;
			playlist.title = title;
			playlist.ownerClassName = ownerClassName;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.author = author;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.website = website;
			playlist.category = category;
			playlist.type = type;
			playlist.options = options;
			playlist.centeredIndex = centeredIndex;
			playlist.version = version;
			playlist.typicalNumBeforeExpanding = tempTypicalNumBeforeExpanding;
			playlist.typicalNumAfterExpanding = tempTypicalNumAfterExpanding;
			playlist.typicalIntervalBeforeExpanding = tempTypicalIntervalBeforeExpanding;
			playlist.typicalIntervalAfterExpanding = tempTypicalIntervalAfterExpanding;
			playlist.items.addAll(items);
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				playlist.setCurrentIndex(playlist.order.length > 0 ? playlist.order[0] : -1);
			} else {
				playlist.setCurrentIndex(0);
			}
			return playlist;
		}
	}

	/**
	 * Writes a playlist to, and reads one from, a file in the app's private files: a JSON text that also holds the
	 * time it was saved (timestamp). state can be set to CANCELLED from another thread to drop a load's result.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;

		/** When the playlist was last saved (ms since the epoch). */
		public long timestamp;

		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		public void load(final Context context, final String file) throws FileNotFoundException, IOException {
			if (state == LoaderState.CANCELLED) {
				return;
			}
			state = LoaderState.RUNNING;
			try {
				final ByteArrayOutputStream text = new ByteArrayOutputStream();
				try (InputStream in = context.openFileInput(file)) {
					final byte[] buffer = new byte[8192];
					for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
						text.write(buffer, 0, count);
					}
				}
				final JSONObject json = new JSONObject(text.toString("UTF-8"));
				final Playlist loaded = fromJson(json);
				final long savedAt = json.getLong("timestamp");
				if (state != LoaderState.CANCELLED) {
					playlist = loaded;
					timestamp = savedAt;
					state = LoaderState.FINISHED;
				}
			} catch (JSONException | IllegalArgumentException e) {
				fail();
				throw new IOException("Unreadable playlist file " + file, e);
			} catch (IOException e) {
				fail();
				throw e;
			}
		}

		public void save(final Context context, final String file) throws IOException {
			state = LoaderState.RUNNING;
			try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
				timestamp = System.currentTimeMillis();
				final JSONObject json = playlist.toJson();
				json.put("timestamp", timestamp);
				out.write(json.toString().getBytes("UTF-8"));
				state = LoaderState.FINISHED;
			} catch (JSONException | RuntimeException e) {
				fail();
				throw new IOException("Playlist not written to " + file, e);
			} catch (IOException e) {
				fail();
				throw e;
			}
		}

		private void fail() {
			if (state != LoaderState.CANCELLED) {
				state = LoaderState.FAILED;
			}
		}

		/** The playlist the last load read (null if none). */
		public Playlist readPlaylist(final Context context) {
			return playlist;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/** Created, not started yet. */
		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}
}
