// Stands in for Google Mobile Ads' AdRequest (play-services-ads). The stand-in serves only its own
// plain ad, so every device is a test device and the request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    private AdRequest() {
    }

    public static class Builder {

        /**
         * The device id is dropped in this stub; the library's builder adds it to the request's
         * test devices.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
