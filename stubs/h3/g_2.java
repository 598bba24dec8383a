// Stand-in for Google Mobile Ads' AdRequest under its obfuscated name (g_2, built by g_2.a_2().k()).
package h3;

public final class g_2 {

    private g_2() {}

    public static final class a_2 {

        public g_2 k() {
            return new g_2();
        }
    }
}
