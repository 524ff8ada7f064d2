package com.ralritix.Comm;

import com.ralritix.Print.NativePrintInterface;
import com.ralritix.Print.PrintInterfaceFactory;
import com.ralritix.Print.PrintUtils;

public class CommFactory {
    /**
      * Returns interface instance for the given uri.
      *
      * @param uri - usb://... or ip://... in any form of uri, regardless usb or ip, it need eventually be resolved to an IP URI
      * or a USB URI but other formats from printer, like DID can appear here and if so, it will be resolved to a
      * valid URI so it can be worked with.
      *
      * @return interface instance appropriate for the given name, or null if none fits
      */
     public static CommIntf newDeviceInterface(String uri)
     {
         CommIntf c = null;
         String deviceUri=null;
         // A printer identifier, such as a DID, is first resolved to a device URI. Any other
         // string is used as given.
         if(PrintUtils.isPrinter(uri))
         {
             deviceUri = PrintUtils.getPrinterUri(uri);
         }
         else
         {
             deviceUri = uri;
         }
                 
         //check if this is usb first before ip case because we might get a printer uri (like usb://....)
         if( deviceUri != null)
         {
             if(isUsbUri(deviceUri))
            {
                c = new UsbComm(deviceUri);
            }
            else
            {
                NativePrintInterface printInterface = PrintInterfaceFactory.getPrintInterface();
                // Non-USB URIs are mapped to a raw IP URI by the native print interface, where
                // there is one; without it the URI is used as it is. The result is accepted
                // only with a net, ip or http scheme; otherwise null is returned.
                if (printInterface != null)
                    deviceUri = printInterface.getRawIPUriForNetworkUri(deviceUri);
                if (isNetUri(deviceUri))
                {
                    c = new NetComm(deviceUri);
                }
            }
         }
         return c;
     }

    protected static boolean isUsbUri(String uri)
    {
        boolean result = false;
        if (uri.startsWith("usb://"))
        {
            result = true;
        }else if (uri.startsWith("USB")) 
        {
            result = true;
        }
        
        return result;
    }
    
    /**
     * All three schemes select NetComm, which strips these same prefixes when opening.
     */
    public static boolean isNetUri(String uri)
    {
        boolean result = false;
        // net and ip are same thing here
        if (uri.startsWith("net://"))
        {
            result = true;
        }
        else if (uri.startsWith("ip://"))
        {
            result = true;
        }
        else if (uri.startsWith("http://"))
        {
            result = true;
        }
        return result;        
    }
    
    
}
