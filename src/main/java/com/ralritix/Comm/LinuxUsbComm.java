package com.ralritix.Comm;

import com.ralritix.Utils.Debug;
import com.ralritix.multiflexcsp.Config;

import java.io.File;

/**
 * JNI wrapper. Native calls report an error code through a one-element array, and the last code is
 * kept in error.
 */
public class LinuxUsbComm implements NativeUsbInterface
{
	
	/**
	 * -1 means closed. Any handle <= 0 counts as closed, so a native open returning 0 is a
	 * failure.
	 */
	protected long handle = -1;
	
	protected int error = 0;
	
	protected native long LxUsbOpen(String uri, int[] error);

	protected native boolean LxUsbClose(long handle, int[] error);

	protected native int read(long fd, byte[] b, int offset, int length, int[] error);

	protected native int write(long fd, byte[] out, int offset, int length, int[] error);

	
	//INITIALIZATION CODE
	protected static boolean loaded = false;

	/**
	 * Runs once, on first use of the class, loading <root>/jni/linux/lxusbcomm.so. On failure,
	 * loaded stays false, and callers check isLoaded before any native call.
	 */
	static
	{
		// load the native library from the configured root directory
		Config config = Config.getInstance();
		String rootDir = config.getRoot();
            File f = new File(rootDir, "jni/linux/lxusbcomm.so");
		String path = f.getAbsolutePath();

		try
		{
                    System.load(path);
                     loaded = true;
		}
		catch (UnsatisfiedLinkError e)
		{
			Debug.log(Debug.FATAL, e.toString());
		}
		catch (Exception e)
		{
			Debug.log(Debug.FATAL, e.toString());
		}
	}
	
	/**
	 * Method open
	 *
	 * @return true on success, false on failure.
	 */
	public boolean open(String uri)
	{
		boolean result = false;
		// Opening an instance that is already open returns false and keeps the existing handle.
		if (!isOpen())
		{
			int e[] = new int[1];
			handle = LxUsbOpen(uri, e);
			error = e[0];
			result = isOpen();
		}
		return result;
	}
	
	/**
	 * Method isOpen.
	 * @return true if port is open.
	 */
	public boolean isOpen()
	{
		return (handle > 0);
	}
	
	public boolean isLoaded()
	{
		return loaded;
	}
	
	/**
	 * Method close
	 *
	 * @return true on success, false on failure.
	 */
	public boolean close()
	{
		boolean result = false;
		
		if (isOpen())
		{
			int e[] = new int[1];
			result = LxUsbClose(handle, e);
			// The handle is cleared even if the native close fails.
			handle = -1;
		}
		else
		{
			// Closing a port that is already closed counts as success.
			result = true;
		}
		return result;
	}
			
	/** read() 
	 * 
	 *	Reads count number of bytes from buffer and returns number of bytes
	 * 	read into bytes array.  Note that count input param does not refer
	 *	to the exact number of bytes read from buffer.
	 *
	 * Modeled after Java BufferedInputStream.
	 * 
	 * @param arr	Array of bytes to read data into
	 * @param offset - index into arr where to place data; 0 to start with beginning
	 * @param numToRead	The number of bytes to read into arr
	 * 
	 * @return	The number of bytes actually read into arr. 
	 * 			Negative numbers indicate error/exception condition.		
	 */
	public int read(byte[] b, int offset, int numToRead)
	{
		// Returns -1 without a native call when not open.
		int result = -1;
		
		if (isOpen())
		{
			int e[] = new int[1];
			result = read(handle, b, offset, numToRead, e);
			error = e[0];
		}
		return result;
	}

	/** 
	 * Method write
	 *
	 * @param b byte array to write
	 *
	 * @return number of bytes written; negative values indicate failure.
	 *
	 */
	public int write(byte[] out, int offset, int numToWrite)
	{
		int result = -1;
		if (isOpen())
		{
			int e[] = new int[1];
			result = write(handle, out, offset, numToWrite, e);
			error = e[0];
		}
		return result;
	}
	
}
