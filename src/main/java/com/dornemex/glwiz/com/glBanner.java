/*
 * Shows and hides one banner ad inside the activity's adPlace layout, using either a DFP
 * PublisherAdView or an AdMob AdView depending on whether Common.useDFPBanner > 0. The constructor
 * creates only the matching view. show, showTransparent and hide read the flag again on every
 * call, so its value must stay the same as at construction. View work is posted through a Handler
 * on the main looper: isVisible changes at once on the calling thread, while the views change
 * later. mSkipAds turns any show call into a hide.
 */
package com.dornemex.glwiz.com;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;

public class glBanner {
    private AdView mAdView;
    private PublisherAdView mPublisherAdView;
    public int webViewWidth = 0;
    public boolean mSkipAds = false;
    public boolean isVisible = false;
    private Context mContext;
    private Handler mHandler;
    private RelativeLayout adPlace;

    /**
     * The context must be an Activity, since it is cast in order to look up adPlace once by
     * R.id.adPlace.
     */
    public glBanner(Context c, int browserWidth){
        mContext = c;
        mHandler = new Handler(mContext.getMainLooper());
        webViewWidth = browserWidth;
        adPlace = ((Activity)mContext).findViewById(R.id.adPlace);
        if (Common.useDFPBanner > 0){
            setDFPView();
        } else{
            setAdMobView();
        }
        adPlace.bringToFront();
        adPlace.setBackgroundColor(Color.TRANSPARENT);
    }

    private void setDFPView(){
        // A view from an earlier setup is detached from its parent before being replaced; the
        // constructor calls this once, while the field is still null.
        if (mPublisherAdView != null){
            ((ViewManager)mPublisherAdView.getParent()).removeView(mPublisherAdView);
        }

        mPublisherAdView = new PublisherAdView(mContext);
        ArrayList<AdSize> sizeList = new ArrayList<AdSize>();
        // The checks are strict: width 800 offers LEADERBOARD, FULL_BANNER, BANNER and 300x50;
        // width 500 drops LEADERBOARD; width 728 or less never offers it; width 400 offers only
        // BANNER and 300x50.
        if (webViewWidth > 728) {
            sizeList.add(AdSize.LEADERBOARD);
        }
        if (webViewWidth > 468) {
            sizeList.add(AdSize.FULL_BANNER);
        }
        sizeList.add(AdSize.BANNER);
        sizeList.add(new AdSize(300, 50));
        mPublisherAdView.setAdSizes(sizeList.toArray(new AdSize[sizeList.size()]));
        mPublisherAdView.setAdUnitId(Common.BannerAdIDDFP);
        adPlace.addView(mPublisherAdView);
    }

    private void setAdMobView(){
        if (mAdView != null){
            ((ViewManager)mAdView.getParent()).removeView(mAdView);
        }
        mAdView = new AdView(mContext);
        mAdView.setAdUnitId(Common.BannerAdID);
        // SMART_BANNER adapts to the screen width, so webViewWidth is not used on the AdMob path.
        mAdView.setAdSize(AdSize.SMART_BANNER);
        adPlace.addView(mAdView);
    }

    public void show() {
        // Any exception raised here is caught and discarded, which showTransparent does not do.
        try {
            // When ads are skipped, a visible banner is hidden and no ad is requested.
            if (mSkipAds) {
                if (isVisible) {
                    hide();
                }
                return;
            }
            // The flag is set before the posted runnable has run, so it can read true while the
            // view is still hidden.
            isVisible = true;
            if (Common.useDFPBanner > 0) {
                showDFPBanner();
            } else {
                showAdMobBanner();
            }
            // A shown banner sits on dark gray; showTransparent keeps the background transparent.
            adPlace.setBackgroundColor(Color.DKGRAY);
        } catch (Exception ex){

        }
    }

    public void showTransparent(){
        if (mSkipAds) {
            if (isVisible) {
                hide();
            }
            return;
        }
        isVisible = true;
        if (Common.useDFPBanner > 0) {
            showDFPBanner();
        } else {
            showAdMobBanner();
        }
        adPlace.setBackgroundColor(Color.TRANSPARENT);
    }

    private void showDFPBanner() {
        Log.i("showDFPBanner","showDFPBanner -------------");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // resume undoes the pause from an earlier hide, and every show sends a fresh ad
                // request.
                adPlace.bringToFront();
                mPublisherAdView.setVisibility(View.VISIBLE);
                mPublisherAdView.resume();
                PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();
                PublisherAdRequest adRequest = adRequestBuilder.build();
                mPublisherAdView.loadAd(adRequest);
            }
        });
    }

    private void showAdMobBanner() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adPlace.bringToFront();
                mAdView.setVisibility(View.VISIBLE);
                mAdView.resume();
                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                AdRequest oAdRequest = adRequestBuilder.build();
                mAdView.loadAd(oAdRequest);
            }
        });
    }

    public void hide(){
        isVisible = false;
        if (Common.useDFPBanner > 0) {
            hideDFPBanner();
        } else {
            hideAdMobBanner();
        }
    }

    private void hideDFPBanner() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The banner is paused and then set to GONE, so the hidden banner takes no space
                // in the layout.
                mPublisherAdView.pause();
                mPublisherAdView.setVisibility(View.GONE);
            }
        });
    }

    private void hideAdMobBanner() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdView.pause();
                mAdView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * removeCallbacks drops only pending posts of this same Runnable instance, then the code is
     * queued on the main thread.
     */
    private void runOnUiThread(Runnable codeToRun) {
        mHandler.removeCallbacks(codeToRun);
        mHandler.post(codeToRun);
    }

}
