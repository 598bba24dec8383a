package app.ads2;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.nativead.b_2;

import h3.d_2;
import h3.f_2;
import h3.g_2;
import h3.l_2;
import h3.v_2;
import h3.w_2;

/**
 * Uses the same binding as NativeAdDisplay, with a different placeholder and layout. Also requests
 * a new ad when none is ready.
 */
public abstract class NativeAdLoader {
    public static NativeAd smallAd;
    public static NativeAd mediumAd;
    public static NativeAd largeAd;
    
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
        if (nativeAd != null) {
            adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));

            ((TextView) adView.getHeadlineView()).setText(nativeAd.d());

            if (nativeAd.b() == null)
                adView.getBodyView().setVisibility(View.INVISIBLE);
            else {
                adView.getBodyView().setVisibility(View.VISIBLE);
                ((TextView) adView.getBodyView()).setText(nativeAd.b());
            }

            if (nativeAd.c() == null) {
                adView.getCallToActionView().setVisibility(View.INVISIBLE);
            } else {
                adView.getCallToActionView().setVisibility(View.VISIBLE);
                ((Button) adView.getCallToActionView()).setText(nativeAd.c());
            }

            adView.setNativeAd(nativeAd);
            v_2 vc = nativeAd.e()
                    .getVideoController();

            if (vc.a()) {
                vc.b(new v_2.a_2() {
                    @Override
                    public void a() {
                        super.a();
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
            loadSmallAd(activity);
        }
    }

    private static void showAdInFrame(Activity activity, final NativeAd nativeAd) {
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

    /**
     * On success the ad is stored statically, flagged as loaded and shown at once.
     */
    public static void loadSmallAd(final Activity activity) {
        loadAd(activity, R.string.admob_medium_native_ad_footer, new NativeAd.c_2() {
            @Override
            public void a(NativeAd nativeAd) {
                setSmallLoaded(true);
                smallAd = nativeAd;
                showAd(activity, nativeAd);
                Log.d("Native_small", "high");
            }
        });
    }

    /**
     * resId is a string resource read as the ad unit id. Each call builds and starts a separate
     * loader.
     */
    private static void loadAd(Activity activity, int resId, NativeAd.c_2 loadedListener) {
        f_2.a_2 builder = new f_2.a_2(activity,
                activity.getString(resId));
        builder.b(loadedListener);

        w_2 videoOptions = new w_2.a_2().d(true).a();
        b_2 adOptions1 = new b_2.a_2().h(videoOptions).d(2).f(true).a();

        builder.d(adOptions1);

        f_2 adLoader = builder.c(new d_2() {
            @Override
            public void k(l_2 adError) {
            }
        }).a();

        try {
            adLoader.a(new g_2.a_2().k());
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }
    }

    private static boolean largeLoaded;
    private static boolean mediumLoaded;
}
