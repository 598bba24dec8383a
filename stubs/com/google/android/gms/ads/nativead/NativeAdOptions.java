// Stand-in for Google Mobile Ads' NativeAdOptions: the placeholder ad looks the same under any options.
package com.google.android.gms.ads.nativead;

public final class NativeAdOptions {

    private NativeAdOptions() {}

    public static final class Builder {

        public Builder c(int option) {
            return this;
        }

        public Builder f(boolean option) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
