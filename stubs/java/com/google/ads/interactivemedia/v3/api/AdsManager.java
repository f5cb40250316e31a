// Stand-in for the IMA SDK's ads manager (an ad service, not served here). init() reports the ad
// loaded; start() asks content to pause and hands the request's ad tag URL to the app's
// VideoAdPlayer as the ad's media. When that player ends, content is asked to resume and all ads
// are reported completed; when it fails, the error listeners get an ad error.
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.List;

public class AdsManager {
    private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private final AdsRequest request;
    private final VideoAdPlayer player;

    private final VideoAdPlayer.VideoAdPlayerCallback callback = new VideoAdPlayer.VideoAdPlayerCallback() {
        @Override
        public void onPlay() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onEnded() {
            player.removeCallback(this);
            fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
            fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
        }

        @Override
        public void onError() {
            player.removeCallback(this);
            AdErrorEvent event = new AdErrorEvent(new AdError("The ad could not be played: " + request.getAdTagUrl()));
            for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(errorListeners)) {
                listener.onAdError(event);
            }
        }
    };

    AdsManager(AdsRequest request) {
        this.request = request;
        this.player = request.getAdDisplayContainer().getPlayer();
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void init() {
        fire(AdEvent.AdEventType.LOADED);
    }

    public void start() {
        fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
        player.addCallback(callback);
        player.loadAd(request.getAdTagUrl());
        player.playAd();
    }

    public void destroy() {
        player.removeCallback(callback);
        eventListeners.clear();
        errorListeners.clear();
    }

    private void fire(AdEvent.AdEventType type) {
        AdEvent event = new AdEvent(type);
        for (AdEvent.AdEventListener listener : new ArrayList<>(eventListeners)) {
            listener.onAdEvent(event);
        }
    }
}
