/*
 * Runs one daemon in this JVM against a local HTTP server that plays the device, and drives it
 * with raw HTTP requests. start() builds a root folder whose configured services point at that
 * server and packs a compiled plug-in into the root's plugins folder before it starts the daemon,
 * so both are in place when the daemon starts. The selected service is daemon-wide state shared by
 * all tests, which is why the test that needs no service selected is ordered first and each
 * forwarding test selects its own service.
 */
package com.ralritix.multiflexcsp;

import static com.ralritix.multiflexcsp.TestSupport.get;
import static com.ralritix.multiflexcsp.TestSupport.send;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralritix.Comm.CommFactory;
import com.ralritix.Comm.CommIntf;
import com.ralritix.Comm.UsbComm;
import com.ralritix.Utils.HttpHeader;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HTTP jobs, through Main, Proxy and ConnectionThread in this JVM, on a root in a temporary
 * folder. The selected service is one for the daemon, so each test selects what it needs.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectionThreadTest {
	/**
	 * Static, so one folder serves the whole class and outlives each test.
	 */
	@TempDir
	static File tmp;
	static File root;
	static int port;
	static HttpServer device;

	@BeforeAll
	static void start() throws Exception {
		device = TestSupport.startDevice();
		// The device port is handed to makeRoot so the configured Device service names this
		// server.
		root = TestSupport.makeRoot(new File(tmp, "root"), device.getAddress().getPort());
		TestSupport.installStandIn(root);

		// JarPlugin is compiled here and packed into the root's plugins folder, off the class path
		File classes = new File(tmp, "classes");
		// The source path is relative, so the tests must run from the project directory; with no
		// package, the class lands directly in classes.
		ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "src/test/plugin/JarPlugin.java");
		new File(root, "plugins").mkdirs();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(root, "plugins/jarplugin.jar")))) {
			// The entry name at the jar root matches the unpackaged class, which is kept off the
			// test class path, so only the jar can provide it.
			jar.putNextEntry(new JarEntry("JarPlugin.class"));
			jar.write(Files.readAllBytes(new File(classes, "JarPlugin.class").toPath()));
		}

		port = TestSupport.freePort();
		// Started last, after the root and the plug-in exist.
		TestSupport.startInProcess(root, port);
	}

	@AfterAll
	static void stop() {
		// Stops the device server once every test has run.
		device.stop(0);
	}

	@Test
	@Order(1)
	void unknownUrlWithNoServiceSelectedAnswers404() throws Exception {
		assertTrue(get(port, "/status").startsWith("HTTP/1.1 404 "));
	}

	@Test
	void versionIsAnswered() throws Exception {
		String response = get(port, "/_$/version");
		assertTrue(response.startsWith("HTTP/1.1 200 OK"));
		assertTrue(response.endsWith("\r\n\r\n2011.04.29.01\n"));
	}

	@Test
	void wwwFileIsServedWithItsTagsReplaced() throws Exception {
		String response = get(port, "/_$/www/page.html");
		assertTrue(response.startsWith("HTTP/1.1 200 OK"));
		assertTrue(response.contains("Content-Type: text/html"));
		assertTrue(response.contains("<title>Macro Title</title>"));
		assertTrue(response.contains("<p>You specified</p>"));
		// The root path, a macro value and a non-ASCII word must all come through replaced, and no
		// text containing cspi may remain.
		assertTrue(response.contains("<p>" + root.getPath() + "</p>"));
		assertTrue(response.contains("<p>Caf\u00e9</p>"));
		assertFalse(response.contains("cspi"));
	}

	@Test
	void wwwFileTypeIsThatOfItsExtension() throws Exception {
		// These files are written after start-up, so the content type comes from the extension of
		// a file the daemon has never seen before.
		Files.writeString(new File(root, "www/doc.pdf").toPath(), "%PDF-1.4");
		Files.writeString(new File(root, "www/doc.gz").toPath(), "gz");
		assertTrue(get(port, "/_$/www/doc.pdf").contains("Content-Type: application/pdf\r\n"));
		assertTrue(get(port, "/_$/www/doc.gz").contains("Content-Type: application/gzip\r\n"));
	}

	@Test
	void wwwFileMissingOrOutsideWwwAnswers404() throws Exception {
		assertTrue(get(port, "/_$/www/missing.html").startsWith("HTTP/1.1 404 "));
		// A path that climbs out of www with .. is answered like a missing file, not served.
		assertTrue(get(port, "/_$/www/../config.xml").startsWith("HTTP/1.1 404 "));
	}

	@Test
	void dataFileIsWrittenAppendedAndDeleted() throws Exception {
		File f = new File(root, "www/data/notes/a.txt");
		// POST creates the file with abc and PUT appends def, giving abcdef; DELETE is sent as a
		// bare request line with no headers.
		assertTrue(send(port, "POST", "/_$/www/data/notes/a.txt", "abc").startsWith("HTTP/1.1 200 OK"));
		assertTrue(send(port, "PUT", "/_$/www/data/notes/a.txt", "def").startsWith("HTTP/1.1 200 OK"));
		assertEquals("abcdef", Files.readString(f.toPath()));
		assertTrue(TestSupport.http(port, "DELETE /_$/www/data/notes/a.txt HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 200 OK"));
		assertFalse(f.exists());
	}

	@Test
	void chunkedPayloadIsRead() throws Exception {
		// Chunk sizes are hex: 3 gives abc, 2 (its ;x=y extension dropped) gives de, and 0 ends
		// the payload, so the file holds abcde.
		String response = TestSupport.http(port, "POST /_$/www/data/chunked.txt HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n"
				+ "3\r\nabc\r\n2;x=y\r\nde\r\n0\r\n\r\n");
		assertTrue(response.startsWith("HTTP/1.1 200 OK"));
		assertEquals("abcde", Files.readString(new File(root, "www/data/chunked.txt").toPath()));
	}

	@Test
	void writesOutsideDataAreRefused() throws Exception {
		assertTrue(send(port, "POST", "/_$/www/page.html", "abc").startsWith("HTTP/1.1 404 "));
		// Each .. path resolves outside www/data, so all of them are refused even though they
		// start inside it; the checks below show that page.html is kept and config.xml was not
		// replaced by the three bytes abc.
		assertTrue(send(port, "POST", "/_$/www/data/../page.html", "abc").startsWith("HTTP/1.1 404 "));
		assertTrue(send(port, "PUT", "/_$/www/data/../../config.xml", "abc").startsWith("HTTP/1.1 404 "));
		assertTrue(send(port, "DELETE", "/_$/www/data/../page.html", "x").startsWith("HTTP/1.1 404 "));
		assertTrue(new File(root, "www/page.html").exists());
		assertTrue(new File(root, "config.xml").length() > 3);
	}

	@Test
	void selectServiceListsTheServicesAsLinks() throws Exception {
		for (String url : new String[] { "/_$/select-service.html", "/_$/selectService.html" }) {
			String response = get(port, url);
			assertTrue(response.startsWith("HTTP/1.1 200 OK"));
			assertTrue(response.contains("<a href=\"/_$/service/Device.html\">Device.html</a>"));
			assertTrue(response.contains("<a href=\"/_$/service/UsbDevice.html\">UsbDevice.html</a>"));
		}
	}

	@Test
	void serviceIsSelectedAndItsUriShown() throws Exception {
		String response = get(port, "/_$/service/Device.html");
		// This page answers with an HTTP/1.0 status line, unlike the others.
		assertTrue(response.startsWith("HTTP/1.0 200 OK"));
		assertTrue(response.contains("<P>You specified</P><P><B>ip://127.0.0.1:" + device.getAddress().getPort() + "</B></P>"));

		// A name that no service has is shown as text
		assertTrue(get(port, "/_$/service/R%26D%20B%C3%BCro.html").contains("<B>R&amp;D B&#xFC;ro</B>"));
	}

	@Test
	void enumServicesListsTheServicesAsXml() throws Exception {
		String response = get(port, "/_$/enum/services");
		assertTrue(response.startsWith("HTTP/1.1 200 OK"));
		assertTrue(response.contains("Content-Type: text/xml;charset=utf-8"));
		assertTrue(response.contains("<name>Device</name>"));
		assertTrue(response.contains("<uri>ip://127.0.0.1:" + device.getAddress().getPort() + "</uri>"));
		assertTrue(response.contains("<type>html</type>"));
		assertTrue(response.contains("<name>UsbDevice</name>"));
	}

	@Test
	void linkpadSaysThereAreNoPrinters() throws Exception {
		String response = get(port, "/_$/linkpad.xml");
		assertTrue(response.startsWith("HTTP/1.1 200 OK"));
		assertTrue(response.contains("Content-Type: text/xml;charset=utf-8"));
		assertTrue(response.contains("<cepia><hasPrinters>false</hasPrinters></cepia>"));
	}

	@Test
	void getIsForwardedToTheSelectedDevice() throws Exception {
		get(port, "/_$/service/Device.html");
		// The query string reaches the device unchanged, and the device's own header and body are
		// relayed.
		String response = get(port, "/status?x=1");
		assertTrue(response.startsWith("HTTP/1.1 200 OK\r\n"));
		assertTrue(response.contains("X-device: yes\r\n"));
		assertTrue(response.endsWith("\r\n\r\ndevice answer to /status?x=1"));
	}

	@Test
	void chunkedAnswerLeavesTheDeviceConnectionReadyForTheNextRequest() throws Exception {
		// Talks to the device directly; two requests over one open connection pass only if the
		// first chunked answer was read to its end.
		CommIntf ci = CommFactory.newDeviceInterface("ip://127.0.0.1:" + device.getAddress().getPort());
		assertTrue(ci.open());
		for (int i = 0; i < 2; i++) {
			HttpHeader request = new HttpHeader();
			request.setUrl("/chunked");
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			assertTrue(ci.getResource(request, body, new HttpHeader()));
			assertEquals("device answer to /chunked", body.toString(UTF_8));
		}
		ci.close();
	}

	@Test
	void postIsForwardedWithItsPayload() throws Exception {
		get(port, "/_$/service/Device.html");
		String response = send(port, "POST", "/upload", "payload bytes");
		assertTrue(response.startsWith("HTTP/1.1 202 Accepted\r\n"));
		// TestSupport.deviceRequest records the method, url and payload that the device received.
		assertEquals("POST /upload payload bytes", TestSupport.deviceRequest);
	}

	@Test
	void usbServiceIsReachedThroughTheStandIn() throws Exception {
		get(port, "/_$/service/UsbDevice.html");
		String response = get(port, "/usb/status");
		assertTrue(response.startsWith("HTTP/1.1 200 OK\r\n"));
		// A header value containing ü survives the relay.
		assertTrue(response.contains("X-room: B\u00fcro\r\n"));
		assertTrue(response.endsWith("\r\n\r\ndevice answer to /usb/status"));

		UsbComm usb = new UsbComm("usb://127.0.0.1:" + device.getAddress().getPort());
		// A new UsbComm is closed until open() succeeds.
		assertFalse(usb.isOpen());
		assertTrue(usb.open());
		assertTrue(usb.isOpen());
		usb.close();
	}

	@Test
	void pluginFromJarAnswersItsDataWithTagsReplaced() throws Exception {
		// The jar plug-in's answer gets the same tag replacement as www files.
		String response = get(port, "/jarplugin/page");
		assertTrue(response.startsWith("HTTP/1.1 200 OK\r\n"));
		assertTrue(response.contains("Content-Type: text/html\r\n"));
		assertTrue(response.contains("<p>You specified</p>"));
		assertFalse(response.contains("cspi"));
	}

	@Test
	void pluginFalseResultAnswers404AndItGetsTheUrlAndServices() throws Exception {
		// ClassPathPlugin answers a false result, which becomes a 404; the cspProps it kept carry
		// the full client url, the root and both configured services in the order Device,
		// UsbDevice.
		assertTrue(get(port, "/refuse/this?a=b").startsWith("HTTP/1.1 404 "));
		CspProps props = new CspProps(ClassPathPlugin.lastProps);
		assertEquals("/refuse/this?a=b", props.getClientUrl());
		assertEquals(root.getPath(), props.getRootDir());
		ServiceEntry[] services = props.getServices();
		assertEquals(2, services.length);
		assertEquals("Device", services[0].getName());
		assertEquals("ip://127.0.0.1:" + device.getAddress().getPort(), services[0].getServicePoints()[0].getUri());
		assertEquals("UsbDevice", services[1].getName());
	}
}
