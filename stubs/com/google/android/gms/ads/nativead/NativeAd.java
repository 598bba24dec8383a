// Stand-in for Google Mobile Ads' NativeAd: a plain placeholder ad (headline, body, call to action and media without video).
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.MediaContent;

public class NativeAd {

    /** Told of each loaded ad (the SDK's loaded listener). */
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    private String headline = "Placeholder ad";
    private String body = "This is a placeholder ad: no ad service is connected.";
    private String callToAction = "Placeholder ad";
    private MediaContent mediaContent = new MediaContent();

    public NativeAd() {
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    /** Destroys the ad: its assets are dropped. */
    public void destroy() {
        headline = null;
        body = null;
        callToAction = null;
        mediaContent = null;
    }
}
