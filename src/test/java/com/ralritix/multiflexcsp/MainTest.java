package com.ralritix.multiflexcsp;

import static com.ralritix.multiflexcsp.TestSupport.get;
import static com.ralritix.multiflexcsp.TestSupport.output;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command line, and what only a daemon of its own can show: each test starts it as a child
 * java process, the way its users start it.
 */
class MainTest {
	@TempDir
	File tmp;
	List<Process> children = new ArrayList<Process>();

	@AfterEach
	void stopChildren() {
		children.forEach(Process::destroyForcibly);
	}

	/** Runs the daemon in a folder of its own under tmp */
	Process child(String name, List<String> jvmOptions, Map<String, String> env, String... args) throws IOException {
		File dir = new File(tmp, name);
		dir.mkdirs();
		Process p = TestSupport.startChild(dir, jvmOptions, env, args);
		children.add(p);
		return p;
	}

	/** Runs the daemon on a new root and port, and answers the port once it listens */
	int daemon(String name, List<String> jvmOptions, Map<String, String> env, String... args) throws Exception {
		File root = TestSupport.makeRoot(new File(tmp, name + "-root"), 1);
		int port = TestSupport.freePort();
		List<String> all = new ArrayList<String>(List.of(args));
		all.addAll(List.of("-root", root.getPath(), "-port", Integer.toString(port)));
		child(name, jvmOptions, env, all.toArray(new String[0]));
		TestSupport.waitForPort(port);
		return port;
	}

	/** Waits for a child that should end by itself */
	static void ends(Process p) throws InterruptedException {
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
	}

	@Test
	void helpAndVersionPrintAndExit() throws Exception {
		Process help = child("help", List.of(), Map.of(), "-help", "-root", tmp.getPath());
		ends(help);
		assertEquals(0, help.exitValue());
		assertTrue(output(new File(tmp, "help"), "out.txt").contains("usage: [options] -root <root-directory>"));

		Process version = child("version", List.of(), Map.of(), "-version");
		ends(version);
		assertEquals(0, version.exitValue());
		assertEquals("2011.04.29.01\n\n", output(new File(tmp, "version"), "out.txt"));
	}

	@Test
	void unknownArgumentIsReportedAndTheDaemonStarts() throws Exception {
		int port = daemon("unknown", List.of(), Map.of(), "-bogus");
		assertTrue(get(port, "/_$/version").endsWith("2011.04.29.01\n"));
		assertTrue(output(new File(tmp, "unknown"), "err.txt").contains("Unrecognized argument: -bogus"));
		// The default verbosity prints no VERBOSE lines
		assertFalse(output(new File(tmp, "unknown"), "out.txt").contains("VERBOSE"));
	}

	@Test
	void missingRootOrBadPortKeepsItFromStarting() throws Exception {
		File root = TestSupport.makeRoot(new File(tmp, "root"), 1);
		File noConfig = new File(tmp, "noconfig");
		noConfig.mkdirs();
		String[][] cases = {
			{ "-port", "1" },
			{ "-root", new File(tmp, "nothing").getPath() },
			{ "-root", root.getPath(), "-port", "http" },
			{ "-root", root.getPath(), "-port", "70000" },
			{ "-root", noConfig.getPath() },
		};
		String[] reasons = {
			"The root directory must be specified with -root",
			"Invalid root directory",
			"Invalid port: http",
			"Invalid port: 70000",
			"Couldn't read the configuration file",
		};
		for (int i = 0; i < cases.length; i++) {
			Process p = child("case" + i, List.of(), Map.of(), cases[i]);
			// Nothing listens, so the JVM ends by itself
			ends(p);
			assertTrue(output(new File(tmp, "case" + i), "err.txt").contains(reasons[i]), reasons[i]);
		}
	}

