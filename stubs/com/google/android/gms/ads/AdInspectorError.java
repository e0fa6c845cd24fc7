/* Stand-in for the Google Mobile Ads SDK's AdInspectorError (not served; ads are a service). The stand-in inspector never fails, so none is made. */
package com.google.android.gms.ads;

public final class AdInspectorError extends AdError {
    AdInspectorError(int code, String message) {
        super(code, message);
    }
}
