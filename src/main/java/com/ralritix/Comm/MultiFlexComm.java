package com.ralritix.Comm;

/**
 * Every operation here reports failure or no data. open and close return false, and isOpen is
 * always false.
 */
public class MultiFlexComm extends CommIntf
{
	
	private MultiFlexComm()
    {
        // Prevent no-arg instantiation from outside this class.
    }
    
	/**
	 * Constructor parameter
	 * @param deviceUri
	 */
	public MultiFlexComm(String deviceUri)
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
		
		return result;
	}
    
    public boolean open(String interfaceName)
	{
		boolean result = false;
		
		return result;
	}
		
	/**
	 * Method close
	 *
	 * @return true on success, false on failure.
	 */
	public boolean close()
	{
		boolean result = false;
		
		return result;
	}
        
    public boolean isOpen() { return false; }
    
    public String getHostString()
    {
        // A fixed name, which getResource sends as the Host line.
        return "multiflexio";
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
		// Returns 0, not a negative value, so readFully keeps polling until its deadline instead
		// of stopping.
		int numRead = 0;
		return numRead;
	}
    
    /**
	 *  
	 *	Reads a line of text from buffer.
	 *
	 * Modeled after Java BufferedInputStream.
	 * 
	 * @return a String containing the line of text read from buffer.
	 */
	public String readLine()
	{
		// An empty line, which readHeader treats as the end of the header.
		String s = "";
		return s;	
	}
		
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
		// Overrides the base write(byte[]), so the base write(String) also fails.
		int result = -1;
		return result;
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
		return result;
	}


	/******************************************************************
		MEMBER VARIABLES
	 ****************************************************************** */
    protected String uri = null;
    
}
