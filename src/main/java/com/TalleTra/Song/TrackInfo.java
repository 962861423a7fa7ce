/*
 * Holds a track's four tag strings, any of which may be null. A caller reads the leading ID3v2 tag
 * with readId3v2 and the file's last 128 bytes itself, and hands both to parse. parse uses the
 * ID3v2 frames when they give at least one field and falls back to the ID3v1 layout otherwise.
 */
package com.TalleTra.Song;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The tags of a track: title, artist, album and year, read from an ID3v2 tag at the start of the
 * file or, failing that, an ID3v1 tag in its last 128 bytes.
 */
public class TrackInfo {
	static final int ID3V1_SIZE = 128;
	private final String title, artist, album, year;

	public TrackInfo(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}

	/** The size of the whole ID3v2 tag that a file starts with (its 10-byte header first), or 0. */
	static int id3v2Size(byte[] header) {
		if (header.length < 10 || header[0] != 'I' || header[1] != 'D' || header[2] != '3') return 0;
		// The size in the header excludes the 10-byte header: size bytes 00 00 02 01 give 2 << 7 |
		// 1 = 257, so the tag is 267 bytes.
		return 10 + syncsafe(header, 6);
	}

	private static int syncsafe(byte[] b, int at) {
		// Each byte carries 7 bits, its top bit dropped, so four bytes give a 28-bit size.
		return ((b[at] & 0x7f) << 21) | ((b[at + 1] & 0x7f) << 14) | ((b[at + 2] & 0x7f) << 7) | (b[at + 3] & 0x7f);
	}

	/** The whole ID3v2 tag, header included, read from the start of a stream, or null when there is none. */
	static byte[] readId3v2(InputStream in) throws IOException {
		byte[] header = readFully(in, 10);
		int size = id3v2Size(header);
		// A stream shorter than 10 bytes or not starting with "ID3" has no tag.
		if (size == 0) return null;
		byte[] tag = new byte[size];
		System.arraycopy(header, 0, tag, 0, 10);
		System.arraycopy(readFully(in, size - 10), 0, tag, 10, size - 10);
		return tag;
	}

	static byte[] readFully(InputStream in, int length) throws IOException {
		byte[] bytes = new byte[length];
		int read = 0, n;
		while (read < length && (n = in.read(bytes, read, length - read)) != -1) read += n;
		if (read < length) {
			byte[] shorter = new byte[read];
			System.arraycopy(bytes, 0, shorter, 0, read);
			return shorter;
		}
		return bytes;
	}

	/**
	 * The tags from an ID3v2 tag (may be null) or else from a file's last 128 bytes (may be null);
	 * null when neither holds a tag.
	 */
	static TrackInfo parse(byte[] id3v2, byte[] tail) {
		TrackInfo info = id3v2 != null ? parseId3v2(id3v2) : null;
		// ID3v1 is used only when ID3v2 gave nothing, and the tail must be exactly 128 bytes
		// starting with "TAG".
		if (info == null && tail != null && tail.length == ID3V1_SIZE && tail[0] == 'T' && tail[1] == 'A' && tail[2] == 'G') {
			// Title, artist and album are 30 bytes each from offsets 3, 33 and 63; the year is 4
			// bytes from offset 93.
			info = new TrackInfo(latin1(tail, 3, 30), latin1(tail, 33, 30), latin1(tail, 63, 30), latin1(tail, 93, 4));
		}
		return info;
	}

	private static String latin1(byte[] b, int at, int length) {
		int end = at;
		while (end < at + length && b[end] != 0) end++;
		return new String(b, at, end - at, StandardCharsets.ISO_8859_1).trim();
	}

	private static TrackInfo parseId3v2(byte[] tag) {
		// The header's fourth byte is the major version; version 2 uses 3-character frame ids and
		// 6-byte frame headers, later versions 4 and 10.
		int version = tag[3];
		boolean v22 = version == 2;
		int idLength = v22 ? 3 : 4, headerLength = v22 ? 6 : 10;
		String title = null, artist = null, album = null, year = null;
		int at = 10;
		// A zero byte where a frame id would start marks padding, so the frame walk stops there.
		while (at + headerLength <= tag.length && tag[at] != 0) {
			String id = new String(tag, at, idLength, StandardCharsets.ISO_8859_1);
			// Version 2.2 sizes are 3 bytes, 2.4 sizes are syncsafe, and any other version reads 4
			// plain big-endian bytes.
			int size = v22 ? ((tag[at + 3] & 0xff) << 16) | ((tag[at + 4] & 0xff) << 8) | (tag[at + 5] & 0xff)
					: version == 4 ? syncsafe(tag, at + 4)
					: ((tag[at + 4] & 0xff) << 24) | ((tag[at + 5] & 0xff) << 16) | ((tag[at + 6] & 0xff) << 8) | (tag[at + 7] & 0xff);
			int data = at + headerLength;
			// An empty frame or one that runs past the tag ends the walk; the fields found so far
			// are kept.
			if (size <= 0 || data + size > tag.length) break;
			String text = id.startsWith("T") ? text(tag, data, size) : null;
			switch (id) {
				// A later frame with the same meaning overwrites an earlier one, and TDRC fills
				// the year as TYER does.
				case "TIT2": case "TT2": title = text; break;
				case "TPE1": case "TP1": artist = text; break;
				case "TALB": case "TAL": album = text; break;
				case "TYER": case "TYE": case "TDRC": year = text; break;
				default: break;
			}
			at = data + size;
		}
		// No field found gives null, so parse can fall back to ID3v1.
		if (title == null && artist == null && album == null && year == null) return null;
		return new TrackInfo(title, artist, album, year);
	}

	/** A text frame: an encoding byte, then the text in that encoding. */
	private static String text(byte[] b, int at, int size) {
		Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
		int encoding = b[at];
		// Encoding byte 0 is Latin-1, 1 UTF-16 with a byte-order mark, 2 UTF-16 big-endian, 3
		// UTF-8; any other value is read as Latin-1.
		Charset charset = encoding >= 0 && encoding < charsets.length ? charsets[encoding] : StandardCharsets.ISO_8859_1;
		String text = new String(b, at + 1, size - 1, charset);
		int nul = text.indexOf('\0');
		// Text after the first NUL is dropped, so a frame holding "A\0B" yields "A".
		return (nul >= 0 ? text.substring(0, nul) : text).trim();
	}
}
