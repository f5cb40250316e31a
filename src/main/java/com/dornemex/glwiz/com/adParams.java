/*
 * Keeps the timestamps and counters that decide when interstitial, pre-roll and mid-roll ads may
 * show, plus a once-per-day skip marker stored through FileHandler. Reset methods stamp the
 * current time, and the check methods compare the whole seconds elapsed with their thresholds. The
 * constructor resets only the interstitial timer, so pre-roll and mid-roll start at 0 and their
 * first checks see a very large elapsed time.
 */
package com.dornemex.glwiz.com;

import android.content.Context;
import android.util.Log;

import java.util.Calendar;

public class adParams {
    public int interstitialSkip=0;
    public int interstitialSkipSeconds=60;
    public int interstitialDisplays=0;
    public long interstitialMillis=0;

    public int prerollSkip=0;
    public int prerollSkipSeconds=60;
    public int prerollDisplays=0;
    public long prerollMillis=0;

    public long midrollMillis=0;
    public int midrollSkipSeconds = 600;
    public int midrollSkipSecondsMovies = 900;

    public int vodLengthSeconds=0;


    /**
     * Name of the file that FileHandler uses for the skip marker.
     */
    public String fileSaveTime = "mfsavetime";


    private Context mContext;
    public adParams(Context c){
        mContext=c;
        resetInterstitial();
    }

    /**
     * Stores only the day of the month (1–31), so the same date in a later month reads as not
     * expired. Write failures are silently ignored.
     */
    public void saveSkipTime(){
        //save current day
        try {
            Calendar calendar = Calendar.getInstance();
            int intCurrentDay = calendar.get(Calendar.DATE);

            FileHandler oFile = new FileHandler(fileSaveTime, mContext);
            oFile.write(""+intCurrentDay);
        }catch(Exception ex){

        }

    }
    public String getSkipDay(){
        String strTime="";
        try {
            FileHandler oFile = new FileHandler(fileSaveTime, mContext);
            strTime= oFile.read();


        }catch(Exception ex){

        }
        return strTime;

    }

    /**
     * Expired unless the stored day equals today's day of the month; a missing or unparseable file
     * leaves the result true.
     */
    public boolean isSkipTimeExpired(){
        boolean isExpired =true;
        try {
            Calendar calendar = Calendar.getInstance();
            int intCurrentDay = calendar.get(Calendar.DATE);

            String strDay=getSkipDay();

            int intSaveDay = Integer.parseInt(strDay);
            if(intSaveDay!=intCurrentDay){
                isExpired=true;
            }else{
                isExpired=false;
            }
        }catch(Exception ex){

        }

        return isExpired;

    }

    /**
     * Also restarts the mid-roll timer, so a mid-roll cannot follow a pre-roll sooner than its own
     * interval.
     */
    public void resetPreroll(){
        prerollMillis = System.currentTimeMillis();
        midrollMillis = System.currentTimeMillis();
        prerollDisplays=0;
    }

    public boolean isPrerollOK(){
        boolean isOK=false;

        int intSecsFromLastPreroll= Math.round( (System.currentTimeMillis()- prerollMillis)/1000 );

        Log.i("isPrerollOK", "intSecsFromLastPreroll: " + intSecsFromLastPreroll + " prerollSkipSeconds: " + prerollSkipSeconds + " prerollDisplays: " + prerollDisplays + " prerollSkip:" + prerollSkip + " ------------------------------------");

        // Either condition is enough: with the default 60 seconds, 61 elapsed seconds give true
        // even with no displays counted.
        if( (intSecsFromLastPreroll> prerollSkipSeconds) || (prerollDisplays>prerollSkip) ){

            isOK= true;
        }
        Log.i("isPrerollOK", "isOK: " + isOK + " --------------------");

        return isOK;
    }

    public void resetInterstitial(){
        interstitialMillis = System.currentTimeMillis();
        interstitialDisplays =0;
    }

    public boolean isInterstitialOK(){
        boolean isOK=false;
        int intSecsFromLastInterstitial= Math.round( (System.currentTimeMillis()- interstitialMillis)/1000 );


        // Same rule as pre-roll: more than interstitialSkipSeconds elapsed, or
        // interstitialDisplays above interstitialSkip.
        if( (intSecsFromLastInterstitial>interstitialSkipSeconds) || (interstitialDisplays>interstitialSkip ) ){

            isOK= true;
        }
        return isOK;
    }

    public void resetMidRoll(){
        midrollMillis = System.currentTimeMillis();
    }

    public boolean isMidRollOk(String playMode){
        boolean isOK=false;


        int intSecsFromLastMidRoll= Math.round( (System.currentTimeMillis()- midrollMillis)/1000 );
        int skipSeconds = midrollSkipSeconds;

        // For videos longer than 10 minutes with the formula enabled, the interval is the length
        // divided by the number of breaks. Minutes use integer division. Example: with intercept 1
        // and slope 0.1, 3600 s gives 60 minutes, 1 + 6 = 7 breaks, and an interval of 514 s.
        if(Common.useVODFormula>0  && vodLengthSeconds>600 ){

            double dblNumberOfBreaks = Common.vodYIntercept + (Common.vodYSlope  * (vodLengthSeconds/60));

            double dblIntervalLength = vodLengthSeconds/dblNumberOfBreaks;
            skipSeconds = (int)dblIntervalLength;

        }else{
            // Otherwise a play mode containing "Movies" uses the longer 900-second default instead
            // of 600.
            if(playMode.indexOf("Movies")>=0){
                skipSeconds = midrollSkipSecondsMovies;
            }
        }

        int secsToPlayAd =  skipSeconds - intSecsFromLastMidRoll ;

        // True once the elapsed seconds reach the interval, so a result of exactly 0 seconds
        // remaining also counts.
        if( secsToPlayAd <=0){
            isOK= true;
        }
        return isOK;

    }

}
