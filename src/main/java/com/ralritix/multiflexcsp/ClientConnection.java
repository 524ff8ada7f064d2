package com.ralritix.multiflexcsp;

import com.ralritix.Utils.Debug;
import com.ralritix.Utils.HttpHeader;
import com.ralritix.Utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The ClientConnection Class
 * 
 * The ClientConnection class reads a client's request (header and payload) from the socket
 * and sends the answer back on it.
 * 
 */
public class ClientConnection {

	protected Socket socket = null;
	protected InputStream input = null;
	protected HttpHeader header = new HttpHeader();

	/**
	 * ClientConnection Constructor
	 *
	 * @param s The socket accepted from the client
	 */
	public ClientConnection(Socket s) {
		this.socket = s;
	}



	/**
	 * Reads the request line ("GET /url HTTP/1.1") and the header entries. The request and
	 * the banner are never null: a request that can't be read leaves them empty.
	 *
	 * @return Returns true when a request line was read
	 */
	public boolean readHeader() {
		boolean result = false;
		this.header.setRequest("");
		this.header.setBanner("");
		try {
			this.input = new BufferedInputStream(this.socket.getInputStream());

			// Request line: request, url and the protocol, which HttpHeader keeps as the banner ...
			String[] requestLine = Utils.tokenize(readLine());
			if (requestLine.length >= 2) {
				this.header.setRequest(requestLine[0]);
				this.header.setUrl(requestLine[1]);
				if (requestLine.length > 2) this.header.setBanner(requestLine[2]);
				result = true;
			}

			// Entries up to the empty line ...
			String s = readLine();
			while (s.length() > 0) {
				int pos = s.indexOf(':');
				if (pos != -1) {
					this.header.addEntry(s.substring(0, pos).trim(), s.substring(pos + 1).trim());
				}
				s = readLine();
			}
		} catch (IOException e) {
			Debug.log(Debug.WARNING, e.toString());
		}

		Utils.saveTemporaryFile("request", ".txt", this.header.toString());
		return result;
	} // public boolean readHeader() {

	public HttpHeader getHeader() {
		return this.header;
	}

	public Socket getSocket() {
		return this.socket;
	}



	/**
	 * Reads the payload that the header announces: Content-Length bytes, or chunks
	 *
	 * @param bos The stream that gets the payload
	 * @return Returns true when the whole payload was read
	 */
	public boolean getPayload(ByteArrayOutputStream bos) {
		boolean result = false;
		try {
			if (this.header.isChunkEncoded()) {
				// Chunks: a hex size line, the data, CR LF ... until a size of zero
				int count;
				do {
					String sizeLine = readLine().split(";")[0].trim();
					count = Integer.parseInt(sizeLine, 16);
					result = readBytes(bos, count);
					readLine();
				} while (result && count > 0);
			}
			else {
				result = readBytes(bos, this.header.getContentLength());
			}
		} catch (IOException e) {
			Debug.log(Debug.WARNING, e.toString());
		} catch (NumberFormatException e) {
			Debug.log(Debug.WARNING, e.toString());
		}

		Utils.saveTemporaryFile("payload", ".bin", bos.toByteArray());
		return result;
	} // public boolean getPayload(ByteArrayOutputStream bos) {

	/**
	 * Gets the length of the data as sent (UTF-8)
	 */
	public int getDataLength(String data) {
		return data.getBytes(StandardCharsets.UTF_8).length;
	}

	public void sendData(String data) {
		sendData(data.getBytes(StandardCharsets.UTF_8));
	}

	public void sendData(byte[] data) {
		try {
			this.socket.getOutputStream().write(data);
			this.socket.getOutputStream().flush();
		} catch (IOException e) {
			Debug.log(Debug.WARNING, e.toString());
		}
	} // public void sendData(byte[] data) {

	public void send404() {
		sendData("HTTP/1.1 404 Not Found\r\n"
				+ "Connection: close\r\n"
				+ "Content-Length: 0\r\n"
				+ "\r\n");
	}



	/**
	 * Reads a line up to LF; the CR before it is dropped. At the end of the stream the line
	 * is what was read, maybe empty.
	 */
	protected String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c = this.input.read();
		while (c != -1 && c != '\n') {
			line.write(c);
			c = this.input.read();
		}
		String s = line.toString(StandardCharsets.UTF_8);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	} // protected String readLine() throws IOException {

	protected boolean readBytes(ByteArrayOutputStream bos, int count) throws IOException {
		byte[] b = this.input.readNBytes(count);
		bos.write(b);
		return b.length == count;
	}

} // public class ClientConnection {
