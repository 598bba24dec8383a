// Stand-in for Google Mobile Ads' AdListener under its obfuscated name (d_2; k() = load failed).
package h3;

public abstract class d_2 {

    public void k(l_2 error) {
    }
}
