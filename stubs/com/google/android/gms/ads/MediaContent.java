// Stand-in for Google Mobile Ads' MediaContent: the placeholder ad's media, which holds no video.
package com.google.android.gms.ads;

import h3.v_2;

public class MediaContent {

    private final v_2 videoController = new v_2(false);

    public v_2 getVideoController() {
        return videoController;
    }
}
