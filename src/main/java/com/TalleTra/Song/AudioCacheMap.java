/*
 * Holds one cache file's entries in insertion order and moves them to and from a versioned binary
 * stream. Getters answer without creating entries, while every setter adds the entry on first use
 * through entry(), so any setter makes contains true. All access to items happens under the map's
 * monitor. setStatus calls its listener outside that lock, and merge never holds both maps' locks
 * at once. The stream holds a version int and a count, then for each entry three strings, a
 * boolean, a state name and an int, and read must follow write field for field.
 */
package com.TalleTra.Song;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file (such as audio_cache.dat) by key, the track's URL: each with its
 * cached file, downloaded flag, state and stored position. Used from the service's main thread
 * and from the screens' background tasks, so every access is synchronized.
 */
public class AudioCacheMap {
	/** Told of each file the map deletes itself. */
	public interface DeleteCallback {
		void onFileDeleted(String key, String filePath, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	private static final int FORMAT_VERSION = 1;
	/** The folder the downloads go to, under the app's files. */
	private static File folder;

	public DeleteCallback deleteCallback;
	public AudioCacheController.StatusListener statusCallback;
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	static void init(Context context) {
		folder = new File(context.getApplicationContext().getFilesDir(), "audio_cache");
	}

	/**
	 * Callers must hold this map's lock; read uses it on a new map that no other thread can yet
	 * see.
	 */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		return item != null && item.pinned;
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		entry(key).pinned = downloaded;
	}

	/** Sets the state, adding the entry when it is new, and tells the status callback. */
	public void setStatus(String key, CacheItem.CacheState state) {
		AudioCacheController.StatusListener listener;
		synchronized (this) {
			entry(key).state = state;
			listener = statusCallback;
		}
		// The listener is called after the lock is released, so it may call back into this map
		// without holding the monitor.
		if (listener != null) listener.onStatusChanged(key, state);
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/** The cached file's absolute path; "" for an unknown key. */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.filePath : "";
	}

	public synchronized void setPath(String key, String fullPath) {
		entry(key).filePath = fullPath;
	}

	public synchronized void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	public String getFolder() {
		return folder.getAbsolutePath();
	}

	/** The file in the cache folder for a key: a hash of the whole key, then its last path segment. */
	public String buildPath(String key) {
		String name = key.replaceFirst("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(folder, Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
	}

	/** A copy of the entry; an empty item for an unknown key. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// An unknown key yields CacheItem.empty() rather than null, and no entry is added.
		return item != null ? item.copy() : CacheItem.empty();
	}

	/** Copies the other map's entries into this one; an entry this map has already is kept. */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> copies = new LinkedHashMap<>();
		// Snapshots the other map under its own lock, then inserts under this one. Two maps
		// merging into each other at once therefore cannot deadlock.
		synchronized (other) {
			for (Map.Entry<String, CacheItem> e : other.items.entrySet()) copies.put(e.getKey(), e.getValue().copy());
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> e : copies.entrySet()) {
				// Example: if this map has A and the other has A and B, only B is added, and this
				// map's A keeps its state and path.
				if (!items.containsKey(e.getKey())) items.put(e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * Flushes but does not close the stream; AudioCacheSaver.save closes it with
	 * try-with-resources.
	 */
	synchronized void write(OutputStream stream) throws IOException {
		DataOutputStream out = new DataOutputStream(stream);
		out.writeInt(FORMAT_VERSION);
		out.writeInt(items.size());
		for (CacheItem item : items.values()) {
			out.writeUTF(item.filename);
			out.writeUTF(item.filePath);
			out.writeBoolean(item.pinned);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
		}
		out.flush();
	}

	static AudioCacheMap read(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		// Any other version is rejected before an entry is read.
		if (in.readInt() != FORMAT_VERSION) throw new IOException("Unknown cache file format");
		AudioCacheMap map = new AudioCacheMap(null);
		// The returned map has no delete or status callback until a caller sets one.
		int count = in.readInt();
		try {
			for (int i = 0; i < count; i++) {
				// A duplicate key reuses the same entry, so the later record's fields overwrite
				// the earlier one.
				CacheItem item = map.entry(in.readUTF());
				item.filePath = in.readUTF();
				item.pinned = in.readBoolean();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.progress = in.readInt();
			}
		} catch (IllegalArgumentException e) {
			// valueOf throws IllegalArgumentException for an unknown state name. It is wrapped so
			// that callers see a single IOException type.
			throw new IOException("Bad cache file", e);
		}
		return map;
	}
}
