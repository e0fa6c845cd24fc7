/* Stand-in for the Google Mobile Ads SDK's NativeAd (not served; ads are a service): a placeholder native ad with nothing to free. */
package com.google.android.gms.ads.nativead;

public class NativeAd {
    public NativeAd() {
    }

    public void destroy() {
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
