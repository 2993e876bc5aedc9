// Stand-in for Google Mobile Ads' AdRequest (an ad service, no network): a request that nothing
// sends.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            // The device id is ignored here; the real builder records it so that device gets test
            // ads.
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
