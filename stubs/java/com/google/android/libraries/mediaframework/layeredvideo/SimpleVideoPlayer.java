// Stand-in for the media framework's SimpleVideoPlayer (not served by any registry here). It hands
// on to android.media.MediaPlayer: a surface in the given frame, the video's URL as data source,
// prepared asynchronously and started once prepared when autoplay is set or play() was called.
// It reports ready when playback starts, ended on completion, and every failure through onError.
package com.google.android.libraries.mediaframework.layeredvideo;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.android.libraries.mediaframework.exoplayerextensions.ExoplayerWrapper;
import com.google.android.libraries.mediaframework.exoplayerextensions.Video;

import java.util.ArrayList;
import java.util.List;

/**
 * isPrepared gates every call that needs a prepared player, so before preparation these do nothing
 * or give 0, and playWhenReady lets a play() made early start playback once prepared. After
 * release() the player is null, so later calls do nothing or give 0 or false. Listeners are called
 * over a copy, so one may remove itself during a callback.
 */
public class SimpleVideoPlayer {
    private final List<ExoplayerWrapper.PlaybackListener> listeners = new ArrayList<>();
    private final FrameLayout container;
    private final SurfaceView surfaceView;
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean isPrepared = false;
    private boolean playWhenReady;

    public SimpleVideoPlayer(Activity activity, FrameLayout container, Video video, boolean autoplay) {
        this.container = container;
        playWhenReady = autoplay;
        surfaceView = new SurfaceView(activity);
        container.addView(surfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(null);
                }
            }
        });
        mediaPlayer.setOnPreparedListener(mp -> {
            isPrepared = true;
            if (playWhenReady) {
                start();
            }
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            for (ExoplayerWrapper.PlaybackListener listener : new ArrayList<>(listeners)) {
                listener.onStateChanged(false, ExoplayerWrapper.STATE_ENDED);
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            for (ExoplayerWrapper.PlaybackListener listener : new ArrayList<>(listeners)) {
                // Rotation and pixel ratio are fixed at 0 and 1 because MediaPlayer reports only
                // width and height.
                listener.onVideoSizeChanged(width, height, 0, 1f);
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            reportError(new Exception("Playback error " + what + "/" + extra + ": " + video.getUrl()));
            return true;
        });
        try {
            mediaPlayer.setDataSource(video.getUrl());
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Reported once the caller has had the chance to add its listeners.
            new Handler(Looper.getMainLooper()).post(() -> reportError(e));
        }
    }

    private void reportError(Exception e) {
        for (ExoplayerWrapper.PlaybackListener listener : new ArrayList<>(listeners)) {
            listener.onError(e);
        }
    }

    private void start() {
        mediaPlayer.start();
        for (ExoplayerWrapper.PlaybackListener listener : new ArrayList<>(listeners)) {
            listener.onStateChanged(true, ExoplayerWrapper.STATE_READY);
        }
    }

    public void addPlaybackListener(ExoplayerWrapper.PlaybackListener listener) {
        listeners.add(listener);
    }

    public void removePlaybackListener(ExoplayerWrapper.PlaybackListener listener) {
        listeners.remove(listener);
    }

    public void play() {
        playWhenReady = true;
        if (mediaPlayer != null && isPrepared && !mediaPlayer.isPlaying()) {
            start();
        }
    }

    public void pause() {
        playWhenReady = false;
        if (mediaPlayer != null && isPrepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && isPrepared && mediaPlayer.isPlaying();
    }

    public void release() {
        listeners.clear();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        container.removeView(surfaceView);
    }

    public void seekTo(int positionMs) {
        if (mediaPlayer != null && isPrepared) {
            mediaPlayer.seekTo(positionMs);
        }
    }

    public int getCurrentPosition() {
        return mediaPlayer != null && isPrepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mediaPlayer != null && isPrepared ? mediaPlayer.getDuration() : 0;
    }

    public void setVolume(float volume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public void setSize(int width, int height) {
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
    }
}
