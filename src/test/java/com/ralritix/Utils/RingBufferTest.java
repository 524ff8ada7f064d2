/*
 * Checks RingBuffer's first-in-first-out order, its wrap-around and its all-or-nothing refusals on
 * a buffer of four bytes.
 */
package com.ralritix.Utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RingBufferTest {

	@Test
	void bytesComeOutInOrderAcrossTheWrapAround() {
		RingBuffer ring = new RingBuffer();
		assertTrue(ring.create("test", 4));
		byte[] out = new byte[3];
		assertTrue(ring.put(new byte[] { 1, 2, 3 }, 0, 3));
		assertTrue(ring.get(out, 0, 2));
		// Three bytes were stored and two taken, leaving byte 3; adding 4, 5 and 6 wraps past the
		// end and fills all four slots.
		assertTrue(ring.put(new byte[] { 4, 5, 6 }, 0, 3));
		assertTrue(ring.isFull());
		assertTrue(ring.get(out, 0, 3));
		assertArrayEquals(new byte[] { 3, 4, 5 }, out);
		assertTrue(ring.get(out, 0, 1));
		// The single get writes only out[0], so 4 and 5 remain from the previous read.
		assertArrayEquals(new byte[] { 6, 4, 5 }, out);
		assertTrue(ring.isEmpty());
	}

	@Test
	void putBeyondTheFreeSpaceAndGetBeyondTheStoredAreRefused() {
		RingBuffer ring = new RingBuffer();
		ring.create("test", 4);
		assertTrue(ring.put(new byte[] { 1, 2, 3 }, 0, 3));
		// Only one slot is free, so both bytes are refused.
		assertFalse(ring.put(new byte[] { 4, 5 }, 0, 2));
		byte[] out = new byte[4];
		assertFalse(ring.get(out, 0, 4));
		assertTrue(ring.get(out, 0, 3));
		assertArrayEquals(new byte[] { 1, 2, 3, 0 }, out);
	}
}
