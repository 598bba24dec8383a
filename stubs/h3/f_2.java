// Stand-in for Google Mobile Ads' AdLoader under its obfuscated name (f_2, built by f_2.a_2): native loads succeed with a placeholder ad.
package h3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.b_2;

public final class f_2 {

    private final NativeAd.c_2 nativeAdListener;

    private f_2(NativeAd.c_2 nativeAdListener) {
        this.nativeAdListener = nativeAdListener;
    }

    /** Loads: the loaded ad is handed over on the main thread, as the SDK does. */
    public void a(g_2 request) {
        if (nativeAdListener != null) {
            new Handler(Looper.getMainLooper()).post(() -> nativeAdListener.a(new NativeAd()));
        }
    }

    public static final class a_2 {
        private NativeAd.c_2 nativeAdListener;

        public a_2(Context context, String adUnitId) {
        }

        /** The listener for loaded native ads. */
        public a_2 b(NativeAd.c_2 listener) {
            this.nativeAdListener = listener;
            return this;
        }

        /** The native ad options. */
        public a_2 d(b_2 options) {
            return this;
        }

        /** The ad listener (the stand-in's loads never fail). */
        public a_2 c(d_2 listener) {
            return this;
        }

        public f_2 a() {
            return new f_2(nativeAdListener);
        }
    }
}
