// Stand-in for the ad service's request: the builder takes the calls the app makes and builds
// a request that the stand-in AdView ignores.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        /**
         * Both setters ignore their argument, unlike the real builder, which records it.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder setRequestAgent(String requestAgent) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
