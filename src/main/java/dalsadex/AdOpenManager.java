/*
 * Manages app-open ads. show() either triggers load() or displays the held ad, and the load and
 * fullscreen callbacks update the shared ad, flags and timestamps. An ad counts as loaded for four
 * hours and shows only while AdMob's flag bit 4 is enabled and enough minutes have passed since
 * the last show. The ad is dropped once it is dismissed or fails to show.
 */
package dalsadex;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import easy.lib.FA;

import java.util.Date;

import liuyuns.ezlog.Logger;

/**
 * Keeps at most one app-open ad. The slot is refilled lazily, when show() finds it empty or stale.
 */
public class AdOpenManager {
  AppOpenAd appOpenAd = null;
  // True if the app open ad is showing.
  boolean showing = false;
  // True if the app open ad is loading.
  boolean loading = false;
  long loadedTime = 0;
  /**
   * This is 0 until the first show, so the first interval check always passes.
   */
  long shownTime = 0;
  Logger logger = Logger.create("[ee_ad_open]");

  private boolean canShow(int minutes) {
    if (!isLoaded() || !isAdEnabled()) {
      return false;
    }

    if (!isIntervalPassed(minutes)) {
      logger.info("Too short since last show of OpenAD.");
      return false;
    }

    return true;
  }

  private boolean isIntervalPassed(int minutes) {
    return !isWithinMinutes(minutes, shownTime);
  }

  private boolean isAdEnabled() {
    return AdMob.getInstance().isFlagEnabled();
  }

  private boolean isWithinHours(long hours, long time) {
    long minutes = hours * 60;
    return isWithinMinutes(minutes, time);
  }

  /**
   * Example: minutes 30 and a show 10 minutes ago give 600,000 < 1,800,000, so this returns true
   * and the interval has not passed.
   */
  private boolean isWithinMinutes(long minutes, long time) {
    long now = (new Date()).getTime();
    long diff = now - time;
    return diff < minutes * 60 * 1000;
  }

  /**
   * An ad held longer than 4 hours counts as not loaded, which makes show() load a replacement.
   */
  public boolean isLoaded() {
    return appOpenAd != null && isWithinHours(4, loadedTime);
  }

  public boolean isShowing() {
    return showing;
  }

  public void load(Context context) {

    // The loading flag stops overlapping loads; both callbacks clear it.
    if (loading || isLoaded() || context == null) {
      logger.info("load open ad, condition not ready, return.");
      return;
    }

    logger.info("trigger loading open ad.");

    loading = true;

    AdRequest request = new AdRequest.Builder().build();

    AppOpenAd.AppOpenAdLoadCallback callback = new AppOpenAd.AppOpenAdLoadCallback() {
      @Override
      public void onAdLoaded(AppOpenAd ad) {
        super.onAdLoaded(appOpenAd);

        appOpenAd = ad;
        loadedTime = (new Date()).getTime();
        loading = false;

        logger.infoFormat("open ad is loaded!!! %s", ad);
      }

      @Override
      public void onAdFailedToLoad(LoadAdError error) {
        super.onAdFailedToLoad(error);

        loading = false;
        logger.warnFormat("open ad is not loaded!!! err: %s", error);
      }
    };

    // The ad unit id comes from the AdMob instance's tag, so AdMob must be built first.
    AppOpenAd.load(context, AdMob.getInstance().adInfo.tag, request, callback);
  }

  public void show(Activity currentActivity, int minutes) {
    logger.enterFormat("minutes: %d", minutes);

    if (!isLoaded()) {
      load(currentActivity);
      logger.leaveMessage("open ad not ready, load one...");
      return;
    }

    // The ad is fresh at this point, so false means the flag bit is off or the interval has not
    // passed; no load is started.
    if (!canShow(minutes)) {
      logger.leaveMessage("Too soon since last show.");
      return;
    }

    // Set before show; only the dismiss or failure callbacks clear it.
    showing = true;

    // Set the fullscreen callback.
    appOpenAd.setFullScreenContentCallback(
        new FullScreenContentCallback() {
          @Override
          public void onAdDismissedFullScreenContent() {

            logger.info("OpenAD dismissed fullscreen content.");
            appOpenAd = null;
            showing = false;
            FA.logEventWithItem("adx_lib", "dismiss open ad");

            // Only a dismissed ad earns the Adx award; a failed show just drops the ad.
            AdMob.getInstance().getAdx().awardOpenAd(1);
          }

          @Override
          public void onAdFailedToShowFullScreenContent(AdError adError) {
            logger.info(adError.getMessage());
            appOpenAd = null;
            showing = false;
          }

          @Override
          public void onAdShowedFullScreenContent() {
            // Called when fullscreen content is shown.
            logger.info("OpenAD showed fullscreen content.");
            // The interval is measured from the actual display, not from the show() call.
            shownTime = (new Date()).getTime();
            FA.logEventWithItem("adx_lib", "showing " + "open ads.");
          }
        });

    FA.logEventWithItem("adx_lib", "call show " + "open ads.");

    appOpenAd.show(currentActivity);

    logger.leaveMessage("show it");
  }
}
