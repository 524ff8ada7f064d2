/*
 * Windows NativePrintInterface whose printer URI and printer list come from a DLL loaded when the
 * class is initialised. Network URIs pass through unchanged.
 */
package com.ralritix.Print;

import com.ralritix.Utils.Debug;
import com.ralritix.multiflexcsp.Config;

import java.io.File;

public class WinPrintInterface implements NativePrintInterface {
    protected static boolean loaded = false;

    static {
        Config config = Config.getInstance();
        String rootDir = config.getRoot();
        // The path uses Windows separators and is resolved against the configured root directory.
        File f = new File(rootDir, "jni\\win\\winprintintf.dll");
        String path = f.getAbsolutePath();

        try {
            // If loading fails the error is only logged, loaded stays false and the native methods
            // stay unlinked.
            System.load(path);
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            Debug.log(Debug.FATAL, e.toString());
        } catch (Exception e) {
            Debug.log(Debug.FATAL, e.toString());
        }
    }

    @Override
    public native String getPrinterUri(String printerName);

    @Override
    public String getRawIPUriForNetworkUri(String networkPrinterUri) {
        // No mapping is done on Windows
        return networkPrinterUri;
    }

    /*
     * Get the list of installed printers
     */
    @Override
    public native String[] getPrinters();
}
