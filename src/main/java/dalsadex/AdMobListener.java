/*
 * Forwards Mobile Ads events for one ad type to its AdMob. Clicks go to onAdClicked, closes go to
 * the close callback, a loaded interstitial sets showBanner, and load failures are only logged.
 */
package dalsadex;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

import liuyuns.ezlog.Logger;

class AdMobListener extends AdListener {
  private final AdMob adMob;
  private final Logger logger = Logger.create("ee_AdMobListener");
  private final String adType;

  /**
   * type is the string that AdMob.onAdClicked compares against, such as banner or native.
   */
  AdMobListener(AdMob adMob, String type) {
    this.adMob = adMob;
    adType = type;
  }

  @Override
  public void onAdClicked() {
    logger.enter();
    logger.infoFormat("Hello, Ad clicked, %s ", adType);
    adMob.onAdClicked(adType);
    logger.leave();
  }

  @Override
  public void onAdClosed() {
    logger.enterFormat("TYPE: %s", adType);
    logger.info("It is closed by click 'X'.");

    if (adMob.closeCallback != null) {
      adMob.closeCallback.onClosed();
    }

    logger.leave();
  }

  @Override
  public void onAdFailedToLoad(LoadAdError loadAdError) {

    // Failures are only logged; nothing here retries.
    if (loadAdError != null) {
      logger.enterFormat("error code: %d, type: %s", loadAdError.getCode(), adType);
      logger.infoFormat("failed to load ad: error code: '%d'", loadAdError.getCode());
    } else {
      logger.enter();
    }

    logger.leave();
  }

  @Override
  public void onAdLoaded() {
    logger.enterFormat("TYPE: %s", adType);

    if (adType == "interstitial") {
      adMob.showBanner = true;
    }

    logger.leave();
  }
}
