// Stands in for Google Mobile Ads' AdListener (play-services-ads): the ad events the app overrides.
package com.google.android.gms.ads;

/**
 * Only onAdLoaded in this stub; the library's AdListener also has onAdClosed, onAdFailedToLoad and
 * onAdOpened.
 */
public abstract class AdListener {

    /** Called on the main thread once the ad is ready to show. */
    public void onAdLoaded() {
    }
}
