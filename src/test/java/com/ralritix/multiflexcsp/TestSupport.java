package com.ralritix.multiflexcsp;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Helpers for the tests: a root made in a temporary folder from src/test/resources/root, the
 * daemon started in this JVM or as a child java process, a raw HTTP client, and a small HTTP
 * server that plays the device.
 */
final class TestSupport {
	/** What the device last received: method, path and payload */
	static volatile String deviceRequest = null;

	private TestSupport() {
	}

	/** Copies the test root into dir, with DEVICE_PORT in config.xml replaced */
	static File makeRoot(File dir, int devicePort) throws Exception {
		Path from = Path.of(TestSupport.class.getResource("/root").toURI());
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path to = dir.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				}
				else {
					Files.writeString(to, Files.readString(p).replace("DEVICE_PORT", Integer.toString(devicePort)));
				}
			}
		}
		return dir;
	}

	/** Builds the native stand-in and installs it into root */
	static void installStandIn(File root) throws Exception {
		ProcessBuilder pb = new ProcessBuilder("bash", "stubs/install.sh", root.getPath()).inheritIO();
		pb.environment().put("JAVA_HOME", System.getProperty("java.home"));
		if (pb.start().waitFor() != 0) throw new IllegalStateException("stubs/install.sh failed");
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts the daemon in this JVM, the way main does */
	static void startInProcess(File root, int port) throws Exception {
		Main.main(new String[] { "-root", root.getPath(), "-port", Integer.toString(port) });
		waitForPort(port);
	}

	/**
	 * Starts the daemon as a child java process; its stdout and stderr go to out.txt and err.txt
	 * in dir
	 */
	static Process startChild(File dir, List<String> jvmOptions, Map<String, String> env, String... args) throws IOException {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.addAll(jvmOptions);
		cmd.add(Main.class.getName());
		cmd.addAll(List.of(args));
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.environment().putAll(env);
		pb.redirectOutput(new File(dir, "out.txt"));
		pb.redirectError(new File(dir, "err.txt"));
		return pb.start();
	}

	static String output(File dir, String name) throws IOException {
		return Files.readString(new File(dir, name).toPath());
	}

	static void waitForPort(int port) throws Exception {
		for (int i = 0; i < 150; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("Nothing listens on " + port);
	}

	/** Sends a raw request and answers all that comes back until the daemon closes */
	static String http(int port, String request) throws IOException {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(30000);
			s.getOutputStream().write(request.getBytes(UTF_8));
			return new String(s.getInputStream().readAllBytes(), UTF_8);
		}
	}

	static String get(int port, String url) throws IOException {
		return http(port, "GET " + url + " HTTP/1.1\r\nHost: localhost\r\n\r\n");
	}

	static String send(int port, String method, String url, String payload) throws IOException {
		return http(port, method + " " + url + " HTTP/1.1\r\nHost: localhost\r\nContent-Length: "
				+ payload.getBytes(UTF_8).length + "\r\n\r\n" + payload);
	}

	/**
	 * The device: answers a GET with 200, X-Device and X-Room headers and a body (chunked under
	 * /chunked), anything else with 202 and no body
	 */
	static HttpServer startDevice() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			deviceRequest = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), UTF_8);
			exchange.getResponseHeaders().add("X-Device", "yes");
			exchange.getResponseHeaders().add("X-Room", "B\u00fcro");
			if (exchange.getRequestMethod().equals("GET")) {
				byte[] body = ("device answer to " + exchange.getRequestURI()).getBytes(UTF_8);
				exchange.sendResponseHeaders(200, exchange.getRequestURI().getPath().startsWith("/chunked") ? 0 : body.length);
				exchange.getResponseBody().write(body);
			}
			else {
				exchange.sendResponseHeaders(202, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}
}
