package com.ralritix.multiflexcsp;

import com.ralritix.Utils.HttpHeader;
import com.ralritix.Utils.HttpHeaderEntry;
import com.ralritix.Utils.Utils;
import com.ralritix.Utils.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * The Cloud Service Provider Result Structure Class
 * </p>
 * 
 * The CspResult class defines the result header for the request.
 * 
 *  NOTE: The Data Path Will Contain The Path To The Saved Data
 * 
 * <pre>			
 * <cspResult>
 * 		<result> true | false </result>
 * 		<finished> true | false </finished>
 * 		<header>
 * 			<banner>
 * 			<entry> name:value </entry>
 * 		</header>
 * 		<dataPath> xxxx </dataPath>
 * </cspResult>
 * </pre>
 * 
 */
public class CspResult {
		
	
	/**
	 * Holds Result
	 */
	protected boolean result = false;

	/**
	 * Holds the "header" of the result if appropriate
	 */
	protected HttpHeader header = null;

	/**
	 * Holds the path to the data
	 */
	protected String dataPath = null;


	/**
	 * Holds the data -- Only if set via setData
	 */
	protected byte[] data = null;
	
	
	/**
	 * Holds whether the request is "finished"
	 */
	protected boolean finished = false;


	
	

	/**
	 * CspResult Constructor
	 */
	public CspResult() {
		// header is set in both constructors and never reassigned, so the header methods need no
		// null check. toXmlString therefore always emits a header element, even when it is empty.
		this.header = new HttpHeader();
	} // public CspResult() {
	
	
	/**
	 * CspResult Constructor From CspResult XML String
	 */
	public CspResult(String xml) {

		// Initialize ...
		this.header = new HttpHeader();
		
		// Create XML Document From String ...
		Document doc 	= XmlUtils.createXmlDocFromString(xml);
		// Without a root, result and finished stay false, the header stays empty and dataPath
		// stays null.
		Element root 	= XmlUtils.getRootElement(doc);
		
		// Successfully Got Root?
		if (root != null) {
			String s = null;

			// Get Result ...
			this.result = XmlUtils.getChildNodeBooleanValue(root, "result", false);
			
			// Get Finished ...
			this.finished = XmlUtils.getChildNodeBooleanValue(root, "finished", false);
			
			// Get header ...
			Element headerElement = XmlUtils.getChildElement(root, "header");
			if (headerElement != null) {
				
				// Get banner, if any ...
				s = XmlUtils.getChildNodeValue(headerElement, "banner");
				if (s != null) {
					this.header.setBanner(s);
				}
				
				// Get Header Entries ...
				NodeList entryList = headerElement.getElementsByTagName("entry");						
				// Entry elements at any depth under header are matched, in document order, and
				// each one becomes a header entry.
				if (entryList != null) {
					int entryCount = entryList.getLength();					
					for (int i=0; i < entryCount; ++i) {
						Node entryNode = entryList.item(i);
						if (entryNode != null) {
							s = XmlUtils.getNodeValue(entryNode);
							if (s != null) {
								// Format is header-name:header-value ...
								int pos = s.indexOf(':');
								// The split is at the first colon only, so values may themselves
								// contain colons. "Host: example.com:8080" becomes name "Host" and
								// value "example.com:8080". Text with no colon is dropped without
								// notice.
								if (pos != -1) {
									String name = s.substring(0, pos).trim();
									String value = s.substring(pos+1).trim();
									this.header.addEntry(name, value);
								}
							}
						}
					}
				}
			}
			
			// Get dataPath ...
			this.dataPath = XmlUtils.getChildNodeValue(root, "dataPath");
			
		} // if (root != null) {
	} // public CspResult(String xml) {
	
	
	
	
	/**
	 * Sets the result
	 * @param result The result (true or false)
	 */
	public void setResult(boolean result) {
		this.result = result;		
	}

	
	/**
	 * Returns The result
	 * 
	 * @return Returns the result 
	 */
	public boolean getResult() {
		return this.result;
	}

	
	
	/**
	 * Sets the Result To Finished (indicating all data should have been received)
	 */
	public void setFinished() {
		this.finished = true;		
	}

	
	/**
	 * Returns Whether Request (thus data) are finished
	 * 
	 * @return Returns Whether Request (thus data) are finished
	 */
	public boolean isFinished() {
		return this.finished;
	}

	
	

	/**
	 * Sets the path to the data
	 * @param path The path to the data
	 */
	public void setDataPath(String path) {
		this.dataPath = path;		
	}
	
	
	/**
	 * Returns the path to the data
	 * 
	 * @return Returns the path to the data
	 */
	public final String getDataPath() {
		return this.dataPath;
	}


