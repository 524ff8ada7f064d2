package com.ralritix.Utils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HtmlCoder {
    protected static final String hex_digits = "0123456789ABCDEF";

	/**
	 * Percent-encodes every character outside the pass-through set. A null argument throws
	 * NullPointerException.
	 */
	public static String encode(String plain)
	{
        StringBuffer b = new StringBuffer();
		
        String s = null;
        
        for (int i = 0; i < plain.length(); i++)
        {
        	s = getEncoding(plain.charAt(i));
        	b.append(s);
        }
        
		s = b.toString();
	
		return s;
	}

	public static String decode(String encoded)
	{
		String s = null;

		StringBuffer b = new StringBuffer();

		for (int i = 0; i < encoded.length(); i++)
		{
			char ic = encoded.charAt(i);

			if (ic == '%' && i + 2 < encoded.length() && isHex(encoded.charAt(i + 1)) && isHex(encoded.charAt(i + 2)))
			{
				char oc = getHtmlDecoding(encoded.substring(i));
				b.append(oc);
				// Consumes the '%' plus the two hex digits after it; any other '%' is kept as is.
				i+=2;
			}
			else {
				b.append(ic);
			}
		}

		s = b.toString();

		return (s);
	}

	public static String decodeToUTF8(String encoded)
	{
		String s = "";      
                
		try {
			// Works on UTF-8 bytes, so consecutive escapes forming one multi-byte sequence decode
			// to a single character.
			byte[] bytes = encoded.getBytes("UTF-8");
			byte temp[] = new byte[bytes.length * 2];
			int index = 0; 
                    
			// process each byte, converting %XX escapes to bytes
			for (int i=0; i < bytes.length; i++)
			{
				int c = bytes[i];
				// A '%' needs two hex digits after it, so a trailing "%4" or "%zz" is copied as is.
				if (c == '%' && i + 2 < bytes.length && isHex((char) bytes[i+1]) && isHex((char) bytes[i+2]))
				{
					// get the next two
					char c1 = (char) bytes[i+1];
					char c2 = (char) bytes[i+2];

					// escape is two hex digits
					int t = makeHex(c1,c2);

					temp[index] = (byte) t;

					index++;
					i+=2;
				}
				else {
					// use it as is 
					temp[index] = (byte) c;
					// Each escape turns three bytes into one, so index never exceeds bytes.length.
					index++;
				}
			}
		
			// trim the buffer to the number of bytes produced
			bytes = new byte[index];
			System.arraycopy(temp, 0, bytes, 0, index);

			// interpret the resulting bytes as UTF-8
			try {
				s = new String(bytes, "UTF-8");
			}
			catch (java.io.UnsupportedEncodingException exc)
			{
				Debug.log(Debug.FATAL, exc.toString());
			}
            
		}
		catch (UnsupportedEncodingException ex) {
			Logger.getLogger(HtmlCoder.class.getName()).log(Level.SEVERE, null, ex);
		}
	
		return (s);
	}

    public static String getEncoding(char c) {
        StringBuffer b = new StringBuffer();

        String okChars =
                        "!$'()*+,-./:;=?@_~";

        // letters, digits and okChars pass through unencoded

        if (c >= 'A' && c <= 'Z') {
            b.append(c);
        }

        else if (c >= 'a' && c <= 'z') {
            b.append(c);
        }

        else if (c >= '0' && c <= '9') {
            b.append(c);
        }

        // indexOf is a char accepting method of String
        else if (okChars.indexOf(c) != -1) {
            b.append(c);
        } else {
            // Example: a space (0x20) becomes "%20".
            b.append(getHexString(c));
        }

        return b.toString();
    }
    
    protected static String getHexString(char c)
    {
    StringBuffer b = new StringBuffer();
    // A character above 0xFF is encoded as its UTF-8 bytes, as decodeToUTF8 reads it; any other
    // character as the one byte of its value, in three characters.
    if (c > 0xff) {
        for (byte x : String.valueOf(c).getBytes(StandardCharsets.UTF_8)) {
            b.append(getHexString((char) (x & 0xff)));
        }
        return b.toString();
    }
    int high_nibble = ((c >> 0x4) & 0xf);
    int low_nibble = (c & 0xf);

    b.append('%');
    b.append(hex_digits.charAt(high_nibble));
    b.append(hex_digits.charAt(low_nibble));

    return b.toString();
    }
    
    public static char getHtmlDecoding(String encoded) {
        char c = 0;

        // Needs at least three characters, with two hex digits after the '%'. Otherwise char 0 is
        // returned.
        if ((encoded != null)
                        && (encoded.length() > 2)
                        && (encoded.charAt(0) == '%')
                        && isHex(encoded.charAt(1))
                        && isHex(encoded.charAt(2)))
        {
            String s = encoded.substring(1, 3);

            // Example: "%41" yields 0x41, the character 'A'.
            c = (char) Integer.parseInt(s, 16);
        }

        return c;
    }
    
    protected static boolean isHex(char c) {
        boolean result = false;

        if ((c >= '0') && (c <= '9')) {
            result = true;
        } else if ((c >= 'A') && (c <= 'F')) {
            result = true;
        } else if ((c >= 'a') && (c <= 'f')) {
            result = true;
        }

        return result;
    }

    protected static int makeHex(char c1, char c2) {
        int result = 0;
        
        if (isHex(c1) && isHex(c2)) {
            int t1 = hexNibble(c1);
            int t2 = hexNibble(c2);
            // Example: ('4', '1') gives (4 << 4) | 1 = 0x41. Returns 0 unless both characters are
            // hex digits.
            result = ((t1 << 4) | t2);
        }
        
        return result;
        
    }
    
    /**
     * Returns 0 for a non-hex character, which cannot be told apart from '0'.
     */
    protected static int hexNibble(char c) {
        int result = 0;
        
        if ((c >= 'A') && (c <= 'F')) {
            result = 10 + (c - 'A');
        }
        else if ((c >= 'a') && (c <= 'f')) {
            result = 10 + (c - 'a');
        }
        else if ((c >= '0') && (c <= '9')) {
            result = (c - '0');
        }
        
        return result;
    }


}
