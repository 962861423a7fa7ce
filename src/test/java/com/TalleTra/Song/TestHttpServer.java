package com.TalleTra.Song;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** A loopback HTTP server for tests: each path answers with the handler given for it. */
class TestHttpServer implements AutoCloseable {
	final HttpServer server;

	TestHttpServer() throws IOException {
		// Port 0 lets the system choose a free port, which url() reads back.
		this(0);
	}

	TestHttpServer(int port) throws IOException {
		// A backlog of 0 leaves the queue length to the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	TestHttpServer serve(String path, String contentType, byte[] body) {
		server.createContext(path, exchange -> send(exchange, 200, contentType, body));
		return this;
	}

	/** Serves 1000 bytes of audio at the path once the latch is released: a download that takes until then. */
	TestHttpServer serveAfter(String path, java.util.concurrent.CountDownLatch latch) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// The length of 1000 is declared before any body bytes, so the client sees the
			// response start and then waits for the body.
			exchange.sendResponseHeaders(200, 1000);
			try (OutputStream out = exchange.getResponseBody()) {
				// Blocks this handler's thread until the latch is released. Interruption is
				// rethrown as an IOException, the only checked type the handler may throw.
				latch.await();
				out.write(new byte[1000]);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		});
		return this;
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}
}
