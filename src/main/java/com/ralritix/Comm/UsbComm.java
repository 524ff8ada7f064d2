package com.ralritix.Comm;

import java.util.Locale;

/**
 * USB connection through a native library chosen from the OS name.
 */
public class UsbComm extends CommIntf
{
    private UsbComm()
    {
        // Prevent no-arg instantiation from outside this class.
    }

    public UsbComm(String deviceUri)
    {
        uri = deviceUri;
        // nativeUsb is null except on Windows, Mac and Linux. Every operation then fails.
        nativeUsb = getNativeInterface(uri);
    }

    /**
     * Method open
     *
     * @return true on success, false on failure.
     */
    public boolean open()
    {
        boolean result = false;

        if (nativeUsb != null && nativeUsb.isLoaded())
        {
            result = nativeUsb.open(uri);
        }

        return result;
    }

    /**
     * Opens an additional interface
     *
     * @param interfaceName - interface specifier appended to the device uri,
     * like "/i1".
     *
     * @return true on success, false on failure.
     */
    public boolean open(String interfaceName)
    {
        boolean result = false;

        String newUri = uri + interfaceName;

        if (nativeUsb != null && nativeUsb.isLoaded())
        {
            result = nativeUsb.open(newUri);
        }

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
        if (nativeUsb != null)
        {
            result = nativeUsb.close();
            // Both fields are cleared, so this instance cannot be reopened after close.
            nativeUsb = null;
            uri = null;
        }
        return result;
    }

    public boolean isOpen()
    {
        return (nativeUsb != null && nativeUsb.isOpen());
    }

    public String getHostString()
    {
        return "usb.connected.device";  // for now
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
        int numRead = 0;

        if (nativeUsb != null)
        {
            numRead = nativeUsb.read(arr, offset, numToRead);
        }
        else
        {
            numRead = -1;
        }

        return numRead;
    }

    /**
     *
     *	Read an ASCII line of text from the port.  Text will be read until 
     * a CR or buffer timeout occurs.  
     * No line feed/newline will be returned or read.  Choose the input buffer 
     * large enough to avoid any chance of a buffer overflow.
     * 
     * @return A string containing the line of text read.
     */
    public String readLine()
    {
        StringBuffer sb = new StringBuffer();

        if (nativeUsb != null)
        {
            char CR = 0x0D;
            char LF = 0x0A;
            char c = 0;
            boolean done = false;

            while (!done)
            {
                c = nextChar();

                // A read failure gives nextByte -1, which becomes 0xFFFF as a char and ends the
                // line.
                if (c == (char) 0xFFFF)
                {
                    done = true;
                }
                else if (c == CR)
                {
                    // The byte after CR is consumed without checking that it is LF.
                    c = nextChar();	//read LF
                    done = true;
                }
                else if (c == LF)
                {
                    //toss out
                    done = true;
                }
                else
                {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    public char nextChar()
    {
        return (char) nextByte();
    }

    /**
     * Returns -1 with no native interface, or when the read does not return exactly one byte.
     */
    public int nextByte()
    {
        int c = -1;

        if (nativeUsb != null)
        {
            byte b[] = new byte[1];
            if (nativeUsb.read(b, 0, b.length) == b.length)
            {
                c = b[0] & 0xff;
            }
        }

        return c;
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
        return write(b, 0, b.length);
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
        if (nativeUsb != null)
        {
            result = nativeUsb.write(b, offset, length);
        }
        return result;
    }

    protected NativeUsbInterface getNativeInterface(String uri)
    {
        NativeUsbInterface intf = null;
        //dynamically determine which native Usb comm library to use.
        String os = System.getProperty("os.name").toUpperCase(Locale.ENGLISH);

        // os.name is upper-cased with the English locale, so the match does not depend on the
        // default locale.
        if (os.startsWith("WIN"))
        {
            intf = new WinUsbComm();
        }
        else if (os.startsWith("MAC"))
        {
            intf = new MacUsbComm();
        }
        else if (os.startsWith("LINUX"))
        {
            intf = new LinuxUsbComm();
        }
        return intf;
    }
    /******************************************************************
    MEMBER VARIABLES
    ****************************************************************** */
    protected String uri = null;
    protected NativeUsbInterface nativeUsb = null;


}
