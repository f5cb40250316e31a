// Stand-in for the media framework's Video (not served by any registry here): a stream's URL and
// type, with the fields the app sets on it.
package com.google.android.libraries.mediaframework.exoplayerextensions;

public class Video {
    public enum VideoType { HLS, MP4 }

    public String mPlayMode = "";
    public String mChannelTag = "";
    public boolean hasPreroll = true;

    private final String url;
    private final VideoType videoType;

    public Video(String url, VideoType videoType) {
        this.url = url;
        this.videoType = videoType;
    }

    public String getUrl() {
        return url;
    }

    public VideoType getVideoType() {
        return videoType;
    }
}
