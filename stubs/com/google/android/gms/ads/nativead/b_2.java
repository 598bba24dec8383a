// Stand-in for Google Mobile Ads' native ad options under their obfuscated name (b_2, built by b_2.a_2).
package com.google.android.gms.ads.nativead;

import h3.w_2;

public final class b_2 {

    private b_2() {}

    public static final class a_2 {

        /** The video options. */
        public a_2 h(w_2 videoOptions) {
            return this;
        }

        public a_2 d(int option) {
            return this;
        }

        public a_2 f(boolean option) {
            return this;
        }

        public b_2 a() {
            return new b_2();
        }
    }
}
