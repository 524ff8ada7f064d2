package com.ralritix.Comm;

import com.ralritix.Utils.Debug;
import com.ralritix.Utils.HttpHeader;
import com.ralritix.Utils.HttpHeaderEntry;
import com.ralritix.Utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base for a byte connection carrying HTTP/1.1. Subclasses supply open, read, write and readLine.
 * This class builds requests and parses responses.
 */
public abstract class CommIntf
{
	/**
	 * Method open
	 *
	 * @return true on success, false on failure.
	 */
	public abstract boolean open();
     public abstract boolean open(String interfaceName);
			
	/**
	 * Method close
	 *
	 * @return true on success, false on failure.
	 */
	public abstract boolean close();
	
	public abstract boolean isOpen();

	/**
	 * Method getHostString
	 * 
	 * Returns string that describes this connection, host:port form. 
	 * Host is either logical name or IP address.
	 * 
	 * @return	string on success, null on failure / not-open.
	 */
	public abstract String getHostString();
	
	/**
	 * Method write
	 *
	 * @param b byte array to write
	 *
	 * @return number of bytes written; negative values indicate failure.
	 *
	 */
	public int write(byte[] b)
	{
		// b must not be null. The whole array is written.
		return write(b, 0, b.length);
	}
	
	/**
	 * Method write
	 *
	 * @param b byte array to write
	 *
	 * @return number of bytes written; negative values indicate failure.
	 *
	 */
	abstract public int write(byte[] b, int offset, int length);

	/**
	 * Method write
	 *
	 * @param s String to write
	 *
	 * @return true on success, false on failure.
	 */
  public boolean write(String s) {
    boolean result = false;

    try {
      byte b[] = s.getBytes("UTF-8");

      // Only a complete write counts as success. A short or negative count gives false.
      if (write(b) == b.length) {
        result = true;
      }
    } catch (UnsupportedEncodingException ex) {
      Logger.getLogger(CommIntf.class.getName()).log(Level.SEVERE, null, ex);
    }

    return result;
  }

	/**
	 * Method read
	 * 
	 * @param b 	byte array to get read data
	 * @param offset
	 * @param length 
	 * @return number of bytes read into b; negative values indicate failure.
	 */
	abstract public int read(byte[] arr, int offset, int length);
	

	/** readLine()
	 *
	 *	Reads a line of text from buffer.
	 *
	 * Modeled after Java BufferedInputStream.
	 *
	 * Line terminator is CR [LF].
	 *
	 * @return a String containing the line of text read from buffer.  <br />
	 *	On error or EOB, an empty String is returned.
	 */
	abstract public String readLine();

