/*
 * Tracks ad state for one video playback and builds the ad tag URL for the current ad type. The
 * constructor keeps the video's URL and a variant with "group_id=" replaced by "reperr=".
 * getAdTagURL picks a builder by adType, and each of the three builders sets hasGoogleAd to true.
 * getAdProvider then reads hasGoogleAd and hasGLAd to choose the next source. reset clears those
 * two flags so the choice starts again from the top priority.
 */
package com.dornemex.glwiz.com.adplayer;

import com.google.android.libraries.mediaframework.exoplayerextensions.Video;
import com.dornemex.glwiz.com.Common;

import org.json.JSONArray;

public class glAdManager {
    public int intMidrollDuration = 60;
    public long lngReplacementStart = 0;
    public Video mVideo = null;
    public boolean hasGoogleAd = false;
    public boolean hasGLAd = false;
    public String adType = "preroll";
    public JSONArray glJSONAdUrls = new JSONArray();
    public int glAdCounter = 0;
    public boolean isAllAdsError = false;
    public String strOriginalVideoURL = "";
    public String strErrorVideoURL = "";
    public long playStartMillis = 0;
    public long bannerStartMillis = 0;
    public boolean isBannerActive = false;

    /**
     * Every "group_id=" in the URL becomes "reperr=", so a URL without that text gives an error
     * URL equal to the original.
     */
    glAdManager(Video oVideo){
        mVideo = oVideo;
        strOriginalVideoURL = oVideo.getUrl();
        strErrorVideoURL = strOriginalVideoURL.replace("group_id=","reperr=");
    }

    /**
     * Only the two provider flags are cleared; adType, counters, timestamps and both URLs keep
     * their values.
     */
    public void reset(){
        hasGoogleAd = false;
        hasGLAd = false;
    }

    /**
     * At most one of the three checks can match; any other adType returns Common.AdSenseURL and
     * leaves hasGoogleAd unchanged.
     */
    public String getAdTagURL(){
        String adTagURL = Common.AdSenseURL;
        if (adType.equals("preroll")) {
            adTagURL = getPreRollAdTagURL();
        }
        if (adType.equals("midroll")) {
            adTagURL = getMidRollAdTagURL();
        }
        if (adType.equals("replacement")) {
            adTagURL = getReplacementAdTagURL();
        }
        return adTagURL;
    }

    public String getReplacementAdTagURL(){
        String adTagURL = Common.AdSenseURL;
        // Marking Google as tried here is what makes getAdProvider return "resume" on the next
        // call for a replacement.
        hasGoogleAd = true;
        if(Common.useDFPVideo > 0){
            adTagURL = Common.adReplacementDFP;
            // Both branches add the same channel suffix and differ only in the base URL; an empty
            // channel tag falls back to Common.midrollDefault.
            if(mVideo.mChannelTag.length() > 0){
                adTagURL += "&channel=" + mVideo.mChannelTag;
            } else{
                adTagURL += "&channel=" + Common.midrollDefault;
            }
        } else {
            if(mVideo.mChannelTag.length() > 0){
                adTagURL += "&channel="+mVideo.mChannelTag;
            } else {
                adTagURL += "&channel=" + Common.midrollDefault;
            }
        }
        return adTagURL;
    }

    public String getPreRollAdTagURL(){
        String adTagURL = Common.AdSenseURL;
        hasGoogleAd = true;
        if (Common.useDFPVideo > 0) {
            adTagURL = Common.AdSenseURLDFP;
            // TVSeries and Movies swap the ad unit name for its VOD variant; if the name is not in
            // the URL, replace leaves it as is.
            if(mVideo.mPlayMode.equals("TVSeries") || mVideo.mPlayMode.equals("Movies")){
                adTagURL = adTagURL.replace("GLWiz_Android_Preroll","GLWiz_Android_PrerollVOD");
            }
            // The "[crltr]" placeholder gets the current time in milliseconds, so each call yields
            // a different URL.
            adTagURL = adTagURL.replace("[crltr]",""+System.currentTimeMillis());
        } else {
            if(mVideo.mPlayMode.equals("TVSeries") || mVideo.mPlayMode.equals("Movies")){

            }
        }

        return adTagURL;
    }

    public String getMidRollAdTagURL(){
        String adTagURL = Common.AdSenseURL;
        hasGoogleAd = true;
        if (Common.useDFPVideo > 0) {
            adTagURL = Common.MidRollURLDFP;
            if(mVideo.mPlayMode.equals("TVSeries") || mVideo.mPlayMode.equals("Movies")){
                adTagURL = adTagURL.replace("GLWiz_Android_Midroll","GLWiz_Android_MidrollVOD");
            }
            adTagURL = adTagURL.replace("[crltr]", "" + System.currentTimeMillis());

        } else {
            // Without DFP the midroll channel is always Common.vodMidroll, whatever the play mode.
            adTagURL += "&channel="+Common.vodMidroll;
        }

        return adTagURL;
    }

    // Picks the next ad source by priority; "resume" once every source has been tried
    public String getAdProvider(){
        String strProvider;
        // Replacement ads only ever offer Google, then "resume" once it has been tried.
        if(adType.equals("replacement")){
            strProvider = "google";
            if(hasGoogleAd){
                strProvider = "resume";
            }
        } else {
            // A tie goes to Google: with equal priorities the order is google, then glad after
            // hasGoogleAd is set, then resume once both flags are set; a higher glAdPriority
            // reverses the first two.
            if (Common.googleAdPriority >= Common.glAdPriority) {
                strProvider = "google";
                if (hasGoogleAd) {
                    strProvider = "glad";
                    if (hasGLAd) {
                        strProvider = "resume";
                    }
                }
            } else {
                strProvider = "glad";
                if (hasGLAd) {
                    strProvider = "google";
                    if (hasGoogleAd) {
                        strProvider = "resume";
                    }
                }
            }
        }
        return strProvider;
    }
}
