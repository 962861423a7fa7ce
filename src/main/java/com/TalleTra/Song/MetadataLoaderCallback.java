/*
 * Callback pair for MetadataLoader, called on the main thread; onError defaults to doing nothing,
 * so an implementation may handle only onComplete.
 */
package com.TalleTra.Song;

/**
 * Receives a live stream's info: null when the fetch failed, after {@link #onError} has named the
 * stream and the reason.
 */
public interface MetadataLoaderCallback {
	void onComplete(LiveInfo liveInfo);

	/**
	 * @param code {@link MetadataLoader#ERROR_CONNECTION} (-1), {@link MetadataLoader#ERROR_HTTP}
	 *             (-2) or {@link MetadataLoader#ERROR_FORMAT} (-3)
	 */
	default void onError(String url, int code) {
	}
}
