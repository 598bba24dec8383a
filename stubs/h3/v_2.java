// Stand-in for Google Mobile Ads' VideoController under its obfuscated name (v_2; a() = has video content, b() = set callbacks).
package h3;

public final class v_2 {

    /** Video event callbacks (the placeholder has no video, so none fire). */
    public abstract static class a_2 {
        public void a() {
        }
    }

    private final boolean hasVideoContent;
    private a_2 callbacks;

    public v_2(boolean hasVideoContent) {
        this.hasVideoContent = hasVideoContent;
    }

    public boolean a() {
        return hasVideoContent;
    }

    public void b(a_2 callbacks) {
        this.callbacks = callbacks;
    }
}