	/**
	 * Sets the data
	 * @param data The data
	 */
	public void setData(byte[] data) {
		this.data = data;		
	}

	
	
	/**
	 * Gets the data
	 * 
	 * @return Returns the data
	 */
	public byte[] getData() {
		// In-memory data takes precedence when both data and dataPath are set. The file is read
		// again on every call rather than cached. The result is null when neither is set.
		byte[] d = null;
		
		// Do We Have Internal Data? ...
		if (this.data != null) {
			// Use internally maintained data ...
			d = this.data;
		}
		else if (this.dataPath != null) {
			// Read the data Referenced In the dataPath ...
			d = Utils.readFile(this.dataPath);
		}
		
		return d;
	}		

	
	
	
	

	/**
	 * Sets the "banner", if any, before the header items
	 * @param banner The header "banner"
	 */
	public void setHeaderBanner(String banner) {
		this.header.setBanner(banner);		
	}


	
	/**
	 * Adds a "name: value" entry to the header
	 * @param name The name portion of the entry
	 * @param value The value portion of the entry
	 */
	public void addHeaderEntry(String name, String value) {
		this.header.addEntry(name, value);		
	}


	/**
	 * Gets the header for the result
	 * 
	 * @return Returns the header
	 */
	public HttpHeader getHeader() {
		return this.header;
	}		
	
	
	
	/**
	 * Gets a specific entry value from the HTTP header
	 * 
	 * @param name
	 *            The name for which the value is sought (i.e. The name portion of
	 *            the named entry of the entry: name: value pair)
	 * 
	 * @return Returns <b>String</b> representation of the value requested or null if
	 *         no matching entry
	 */
	public String getEntryValue(String name) {
		// Just Access the Http Header ...
		return this.header.getEntryValue(name);
	}		

	
	
	
	
	/**
	 * Gets a specific entry value from the HTTP header as an Integer
	 * 
	 * @param name
	 *            The name for which the value is sought (i.e. The name portion of
	 *            the entry of the entry: value pair)
	 * 
	 * @return Returns <b>int</b> representation of the value requested or -1 if no
	 *         matching entry
	 */
	public int getEntryIntValue(String name) {
		// A missing entry gives -1, so a stored value of -1 cannot be told apart from absence. A
		// present non-numeric value throws NumberFormatException.
		int v = -1;
		// Access the header ...
		String s = getEntryValue(name);
		if (s != null) {
			v = Integer.parseInt(s);
		}
		return v;
	} // public int getEntryIntValue(String name) {		
	
	
	
	

	/**
	 * Returns a "string" version of the header without data
	 * 
	 * @return Returns the "string" version of the header without data
	 */
	public String getHeaderString() {
		return this.header.toString();
	} // public String getHeaderString() {

	

	
	
	
	
	
	/**
	 * result and finished are always written as "true" or "false", and dataPath only when
	 * non-null. The data byte array is never serialized, so only the path survives a round trip.
	 */
	public String toXmlString() {
		String xml = "";
		
		// Create standardized header ...
		Document doc 	= XmlUtils.createXmlDoc("cspResult");
		Element root 	= XmlUtils.getRootElement(doc);
		
		// Add Boolean Items ...
		XmlUtils.addChildElement(root, "result", this.result ? "true" : "false");
		XmlUtils.addChildElement(root, "finished", this.finished ? "true" : "false");
		
		
		// Add the dataPath if any ...
		if (this.dataPath != null) XmlUtils.addChildElement(root, "dataPath", this.dataPath);
		
			
        // Add header -- if any --...
        if (this.header != null) {
			
        	// Create the header element ...
        	Element headerElement = doc.createElement("header");

        	// Does header have a banner? ...
        	if (this.header.getBanner() != null) {
        		XmlUtils.addChildElement(headerElement, "banner", this.header.getBanner());
        	}
        	
        	
        	// Does the header have entries? ...
        	HttpHeaderEntry[] entries = this.header.getHeaderEntries();
        	if ((entries != null) && (entries.length > 0)) {
        		// Entries are written as name:value with no space. The parser trims both halves,
        		// so "Host:a:1" reads back as name "Host" and value "a:1".
        		for (HttpHeaderEntry e : entries) {
        			// Format is header-name:header-value ...
        			String t = e.getName() + ":" + e.getValue();
            		XmlUtils.addChildElement(headerElement, "entry", t);
        		}
        	}
        			
        	// Add the header element ...
        	root.appendChild(headerElement);
        } // if (this.header != null) {
			
		xml = XmlUtils.toXmlString(doc);
		
		return xml;
	} // public String toXmlString() {

	
} // public class CspResult {
