/*
 * Wraps the JDK HttpServer, bound to loopback for the tests. Each path is answered either by a
 * given handler or by a fixed body, and close stops the server at once. Port 0 picks a free port,
 * which url reports.
 */
package com.mivorio.dev455392.app969479;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** A small HTTP server on 127.0.0.1 for the tests. */
final class TestServer implements AutoCloseable {
	private final HttpServer server;

	TestServer() throws IOException {
		this(0);
	}

	/** On a given port: 8765 is the one the shipped track data names. */
	TestServer(int port) throws IOException {
		// A backlog of 0 means the system default, and a port already in use makes this throw an
		// IOException. Contexts added after start() are still served.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.start();
	}

	TestServer handle(String path, HttpHandler handler) {
		// HttpServer throws IllegalArgumentException if a context for this path already exists,
		// and serve() is subject to the same rule.
		server.createContext(path, handler);
		return this;
	}

	TestServer serve(String path, String type, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().add("Content-Type", type);
			// For an empty body, the length 0 tells HttpServer to use chunked encoding rather than
			// a fixed Content-Length of zero.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return this;
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
