package com.ralritix.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

////////////////////////////////////////////////////////////////////////
// Utils
// 
// This is the main utility module. It contains things like file access functions.
////////////////////////////////////////////////////////////////////////
public class Utils {

	/**
	 * Splits on Unicode space characters outside double quotes, and keeps the quotes. For example,
	 * a "b c" d gives [a, "b c", d]. Tabs and newlines are not space characters here. An unclosed
	 * quote takes the rest of the input as one token.
	 */
	public static String[] tokenize(String s)
	{
		Vector<String> vec = new Vector<String>();
		boolean inString = false;
		char c;
		StringBuffer sb = new StringBuffer();

		for(int i=0; i < s.length(); i++) {
		    c = s.charAt(i);		// TODO: Add support for many characters - paired quote characters, etc
		    if(c == '"') {
		        // string delimiter... kept as part of the token
		        sb.append(c);   // first, append it to the buffer
		        inString = !inString;   // then toggle inString

		        if(!inString) {
		            vec.add(sb.toString());
		            sb = new StringBuffer();
		        }
		    } else if(Character.isSpaceChar(c)) {
		        if(inString) {
		            sb.append(c);   // always append the delimiter if we are in a string
		        } else if(sb.length() > 0){
		            // we're not in a string, so whitespace is signficant.
		            vec.add(sb.toString());
		            sb = new StringBuffer();
		        }
		    } else {
		        sb.append(c);       // stuff any/all other characters
		    }
		}

		if(sb.length() > 0) {
		    vec.add(sb.toString());
		    sb = new StringBuffer();
		}

		return vec.toArray(new String[0]);
	}

	//------------------------------------------------------------------------------
	// File I/O
	//------------------------------------------------------------------------------
	public static byte[] readFile(String path) {
		// Returns null if the path is not a regular file or the read fails.
		byte[] arr = null;

		File file = new File(path);
		if(file.exists() && file.isFile()) {
			int fileLength = (int) file.length();
            arr = new byte[fileLength];
			if(arr != null) {
				try {
					FileInputStream fis = new FileInputStream(file);
					DataInputStream dis = new DataInputStream(fis);
					try (dis) {
						dis.readFully(arr);
						dis.close();
					} catch (EOFException e) {
						Debug.log(Debug.FATAL, e.toString());
						arr = null;
					} catch (IOException e) {
						Debug.log(Debug.FATAL, e.toString());
						arr = null;
					}
				} catch (FileNotFoundException e) {
					Debug.log(Debug.FATAL, e.toString());
					arr = null;
				}
			}
		}
		return arr;
	}

	/**
	 * Overwrites any existing file. Returns false on null arguments or on an error, which is
	 * printed to stderr.
	 */
	public static boolean writeFile(String path, byte[] data) {
		boolean result = false;
		if(path != null && data != null) {
			File f = new File(path);
			try (FileOutputStream fos = new FileOutputStream(f)) {
        fos.write(data);
        fos.flush();
				fos.close();
				result = true;
			} catch (FileNotFoundException exc) {
				System.err.println(exc.toString());
			} catch (IOException exc) {
				System.err.println(exc.toString());
			}
		}
		return result;
	}

	/**
	 * Like writeFile, but appends and creates the file if it does not exist.
	 */
	public static boolean appendFile(String path, byte[] data) {
		boolean result = false;
		if(path != null && data != null) {
			File f = new File(path);
			try (FileOutputStream fos = new FileOutputStream(f, true)) {
        fos.write(data);
        fos.flush();
				fos.close();
				result = true;
			} catch (FileNotFoundException exc) {
				System.err.println(exc.toString());
			} catch (IOException exc) {
				System.err.println(exc.toString());
			}
		}
		return result;
	}

	/**
	 * An interrupt is swallowed, so the sleep may end early.
	 */
	public static void sleep(long msecs) {
		try {
			Thread.sleep(msecs);
		} catch (InterruptedException exc) {
		}
	}

	//------------------------------------------------------------------------------
	// intFromByteArray
	// 
	// Converts an int value expressed as 4 bytes in an array to an int.
	//------------------------------------------------------------------------------
	public static int intFromByteArray(byte[] bytes, int offset) {
		// Big-endian: the bytes 0x01 0x02 0x03 0x04 give 0x01020304. Needs offset+3 to lie within
		// the array.
		int value = bytes[offset] & 0x000000ff;
		value <<= 8;
		value |= bytes[offset + 1] & 0x000000ff;
		value <<= 8;
		value |= bytes[offset + 2] & 0x000000ff;
		value <<= 8;
		value |= bytes[offset + 3] & 0x000000ff;

		return value;
	}

	//------------------------------------------------------------------------------
	// intToByteArray
	// 
	// Converts an int to 4 bytes in an array.
	//------------------------------------------------------------------------------
	public static void intToByteArray(int value, byte[] bytes, int offset) {
		// Inverse of intFromByteArray: the most significant byte goes to offset.
		bytes[offset] = (byte) (value >> 24 & 0xff);
		bytes[offset+1] = (byte) (value >> 16 & 0xff);
		bytes[offset+2] = (byte) (value >> 8 & 0xff);
		bytes[offset+3] = (byte) (value & 0xff);
	}

	/**
	 * Byteswaps a short value.
	 */
	public static short byteSwap(short value) {
		// For example, 0x1234 becomes 0x3412.
		int lowByte = (value & 0xff) << 8;
		value = (short) ((value >> 8) & 0xff);
		value |= lowByte;
		return value;
	}

