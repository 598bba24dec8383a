// Stand-in for UMP's ConsentRequestParameters: no consent form is needed whatever the age tag.
package com.google.android.ump;

public final class ConsentRequestParameters {

    private ConsentRequestParameters() {}

    public static final class Builder {

        public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
