/* Stand-in for the Google Mobile Ads SDK's LoadAdError (not served; ads are a service). The placeholder ads always load, so none is made. */
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    LoadAdError(int code, String message) {
        super(code, message);
    }
}
