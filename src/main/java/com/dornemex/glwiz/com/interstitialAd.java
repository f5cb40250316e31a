/*
 * Wraps one AdMob interstitial ad, which the constructor creates and immediately asks to load.
 * open shows the ad if it has loaded. Closing a shown ad and opening one that has not loaded both
 * request a new ad and broadcast "INTERSTITIAL_CLOSED", so a receiver gets the same signal either
 * way. IsActive is true from open until the next requestNew.
 */
package com.dornemex.glwiz.com;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

public class interstitialAd {
    private InterstitialAd mInterstitialAd;
    private PublisherInterstitialAd mInterstitialAdDFP;
    public boolean IsActive = false;
    private boolean mAdIsLoading = false;
    public int webViewWidth = 0;
    private Context mContext;
    private Handler mHandler;

    public interstitialAd(Context c, int browserWidth){
        mContext = c;
        mHandler = new Handler(mContext.getMainLooper());
        webViewWidth = browserWidth;
        setUpAdMobInterstitial();
    }

    private void setUpAdMobInterstitial(){
        // The context must be an Activity, because it is cast to one here.
        Activity oActivity = (Activity)mContext;
        mInterstitialAd = new InterstitialAd(oActivity);
        mInterstitialAd.setAdUnitId(Common.InterstitialAdID);
        requestNew();
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Requesting the next ad on close leaves one ready for the following open.
                requestNew();
                mContext.sendBroadcast(new Intent("INTERSTITIAL_CLOSED"));
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.i("AdMobInterstitial","onAdFailedToLoad: "+errorCode +" -----------------");
            }
        });
    }

    /**
     * Clears IsActive, then loads a new ad; any exception from either step is discarded.
     */
    public void requestNew(){
        try {
            onClosedInterstitial();
            loadAdMobInterstitial();
        } catch (Exception ex){

        }
    }
    private void loadAdMobInterstitial(){
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    private void onClosedInterstitial(){
        IsActive = false;
    }


    public void open(){
        // IsActive is set even when no ad has loaded, in which case the else branch below calls
        // requestNew and clears it again straight away.
        IsActive = true;
        showAdMobInterstitial();
    }

    /**
     * Returns whatever isLoaded reports on the wrapped ad at the time of the call.
     */
    public boolean isInterstitialLoaded(){
        boolean isLoaded = false;
        if(mInterstitialAd.isLoaded()){
            isLoaded = true;
        }
        return isLoaded;
    }

    private void showAdMobInterstitial(){
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            // Nothing to show: request a new ad and report the interstitial as closed
            requestNew();
            mContext.sendBroadcast(new Intent("INTERSTITIAL_CLOSED"));
        }
    }

    private void runOnUiThread(Runnable codeToRun) {
        mHandler.removeCallbacks(codeToRun);
        mHandler.post(codeToRun);
    }
}
