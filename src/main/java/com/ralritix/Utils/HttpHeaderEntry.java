/*
 * Holds one mutable HTTP header name/value pair that HttpHeader builds, matches by name ignoring
 * case, and writes as a "name: value" line.
 */
package com.ralritix.Utils;

////////////////////////////////////////////////////////////////////////
// HttpHeaderEntry
// 
// Basic class to house an HTTP header entry name/value pair.
////////////////////////////////////////////////////////////////////////
public class HttpHeaderEntry {
	public HttpHeaderEntry() {
	}

	public HttpHeaderEntry(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * HttpHeader reads name and overwrites value directly in this package, bypassing the setters.
	 */
	protected String name = null;
	protected String value = null;
} // class HttpHeaderEntry
