// Stand-in for Google Mobile Ads' VideoOptions under its obfuscated name (w_2, built by w_2.a_2().d(...).a()).
package h3;

public final class w_2 {

    private w_2() {}

    public static final class a_2 {

        public a_2 d(boolean option) {
            return this;
        }

        public w_2 a() {
            return new w_2();
        }
    }
}