	/** readHeader()
	 *
	 * Read complete HTTP response header using buffered methods.
	 * Return true if header ends with an empty line.
	 */
	public boolean readHeader(HttpHeader hdr)
	{
		boolean result = true;
		String s = null;

		// Reset first so that entries from an earlier response never mix with this one.
		hdr.reset();
		
		//get/parse header
		s = readLine();
		if (s != null)
		{
			hdr.setBanner(s);
			// Only a banner starting with "HTTP/" sets a status: the second token from
			// Utils.tokenize. Fewer than two tokens leave the status unset.
			if (s.startsWith("HTTP/"))
			{
				String arr[] = Utils.tokenize(s);
				if (arr != null && arr.length > 1)
				{
					hdr.setStatus(arr[1]);
				}
			}
			
			// Lines are read up to the first empty line. A line without ':' marks the header
			// malformed, but reading continues so the stream ends up past the header.
			do
			{
				s = readLine();
				if (s.length() > 0)
				{
					//tokenize message
					int pos1 = s.indexOf(':');
					if (pos1 != -1)
					{
						String name = s.substring(0, pos1).trim();
						String value = s.substring(pos1 + 1).trim();
						hdr.addEntry(name, value);
					}
					else
					{
						result = false;
					}
				}
			} 
			while (s != null && s.length() > 0);
		}
		else
		{
			result = false;
		}
		
		return result;
	}

/*************************************************************************
 * readResponse() 
 *
 *	Read complete response (HEADER + DATA) 
 *	using buffered methods.
 *
 * @param hdr  -
 * @param bos -  output stream to collect data after header
 * @return true/false
 *
 *
 *************************************************************************/
	public boolean readResponse(ByteArrayOutputStream bos, HttpHeader hdr)
	{
		boolean result = false;
		
		// bos may be null. Body bytes are then read and discarded.
		if (bos != null)
		{
			bos.reset();
		}
		
		//get/parse header
		result = readHeader(hdr);
		
		if (result)
		{
			// A body is read only for an OK status. For any other status the body is left unread
			// and true is still returned.
			if (hdr.isStatusOk())
			{
				//---------------------------------------------------------------
				//get data that follows header response
				//---------------------------------------------------------------
				if (hdr.isChunkEncoded())
				{	
					// Chunked body: a hex size line, that many bytes, then CR LF, until a size of
					// zero. For example, "1a" is followed by 26 bytes.
					int count = 0;
					int offset = 0;
					result = true;
					byte b[] = new byte[4096];
					
					do
					{
						// readInt gives 0 for a blank or unparsable size line, which ends the loop
						// like a last chunk. A size line of "-1" fails the read.
						count = readInt(); //get data count
						if (count > 0)
						{
							result = readToStream(b, count, 15000, bos);
							if (result)
							{
								//get CR LF
								readFully(b, 0, 1, 2000); //CR
								// LF is read only after a CR, so a chunk ending in a bare LF
								// leaves that byte consumed as the "CR".
								if (b[0] == '\r')
								{
									readFully(b, 0, 1, 2000); //LF - not used
								}
							}
							else
							{
								Debug.log(Debug.FATAL, "readFully() failed!");
								result = false;
							}
						}
						else if (count == -1)
						{
							result = false;
						}
						else if (count == 0)
						{
							// The last chunk: its trailer lines up to the blank line that ends the body
							while (readLine().length() > 0);
						}
					}
					while (result && (count != 0));
					
					// The header is rewritten as a plain Content-Length response, so callers never
					// see that chunking was used.
					if (bos != null)
					{
						hdr.addEntry("Content-Length", bos.size());
					}
					else
					{
						hdr.addEntry("Content-Length", "0");
					}
						
					hdr.removeEntry("Transfer-Encoding");
				}	
				else	//non-chunk read
				{
					int count = hdr.getEntryIntValue("Content-Length");
					if (count > 0)
					{
						// The buffer is capped at 4096 bytes. For example, Content-Length 10000
						// reads 4096, 4096, then 1808. A missing or zero length reads no body.
						byte b[] = new byte[Math.min(count, 4096)];
						result = readToStream(b, count, 30000, bos);
					}
				}
			}
		}
		else
		{
			//report 404 not found
			hdr.reset();
			// On header failure, hdr becomes a synthetic 404 so callers always see a status.
			// result stays false.
			hdr.setBanner("HTTP/1.1 404 Not Found");  //fake header line
			hdr.addEntry("Connection", "close");
			hdr.addEntry("Content-Length", "0");
			hdr.setStatus(404);			
		}
		
		return result;
	}


/*************************************************************************
 * writeRead() Writes out input param outData and then reads response from 
 * the connection.
 * 
 * Calls other connection read write methods as necessary.
 * @param outData - data to write out the conn
 * @param bos - stream to hold returning data
 * @param hdr - header received
 * @return 
 * 
 *************************************************************************/
	public boolean writeRead(byte[] outData, ByteArrayOutputStream bos, HttpHeader hdr)
	{
		return writeRead(outData, 0, outData.length, bos, hdr);
	}	
	
/*************************************************************************
 * writeRead() Writes out input param outData and then reads response from 
 * the connection.
 * 
 * Calls other connection read write methods as necessary.
 * @param outData - data to write out the conn
 * @param bos - stream to hold returning data
 * @param hdr - header received
 * @return 
 * 
 *************************************************************************/
	public boolean writeRead(byte[] outData, int outOffset, int outLength, ByteArrayOutputStream bos, HttpHeader hdr)
	{
		boolean result = false;
		
		int numWrote = write(outData, outOffset, outLength);
		// The response is read only if the whole request was written.
		if (numWrote == outLength)
		{
			result = readResponse(bos, hdr);
		}
		
		return result;
	}
        
