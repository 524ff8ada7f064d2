package com.ralritix.multiflexcsp;

import com.ralritix.Utils.Debug;

import java.io.File;

/**
 * Class Main is the multiflexcsp MainLine Class
 * 
 * Class Main Is Responsible For Accepting And Parsing Command Line Input
 * And Gets The Daemon Going On Its Way ...
 * 
 */
public class Main {

	
	/**
	 * The main function creates and initiates a Proxy
	 * 
	 * @param args  Optional command line arguments
	 */
	public static void main(String[] args) {
		boolean ok				= false;
		String rootDir 			= null;
		String portString 		= null;
		Config config 			= Config.getInstance();
		boolean debugMode 		= false;
		boolean saveTemps		= false;
		boolean shared			= false;
		int verbosity			= Debug.WARNING;
		
		// Go Through Args -- If aNy ...
		for (int i=0; i < args.length; ++i) {
			
			// Options that take a value are consumed only when another argument follows. A
			// trailing "-port" or "-root" falls through to the unrecognized-argument branch and is
			// reported.
			if (args[i].equals("-port") && (i < (args.length-1))) {
				portString = args[++i];
			}
			else if (args[i].equals("-root") && (i < (args.length-1))) {
				rootDir = args[++i];
			}
			
			
			
			// Is Debugging Requested ...
			else if (args[i].equals("-debug"))	 	{
				debugMode = true;
			}
			else if (args[i].equals("-help"))	 	{
				showUsage();
				System.exit(0);
			}
			else if (args[i].equals("-version"))	{
				showVersion();
				System.exit(0);
			}
			else if (args[i].equals("-shared"))	 	{
				shared = true;
			}
			else if (args[i].equals("-savetemps")) 	{
				saveTemps = true;
			}
			else if (args[i].equals("-verbose") && (i < (args.length-1)))    {
				// A non-numeric -verbose value throws NumberFormatException and ends main before
				// anything starts.
				verbosity = Integer.parseInt(args[++i]);
			}
			
			
			else {
				// Note the unknown ...
				System.err.println("Unrecognized argument: " + args[i]);
				// NOTE: Bad arguments are reported but not considered fatal
			}
		} // for (int i=0; i < args.length; ++i)
		
		
		// A root that does not exist or is not a directory is treated as if -root were never
		// given, so the daemon does not start.
		if (rootDir != null) {
			// Quick Check On The Directory ... should  exist and be a directory ...
			File f = new File(rootDir);
			if (!f.exists() || !f.isDirectory()) {
				// Unset ...
				rootDir = null;
				Debug.log(Debug.FATAL, "Invalid root directory");
			}
		}			

		
		
		// Debug settings and the shared flag are applied only when a valid root was given. The
		// root is set before the port, and the proxy starts only when both setters report success.
		if (rootDir != null)	{
			// Set the verbosity, debug, saveTemps ...
			Debug.setVerbosity(verbosity);
			Debug.setDebug(debugMode);
			Debug.setSaveTempFiles(saveTemps);
			config.setShared(shared);
			ok = config.setRoot(rootDir);
			if (ok) ok = config.setPort(portString);

			if (ok)
				{
					Proxy proxy = new Proxy();
					proxy.startThread();
				}
		}
		else 	{
				Debug.log(Debug.FATAL, "The root directory must be specified with -root");
		}
		// main returns right after starting the proxy thread. That thread is created from the main
		// thread as a non-daemon thread, so it keeps the JVM running.
		Debug.log(Debug.VERBOSE, "Main exiting");
	} // public static void main(String[] args) {
	
	
	/**
	 * Outputs the help screen via System.out.println
	 */
	protected static void showUsage() {   	
		String heading = "multiflexcsp -- extended services http proxy" + " (" +
						 Version.myVersion + ")";
		String[] s = {"",
							heading,
							"",
							"usage: [options] -root <root-directory>",
							"",
							"  options:",
							"     -debug      Turns on debug mode",
							"     -port       TCP port on which to listen for connections",
							"     -help       Show this screen, then exit",
							"     -version    Output the version string, then exit",
							"     -savetemps  Log/Save program operations to:",
							"                 <user temp directory>/multiflexcsp-temp",
							"     -shared     Allow remote networked computers access",
							"                 (default access limited to 127.0.0.1 [localhost])",
							"     -verbose #  Set user screen logging verbosity from:",
							"                 0 (silent) to 4 (most verbose)"
							};

		// Output ...
		for (int i=0; i < s.length; ++i) System.out.println(s[i]);
		
	}
	

	/**
	 * Outputs the multiflexcsp version string
	 */
	protected static void showVersion()	{
		System.out.println(Version.myVersion + "\n");
	}


}
