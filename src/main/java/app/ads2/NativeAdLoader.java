/*
 * Loads native ads and shows them in the activity's large ad frame. showOrLoadAd shows the first
 * usable ad among small, medium and large, and starts a load through loadSmallAd when none is
 * usable. loadAd builds an AdLoader with start-muted video, landscape media and multiple images,
 * then requests one ad. On success the listener sets the small-loaded flag, stores the ad in the
 * static smallAd field and shows it at once. showAdInFrame inflates the ad layout on the UI thread
 * and binds it with populateAdView, which wires and fills the headline, body, call-to-action and
 * media views. The static field and flag outlive any single activity, so a later showOrLoadAd can
 * reuse the stored ad when the caller passes it back.
 */
package app.ads2;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

public abstract class NativeAdLoader {
    public static NativeAd smallAd;
    public static NativeAd mediumAd;
    public static NativeAd largeAd;
    
    /**
     * Set true by the load callback; showOrLoadAd accepts a passed small ad only while this is
     * set.
     */
    private static boolean smallLoaded;

    static void setSmallLoaded(boolean smallLoaded) {
        NativeAdLoader.smallLoaded = smallLoaded;
    }

    static void bindAdView(NativeAd nativeAd, NativeAdView adView) {
        populateAdView(nativeAd, adView);
    }

    static void showAd(Activity activity, NativeAd nativeAd) {
        showAdInFrame(activity, nativeAd);
    }

    private static void populateAdView(
        final NativeAd nativeAd, NativeAdView adView) {
        // A null ad leaves the inflated view empty and unbound.
        if (nativeAd != null) {
            adView.setMediaView(adView.findViewById(R.id.ad_media));
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));

            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

            // INVISIBLE rather than GONE keeps the body's space, so the layout does not shift when
            // text is absent.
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

            // Registered only after the asset views are assigned, so the ad is tied to the views
            // wired above.
            adView.setNativeAd(nativeAd);
            VideoController vc = nativeAd.getMediaContent()
                    .getVideoController();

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

    public static void showOrLoadAd(final Activity activity, NativeAd smallAd, NativeAd mediumAd, NativeAd largeAd) {
        // A small ad is used only when its flag is set and the passed reference is non-null; a
        // medium or large one whenever it is passed. Otherwise a fresh load starts.
        if (smallLoaded && smallAd != null) {
            showAdInFrame(activity, smallAd);
        } else if (mediumAd != null) {
            showAdInFrame(activity, mediumAd);
        } else if (largeAd != null) {
            showAdInFrame(activity, largeAd);
        } else {
            // Nothing usable was passed, so a load starts and the ad appears asynchronously; each
            // such call starts another request.
            loadSmallAd(activity);
        }
    }

    private static void showAdInFrame(Activity activity, final NativeAd nativeAd) {
        // Uses the large frame and the ad_unified2 layout; if the frame is missing, the ad is
        // dropped.
        FrameLayout frameLayout = activity.findViewById(R.id.fl_ad_large);

        if (frameLayout != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    frameLayout.removeAllViews();
                    NativeAdView ad = (NativeAdView) activity.getLayoutInflater().inflate(R.layout.ad_unified2, null);
                    bindAdView(nativeAd, ad);
                    frameLayout.addView(ad);
                }
            });
        }
    }

    public static void loadSmallAd(final Activity activity) {
        // The ad unit id comes from the string resource passed here; whatever loads is recorded as
        // smallAd.
        loadAd(activity, R.string.admob_medium_native_ad_footer, new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                // The flag is set before showing, so a later showOrLoadAd accepts the stored ad
                // when it is passed back.
                setSmallLoaded(true);
                smallAd = nativeAd;
                // Safe from the SDK callback thread because showAdInFrame posts its view work to
                // the UI thread.
                showAd(activity, nativeAd);
                Log.d("Native_small", "high");
            }
        });
    }

    private static void loadAd(Activity activity, int resId, NativeAd.OnNativeAdLoadedListener loadedListener) {
        AdLoader.Builder builder = new AdLoader.Builder(activity,
                activity.getString(resId));
        builder.forNativeAd(loadedListener);

        // Video starts muted; landscape media and multiple images are requested for the media
        // view.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE).setRequestMultipleImages(true).build();

        builder.withNativeAdOptions(adOptions);

        // Load failures are ignored: there is no retry, and the flag and smallAd keep their
        // previous values.
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
            }
        }).build();

        // A NullPointerException from the request is caught and printed so the caller keeps
        // running; any other exception propagates.
        try {
            adLoader.loadAd(new AdRequest.Builder().build());
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }
    }

    private static boolean largeLoaded;
    private static boolean mediumLoaded;
}
