// Stand-in for Google Mobile Ads' MediaContent: the placeholder ad's media, which holds no video.
package com.google.android.gms.ads;

public class MediaContent {

    private final VideoController videoController = new VideoController(false);

    public VideoController getVideoController() {
        return videoController;
    }
}
