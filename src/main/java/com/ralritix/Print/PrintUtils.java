package com.ralritix.Print;

import com.ralritix.Utils.Debug;
import com.ralritix.multiflexcsp.Config;
import com.ralritix.multiflexcsp.ServiceEntry;
import com.ralritix.multiflexcsp.ServicePoint;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrintUtils {
	private static PrintUtils instance = null;
	private Config config = null;
	
	/**
	 * Use getInstance() to obtain the shared instance
	 */
	private PrintUtils() {
        config = Config.getInstance();
	}
	
	/**
	 * Creates the instance lazily on the first call, with no synchronization.
	 */
	public static PrintUtils getInstance() {
		if (instance == null) {
			instance = new PrintUtils();
		}
		
		return instance;
	}
	
	/**
	 * Get the names of all installed printers.
	 * The native interface returns printers as pairs:
	 * [name 1][info 1][name 2][info 2] etc. therefore the array
	 * is grouped in pairs and needs to be divided by 2 for 
	 * the number of printers.
	 * 
	 * @return an array of installed printer names as Strings.
	 * The array is empty if there are no printers installed. 
	 */
	public static String[] getInstalledPrinterNames() {
		// Starts empty so that every failure path returns an empty array, not null.
		String[] printers = new String[0];
		
		NativePrintInterface npi = PrintInterfaceFactory.getPrintInterface();
		if (npi != null) {
			String[] printerIDs = npi.getPrinters();
			// An odd-length result cannot be split into pairs and is discarded entirely. Example:
			// [A, infoA, B, infoB] yields [A, B].
			if (printerIDs != null && printerIDs.length % 2 == 0) {
				// Create an array for the printer names
				printers = new String[printerIDs.length/2];
				int printerNameIndex = 0;

				for (int i = 0; i < printerIDs.length; i += 2) {
					printers[printerNameIndex++] = printerIDs[i];
				}
			}
		}
		
		return printers;
	} 

	/**
	 * Get a list of all installed printers.
	 * Printers are returned as pairs:
	 * [name 1][info 1][name 2][info 2] etc. therefore the array
	 * is grouped in pairs and needs to be divided by 2 for 
	 * the number of printers.
	 * 
	 * @return an array of installed printer IDs as Strings.
	 * The array is empty if there are no printers installed. 
	 */
	public static String[] getInstalledPrinterIDs() {
		NativePrintInterface npi = PrintInterfaceFactory.getPrintInterface();
		String[] printerIDs;

		if (npi != null) {
			printerIDs = npi.getPrinters();
			// Same rule as getInstalledPrinterNames: a null or odd-length result becomes an empty
			// array.
			if (printerIDs == null || printerIDs.length % 2 != 0) {
				printerIDs = new String[0];
			}
		}
		else {
			printerIDs = new String[0];
		}
		
		return printerIDs;
	}

	/**
	 * Get a list of all installed and allowed printers. An allowed printer
	 * is installed and matches an allowed printer entry in the configuration.
	 * 
	 * @return the service entries of the matching printers.
	 */
	public ServiceEntry[] getFilteredPrinters() {
		String[] printerIDs = getInstalledPrinterIDs();
		ServiceEntry[] allowed = config.getAllowedPrinters();
		Vector<ServiceEntry> v = new Vector<ServiceEntry>();
		
		// Steps over pairs: printerIDs[i] is the name and printerIDs[i+1] is its info.
		for (int i = 0; i < printerIDs.length; i+= 2) {
		    boolean found = false;
		    for (int j = 0; !found && j < allowed.length; j++) {
		        ServiceEntry entry = allowed[j];
		        Pattern pattern;
		        // Each allowed entry's name is a regular expression. It is matched
		        // case-sensitively against the printer info, not its name. An invalid pattern
		        // throws PatternSyntaxException.
		        pattern = Pattern.compile(entry.getName());
		        Matcher matcher = pattern.matcher(printerIDs[i+1]);
		        // The first matching entry stops the inner loop, so each printer is added at most
		        // once.
		        found = matcher.find();
		        if (found) {
			        v.add(new ServiceEntry(printerIDs[i], entry.getServicePoints(),
			            entry.getTypes()));
		        }
		    }
		}

		return v.toArray(new ServiceEntry[0]);
	}
	
	/** Returns true if the passed name is an installed printer
	 * 
	 * @param printerName the name of the printer to check.
	 * @return true if printerName is installed. 
	 */
	public static boolean isPrinter(String printerName) {
		boolean result = false;

		// Linear scan using the separator-insensitive comparison of isMatch.
		String[] printers = getInstalledPrinterNames();
		for (String name : printers){
			if (PrintUtils.isMatch(name, printerName)) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Get the uri of the printer specified by printerName.
	 * 
	 * @param printerName the printer name to look for.
	 * @param servicePointName the service point for URI controller
	 * @return the uri of the printer specified by printerName or null if the
	 * uri can not be found.
	 */
	public static String getPrinterUri(String printerName, String servicePointName) {
		String uri = null;

		NativePrintInterface npi = PrintInterfaceFactory.getPrintInterface();
		if (npi != null) {
			uri = npi.getPrinterUri(printerName);

			// Only bare dotted addresses are rewritten. Other URIs, and null, are returned
			// unchanged.
			if (isRawIpAddress(uri)) {
				Config config = Config.getInstance();
				int port = -1;
			    ServiceEntry[] se = config.getAllowedPrinters();
			    // Search for a matching name
			    for (int i = 0; port == -1 && i < se.length; i++) {
			        String n = se[i].getName();
			        // Here the pattern is matched case-insensitively against the printer name,
			        // unlike in getFilteredPrinters.
			        Pattern pattern = Pattern.compile(n, Pattern.CASE_INSENSITIVE);
			        Matcher matcher = pattern.matcher(printerName);
			        if (matcher.find()) {
			            ServicePoint[] servicePoints  = se[i].getServicePoints();
			            // Search for a matching service ID
			            for (int k = 0; port == -1 && k < servicePoints.length;k++){
			                if (servicePoints[k].getId().equalsIgnoreCase(servicePointName)) {
			                    port = servicePoints[k].getPort();
			                }
			            }
			        }
			    }
			    uri = "ip://" + uri;
				if (port != -1) {
					uri += ":" + Integer.toString(port);
				}
			}
		}
		
		return uri;
	}

	/**
	 * Get the uri of the printer specified by printerName for the default
	 * service point.
	 * 
	 * @param printerName the printer name to look for.
	 * @return the uri of the printer specified by printerName or null if the
	 * uri can not be found.
	 */
	public static String getPrinterUri(String printerName) {
	    // Use 'www' as the default service point
	    return getPrinterUri(printerName, "www");

	}
	
    /**
     * Determines if the passed Uri is in the raw IP format, rather than a URL
     * or UNC type.
     * 
     * NOTE: this does not thoroughly validate the address.
     */
    protected static boolean isRawIpAddress(String uri) {
        boolean result = false;

        if (uri != null) {
            // Compile and use regular expression
            Pattern pattern = Pattern.compile("^([0-9]+.){3}[0-9]+$");
            // The pattern is anchored at both ends, so nothing may come before or after the four
            // numeric groups.
            Matcher matcher = pattern.matcher(uri);

            result = matcher.find();
        }

        return result;
    }

    /**
     * Determines if two strings are 'the same' with respect to the way printers
     * names are compared, specifically, that printer names with the same
     * characters but different separators (such as '-' '_' and
     * spaces for visual output) are considered equivalent.
     */
    protected static boolean isMatch(String a, String b) {
        boolean result = false;
        if (a == null || b == null) {
            // Null arguments are logged as FATAL and yield false rather than throwing.
            Debug.log(Debug.FATAL, "ERROR: Null pointer passed to isMatch()");
        } else {
            // Each replacement swaps one character for one, so unequal lengths can never match.
            // Example: "My-Printer" matches "my printer" but not "MyPrinter".
            if (a.length() == b.length()) {
                a = a.replaceAll("[-_]", " ");
                b = b.replaceAll("[-_]", " ");
                result = a.equalsIgnoreCase(b);
            }
        }

        return result;
    }
}
