// Stand-in for the media framework's ExoplayerWrapper (not served by any registry here): only its
// listener type and the two playback states the app reads.
package com.google.android.libraries.mediaframework.exoplayerextensions;

public class ExoplayerWrapper {
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    public interface PlaybackListener {
        void onError(Exception e);

        void onStateChanged(boolean playWhenReady, int playbackState);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }
}
