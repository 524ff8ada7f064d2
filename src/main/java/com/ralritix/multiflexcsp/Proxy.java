package com.ralritix.multiflexcsp;

import com.ralritix.Utils.Debug;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.IllegalBlockingModeException;
import java.util.Locale;

/**
 * The Proxy Class
 * 
 * The Proxy class is an http proxy that accepts requests from clients
 * and processes them through the ConnectionThread class. All communication
 * occurs on the same TCP port. The ConnectionThread class does all of the
 * actual work once a connection is received.
 * 
 * It is not the responsibility of Proxy to do anything with the request
 * data once the socket is accepted. ConnectionThread is responsible for 
 * all aspects of data processing.
 * 
 */
public class Proxy implements Runnable {

	// Define the ServerSocket object
    protected ServerSocket serverSocket;
    /**
     * The thread is created in the constructor but not started. startThread must be called once,
     * because Thread.start throws IllegalThreadStateException on a second call.
     */
    protected Thread thisThread = null;
    
	
	
    /**
     * The Proxy Constructor
     */
    public Proxy() {
    	// Create the socket monitoring thread ...
    	this.thisThread = new Thread(this); 
    } // public Proxy() {

    
	/**
	 * Implement the Runnable run method to continuously monitor the
	 * server socket and create threads for any client connection.
	 * 
	 */
    @Override
    public void run() {

    	// The thread is named so that log and thread dumps can identify the accept loop.
    	Thread.currentThread().setName("Proxy");
    	
    	// Initialize -- gets singleton instance ...
    	Config config = Config.getInstance(); 
    	
    	// Get the port number ...
        int port = config.getPort();
        
        try {
        	
        	// Connections By Any Clients Create New Threads For Operations
            this.serverSocket = new ServerSocket(port);

            // Service Requests ...
            while(true) {
                // Failures on a single accept are caught inside the loop, so one bad connection
                // does not stop the server. Only a failure to open the ServerSocket ends the loop.
                try {
                    Socket s;
					Debug.log(Debug.VERBOSE, "Calling accept");
                    
                    // Accept the connection
                    s = serverSocket.accept();
                    
					Debug.log(Debug.VERBOSE, "Back from accept");
                    
					// Is Non-Local Machine Access Allowed? ...
					if ((!isLocalHost(s)) && (!config.getShared())) {
						// Reject Back To Local Machine Only
						Debug.log(Debug.INFO, "Ignoring request from " + 
								  				s.getInetAddress().getHostName());
						s.close();
					}
					else {
	                    // Create the thread supplying it with the socket object
	                    ConnectionThread connection = new ConnectionThread(s);
						// Each accepted connection runs on its own thread. From this point
						// ConnectionThread is responsible for the socket.
						Thread thread = new Thread(connection);
						thread.start();
	
						Debug.log(Debug.VERBOSE, "new ConnectionThread ID: " + thread.getId());
					}
                } // try
                catch (SecurityException e) {
                    Debug.log(Debug.FATAL, e.toString());
                }
                catch (IOException e) {
                    Debug.log(Debug.FATAL, e.toString());
                }
                catch (IllegalBlockingModeException e) {
                    Debug.log(Debug.FATAL, e.toString());
                }
            } // while (true) {
        } // try
        catch (IOException e) {
            Debug.log(Debug.WARNING, "ServerSocket failed: " + e.toString());
            // Failing to open the listening port, for example when it is already in use, ends the
            // whole JVM with status -1, not just this thread.
            System.exit(-1);
        } // catch (IOException e) {
    } // public void run() {

    
    /**
     * Starts the thread (Usually called by Main)
     */
    public void startThread() {
    	this.thisThread.start();
    } // public void startThread() {
    
    
	/**
	 * Method used To Check If The Socket was from "localhost"
	 * 
	 * @param s
	 *            The socket for which to check
	 * 
	 * @return Returns:
	 * <ul>
	 * <li>true 	if from localhost</li>
	 * <li>false 	otherwise</li>
	 * </ul>
	 */
	protected static boolean isLocalHost(Socket s) {
		boolean result = false;
		
		// A null socket is reported as not local.
		if (s != null) {
			// Matches localhost?
			String ip 	= s.getInetAddress().getHostAddress();
			String name	= s.getInetAddress().getHostName().toLowerCase(Locale.ENGLISH);
			String lip	= "127.0.0.1";  		// localhost IP
			String lin	= "localhost";			// localhost name
			if (ip.equals(lip) || name.equals(lip) || name.equals(lin))
				result = true;
		}
		
		return result;
	} 		


} // public class Proxy {
