/*
 * Wraps another NativePrintInterface and memoizes its answers so repeated lookups skip the native
 * calls. The printer list is held in one array and fetched again at most every ten minutes.
 * Printer URIs and raw IP URIs each go through their own CachedFunction, keyed by the argument
 * string, whose entries expire after eight to twelve minutes. On a cache miss, the inner
 * calculator classes forward the call to the wrapped interface.
 */
package com.ralritix.Print;

import com.ralritix.Utils.CachedFunction;

import java.util.Date;

public class CachingPrinterInterface implements NativePrintInterface {
    /**
     * 600000 ms is ten minutes between printer list fetches.
     */
    private static final long REFRESH_RATE_IN_MILLISECONDS = 600000L;
    private NativePrintInterface mBaseInterface;
    private String[] mCachedPrintersList;
    /**
     * Zero, together with the null list, makes the first getPrinters call fetch.
     */
    private long mTimeToRefreshPrinterList = 0L;
    private CachedFunction<String, String> mCachedUriData;
    private CachedFunction<String, String> mCachedRawIPUriData;



    public CachingPrinterInterface(NativePrintInterface base){
        mBaseInterface = base;
        UriCalculator uriCalculator = new UriCalculator(base);
        mCachedUriData = new CachedFunction<String, String>(uriCalculator);
        RawIPUriForNetworkUriCalculator rawIPCalculator = new RawIPUriForNetworkUriCalculator(base);
        mCachedRawIPUriData = new CachedFunction<String, String>(rawIPCalculator);
    }
    
    @Override
    public String[] getPrinters() {
        // After a fetch at time T ms, the list is reused until the clock passes T + 600000. A null
        // result from the base is stored, but it forces a new fetch on the next call.
        if(shouldUpdatePrinterList()){
            mCachedPrintersList = mBaseInterface.getPrinters();
            Date currentTime = new Date();
            mTimeToRefreshPrinterList = currentTime.getTime() + REFRESH_RATE_IN_MILLISECONDS;
        }
        return mCachedPrintersList;
    }

    @Override
    public String getPrinterUri(String printerName) {
        // Each distinct name gets its own cache entry, so a null URI is also cached until its
        // record expires.
        return mCachedUriData.calculate(printerName);
    }

    private boolean shouldUpdatePrinterList() {
        Date currentTime = new Date();
        return (mCachedPrintersList == null) || (currentTime.getTime() > mTimeToRefreshPrinterList);
    }

    @Override
    public String getRawIPUriForNetworkUri(String networkPrinterUri) {
        return mCachedRawIPUriData.calculate(networkPrinterUri);
    }

    
    private class UriCalculator implements CachedFunction.DataGenerator<String, String>{
        private NativePrintInterface mBaseInterface;
        
        public UriCalculator(NativePrintInterface base){
            mBaseInterface = base;
        }
        
        @Override
        public String calculate(String arg) {
            return mBaseInterface.getPrinterUri(arg);
        }
        
    }
    
    private class RawIPUriForNetworkUriCalculator implements CachedFunction.DataGenerator<String, String>{
        private NativePrintInterface mBaseInterface;
        
        public RawIPUriForNetworkUriCalculator(NativePrintInterface base){
            mBaseInterface = base;
        }


        @Override
        public String calculate(String arg) {
            return mBaseInterface.getRawIPUriForNetworkUri(arg);
        }

    }
    
}
