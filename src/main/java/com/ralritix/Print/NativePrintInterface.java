package com.ralritix.Print;

/**
 * This class describes the API needed to access the native parts of the print
 * interface
 * 
 */
public interface NativePrintInterface {

    /**
     * Obtains an array which contains the names of all of the printers known by
     * this Print interface. This list can, unfortunately, contain names which
     * are not currently reachable.
     */
    String[] getPrinters();

    /**
     * Obtains the basic Uri that can be used to address the printer specified
     * by printerName.
     * 
     * @param printerName - the name used to select a printer for which the Uri
     *            should be obtained.
     * @return the Uri of the printer, or null if the Uri can not be found.
     */
    String getPrinterUri(String printerName);

    /**
     * Obtains the "raw" (non-dns) Uri that can be used to print to a network
     * printer, given the "standard" printer names Uri.
     * 
     * This call will attempt to determine the "raw" ip address IFF that
     * address is different from the networkPrinterUri. If it cannot be
     * computed, the networkPrinterUri will be returned.
     * 
     * @param networkPrinterUri - the Uri that is generally returned by
     *            getPrinterUri.
     * @return the raw IP address.
     * 
     */
    String getRawIPUriForNetworkUri(String networkPrinterUri);
}
