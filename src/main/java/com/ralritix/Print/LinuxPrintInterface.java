/*
 * Linux NativePrintInterface. It loads its JNI library when the class is initialised, resolves
 * printer URIs natively, passes network URIs through unchanged and takes the printer list from
 * PrintUtils.
 */
package com.ralritix.Print;

import com.ralritix.Utils.Debug;
import com.ralritix.multiflexcsp.Config;

import java.io.File;

public class LinuxPrintInterface implements NativePrintInterface
{
    protected static boolean loaded = false;

    static
    {
        Config config = Config.getInstance();
        String rootDir = config.getRoot();
        File f = new File(rootDir, "jni/linux/lxprintintf.so");
        String path = f.getAbsolutePath();
          
        try {
            // A load failure is only logged and leaves loaded false. The native getPrinterUri is
            // then unlinked, so calling it throws UnsatisfiedLinkError.
            System.load(path);
            loaded = true; 
        }
        catch (UnsatisfiedLinkError e) {
            Debug.log(Debug.FATAL, e.toString());
        }
        catch (Exception e) {
            Debug.log(Debug.FATAL, e.toString());
        }
    }

    @Override
    public native String getPrinterUri(String printerName);

    @Override
    public String getRawIPUriForNetworkUri(String networkPrinterUri) {
        // No mapping is done on Linux
        return networkPrinterUri; 
    }
    

    /*
     * Get the list of installed printers
     */    
    @Override
    public String[] getPrinters()
    {
        return PrintUtils.getInstalledPrinterNames();
    }

}
