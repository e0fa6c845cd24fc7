/* Stand-in for the Google Mobile Ads SDK's AdListener (not served; ads are a service): the events an ad view or loader reports. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLoaded() {
    }
}
