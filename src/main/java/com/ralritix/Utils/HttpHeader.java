package com.ralritix.Utils;

import java.util.Vector;

////////////////////////////////////////////////////////////////////////
// HttpHeader
////////////////////////////////////////////////////////////////////////
public class HttpHeader {
    //------------------------------------------------------------------------------
    // public interface
    //------------------------------------------------------------------------------
    public HttpHeader() {
        entries = new Vector<HttpHeaderEntry>();
    }

	/**
	 * toString() gives this string until a setter or addEntry changes the header, which rebuilds
	 * the text from request, url, banner and entries.
	 */
	public HttpHeader(String string) {
		entries = new Vector<HttpHeaderEntry>();
		header = string;
		dirty = false;
	}

	public void reset() {
		banner = null;
		dirty = false;
		entries = new Vector<HttpHeaderEntry>();
		header = null;
		request = null;
		url = null;
	}

	public void setString(String string) {
		header = string;
		dirty = false;
	}

	/**
	 * Rebuilds only when dirty. Assembly never clears dirty, so every later call rebuilds again.
	 */
	public String toString() {
		assembleHeaderString();
		return header;
	}

	//------------------------------------------------------------------------------
	// Methods to get/set http header components
	//	- Methods which contain "request" in the name get/set things in the header
	//		that are pertinent to request headers
	//	- Methods which contain "banner" in the name get/set things in the header
	//		that are pertinent to response headers
	//------------------------------------------------------------------------------
	public void setRequest(String request) {
		this.request = request;
		dirty = true;
	}

	public String getRequest() {
		return request;
	}

	public void setUrl(String url) {
		this.url = url;
		dirty = true;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Returns a new array; adding or removing through it leaves the entry list alone, but the
	 * entry objects are shared.
	 */
	public HttpHeaderEntry[] getHeaderEntries() {
		return entries.toArray(new HttpHeaderEntry[0]);
	}

	public void setBanner(String banner) {
		this.banner = banner;
		dirty = true;
	}

	public String getBanner() {
		return banner;
	}

	public void setStatus(String status) {
		// Integer.parseInt throws NumberFormatException for null or non-numeric text.
		setStatus(Integer.parseInt(status));
	}

	/**
	 * Does not touch dirty because the status is not part of the assembled text.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	//------------------------------------------------------------------------------
	// Methods to get/set http header entries
	//------------------------------------------------------------------------------
	public String getEntryValue(String name) {
		// A null name throws NullPointerException. addEntry keeps names unique ignoring case, so
		// the first match is the only one.
		HttpHeaderEntry entry = null;
		for(int i=0; i < entries.size(); i++) {
			if((entry = entries.elementAt(i)) != null) {
				// case insensitive search since headers are case insensitive
				if(name.equalsIgnoreCase(entry.getName())) {
                    return entry.getValue();
                }
			}
		}

		return null;
	}

	/**
	 * Returns -1 when the entry is absent, so an entry whose value is "-1" looks absent. A
	 * non-numeric value throws NumberFormatException.
	 */
	public int getEntryIntValue(String name) {
		int value = -1;
		String sValue = getEntryValue(name);
		if(sValue != null) {
			value = Integer.parseInt(sValue);
		}
		return value;
	}

	/**
	 * A missing Content-Length and an explicit -1 both give 0.
	 */
	public int getContentLength() {
		int length = getEntryIntValue("Content-Length");
		if(length == -1) {
			length = 0;
		}
		return length;
	}

	public String getContentType() {
		return getEntryValue("Content-Type");
	}

	/**
	 * Only 2xx counts as OK. Before setStatus the status is 0, which gives false.
	 */
	public boolean isStatusOk() {
	    boolean result = false;    
		if(status >= 200 && status < 300) {    
		    result = true;
		}
		return result;
	}

	public String getTransferEncoding() {
		return getEntryValue("Transfer-Encoding");
	}

	/**
	 * Returns true if the http header in this class represents a
	 * transfer encoding type of "chunked". The comparison ignores case.
	 */
	public boolean isChunkEncoded() {
	    boolean result = false;
		String transferEncoding = getTransferEncoding();
		if(transferEncoding != null && transferEncoding.equalsIgnoreCase("chunked")) {
			result = true;
		}
		return result;
	}

	//------------------------------------------------------------------------------
	// Entry adder methods
	//------------------------------------------------------------------------------
	public void addEntry(String name, String value) {
		// An existing entry keeps its position and the case of its original name; only the value
		// is replaced.
		HttpHeaderEntry entry = findHeader(name);

		if(entry != null) {
            entry.value = value;
        } else {
            entries.add(new HttpHeaderEntry(name, value));
        }

		dirty = true;
	}

	public void addEntry(String name, int value) {
		HttpHeaderEntry entry = findHeader(name);

		String valueString = Integer.toString(value);
		if(entry != null) {
            entry.value = valueString;
        } else {
            entries.add(new HttpHeaderEntry(name, valueString));
        }
		dirty = true;
	}

	/**
	 * Removes the first entry that matches the given name.
	 */
	public boolean removeEntry(String name) {
	    // Stops after the first removal. addEntry never adds a second entry with the same name.
	    boolean result = false;
		HttpHeaderEntry entry;
		for(int i=0; !result && i < entries.size(); i++) {
			entry = entries.elementAt(i);
			if(entry.name.equalsIgnoreCase(name)) {
				entries.remove(i);
				result = true;
			}
		}
		return result;
	}

	//------------------------------------------------------------------------------
	// Protected methods - generic parser and string constructor
	//------------------------------------------------------------------------------
	protected void parseHeaderString() {
		// TODO: parse the string into pieces and store stuff appropriately

		if(!dirty) return;
	}

	protected void assembleHeaderString() {
		if(!dirty) return;

		StringBuilder sb = new StringBuilder();
		// The request line ends with the banner, for example "GET /a HTTP/1.1". Without both
		// request and url, the banner alone becomes the first line.
		if(request != null && url != null) {
			sb.append(request + " " + url + " " + banner + "\r\n");
		} else {	// response is the default
			sb.append(banner + "\r\n");
		}

		for(int i=0; i < entries.size(); i++) {
			HttpHeaderEntry e = entries.get(i);
			sb.append(e.getName() + ": " + e.getValue() + "\r\n");
		}

		// An empty line ends the header block, as HTTP requires.
		sb.append("\r\n");

		header = sb.toString();
	}

	//------------------------------------------------------------------------------
	// Protected utility methods
	//------------------------------------------------------------------------------
	protected HttpHeaderEntry findHeader(String name) {
	    HttpHeaderEntry entry = null;
		for(int i=0; i < entries.size() && entry == null; i++) {
			// case insensitive search since headers are case insensitive
			if(entries.elementAt(i).name.equalsIgnoreCase(name)) {
				entry = entries.elementAt(i);
			} // if
		} // for
		return entry;
	} // findHeader

	//------------------------------------------------------------------------------
	// Protected member variables
	//------------------------------------------------------------------------------
	protected boolean dirty = false;
	protected String header = null;

	protected String request = null;
	protected String url = null;

	protected String banner = null;
	protected int status = 0;

	protected Vector<HttpHeaderEntry> entries = null;
} // class HttpHeader
