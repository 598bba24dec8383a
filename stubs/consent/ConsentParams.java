// Stand-in for UMP's ConsentRequestParameters under its renamed package (consent.*).
package consent;

public final class ConsentParams {

    private ConsentParams() {}

    public static final class Builder {

        public Builder setUnderAgeOfConsent(boolean underAgeOfConsent) {
            return this;
        }

        public ConsentParams build() {
            return new ConsentParams();
        }
    }
}
