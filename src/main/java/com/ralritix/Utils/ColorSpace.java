package com.ralritix.Utils;

public class ColorSpace
{
    /**
     * Given a color byte buffer b and offset, reverse the order of the bytes in
     * a scan line (useful if you compute the data in the opposite order that
     * you write it).
     * 
     * @param b - the byte color buffer.
     * @param offset - a byte offset into the byte buffer
     * @param numPixels - still 1 indexed!
     * @param bytesPerPixel - number of bytes per pixel.
     */
    public static void reverseScanline(byte[] b, int offset, int numPixels, int bytesPerPixel)
    {
        // Example: offset 0 and 4 pixels of 3 bytes give n = 9, the first byte of the last pixel.
        // A numPixels of 0 or 1 leaves the buffer untouched.
        int m = offset;
        // n should point at the last pixel, hence the -1
        int n = offset + (numPixels - 1) * bytesPerPixel;
        byte t;
        while (m < n) {
            for (int i = 0; i < bytesPerPixel; i++) {
                t = b[m + i];
                b[m + i] = b[n + i];
                b[n + i] = t;
            }
            m += bytesPerPixel;
            n -= bytesPerPixel;
        }
    }

    /**
     * Given 3 byte arrays, each representing color layers, construct an RGB
     * color scanline. This version does not use memory allocation.
     * 
     * Byte in, Byte out!
     * 
     * @param rgb - The resultant data buffer, which should be at least numByte
     *            + numBytes + numBytes entries long.
     * @param r - red layer
     * @param g - green layer
     * @param b - blue layer
     * @param numBytes - number of pixels
     */
    public static void assembleRgbScanline(byte[] rgb, byte[] r, byte[] g,
                    byte[] b, int numBytes)
    {
        // Writes three bytes per pixel in r, g, b order. rgb must hold at least 3 * numBytes
        // bytes, or an ArrayIndexOutOfBoundsException is thrown. Example: numBytes 2 fills
        // rgb[0..5] as r0 g0 b0 r1 g1 b1.
        int n = 0;
        for (int i = 0; i < numBytes; i++) {
            rgb[n++] = r[i];
            rgb[n++] = g[i];
            rgb[n++] = b[i];
        }
    }

    /**
     * Given 3 byte arrays, each representing color layers, construct an RGB
     * color scanline. This version allocates the result. The 3 *non-null*
     * parameters "r", "g" and "b" MUST each be numBytes elements long.
     * 
     * Byte in, Byte out!
     * 
     * @param r - red layer
     * @param g - green layer
     * @param b - blue layer
     * @param numBytes - number of pixels
     * @return A valid byte array of length numBytes * 3
     */
    public static byte[] assembleRgbScanline(byte[] r, byte[] g, byte[] b,
                    int numBytes)
    {
        // Example: numBytes 4 gives a 12-byte buffer. A negative count throws
        // NegativeArraySizeException.
        byte[] rgb = new byte[numBytes * 3];
        if (null != rgb) {
            assembleRgbScanline(rgb, r, g, b, numBytes);
        }
        return rgb;
    }

    /**
     * Given 3 byte arrays, each representing color layers, construct a BGR
     * color scanline. This version does not use memory allocation.
     * 
     * Byte in, Byte out!
     * 
     * @param rgb - The resultant data buffer, which should be at least numByte
     *            + numBytes + numBytes entries long.
     * @param r - red layer
     * @param g - green layer
     * @param b - blue layer
     * @param numBytes - number of pixels
     */
    public static void assembleBgrScanline(byte[] rgb, byte[] r, byte[] g,
                    byte[] b, int numBytes)
    {
        // Same layout as assembleRgbScanline with red and blue exchanged: b0 g0 r0 b1 g1 r1.
        int n = 0;
        for (int i = 0; i < numBytes; i++) {
            rgb[n++] = b[i];
            rgb[n++] = g[i];
            rgb[n++] = r[i];
        }
    }

    /**
     * Given 3 byte arrays, each representing color layers, construct a BGR
     * color scanline. This version allocates the result. The 3 *non-null*
     * parameters "r", "g" and "b" MUST each be numPixels elements long.
     * 
     * Byte in, Byte out!
     * 
     * @param r - red layer
     * @param g - green layer
     * @param b - blue layer
     * @param numPixels - number of pixels
     * @return A valid byte array of length numPixels * 3
     */
    public static byte[] assembleBgrScanline(byte[] r, byte[] g, byte[] b,
                    int numPixels)
    {
        // Three bytes per pixel, so numPixels 5 allocates 15 bytes.
        byte[] bgr = new byte[numPixels * 3];
        if (null != bgr) {
            assembleBgrScanline(bgr, r, g, b, numPixels);
        }
        return bgr;
    }

    /**
     * Function swaps the B and R values of a single scan line this function
     * performs in place swapping
     */
    public static void swapBR(byte buffer[], int offset, int ppc)
    {
        // Assumes packed 3-byte pixels, so buffer must hold offset + 3 * ppc bytes. The middle
        // byte stays in place. Example: bytes 10 20 30 become 30 20 10.
        byte tmp;
        for (int i = offset, pixNum = 0; pixNum < ppc; i += 3, pixNum++) {
            tmp = buffer[i];
            buffer[i] = buffer[i + 2];
            buffer[i + 2] = tmp;
        }
    }
}