	/**
	 * Byteswaps an integer.
	 */
	public static int byteSwap(int value) {
		// For example, 0x12345678 becomes 0x78563412. The masks drop the sign bits that >> copies
		// in.
		int part0 = (value & 0x000000FF) << 24;
		int part1 = ((value >> 8) & 0x000000FF) << 16;
		int part2 = ((value >> 16) & 0x000000FF) << 8;
		int part3 = (value >> 24) & 0x000000FF;
		value = part0 | part1 | part2 | part3;
		return value;
	}

	//------------------------------------------------------------------------------
	// Temp file routines
	//------------------------------------------------------------------------------
	public static String getTempDir() {
		// Worked out once and cached; later calls do not check the directory again.
		if(tempDir == null) {
			String sysTempDir = System.getProperty("java.io.tmpdir");
			File f = new File(sysTempDir, "multiflexcsp-temp");
			if(!f.isDirectory()) {
				f.mkdir();
			}
			tempDir = f.getAbsolutePath();
		}
		return tempDir;
	}

	public static String getTempPath(String prefix, String extension) {
		String result = null;

		String dir = getTempDir();
		if(prefix == null) {
			prefix = "lincoln_temp";
		}

		if(extension == null) {
			extension = ".tmp";
		} 

		// A dot is added if missing, so "log" becomes ".log"; "" stays "".
		if(extension.length() > 0 && extension.charAt(0) != '.') {
			extension = "." + extension;
		}

		String name;
		int index = 0;
		File f = null;

		// Tries prefix_00000.tmp, prefix_00001.tmp and so on until no file has that name. %05d
		// pads to five digits; larger indexes just grow wider.
		do {
			name = String.format("%s_%05d%s", prefix, index, extension);
			index++;
			f = new File(dir, name);
		} while(f != null && f.isFile());

		result = f.getAbsolutePath();

		return result;
	}

	public static synchronized boolean saveTemporaryFile(String prefix, String extension, byte[] data) {
		boolean result = false;

		// Writes only when debug saving is on; otherwise returns false without writing.
		if(Debug.getSaveTempFiles() &&  data != null) {
			// only save temporary files to disk if debug is set to do so
			String path = getTempPath(prefix, extension);
			result = writeFile(path, data);
		}
		return result;
	}

	public static boolean saveTemporaryFile(String prefix, String extension, String data) {
		boolean result = false;

		if(data != null) {
			try {
				result = saveTemporaryFile(prefix, extension, data.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException ex) {
				Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, ex);
			}
		}

		return result;
	}

	/**
	 * streamFile - Streams big files to an output stream
	 *
	 * - outputStream - stream the file contents are written to
	 * - deleteAfter - flag telling us to delete the file to be streamed after
	 *   streaming
	 *
	 * TODO
	 * - add error reporting!
	 * - extract 256k buffer size to a "constant"
	 */
	public static boolean streamFile(String filePath, OutputStream outputStream,
		boolean deleteAfter) {
		DataOutputStream output = new DataOutputStream(outputStream);
		return streamFile(filePath, output, deleteAfter);
	}

	public static boolean streamFile(String filePath, DataOutputStream output,
		boolean deleteAfter) {
		boolean result = false;
		File f = new File(filePath);

		if(f.isFile()) {
			// The length is read once. The result is true only if exactly that many bytes were
			// copied, so an empty file gives false.
			int length = (int) f.length();

			if(length > 0) {
				try (FileInputStream fis = new FileInputStream(f)) {
					int maxBufferSize = 256*1024;
					// Files smaller than 256 KB get a buffer of their own size.
					int bufferSize = Math.min(length, maxBufferSize);
					int remaining = length;
					byte[] buffer = new byte[bufferSize];
					int numRead = 0;

					if(buffer != null) {
						// The file may have shrunk: the end of the stream stops the loop
						while(remaining > 0 && numRead >= 0) {
							numRead = fis.read(buffer);
							if(numRead > 0) {
								output.write(buffer, 0, numRead);
								remaining -= numRead;
							}
						}
						buffer = null;
					}

					output.flush();
					fis.close();

					if(remaining == 0) {
						result = true;
					}

				} catch (FileNotFoundException exc) {
				} catch (IOException exc) {
				}

			}

			// Deletion happens whether or not streaming succeeded, including for empty files.
			if(deleteAfter) {
				f.delete();
			}
		}
		return result;
	}

	//------------------------------------------------------------------------------
	// Debugging methods
	//------------------------------------------------------------------------------
	public static void hexDump(String s, String title) {
		// Encoded with the platform default charset.
		hexDump(s.getBytes(), title);
	}

	/**
	 * Prints 16 bytes per line with an extra space after the eighth. %02x prints a negative byte
	 * as two hex digits, for example ff.
	 */
	public static void hexDump(byte[] bytes, String title) {
		int column;
		if(bytes != null) {
			if(title != null) System.out.println(title);
			column = 0;
			for(int i=0; i < bytes.length; i++) {
				System.out.printf("%02x ", bytes[i]);
				column++;
				if(column == 8) {
					System.out.print(" ");
				} else if (column == 16) {
					System.out.println();
					column = 0;
				}
			} // for

			if(column > 0) {
				System.out.println();
			} // if
		} // if
	} // hexDump

	//------------------------------------------------------------------------------
	// Protected temp file access member variables
	//------------------------------------------------------------------------------
	protected static String tempDir = null;
} // class Utils
