package com.ralritix.Print;

import com.ralritix.Utils.Debug;
import com.ralritix.multiflexcsp.Config;

import java.io.File;
import java.util.Vector;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import sun.awt.AppContext;

public class MacPrintInterface implements NativePrintInterface {
    protected static boolean loaded = false;

    static {
        // Load failures are logged rather than thrown, so the class still initialises without the
        // library.
        Config config = Config.getInstance();

        String rootDir = config.getRoot();
        File f = new File(rootDir, "jni/mac/libMacPrintInterface.jnilib");
        String path = f.getAbsolutePath();

        try {
            System.load(path);
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            Debug.log(Debug.FATAL, e.toString());
        } catch (Exception e) {
            Debug.log(Debug.FATAL, e.toString());
        }
        // The loaded flag is always cleared, whether or not the library loaded
        loaded = false;
    }

    @Override
    public native String getPrinterUri(String printerName);

    // Library-specific
    public native String getPrinterMakeAndModel(String printerName);

    @Override
    public native String getRawIPUriForNetworkUri(String networkPrinterUri);

    /**
     * Returns alternating name and make-and-model entries, or null when no print service is found.
     */
    private Vector<String> getPrintersDetails() {
        Vector<String> result = null;

        // Reset the cached print service lookup state in the AppContext
        // before querying the print services
        appContextPut(PrintServiceLookup.class.getDeclaredClasses()[0], null);

        // Passing null flavor and attributes asks for every available print service.
        PrintService[] services =
                javax.print.PrintServiceLookup.lookupPrintServices(null, null);
        if (services != null && services.length > 0) {
            result = new Vector<String>();
            for (int i = 0; i < services.length; i++) {
                String printerName = services[i].getName();
                // Services without a URI are left out, so the list holds only printers this
                // interface can address.
                if (getPrinterUri(printerName) != null) {
                    // Stored as name / make-and-model pairs
                    result.add(printerName);
                    // Both entries are always added together, so the vector length stays even, as
                    // PrintUtils requires.
                    result.add(getPrinterMakeAndModel(printerName));
                }
            }
        }
        // clean up
        appContextRemove(PrintServiceLookup.class.getDeclaredClasses()[0]);

        return result;
    }

    /*
     * Get the list of visible printers
     * 
     * @return - the names of the printers...
     */
    @Override
    public String[] getPrinters() {
        Vector<String> printersDetails = getPrintersDetails();
        if (printersDetails == null) {
            // Returns an empty array, never null, when there are no services.
            return new String[0];
        }
        return printersDetails.toArray(new String[0]);
    }

    /*
     * Access helpers for the current sun.awt.AppContext.
     */

    /*
     * Lookup a value in the current AppContext.
     */
    @SuppressWarnings("restriction")
    static private Object appContextGet(Object key) {
        return sun.awt.AppContext.getAppContext().get(key);
    }

    /*
     * Sets a value in the current AppContext.
     */
    @SuppressWarnings("restriction")
    static private void appContextPut(Object key, Object value) {
        sun.awt.AppContext.getAppContext().put(key, value);
    }

    /*
     * Removes a value in the current AppContext.
     */
    @SuppressWarnings("restriction")
    static private void appContextRemove(Object key) {
        sun.awt.AppContext.getAppContext().remove(key);
    }
}
