package com.ralritix.Comm;

/*************************************************************************
 * Common interface to native USB implementation libraries.
 **************************************************************************/
public interface NativeUsbInterface
{
	/**
	 * Method open
	 * 
	 * @param uri
	 * @return true on success, false on failure.
	 */
	public boolean open(String uri);
	
	/**
	 * Reports whether a native handle is currently open.
	 */
	public boolean isOpen();
	
	/**
	 * True only if the native library loaded. open, read and write call native methods, so callers
	 * check this first.
	 */
	public boolean isLoaded();

	/**
	 * Method close
	 *
	 * @return true on success, false on failure.
	 */
	public boolean close();
	
	/** read() 
	 * 
	 *	Reads count number of bytes from buffer and returns number of bytes
	 * 	read into bytes array.  Note that count input param does not refer
	 *	to the exact number of bytes read from buffer.
	 *
	 * Modeled after Java BufferedInputStream.
	 * 
	 * @param arr	Array of bytes to read data into
	 * @param offset - index into arr to begin read
	 * @param numToRead - size of b to read.
	 * 
	 * @return	The number of bytes actually read into arr. 
	 * 			Negative numbers indicate error/exception condition.		
	 */
	public int read(byte[] b, int offset, int numToRead);
	
	
	/** 
	 * Method writes starting at offset, for length  
	 *
	 * Method write
	 *
	 * @param b byte array to write
    	 * @param offset index of b to begin writing at
	 * @param length size of write block
	 *
	 * @return number of bytes written; negative values indicate failure.
	 *
	 */
	public int write(byte[] b, int offset, int length);
	
}
