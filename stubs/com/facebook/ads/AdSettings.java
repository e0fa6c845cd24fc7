/* Stand-in for the Facebook Audience Network SDK's AdSettings (not served here; ads are a service): test devices only matter to the ad network's servers, so nothing is kept. */
package com.facebook.ads;

public class AdSettings {
    public static void addTestDevice(String deviceIdHash) {
    }
}
