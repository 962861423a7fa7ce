/*
 * Models a playlist as a list of AudioItems with a current index, a separate play order that
 * shuffling permutes, and repeat and shuffle modes that advance and previous consult. Playlists
 * come from three places: Builder turns resource arrays straight into items, PlaylistExpander
 * replaces M3U and PLS entries with the tracks they list, and PlaylistLoader round-trips a whole
 * playlist through a JSON file. Two static fields tie them together: the application context the
 * expander needs for assets, and a map from playlist id to controller class that Builder fills and
 * the constructor reads.
 */
package com.TalleTra.Song;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a cursor (the current index), a shuffled play order and the
 * repeat rule that decides where the cursor goes at the end of a track.
 */
public class Playlist {
	public enum LoadMode { AUTOMATIC }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the cursor moves on: a user's request, or the end of the current track. */
	public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

	/** Set by the first Builder or loader, so that an expander can read the app's assets. */
	private static Context appContext;
	/** The screen each built playlist belongs to, by id, so that its expansion keeps it. */
	private static final java.util.Map<String, String> controllerClasses = new java.util.concurrent.ConcurrentHashMap<>();

	public String id;
	public String title;
	public String audioFolder;
	public String controllerClass;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public String[] files, titles, descriptions, trackTypes;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	private final List<AudioItem> items = new ArrayList<>();
	/** Indexes of items in play order: the identity, or a permutation once shuffled. */
	private final List<Integer> order = new ArrayList<>();
	/**
	 * -1 means no current track; setCurrentIndex, advance and previous keep it either -1 or a
	 * valid index.
	 */
	private int currentIndex = -1;

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
		// An id such as "Audio526649/playlist_1" names the asset folder of its tracks.
		this.audioFolder = id != null && id.contains("/") ? id.substring(0, id.indexOf('/')) : "";
		// An expander building under an id that a Builder has already built picks up that
		// Builder's controller class here.
		this.controllerClass = id != null ? controllerClasses.get(id) : null;
	}

	void add(AudioItem item) {
		// The new item's index goes into order before the item is added, so until a shuffle order
		// is the identity, e.g. [0, 1, 2].
		order.add(items.size());
		items.add(item);
	}

	/** True when the arrays hold a playlist file, which must be expanded into its tracks. */
	public static boolean isExpandable(Context context, int typesArray, int filesArray) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArray);
		String[] files = resources.getStringArray(filesArray);
		for (int i = 0; i < files.length; i++) {
			// The types array may be shorter than files; a missing type counts as null and the
			// file name alone decides.
			if (isPlaylistFile(i < types.length ? types[i] : null, files[i])) return true;
		}
		return false;
	}

	static boolean isPlaylistFile(String type, String file) {
		return AudioItem.Type.fromName(type) == AudioItem.Type.PLAYLIST
				|| (file != null && file.toLowerCase().matches(".*\\.(m3u|pls)(\\?.*)?"));
	}

	/** A barrier before a playlist that the service thread changes is compared. */
	public static synchronized void sync() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// Any out-of-range index, including one set before items are added, clears the cursor to
		// -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrent(int index) {
		return index != -1 && index == currentIndex;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) return i;
		}
		return -1;
	}

	/** Re-shuffles the play order; the list itself keeps its order. */
	public void shuffle() {
		Collections.shuffle(order);
	}

	private List<Integer> playOrder() {
		// In SHUFFLE the stored permutation is used; otherwise a fresh identity list is built, so
		// switching back to SEQUENTIAL plays in list order without undoing the shuffle.
		if (shuffleMode == ShuffleMode.SHUFFLE) return order;
		List<Integer> sequential = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) sequential.add(i);
		return sequential;
	}

	/**
	 * Moves the cursor to the next track in play order. A finished track is repeated under
	 * ONE_TRACK; past the last track the cursor wraps round under ALL_TRACKS or on a user's
	 * request, and otherwise goes to -1 (nothing more to play).
	 */
	public void advance(AdvanceReason reason) {
		if (items.isEmpty()) return;
		// Under ONE_TRACK a finished track keeps the cursor where it is, so the same track plays
		// again; with no current track it falls through and picks the first.
		if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) return;
		List<Integer> playOrder = playOrder();
		// indexOf gives -1 for a cursor of -1, so position 0 starts from the first track in play
		// order; with order [2, 0, 1] and cursor 0, position is 2 and the cursor moves to 1.
		int position = playOrder.indexOf(currentIndex) + 1;
		if (position >= playOrder.size()) {
			// From cursor 1 in that order position is 3, so the cursor wraps to 2 on a manual skip
			// or under ALL_TRACKS, and otherwise becomes -1.
			currentIndex = reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS ? playOrder.get(0) : -1;
		} else {
			currentIndex = playOrder.get(position);
		}
	}

	/** Moves the cursor back one track in play order, from the first to the last. */
	public void previous() {
		if (items.isEmpty()) return;
		List<Integer> playOrder = playOrder();
		int position = playOrder.indexOf(currentIndex) - 1;
		// From the first track, or from -1 where position is -2, it goes to the last track in play
		// order.
		currentIndex = playOrder.get(position < 0 ? playOrder.size() - 1 : position);
	}

	/** The same playlist: the same id. */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The same tracks in the same order. */
	public boolean matches(Playlist other) {
		// Unlike isSameAs, this ignores ids and compares items pairwise in list order, not play
		// order.
		if (other == null || other.size() != size()) return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(other.items.get(i))) return false;
		}
		return true;
	}

	/** The very same object. */
	public boolean isEqualTo(Object other) {
		return other == this;
	}

	/** Builds a playlist straight from the four track arrays, or an empty seed without them. */
	public static class Builder {
		public String name;
		public String controllerClass;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private String[] files, titles, descriptions, trackTypes;

		public Builder(Context context) {
			// Sets the shared context that PlaylistExpander needs to open asset playlist files.
			appContext = context.getApplicationContext();
		}

		/**
		 * The four arrays may differ in length; build reads missing entries as null through at.
		 */
		public Builder setResources(Context context, int filesArray, int titlesArray, int descriptionsArray, int typesArray) {
			Resources resources = context.getResources();
			files = resources.getStringArray(filesArray);
			titles = resources.getStringArray(titlesArray);
			descriptions = resources.getStringArray(descriptionsArray);
			trackTypes = resources.getStringArray(typesArray);
			return this;
		}

		public Playlist build() {
			// The name serves as both id and title, and so it also decides audioFolder.
			Playlist playlist = new Playlist(name, name);
			playlist.controllerClass = controllerClass;
			// Recorded by name so that later playlists built under this id, such as an expansion,
			// get the same controller class.
			if (name != null && controllerClass != null) controllerClasses.put(name, controllerClass);
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.setArrays(files, titles, descriptions, trackTypes);
			// Each array entry becomes one item as it stands, even an M3U or PLS entry;
			// isExpandable tells whether PlaylistExpander is needed instead.
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					playlist.add(new AudioItem(AudioItem.Type.fromName(at(trackTypes, i)), files[i], at(titles, i), at(descriptions, i)));
				}
			}
			if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
			return playlist;
		}
	}

	/** An asset's path: under the playlist's folder, or at the root when there is none. */
	static String assetPath(String folder, String name) {
		return folder == null || folder.isEmpty() ? name : folder + "/" + name;
	}

	static String at(String[] array, int index) {
		// A null array or an index past its end gives null, so shorter titles or descriptions
		// arrays leave those fields null.
		return array != null && index < array.length ? array[index] : null;
	}

	void setArrays(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.trackTypes = trackTypes;
	}

	/**
	 * Turns the track arrays into the playable list: each playlist file (M3U or PLS, an asset
	 * under the playlist's folder or a URL) is replaced by the tracks it lists. Runs on a worker
	 * thread and can be cancelled from another.
	 */
	public static class PlaylistExpander {
		private final String id;
		private final String title;
		public String[] files, titles, descriptions, trackTypes;
		/**
		 * Volatile because cancel and the status checks run on threads other than the one running
		 * build.
		 */
		private volatile boolean started, finished, cancelled;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander setArrays(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		/** The expanded playlist, or null when it failed or was cancelled. */
		public Playlist build() {
			started = true;
			try {
				Playlist playlist = new Playlist(id, title);
				playlist.setArrays(files, titles, descriptions, trackTypes);
				// Cancellation is checked before each array entry and, inside readPlaylistFile,
				// before each line.
				for (int i = 0; files != null && i < files.length && !cancelled; i++) {
					String type = at(trackTypes, i);
					if (isPlaylistFile(type, files[i])) {
						// An expanded entry's own title and description are dropped; its tracks
						// take their titles from the file.
						for (AudioItem item : readPlaylistFile(playlist.audioFolder, files[i])) playlist.add(item);
					} else {
						playlist.add(new AudioItem(AudioItem.Type.fromName(type), files[i], at(titles, i), at(descriptions, i)));
					}
				}
				// A cancelled build returns null even when every entry was read.
				return cancelled ? null : playlist;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				// Set however build ends, so isRunning turns false after an exception too.
				finished = true;
			}
		}

		private List<AudioItem> readPlaylistFile(String folder, String file) throws IOException {
			// Asset playlists need appContext, so a Builder or PlaylistLoader.load must have run
			// first; the asset is opened under the playlist's folder.
			InputStream in = AudioItem.isUrl(file) ? new URL(file).openStream() : appContext.getAssets().open(assetPath(folder, file));
			List<AudioItem> tracks = new ArrayList<>();
			// A title read ahead of the track line it belongs to, as M3U's #EXTINF gives it, waits
			// here for the next track.
			String pendingTitle = null;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null && !cancelled) {
					line = line.trim();
					if (line.startsWith("#EXTINF:") && line.contains(",")) {
						// "#EXTINF:-1,Radio One" gives "Radio One" for the next track; an #EXTINF
						// line with no comma falls through to the comment rule and is skipped.
						pendingTitle = line.substring(line.indexOf(',') + 1).trim();
					} else if (line.matches("(?i)title\\d+=.*")) {
						pendingTitle = line.substring(line.indexOf('=') + 1).trim();
						// PLS usually puts TitleN after FileN: "File1=a.mp3" then "Title1=First"
						// names the track just added, while a title that finds no untitled last
						// track waits for the next FileN.
						if (!tracks.isEmpty() && tracks.get(tracks.size() - 1).title == null) {
							tracks.get(tracks.size() - 1).title = pendingTitle;
							pendingTitle = null;
						}
					} else if (line.matches("(?i)file\\d+=.*")) {
						tracks.add(track(line.substring(line.indexOf('=') + 1).trim(), pendingTitle));
						pendingTitle = null;
					} else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
						tracks.add(track(line, pendingTitle));
						pendingTitle = null;
					}
				}
			}
			return tracks;
		}

		private static AudioItem track(String location, String title) {
			// Anything isUrl rejects is treated as an asset name; description is always null.
			return new AudioItem(AudioItem.isUrl(location) ? AudioItem.Type.URL : AudioItem.Type.ASSET, location, title, null);
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			// Pending until build starts and running until it finishes; afterwards both are false.
			return !started;
		}

		public boolean isRunning() {
			return started && !finished;
		}
	}

	/**
	 * Saves a whole playlist as JSON in the app's private files, with the time it was saved, and
	 * loads it back. Setting {@link #state} to CANCELLED from another thread stops either.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so that a CANCELLED set on another thread is seen by the running load or save.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		/** When the file was saved, in epoch milliseconds. */
		public long timestamp;
		private final Playlist playlist;
		private Playlist loaded;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when there is no file; a file it cannot parse leaves it FAILED. */
		public void load(Context context, String filename) throws IOException {
			appContext = context.getApplicationContext();
			state = LoaderState.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// An IOException here, FileNotFoundException included, propagates with state left at
			// LOADING.
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					// Cancelling stops the read between chunks of up to 8 KiB and returns with
					// loaded unchanged.
					if (state == LoaderState.CANCELLED) return;
					bytes.write(buffer, 0, n);
				}
			}
			try {
				JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				// A missing key throws JSONException and an unknown enum name in valueOf throws
				// IllegalArgumentException; both end in FAILED.
				timestamp = json.getLong("timestamp");
				loaded = fromJson(json);
				finish(LoaderState.DONE);
			} catch (JSONException | IllegalArgumentException e) {
				e.printStackTrace();
				finish(LoaderState.FAILED);
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = LoaderState.SAVING;
			String text;
			try {
				text = toJson(playlist, System.currentTimeMillis()).toString();
			} catch (JSONException e) {
				throw new IOException(e);
			}
			// A cancel during serialization stops before the file is opened, so the old file stays
			// intact; once writing starts, cancellation is not checked.
			if (state == LoaderState.CANCELLED) return;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(text.getBytes(StandardCharsets.UTF_8));
			}
			finish(LoaderState.DONE);
		}

		private void finish(LoaderState end) {
			// CANCELLED is never overwritten, so a cancel that arrives during parsing or writing
			// still shows.
			if (state != LoaderState.CANCELLED) state = end;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		/** The playlist of the file that {@link #load} read. */
		public Playlist buildPlaylist(Context context) {
			// Null until a load has parsed a file; a failed load leaves any earlier result in
			// place.
			return loaded;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			// Keys missing from the file read as null, matching toJson, where a null value leaves
			// the key out.
			Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null));
			// A saved folder wins; without one, the folder derived from the id stays.
			loaded.audioFolder = json.optString("audioFolder", loaded.audioFolder);
			// The saved controller class replaces the one the constructor looked up, even when it
			// is null.
			loaded.controllerClass = json.optString("controllerClass", null);
			loaded.loadMode = LoadMode.valueOf(json.getString("loadMode"));
			loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			loaded.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
			loaded.setArrays(strings(json.optJSONArray("files")), strings(json.optJSONArray("titles")),
					strings(json.optJSONArray("descriptions")), strings(json.optJSONArray("trackTypes")));
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject o = items.getJSONObject(i);
				AudioItem item = new AudioItem(AudioItem.Type.valueOf(o.getString("type")), o.getString("uri"),
						o.optString("title", null), o.optString("description", null));
				item.artist = o.optString("artist", null);
				item.album = o.optString("album", null);
				item.year = o.optString("year", null);
				loaded.add(item);
			}
			// Set after the items are added, since setCurrentIndex validates against the list and
			// would otherwise give -1.
			loaded.setCurrentIndex(json.getInt("currentIndex"));
			// The play order is not saved, so a shuffled playlist gets a new permutation on every
			// load.
			if (loaded.shuffleMode == ShuffleMode.SHUFFLE) loaded.shuffle();
			return loaded;
		}

		private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
			JSONObject json = new JSONObject()
					.put("timestamp", timestamp)
					.put("id", playlist.id)
					.put("title", playlist.title)
					.put("audioFolder", playlist.audioFolder)
					.put("controllerClass", playlist.controllerClass)
					.put("loadMode", playlist.loadMode.name())
					.put("shuffleMode", playlist.shuffleMode.name())
					.put("repeatMode", playlist.repeatMode.name())
					.put("playerState", playlist.playerState.name())
					.put("currentIndex", playlist.currentIndex)
					.put("files", array(playlist.files))
					.put("titles", array(playlist.titles))
					.put("descriptions", array(playlist.descriptions))
					.put("trackTypes", array(playlist.trackTypes));
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				items.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("artist", item.artist).put("album", item.album)
						.put("year", item.year));
			}
			return json.put("items", items);
		}

		private static JSONArray array(String[] values) {
			// A null array stays null, so put drops the key and strings later returns null again.
			return values == null ? null : new JSONArray(java.util.Arrays.asList(values));
		}

		private static String[] strings(JSONArray array) throws JSONException {
			if (array == null) return null;
			String[] values = new String[array.length()];
			for (int i = 0; i < values.length; i++) values[i] = array.getString(i);
			return values;
		}
	}
}
