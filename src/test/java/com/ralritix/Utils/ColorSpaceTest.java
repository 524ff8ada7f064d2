/*
 * Checks ColorSpace's pixel helpers on tiny arrays: joining three colour planes into interleaved
 * RGB or BGR scanlines, and swapping or reversing three-byte pixels in place.
 */
package com.ralritix.Utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class ColorSpaceTest {
	/**
	 * Two pixels per plane: once interleaved, pixel one is (1,2,3) and pixel two is (4,5,6).
	 */
	final byte[] r = { 1, 4 };
	final byte[] g = { 2, 5 };
	final byte[] b = { 3, 6 };

	@Test
	void scanlinesAreAssembledFromThreePlanes() {
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, ColorSpace.assembleRgbScanline(r, g, b, 2));
		assertArrayEquals(new byte[] { 3, 2, 1, 6, 5, 4 }, ColorSpace.assembleBgrScanline(r, g, b, 2));
	}

	@Test
	void swapBRExchangesRedAndBlue() {
		byte[] line = { 0, 1, 2, 3, 4, 5, 6 };
		// Offset 1, two pixels: byte 0 stays put, and each pixel's first and third bytes trade
		// places.
		ColorSpace.swapBR(line, 1, 2);
		assertArrayEquals(new byte[] { 0, 3, 2, 1, 6, 5, 4 }, line);
	}

	@Test
	void reverseScanlineReversesWholePixels() {
		byte[] line = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		// Offset 1, three pixels of three bytes each: whole pixels swap ends while the bytes
		// inside each pixel keep their order.
		ColorSpace.reverseScanline(line, 1, 3, 3);
		assertArrayEquals(new byte[] { 0, 7, 8, 9, 4, 5, 6, 1, 2, 3 }, line);

		byte[] gray = { 1, 2, 3, 4 };
		ColorSpace.reverseScanline(gray, 0, 4, 1);
		assertArrayEquals(new byte[] { 4, 3, 2, 1 }, gray);
	}
}
