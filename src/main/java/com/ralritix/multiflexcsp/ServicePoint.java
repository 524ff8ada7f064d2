package com.ralritix.multiflexcsp;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The ServicePoint class is a container class for one service point of a service: its id (e.g.
 * "www"), its home url and its uri (e.g. "ip://host:9100")
 * 
 */
public class ServicePoint {

	protected String id = null;
	protected String url = null;
	protected String uri = null;

	/**
	 * ServicePoint Constructor
	 *
	 * @param id The service point id
	 * @param homeUrl The http url of the service point host
	 * @param uri The service point uri
	 */
	public ServicePoint(String id, String homeUrl, String uri) {
		this.id = id;
		this.url = homeUrl;
		this.uri = uri;
	} // public ServicePoint(String id, String homeUrl, String uri) {

	public String getId() {
		return this.id;
	}

	public String getUrl() {
		return this.url;
	}

	public String getUri() {
		return this.uri;
	}

	/**
	 * Method getPort gets the port the uri names, as in "ip://host:9100"
	 *
	 * @return Returns the port, or -1 when the uri names none
	 */
	public int getPort() {
		int port = -1;
		if (this.uri != null) {
			try {
				port = new URI(this.uri).getPort();
			} catch (URISyntaxException e) {
				// No port then ...
			}
		}
		return port;
	} // public int getPort() {

} // public class ServicePoint {
