/*
 * Runs one content player and at most one ad player in the same frame, and drives each ad break as
 * a chain. requestAd resets glAdManager and pauses content. requestNextAd then asks the manager
 * for a provider: a Google ad goes through the IMA loader and manager, and a GL ad is requested
 * from the page, which answers with playGLAds or onGLAdError. When no provider is left, or the ads
 * finish or are skipped, resumeContent tears down the ads manager and ad player and either
 * switches content to the error video, starts it, or continues it. mIsAdPlaying and mIsPlaying are
 * public flags, and isGLAdPlaying decides where an ad player's end is reported.
 */
package com.dornemex.glwiz.com.adplayer;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.FrameLayout;

import com.dornemex.glwiz.com.MainActivity;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.android.libraries.mediaframework.exoplayerextensions.ExoplayerWrapper;
import com.google.android.libraries.mediaframework.exoplayerextensions.Video;
import com.google.android.libraries.mediaframework.layeredvideo.SimpleVideoPlayer;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays one video in the video frame with its ads: a preroll before it, midrolls and live
 * replacement breaks in it. Ads come from the sources glAdManager orders: Google through the IMA
 * SDK, then GL ads from the page. Ads play in their own player over the content.
 */
public class ImaPlayer {
    private Activity mActivity;
    private FrameLayout mVideoFrame;
    private Video mVideo;
    /**
     * Built from the video and shared by every break; this class reads and writes its adType, its
     * GL URL list and counter, its error flag and its error-video URL.
     */
    private glAdManager mAdManager;

    private ImaSdkFactory mSdkFactory;
    private AdsLoader mAdsLoader;
    /**
     * Set when the loader hands a manager over and cleared by destroyAdsManager, so it is null
     * before the first Google ad and after each teardown.
     */
    private AdsManager mAdsManager;
    /**
     * Filled by the IMA SDK through videoAdPlayer. Each loop over it iterates a copy, so a
     * callback that adds or removes itself while being notified does not disturb the iteration.
     */
    private List<VideoAdPlayer.VideoAdPlayerCallback> mAdCallbacks = new ArrayList<>();
    /**
     * True while adPlayer holds a GL ad; onAdPlayerDone uses it to either advance the GL list or
     * report to the IMA callbacks.
     */
    private boolean isGLAdPlaying = false;

    /**
     * contentPlayer is created by startContent and nulled only by stopPlayBack; adPlayer is
     * rebuilt for every ad by loadAdPlayer and nulled by releaseAdPlayer.
     */
    public SimpleVideoPlayer contentPlayer;
    public SimpleVideoPlayer adPlayer;

    public boolean mIsPlaying = false;
    /**
     * Set by CONTENT_PAUSE_REQUESTED or playGLAds and cleared by resumeContent, an IMA error or
     * stopPlayBack.
     */
    public boolean mIsAdPlaying = false;
    public boolean isInPhonecall = false;

    // The app's own player for the IMA SDK: its ads play in adPlayer
    public VideoAdPlayer videoAdPlayer = new VideoAdPlayer() {
        @Override
        public void loadAd(String url) {
            isGLAdPlaying = false;
            loadAdPlayer(url);
        }

        @Override
        public void playAd() {
            adPlayer.play();
            for (VideoAdPlayerCallback callback : new ArrayList<>(mAdCallbacks)) {
                callback.onPlay();
            }
        }

        @Override
        public void pauseAd() {
            adPlayer.pause();
            for (VideoAdPlayerCallback callback : new ArrayList<>(mAdCallbacks)) {
                callback.onPause();
            }
        }

        @Override
        public void resumeAd() {
            adPlayer.play();
            for (VideoAdPlayerCallback callback : new ArrayList<>(mAdCallbacks)) {
                callback.onResume();
            }
        }

        @Override
        public void stopAd() {
            releaseAdPlayer();
        }

        @Override
        public void addCallback(VideoAdPlayerCallback callback) {
            mAdCallbacks.add(callback);
        }

        @Override
        public void removeCallback(VideoAdPlayerCallback callback) {
            mAdCallbacks.remove(callback);
        }
    };

