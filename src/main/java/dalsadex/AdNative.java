/*
 * Loads native ads with AdLoader, reusing the listener and request prepared by the shared AdMob
 * instance. Each loaded ad goes to the caller's callback together with the caller's id.
 */
package dalsadex;

import android.content.Context;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.nativead.NativeAd;

import easy.lib.FA;

import liuyuns.ezlog.Logger;

public class AdNative {
  static final Logger logger = Logger.create("ee_AdNative");
  private String unitId;

  private static void notifyNativeAd(NativeAdCallback callback, int id, NativeAd nativeAd) {
    logger.infoFormat("Get Native AD: %s", nativeAd);
    callback.onNativeAdLoaded(id, nativeAd);
  }

  public static AdNative create() {
    return new AdNative();
  }

  /**
   * Needs setUnitId first and an AdMob whose initialize has run. Any exception, such as a missing
   * instance, is logged and reported rather than thrown.
   */
  public void loadNativeAd(Context context, final int id, final NativeAdCallback callback) {
    logger.enter();

    try {
      AdLoader.Builder builder = new AdLoader.Builder(context, unitId);
      builder.withAdListener(AdMob.getInstance().nativeListener);

      // id is passed through unchanged, so the caller can tell its requests apart.
      builder.forNativeAd(nativeAd -> notifyNativeAd(callback, id, nativeAd)).build().loadAd(AdMob.getInstance().adRequest);
    } catch (Exception e) {
      FA.logException(e);
      logger.exception(e);
    }

    logger.leave();
  }

  public AdNative setUnitId(String unitId) {
    this.unitId = unitId;
    return this;
  }

  public interface NativeAdCallback {
    void onNativeAdLoaded(int id, NativeAd nativeAd);
  }
}
