// Stand-in for Google Mobile Ads' VideoController: the placeholder ad's media has no video, so no video callbacks fire.
package com.google.android.gms.ads;

public final class VideoController {

    /** Video event callbacks (the placeholder has no video, so none fire). */
    public abstract static class VideoLifecycleCallbacks {
        public void onVideoEnd() {
        }
    }

    private final boolean hasVideoContent;
    private VideoLifecycleCallbacks callbacks;

    public VideoController(boolean hasVideoContent) {
        this.hasVideoContent = hasVideoContent;
    }

    public boolean hasVideoContent() {
        return hasVideoContent;
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }
}