    private ExoplayerWrapper.PlaybackListener adPlaybackListener = new ExoplayerWrapper.PlaybackListener() {
        // A playback error and a natural end both go to onAdPlayerDone, told apart only by the
        // boolean.
        @Override
        public void onError(Exception e) {
            Log.i("adPlayer", "onError: " + e.getMessage() + " ------");
            onAdPlayerDone(true);
        }

        @Override
        public void onStateChanged(boolean playWhenReady, int playbackState) {
            if (playbackState == ExoplayerWrapper.STATE_ENDED) {
                onAdPlayerDone(false);
            }
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        }
    };

    // A GL ad that ended or failed gives way to the next one; an IMA ad's end or failure goes to the SDK
    private void onAdPlayerDone(boolean isError) {
        if (isGLAdPlaying) {
            playNextGLAd();
            return;
        }
        // Only IMA ads reach this loop; each registered callback hears onError after a failure and
        // onEnded otherwise.
        for (VideoAdPlayer.VideoAdPlayerCallback callback : new ArrayList<>(mAdCallbacks)) {
            if (isError) {
                callback.onError();
            } else {
                callback.onEnded();
            }
        }
    }

    /**
     * Keeps mIsPlaying in step with content: true from a READY state, false on error or end.
     * pauseContent also clears it.
     */
    private ExoplayerWrapper.PlaybackListener contentPlaybackListener = new ExoplayerWrapper.PlaybackListener() {
        @Override
        public void onError(Exception e) {
            Log.i("contentPlayer", "onError: " + e.getMessage() + " ------");
            mIsPlaying = false;
        }

        @Override
        public void onStateChanged(boolean playWhenReady, int playbackState) {
            if (playbackState == ExoplayerWrapper.STATE_READY) {
                mIsPlaying = true;
            }
            if (playbackState == ExoplayerWrapper.STATE_ENDED) {
                mIsPlaying = false;
            }
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        }
    };

