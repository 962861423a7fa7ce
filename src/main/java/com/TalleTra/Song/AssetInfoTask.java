/*
 * Reads an asset's tags off the main thread. doInBackground reads the ID3v2 block at the asset's
 * start and the fixed-size trailer at its end, then passes both to TrackInfo.parse. onPostExecute
 * hands the result to the callback, which gets null after an I/O error.
 */
package com.TalleTra.Song;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/** Reads the tags of an uncompressed asset, opened as an AssetFileDescriptor, in the background. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	public AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
		// Only the first asset is read, and it is closed together with the channel.
		try (AssetFileDescriptor asset = assets[0];
				FileChannel channel = new FileInputStream(asset.getFileDescriptor()).getChannel()) {
			long start = asset.getStartOffset(), length = asset.getLength();
			byte[] id3v2 = null;
			int size = TrackInfo.id3v2Size(read(channel, start, 10));
			// A size larger than the asset is ignored, so parse receives null for the ID3v2 part.
			if (size > 0 && size <= length) id3v2 = read(channel, start, size);
			byte[] tail = length >= TrackInfo.ID3V1_SIZE ? read(channel, start + length - TrackInfo.ID3V1_SIZE, TrackInfo.ID3V1_SIZE) : null;
			return TrackInfo.parse(id3v2, tail);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static byte[] read(FileChannel channel, long position, int length) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(length);
		// Reads at absolute offsets, so the channel's own position is never moved. A read
		// returning 0 or -1 at end of file ends the loop and leaves the rest of the buffer
		// zero-filled.
		while (buffer.hasRemaining() && channel.read(buffer, position + buffer.position()) > 0) {
		}
		return buffer.array();
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onComplete(info);
	}
}
