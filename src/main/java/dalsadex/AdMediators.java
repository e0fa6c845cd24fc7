/*
 * Returns the ad request builder unchanged; AdMob.buildAdRequest passes its builder through here
 * before building the shared request.
 */
package dalsadex;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class AdMediators {

  public static AdRequest.Builder applyMediators(AdRequest.Builder builder, Context context) {
    return builder;
  }
}
