/*
 * Chooses the platform print interface from the os.name property.
 */
package com.ralritix.Print;

import java.util.Locale;

public class PrintInterfaceFactory {
    private static NativePrintInterface sCachedPrinterInterface;

    public static NativePrintInterface getPrintInterface() {
        if(sCachedPrinterInterface != null){
            return sCachedPrinterInterface;
        }

        NativePrintInterface intf = null;

        // Uppercasing with Locale.ENGLISH keeps the prefix test independent of the default locale.
        String os = System.getProperty("os.name").toUpperCase(Locale.ENGLISH);
        if (os.startsWith("WIN")) {
            // Only the Mac interface is stored in the static cache. A new Windows interface is
            // made on each call, and other systems get null.
            intf = new WinPrintInterface();
        } else if (os.startsWith("MAC")) {
            sCachedPrinterInterface = new CachingPrinterInterface(new MacPrintInterface());
            intf = sCachedPrinterInterface;
        }
        return intf;
    }
}
