// Stand-in for the IMA SDK's ad display container (an ad service, not served here): where the ad
// shows and the app's player that plays it.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public class AdDisplayContainer {
    private VideoAdPlayer player;

    public void setAdContainer(ViewGroup adContainer) {
        // The app's VideoAdPlayer shows the ad in this container itself, so it is not kept.
    }

    public void setPlayer(VideoAdPlayer player) {
        this.player = player;
    }

    VideoAdPlayer getPlayer() {
        return player;
    }
}
