/* Stand-in for the Google Mobile Ads SDK's AdRequest (not served; ads are a service): a request carries nothing, every load gets the placeholder ad. */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
