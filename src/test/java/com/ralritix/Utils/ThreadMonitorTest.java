/*
 * Checks that a started ThreadMonitor prints a thread list to stderr that names the main thread
 * and its own thread.
 */
package com.ralritix.Utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class ThreadMonitorTest {

	@Test
	void onceStartedItListsTheRunningThreadsOnStderr() throws Exception {
		PrintStream stderr = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err, true));
		try {
			new ThreadMonitor().startThread();
			// Polls for up to 50 × 100 ms, until the monitor's own thread shows in the capture.
			for (int i = 0; i < 50 && !err.toString().contains("name = ThreadMonitor"); i++) {
				Thread.sleep(100);
			}
		}
		finally {
			// stderr is restored even when a step fails, so later tests print to the console
			// again.
			System.setErr(stderr);
		}
		String listed = err.toString();
		assertTrue(listed.startsWith("Thread list:"));
		assertTrue(listed.contains("name = main"));
		assertTrue(listed.contains("name = ThreadMonitor"));
	}
}