    /***
     *  getResource()
     *
     *  Gets resource defined in reqHdr and returns the response
     * or error.
     *
     * @param reqHdr -
     * @param bos
     * @param hdr
     * @return
     */
    public boolean getResource(HttpHeader reqHdr, ByteArrayOutputStream bos, HttpHeader hdr)
	{
            boolean result = false;

            // Any entry whose name contains "Host" is dropped. The Host line is built from
            // getHostString instead.
            HttpHeaderEntry entries[] = reqHdr.getHeaderEntries();
            String gatheredHeaderEntries = "";

            if(entries!=null && entries.length>0){
                for (HttpHeaderEntry e : entries) {
                	//get rid of Host section of header, will be handled outside of this loop 
                    if(!e.getName().contains("Host"))
                        gatheredHeaderEntries = gatheredHeaderEntries+ e.getName() + ": " + e.getValue() + "\r\n";
                }
            }

            // do GET request
            String localReqHdr = (
                "GET " + reqHdr.getUrl() +" HTTP/1.1\r\n" +
                "Host: " + getHostString() + "\r\n" +
                gatheredHeaderEntries + "\r\n"
            );

            // The trailing blank line ends the request header. No body is sent.
            try {
                result = writeRead(localReqHdr.getBytes("UTF-8"), bos, hdr);
            } catch (UnsupportedEncodingException ex) {
                Logger.getLogger(CommIntf.class.getName()).log(Level.SEVERE, null, ex);
            }

            return result;
	}
	


/** readInt()
 * 
 * Read what is supposed to be a numeric value that is on its own line.  
 * In other words the line should consist only of a hex number.
 * 
 * @return integer value read.  On error, returns 0. 
 */
	public int readInt()
	{
		// Returns 0 for an empty line or a parse failure, so callers cannot tell these from a real
		// zero.
		int result = 0;
		
		String s = readLine();
		if ( s != null && s.length() > 0)
		{
			try
			{
				result = Integer.parseInt(s, 16);
			}
			catch (NumberFormatException exc)
			{
				Debug.log(Debug.FATAL, exc.toString());
			}
		}
		
		return result;
	}

/** readFully()
	*
	* Modeled after Java InputStream.
	*
	* Loop through reading until b is full or timed out.
	*
	* @param b input byte array to fill; must be at least as large as length.
	*
	* @param off - offset into b to start reading
	*
	* @param length - number of bytes to read.
	*
	* @param maxMillis - max length of time to wait when trying to fill b;
	* if time elapses before entire array is read return false.
	*
	* @return true on success, false on failure/timeout.
 */
	public boolean readFully(byte[] b, int offset, int length, long maxMillis)
	{
		// return value
		int numRead = 0;
		// A read of 0 is retried until the deadline, and a negative read stops at once. The clock
		// is checked before each read, so maxMillis of 0 or less returns false unless length is 0.
		int remaining = length;

		// time values for 'maxMillis'
		long finalMilli = System.currentTimeMillis() + maxMillis;

		// main loop; when nothing is read, try again until time runs out
		while(remaining > 0 && System.currentTimeMillis() < finalMilli)
		{
			numRead = read(b, offset, remaining);

			if(numRead < 0)
			{
				break;
			}
			else if(numRead > 0)
			{
				remaining -= numRead;
				offset += numRead;
			}
		}

		return (remaining == 0);
	}

	/**
	 * Reads count bytes through buf into bos (if not null) within maxMillis.
	 *
	 * @return true if all count bytes were read in time.
	 */
	private boolean readToStream(byte[] buf, int count, long maxMillis, ByteArrayOutputStream bos)
	{
		// One deadline covers every block. Each block gets only the time left. A count of 0
		// returns true.
		long finalMilli = System.currentTimeMillis() + maxMillis;
		int remaining = count;
		boolean ok = true;

		while (ok && remaining > 0)
		{
			// Blocks are bounded by buf.length, so buf can be smaller than count.
			int n = Math.min(remaining, buf.length);
			long left = finalMilli - System.currentTimeMillis();
			ok = (left > 0) && readFully(buf, 0, n, left);
			if (ok)
			{
				if (bos != null)
				{
					bos.write(buf, 0, n);
				}
				remaining -= n;
			}
		}

		return ok;
	}

}
