/*
 * Checks that DebugOutputFile writes only in debug mode. In debug mode the file is created by name
 * under Utils.getTempDir() and holds the written bytes; out of debug mode, open and write both
 * report false.
 */
package com.ralritix.Utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DebugOutputFileTest {

	/**
	 * Debug mode is static, so it is switched off after each test to keep it from leaking into the
	 * others.
	 */
	@AfterEach
	void debugOff() {
		Debug.setDebug(false);
	}

	@Test
	void inDebugModeItWritesAFileUnderTheTempFolder() throws Exception {
		Debug.setDebug(true);
		DebugOutputFile out = new DebugOutputFile();
		assertTrue(out.open("debug-output-test.bin"));
		assertTrue(out.write(new byte[] { 1, 2, 3 }));
		assertTrue(out.close());
		File f = new File(Utils.getTempDir(), "debug-output-test.bin");
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(f.toPath()));
		f.delete();
	}

	@Test
	void outOfDebugModeOpenRefuses() {
		Debug.setDebug(false);
		DebugOutputFile out = new DebugOutputFile();
		assertFalse(out.open("debug-output-test.bin"));
		assertFalse(out.write(new byte[] { 1 }));
	}
}
