/*
 * Memoizes a one-argument function. Results from a DataGenerator are kept in a HashMap keyed by
 * argument, each in a record with its own expiry time. calculate first drops an expired record for
 * the argument, then returns the stored result or generates and stores a new one. The generator
 * therefore runs once per argument per expiry period. Expired records of other arguments stay in
 * the map until their own argument is asked for again.
 */
package com.ralritix.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Random;

public class CachedFunction<ArgType, ResultType> {

    private class ResultRecord <ResultType>{
        private ResultType mResult;
        private long mTimeToRefresh;
        
        public ResultRecord(ResultType result){
            this.mResult = result;
            // The expiry is fixed when the record is made, and a stored result is never refreshed
            // in place.
            mTimeToRefresh = getExpiryTime();
        }
        
        public boolean isExpired(){
            Date currentTime = new Date();
            return currentTime.getTime() > mTimeToRefresh;
        }
        
        /* Get a valid time to refresh the data.
         * The result should normally be REFRESH_RATE_IN_MINUTES 
         * and should seldom differ by more than maximal variation
         */
        private long getExpiryTime(){
            Random randomGenerator = new Random();
            // A fresh random draw per record gives records created at the same moment different
            // expiry times.
            double gaussianVal = randomGenerator.nextGaussian();
            double MAXIMAL_INVALIDATION_VARIATION_IN_MINUTES = 2;
            final double REFRESH_RATE_IN_MINUTES = 10;
            final double MINUTES_TO_MILLISECONDS = 60000;
            //make sure there can be no huge variation in the expiry time because a
            //1/100 case of a gaussian result ocuring is far from impossible
            gaussianVal =
                    capAbsValue(gaussianVal, MAXIMAL_INVALIDATION_VARIATION_IN_MINUTES);
            // The offset in minutes is capped to plus or minus 2, so the lifetime lies between 8
            // and 12 minutes. A draw of 0.5 gives (0.5+10)*60000 = 630000 ms. A draw of -3.1 is
            // capped to -2 and gives 480000 ms.
            double refreshTimeDiffInMilliseconds = (gaussianVal + REFRESH_RATE_IN_MINUTES)*MINUTES_TO_MILLISECONDS;
            Date currentTime = new Date();
            return (currentTime.getTime() + (long)Math.floor(refreshTimeDiffInMilliseconds));
        }
        
        private double capAbsValue(double valueToCap, double cap){
            assert(cap > 0);
            if (Math.abs(valueToCap) > cap){
                return cap*Math.signum(valueToCap);
            }
            else {
                return valueToCap;
            }
        }
        
        public ResultType getResult(){
            return mResult;
        }
    };
    
    public interface DataGenerator<ArgType, ResultType> {
        public ResultType calculate(ArgType arg);
    }
    
    private DataGenerator<ArgType, ResultType> mGenerator;
    private HashMap<ArgType, ResultRecord<ResultType>> mCachedResults;

    public CachedFunction(DataGenerator<ArgType, ResultType> resultCalculator){
        this.mGenerator = resultCalculator;
        mCachedResults = new HashMap<ArgType, ResultRecord<ResultType>>();
    }
    
    public ResultType calculate(ArgType arg){
        removeResultIfExpiredForArg(arg);
        return getAssociatedResult(arg);
    }
    
    private void removeResultIfExpiredForArg(ArgType arg){
        ResultRecord<ResultType> associatedResult = mCachedResults.get(arg);
        // Removing an expired record before getAssociatedResult looks it up makes that record look
        // missing, so the result is regenerated.
        if ((associatedResult != null) && associatedResult.isExpired()){
            mCachedResults.remove(arg);
        }
    }
    
    private ResultType getAssociatedResult(ArgType arg){
        ResultRecord<ResultType> associatedResult = mCachedResults.get(arg);
        // A generated null is stored inside a non-null record, so it is cached like any other
        // result.
        if (associatedResult == null){
            associatedResult = new ResultRecord<ResultType>(mGenerator.calculate(arg));
            mCachedResults.put(arg, associatedResult);
        }
        return associatedResult.getResult();
    }
}