	@Test
	void verboseDebugAndSaveTempsSetTheLogging() throws Exception {
		File temp = new File(tmp, "temp");
		temp.mkdirs();
		int port = daemon("verbose", List.of("-Djava.io.tmpdir=" + temp), Map.of(), "-verbose", "3", "-savetemps");
		get(port, "/_$/version");
		TestSupport.send(port, "POST", "/_$/www/data/x.txt", "saved payload");
		assertTrue(output(new File(tmp, "verbose"), "out.txt").contains("VERBOSE"));
		String saved = "";
		for (File f : new File(temp, "multiflexcsp-temp").listFiles()) {
			saved += Files.readString(f.toPath());
		}
		assertTrue(saved.contains("GET /_$/version HTTP/1.1\r\n"));
		assertTrue(saved.contains("saved payload"));

		// -debug prints every level, whatever the verbosity
		port = daemon("debug", List.of(), Map.of(), "-debug", "-verbose", "0");
		get(port, "/_$/version");
		assertTrue(output(new File(tmp, "debug"), "out.txt").contains("VERBOSE"));
	}

	/** A client on 127.0.0.2 is another machine to the daemon */
	static String getFromOtherMachine(int port, String url) throws IOException {
		try (Socket s = new Socket()) {
			s.bind(new InetSocketAddress("127.0.0.2", 0));
			s.connect(new InetSocketAddress("127.0.0.1", port));
			s.setSoTimeout(2000);
			s.getOutputStream().write(("GET " + url + " HTTP/1.1\r\n\r\n").getBytes());
			return new String(s.getInputStream().readAllBytes());
		}
	}

	@Test
	void onlySharedLetsOtherMachinesIn() throws Exception {
		int local = daemon("local", List.of(), Map.of());
		// The connection is closed at once: the client reads its end, or a reset, and no time-out
		try {
			assertEquals("", getFromOtherMachine(local, "/_$/version"));
		} catch (SocketException e) {
			// the reset
		}
		// A machine whose name only begins with localhost is another machine
		InetAddress named = InetAddress.getByAddress("localhost-two", new byte[] { 127, 0, 0, 2 });
		assertFalse(Proxy.isLocalHost(new Socket() {
			@Override
			public InetAddress getInetAddress() {
				return named;
			}
		}));

		int shared = daemon("shared", List.of(), Map.of(), "-shared");
		assertTrue(getFromOtherMachine(shared, "/_$/version").endsWith("2011.04.29.01\n"));
		// Only this machine may stop the daemon
		assertTrue(getFromOtherMachine(shared, "/_$/control/terminate").startsWith("HTTP/1.1 404 "));
		assertTrue(get(shared, "/_$/version").endsWith("2011.04.29.01\n"));
	}

	@Test
	void terminateAnswersAPageThenTheDaemonExits() throws Exception {
		int port = daemon("terminate", List.of(), Map.of());
		String response = get(port, "/_$/control/terminate");
		assertTrue(response.startsWith("HTTP/1.1 200 OK"));
		assertTrue(response.contains("Server Terminated!"));
		Process p = children.get(0);
		ends(p);
		assertEquals(0, p.exitValue());
	}

	@Test
	void allowedPrinterIsAServiceThatReachesTheDevice() throws Exception {
		HttpServer device = TestSupport.startDevice();
		try {
			int devicePort = device.getAddress().getPort();
			File root = TestSupport.makeRoot(new File(tmp, "printers-root"), devicePort);
			TestSupport.installStandIn(root);
			File printers = new File(tmp, "printers.txt");
			Files.writeString(printers.toPath(), "LaserJet-Office\tACME LaserJet 9000\t127.0.0.1\n"
					+ "Other\tFooBar Inkjet\tip://127.0.0.1:1\n");
			int port = TestSupport.freePort();
			// The printer classes are picked on Windows; jdk.net can't start there, so it is left out
			child("printers", List.of("--limit-modules", "java.desktop,java.logging", "-Dos.name=Windows"),
					Map.of("MULTIFLEXCSP_PRINTERS", printers.getPath()),
					"-root", root.getPath(), "-port", Integer.toString(port));
			TestSupport.waitForPort(port);

			String services = get(port, "/_$/enum/services");
			assertTrue(services.contains("<name>LaserJet-Office</name>"));
			assertTrue(services.contains("<uri>ip://127.0.0.1:" + devicePort + "</uri>"));
			assertFalse(services.contains("Other"));

			assertTrue(get(port, "/_$/service/LaserJet-Office.html").contains("<B>LaserJet-Office</B>"));
			assertTrue(get(port, "/printer/status").endsWith("\r\n\r\ndevice answer to /printer/status"));
		}
		finally {
			device.stop(0);
		}
	}
}