    /**
     * Construction starts nothing; play() begins either the preroll or the content. The loader is
     * made once here and reused for every request, and each manager it loads gets the shared
     * listeners and is initialised.
     */
    public ImaPlayer(Activity activity, FrameLayout videoFrame, Video video) {
        mActivity = activity;
        mVideoFrame = videoFrame;
        mVideo = video;
        mAdManager = new glAdManager(video);

        mSdkFactory = ImaSdkFactory.getInstance();
        mAdsLoader = mSdkFactory.createAdsLoader(activity);
        mAdsLoader.addAdErrorListener(adErrorListener);
        mAdsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {
                mAdsManager = event.getAdsManager();
                mAdsManager.addAdErrorListener(adErrorListener);
                mAdsManager.addAdEventListener(adEventListener);
                // init() lets the manager load its ads; the LOADED event then calls start() in
                // adEventListener.
                mAdsManager.init();
            }
        });
    }

    /**
     * An IMA failure, from the loader or the manager, drops the manager and the ad player and asks
     * for the next provider in the same break.
     */
    private AdErrorEvent.AdErrorListener adErrorListener = new AdErrorEvent.AdErrorListener() {
        @Override
        public void onAdError(AdErrorEvent event) {
            Log.i("onAdError", event.getError().getMessage() + " ------");
            mIsAdPlaying = false;
            destroyAdsManager();
            releaseAdPlayer();
            requestNextAd();
        }
    };

    private AdEvent.AdEventListener adEventListener = new AdEvent.AdEventListener() {
        @Override
        public void onAdEvent(AdEvent event) {
            Log.i("onAdEvent", event.getType() + " ------");
            // LOADED starts the ads, CONTENT_PAUSE_REQUESTED holds content while an ad shows, and
            // CONTENT_RESUME_REQUESTED ends the break.
            switch (event.getType()) {
                case LOADED:
                    mAdsManager.start();
                    break;
                case CONTENT_PAUSE_REQUESTED:
                    mIsAdPlaying = true;
                    pauseContent();
                    break;
                case CONTENT_RESUME_REQUESTED:
                    resumeContent();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * With a preroll no content player exists yet; resumeContent creates it after the break
     * because contentPlayer is still null.
     */
    public void play() {
        if (mVideo.hasPreroll) {
            requestAd("preroll");
        } else {
            startContent(mVideo);
        }
    }

    private void startContent(Video video) {
        // The content player is built into the same frame the ads use.
        contentPlayer = new SimpleVideoPlayer(mActivity, mVideoFrame, video, true);
        contentPlayer.addPlaybackListener(contentPlaybackListener);
    }

    /**
     * Entry point for every break type, such as preroll or replacement. adType is written before
     * reset() and stays set for the whole break, where requestNextAd reads it.
     */
    public void requestAd(String adType) {
        mAdManager.adType = adType;
        mAdManager.reset();
        pauseContent();
        requestNextAd();
    }

    // Asks the next source by priority for an ad, or resumes content when none is left
    private void requestNextAd() {
        // For "google", a fresh display container is built over the video frame with videoAdPlayer
        // as its player, and the shared loader is asked. For "glad", the page is asked through
        // Player.requestGLAds with the break type. Any other value means no source is left.
        String strProvider = mAdManager.getAdProvider();
        Log.i("requestNextAd", mAdManager.adType + " provider: " + strProvider + " ------");
        if (strProvider.equals("google")) {
            AdDisplayContainer adDisplayContainer = mSdkFactory.createAdDisplayContainer();
            adDisplayContainer.setAdContainer(mVideoFrame);
            adDisplayContainer.setPlayer(videoAdPlayer);
            AdsRequest request = mSdkFactory.createAdsRequest();
            request.setAdTagUrl(mAdManager.getAdTagURL());
            request.setAdDisplayContainer(adDisplayContainer);
            mAdsLoader.requestAds(request);
        } else if (strProvider.equals("glad")) {
            ((MainActivity) mActivity).Wv.loadUrl("javascript:Player.requestGLAds('" + mAdManager.adType + "');");
        } else {
            // When a replacement break has no ad left, this flag makes resumeContent switch
            // content to the error video instead of continuing the stream.
            if (mAdManager.adType.equals("replacement")) {
                mAdManager.isAllAdsError = true;
            }
            resumeContent();
        }
    }

    /**
     * The page's answer. The counter is reset to 0 so the list plays from its first URL.
     */
    public void playGLAds(JSONArray jsonAdUrls) {
        mAdManager.hasGLAd = true;
        mAdManager.glJSONAdUrls = jsonAdUrls;
        mAdManager.glAdCounter = 0;
        mIsAdPlaying = true;
        pauseContent();
        playNextGLAd();
    }

    private void playNextGLAd() {
        // With two URLs: counter 0 plays the first and becomes 1, its end plays the second and
        // becomes 2, and the next end finds 2 equal to the length and resumes content.
        if (mAdManager.glAdCounter < mAdManager.glJSONAdUrls.length()) {
            String strAdURL = mAdManager.glJSONAdUrls.optString(mAdManager.glAdCounter);
            mAdManager.glAdCounter++;
            // The flag is set before loading, so the new player's end comes back through
            // onAdPlayerDone to this method.
            isGLAdPlaying = true;
            loadAdPlayer(strAdURL);
            adPlayer.play();
        } else {
            resumeContent();
        }
    }

    /**
     * The page could not supply GL ads, so hasGLAd is marked and the manager is asked for the next
     * provider in the same break.
     */
    public void onGLAdError() {
        mAdManager.hasGLAd = true;
        requestNextAd();
    }

    /**
     * A skip ends the whole break, including any GL URLs not yet played.
     */
    public void onGLAdSkip() {
        resumeContent();
    }

    private void loadAdPlayer(String url) {
        // Only one ad player exists at a time: the previous one is released before the next is
        // built.
        releaseAdPlayer();
        adPlayer = new SimpleVideoPlayer(mActivity, mVideoFrame, new Video(url, Video.VideoType.MP4), false);
        adPlayer.addPlaybackListener(adPlaybackListener);
    }

    private void releaseAdPlayer() {
        // Repeated calls do nothing once the field is null, and pause() and setPlayerSizes skip a
        // null player.
        if (adPlayer != null) {
            adPlayer.release();
            adPlayer = null;
        }
    }

    private void destroyAdsManager() {
        if (mAdsManager != null) {
            mAdsManager.destroy();
            mAdsManager = null;
        }
    }

    // The ads are over: content shows and plays, a VOD from where it was paused
    public void resumeContent() {
        // The flags are cleared first, so a later ad-player end is not taken for a GL ad.
        mIsAdPlaying = false;
        isGLAdPlaying = false;
        destroyAdsManager();
        releaseAdPlayer();
        // The error video keeps the original video's type. After a preroll, contentPlayer is still
        // null and the second branch starts content for the first time.
        if (mAdManager.isAllAdsError) {
            mAdManager.isAllAdsError = false;
            if (contentPlayer != null) {
                contentPlayer.release();
            }
            startContent(new Video(mAdManager.strErrorVideoURL, mVideo.getVideoType()));
        } else if (contentPlayer == null) {
            startContent(mVideo);
        } else {
            contentPlayer.play();
        }
    }

    public void resumeContentPlayback() {
        // Unlike resumeContent this never ends a break; it only restarts existing content while no
        // ad is showing.
        if (contentPlayer != null && !mIsAdPlaying) {
            contentPlayer.play();
        }
    }

    public void pauseContent() {
        if (contentPlayer != null) {
            contentPlayer.pause();
        }
        mIsPlaying = false;
    }

    public void pause() {
        // Pausing the ad player keeps it, so it can be continued later.
        if (adPlayer != null) {
            adPlayer.pause();
        }
        pauseContent();
    }

    /**
     * Full teardown; afterwards getDuration and getCurrentPosition read 0 until play() builds a
     * player again.
     */
    public void stopPlayBack() {
        destroyAdsManager();
        releaseAdPlayer();
        if (contentPlayer != null) {
            contentPlayer.release();
            contentPlayer = null;
        }
        mIsPlaying = false;
        mIsAdPlaying = false;
    }

    public void release() {
        stopPlayBack();
    }

    public int getCurrentPosition() {
        // Reads 0 while no content player exists, such as during a preroll.
        return contentPlayer != null ? contentPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return contentPlayer != null ? contentPlayer.getDuration() : 0;
    }

    public void seekTo(int intPosition) {
        if (contentPlayer != null) {
            contentPlayer.seekTo(intPosition);
        }
    }

    // After a rotation the players take the screen's new width and height
    public void setPlayerSizes() {
        // Both players get the whole display's size, not the frame's.
        DisplayMetrics oMetrics = mActivity.getResources().getDisplayMetrics();
        if (contentPlayer != null) {
            contentPlayer.setSize(oMetrics.widthPixels, oMetrics.heightPixels);
        }
        if (adPlayer != null) {
            adPlayer.setSize(oMetrics.widthPixels, oMetrics.heightPixels);
        }
    }

    // The page reports a live ad break of this many seconds: a replacement ad fills it
    public void onGetAdResolution(int intSeconds) {
        // Stored on the manager before the break starts; for example, a 30-second break is kept as
        // 30 together with the current time in milliseconds.
        mAdManager.intMidrollDuration = intSeconds;
        mAdManager.lngReplacementStart = System.currentTimeMillis();
        requestAd("replacement");
    }
}
