/*
 * Renders an already loaded native ad into the activity's ad placeholder frame. showAvailableAd
 * picks the first non-null ad among the three sizes and hands it to showAdInFrame. On the UI
 * thread, showAdInFrame clears the placeholder, inflates a fresh ad layout and binds the ad to it
 * through bindAdView. Binding wires the layout's media, headline, body and call-to-action views
 * into the NativeAdView, fills their text, and then registers the ad. Nothing here loads ads;
 * callers must supply them.
 */
package app.ads2;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public abstract class NativeAdDisplay {
    public static NativeAd smallAd;
    public static NativeAd mediumAd;
    public static NativeAd largeAd;
    
    private static boolean smallLoaded;

    static void bindAdView(NativeAd nativeAd, NativeAdView adView) {
        populateAdView(nativeAd, adView);
    }

    private static void populateAdView(
        final NativeAd nativeAd, NativeAdView adView) {
        // A null ad leaves the inflated view untouched and unbound.
        if (nativeAd != null) {
            adView.setMediaView(adView.findViewById(R.id.ad_media));
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));

            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

            // A missing body is hidden with INVISIBLE rather than GONE, so it keeps its space and
            // the layout does not shift.
            if (nativeAd.getBody() == null)
                adView.getBodyView().setVisibility(View.INVISIBLE);
            else {
                adView.getBodyView().setVisibility(View.VISIBLE);
                ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
            }

            if (nativeAd.getCallToAction() == null) {
                adView.getCallToActionView().setVisibility(View.INVISIBLE);
            } else {
                adView.getCallToActionView().setVisibility(View.VISIBLE);
                ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
            }

            // Called after every asset view has been assigned, so the views the ad registers are
            // the ones wired above.
            adView.setNativeAd(nativeAd);
            VideoController vc = nativeAd.getMediaContent()
                    .getVideoController();

            // Only an ad with video gets lifecycle callbacks; the end callback just defers to the
            // default.
            if (vc.hasVideoContent()) {
                vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                    @Override
                    public void onVideoEnd() {
                        super.onVideoEnd();
                    }
                });
            }
        }
    }

    /**
     * The parameters shadow the static ad fields. Preference order is small, then medium, then
     * large. Nothing is shown when no ad is passed.
     */
    public static void showAvailableAd(final Activity activity, final NativeAd smallAd, final NativeAd mediumAd, final NativeAd largeAd) {
        if (smallAd != null) {
            showAdInFrame(activity, smallAd);
        } else if (mediumAd != null) {
            showAdInFrame(activity, mediumAd);
        } else if (largeAd != null) {
            showAdInFrame(activity, largeAd);
        }
    }

    private static void showAdInFrame(Activity activity, final NativeAd nativeAd) {
        // Looked up on the calling thread; if the activity's layout has no placeholder, the ad is
        // dropped without error.
        FrameLayout frameLayout =  activity.findViewById(R.id.fl_adplaceholder);

        if (frameLayout != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing first keeps a single ad in the frame when this runs repeatedly.
                    frameLayout.removeAllViews();
                    // Inflated without a parent, so the root's layout attributes are not resolved
                    // against the frame; addView attaches it afterwards.
                    NativeAdView adView = (NativeAdView) activity.getLayoutInflater().inflate(R.layout.ad_unified, null);
                    bindAdView(nativeAd, adView);
                    frameLayout.addView(adView);
                }
            });
        }
    }

    private static boolean mediumLoaded;
    private static boolean largeLoaded;
}
