package com.ralritix.Comm;

import com.ralritix.Utils.Debug;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class NetComm extends CommIntf
{
		
	private NetComm()
    {
        // Prevent no-arg instantiation from outside this class.
    }
    
	/**
	 * Constructor parameter
	 * @param deviceUri
	 */
	public NetComm(String deviceUri)
    {
        uri = deviceUri;
    }
	
	/**
	 * Method open
	 *
	 * @return true on success, false on failure.
	 */
	public boolean open()
	{
		boolean result = false;
               
		// Returns false if already open. A reconnect needs close() first.
		if (socket == null &&
                    uri != null &&
                    uri.length() > 0) // if the uri is bad, don't waste time
		{
                    String addr = uri;
                    int port = 80;

                            addr = uri.replace("net://", "");
                            addr = addr.replace("ip://", "");
                            addr = addr.replace("http://", "");

			int pos = addr.indexOf(':');
			if (pos != -1)
			{
				String ps = addr.substring(pos + 1).trim();
				addr = addr.substring(0, pos).trim();
				// A non-numeric port is not caught here, so NumberFormatException reaches the
				// caller.
				port = Integer.parseInt(ps);
			}
			
			try
			{
				socket = new java.net.Socket(addr, port);
				input = new java.io.BufferedInputStream(socket
                                        .getInputStream());
				output = new java.io.DataOutputStream(socket.getOutputStream());
				// Set only on success. It stays "" otherwise and is sent as the Host line by
				// getResource.
				hostString = addr + ":" + Integer.toString(port);
				result = true;	//success
			}
			catch (UnknownHostException e)
			{
				// Cleared so that isOpen stays false after a failed connect.
				socket = null;
				Debug.log(Debug.FATAL, e.toString());
			}
			catch (IOException e)
			{
				socket = null;
				Debug.log(Debug.FATAL, e.toString());
			}
			
		}
		
		return result;
	}
        
    public boolean open(String interfaceName)
	{
		return open();
	}
		
	/**
	 * Method close
	 *
	 * @return true on success, false on failure.
	 */
	public boolean close()
	{

		boolean result = false;
		
		if (socket != null)
		{
			try
			{
				socket.close();
				output = null;
				input = null;
				socket = null;
				result = true;
			}
			catch (IOException e)
			{
				Debug.log(Debug.FATAL, e.toString());
				socket = null;
				// The socket is treated as closed even when close throws.
				result = true; //socket still closed even after exception
			}
		}
		else
		{
			result = true;
		}
		return result;
	}
        
    public boolean isOpen() { return (socket != null); }
    
    public String getHostString()
    {
        return hostString;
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
	 * @param numToRead	The number of bytes to read into arr
	 * 
	 * @return	The number of bytes actually read into arr. 
	 * 			Negative numbers indicate error/exception condition.		
	 */
	public int read(byte[] arr, int offset, int numToRead)
	{
        int totalRead = 0;
                         
        // A null array, zero length or closed socket gives 0, not a negative value, so readFully
        // retries until its deadline.
        if (arr != null && numToRead > 0 && socket != null)
		{
            // Waits up to 90 s for a first byte, then drains only what is already available. It
            // may return fewer than numToRead bytes, or 0 on timeout.
            int length = numToRead;
            int numRead = 0;
            
			try
			{
                //timeout is ninety seconds
                waitForData(90000);

				// bytes available?
				while (numRead >= 0 && length > 0 && (input.available() > 0))
				{
					// don't read the entire block length.  IP stack might not
                	// get to it on one call.
					numRead = input.read(arr, offset, length);

					if ( numRead > 0 )
					{
						// adjust all vars to reflect # read
						offset += numRead;
						totalRead += numRead;
						length -= numRead;
					}
				}
			}
			catch (IOException e)
			{
                // An I/O error returns the count read so far, not a negative value.
                Debug.log(Debug.FATAL, e.toString());
			}
		}

        Debug.log(Debug.VERBOSE, "NetComm.Read exiting: totalRead = " + totalRead);
                        
		return totalRead;
	}
        
    /***
     *	Reads a line of text from buffer.
     *
     * Modeled after Java BufferedInputStream.
     *
     * @return a String containing the line of text read from buffer.
     */
    public String readLine()
    {
        String s = "";
        if (socket != null)
        {
            StringBuffer sb = new StringBuffer();

            try
            {
                char c = 0;
                boolean done = false;

                // do a quick spin looking for new data
                waitForData(1000);

                // Waits up to 1 s. The line ends at CR or when no more bytes are available, so a
                // line split across packets can come back in parts.
                while (!done && (input.available() > 0))
                {
                    c = (char)input.read();

                    if (c != -1)
                    {
                        if (c == '\r')
                        {
                            // check for LF after CR and discard it if
                            // present.
                            input.mark(1);
                            // mark(1) lets a byte after CR that is not LF be pushed back for the
                            // next read.
                            c = (char)input.read();
                            if(c != '\n')
                            {
                                input.reset();
                            }

                            done = true;
                        }
                        else if (c == '\n')
                        {
                            // A bare LF is kept in the text and does not end the line.
                            sb.append(c);
                        }
                        else
                        {
                            sb.append(c);
                        }
                    }
                    else
                    {
                        done = true;
                    }
                }
            }
            catch (IOException e)
            {
                Debug.log(Debug.FATAL, e.toString());
            }

            s = sb.toString();
        }

        return s;
    }
    
    /** 
	 * Method writes b[offset ->  length] 
	 *
	 * @param b byte array to write
     * @param offset byte index into b to begin writing at
	 *
	 * @return number of bytes written; negative values indicate failure.
	 *
	 */
	public int write(byte[] b, int offset, int length)
	{
		int result = -1;
		if (socket != null)
		{
			try
			{
				output.write(b, offset, length);
				// Flushed so the request leaves immediately. DataOutputStream writes everything or
				// throws, so the full length is reported.
				output.flush();
				result = length;
			}
			catch (IOException e)
			{
				Debug.log(Debug.FATAL, e.toString());
			}
		}
		
		return result;
	}

    /**
     * Polls every 10 ms, up to millis/10 times; for example, 90000 gives 9000 polls. It returns
     * quietly on timeout, I/O error or interruption, and callers then check available().
     */
    protected void waitForData(long millis)
    {
        int retry = 0;
        long maxRetries =  millis / 10;
        try
        {
            while(retry < maxRetries && input.available() ==  0)
            {                
                Thread.sleep(10);
                ++retry;
            }
        }
        catch(InterruptedException ex)
        {
            
        }
        catch (IOException exc)
        {

        }
    }
        
	/******************************************************************
		MEMBER VARIABLES
	 ****************************************************************** */
        protected String uri = null;
        protected Socket socket = null;
        protected BufferedInputStream input = null;
        protected DataOutputStream output = null;
        protected String hostString = "";
        
    
}
