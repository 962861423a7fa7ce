/*
 * STAND-IN: the remote audio host and the Shoutcast-style stream server that the track data names
 * (http://localhost:8765), which cannot be had here. A small HTTP server on this machine:
 *   /files/<name>  a file from its folder (downloadable tracks and playlist files), with Range support
 *   /live          an endless stream of one file, played in a loop at its bitrate
 *   /7.html        the stream's status line, from this server's own state: current listeners (open
 *                  /live connections), status, peak, max listeners, unique listeners, bitrate, title
 * Settings (system properties): audioserver.port (8765), audioserver.folder
 * (stubs/audioserver/files), audioserver.stream (the first .mp3 there), audioserver.maxListeners
 * (32), audioserver.bitrate (128, kbit/s).
 * Start: java -cp target/classes com.TalleTra.Song.AudioServer
 */
package com.TalleTra.Song;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AudioServer implements AutoCloseable {
	private final HttpServer server;
	private final File folder;
	private final File stream;
	private final int maxListeners;
	private final int bitrate;
	private final String title;
	private int listeners, peakListeners;
	private final Set<InetAddress> uniqueListeners = new HashSet<>();

	public AudioServer(int port, File folder, File stream, int maxListeners, int bitrate) throws IOException {
		this.folder = folder;
		this.stream = stream;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.title = titleOf(stream);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "AudioServer");
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/files/", this::serveFile);
		server.createContext("/live", this::serveStream);
		server.createContext("/7.html", this::serveStatus);
		server.start();
	}

	/** A server with the settings from the system properties. */
	public static AudioServer fromSettings() throws IOException {
		File folder = new File(System.getProperty("audioserver.folder", "stubs/audioserver/files"));
		String stream = System.getProperty("audioserver.stream");
		File streamFile = stream != null ? new File(stream) : firstMp3(folder);
		return new AudioServer(Integer.getInteger("audioserver.port", 8765), folder, streamFile,
				Integer.getInteger("audioserver.maxListeners", 32), Integer.getInteger("audioserver.bitrate", 128));
	}

	public static void main(String[] args) throws Exception {
		AudioServer server = fromSettings();
		System.out.println("Audio server on http://localhost:" + server.getPort() + "/ serving " + server.folder);
		Thread.currentThread().join();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private static File firstMp3(File folder) {
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".mp3"));
		if (files == null || files.length == 0) return null;
		Arrays.sort(files);
		return files[0];
	}

	private static String titleOf(File file) throws IOException {
		if (file == null) return "";
		try (InputStream in = new FileInputStream(file)) {
			TrackInfo info = TrackInfo.parse(TrackInfo.readId3v2(in), null);
			if (info != null && info.getTitle() != null) return info.getTitle();
		}
		return file.getName().replaceFirst("\\.[^.]*$", "");
	}

	private static String contentType(String name) {
		String lower = name.toLowerCase();
		if (lower.endsWith(".mp3")) return "audio/mpeg";
		if (lower.endsWith(".m3u")) return "audio/x-mpegurl";
		if (lower.endsWith(".pls")) return "audio/x-scpls";
		return "application/octet-stream";
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/files/".length());
		File file = new File(folder, name);
		if (name.contains("..") || name.contains("/") || !file.isFile()) {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		long length = file.length(), start = 0, end = length - 1;
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher m = range != null ? Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range) : null;
		int status = 200;
		if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
			if (m.group(1).isEmpty()) {
				start = Math.max(0, length - Long.parseLong(m.group(2)));
			} else {
				start = Long.parseLong(m.group(1));
				if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
			}
			status = 206;
			exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		byte[] body = new byte[(int) Math.max(0, end - start + 1)];
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(start);
			in.readFully(body);
		}
		exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
		send(exchange, status, contentType(name), body);
	}

	/** Streams the file in a loop, at its bitrate, until the listener goes away. */
	private void serveStream(HttpExchange exchange) throws IOException {
		if (stream == null) {
			send(exchange, 404, "text/plain", "No stream".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// Connections past maxListeners are still accepted here, whereas a Shoutcast server turns
		// new listeners away once it is full; in this stub the limit only shows up in the status
		// line.
		synchronized (this) {
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress());
		}
		byte[] data = Files.readAllBytes(stream.toPath());
		int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
		// A request header asking for Icy-MetaData is ignored here, so no icy-metaint header or
		// in-stream title blocks are ever sent, unlike Shoutcast, which interleaves them when a
		// listener asks.
		exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
		// icy-name carries the track title here, where Shoutcast sends the station's name.
		exchange.getResponseHeaders().add("icy-name", title);
		try (OutputStream out = exchange.getResponseBody()) {
			exchange.sendResponseHeaders(200, 0);
			for (int at = 0; ; ) {
				int n = Math.min(chunk, data.length - at);
				out.write(data, at, n);
				out.flush();
				at = (at + n) % data.length;
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away
		} finally {
			synchronized (this) {
				listeners--;
			}
			exchange.close();
		}
	}

	private void serveStatus(HttpExchange exchange) throws IOException {
		String line;
		synchronized (this) {
			line = listeners + "," + (stream != null ? 1 : 0) + "," + peakListeners + "," + maxListeners + ","
					+ uniqueListeners.size() + "," + bitrate + "," + title;
		}
		send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
