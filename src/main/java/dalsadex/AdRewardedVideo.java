/*
 * Plays rewarded video ads on request. requestShow shows a cached ad at once, or else loads one
 * and records in pendingShow whether it should play when ready. The load callback stores the ad,
 * attaches the fullscreen callbacks and plays it if a show is still pending. An earned reward is
 * credited through the owning AdMob's Adx, and the banner is then turned off.
 */
package dalsadex;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import ethan.app.acupointsbase.R;
import easy.fw.MessageUtil;
import easy.lib.FA;

import java.util.Locale;

import liuyuns.ezlog.Logger;

public class AdRewardedVideo {
  static final Logger logger = Logger.create("ee_AdRewardedVideo");
  RewardedAd rewardedAd;
  /**
   * True while the user waits for a video that is loading. showAd and grantReward clear it.
   */
  boolean pendingShow = false;
  AdMob adMob;
  Activity activity;

  /**
   * Each callback drops the ad once it has shown or failed, so no ad is shown twice and the next
   * requestShow loads a new one.
   */
  private void setFullScreenCallback() {
    rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
      @Override
      public void onAdDismissedFullScreenContent() {
        logger.info("Ad was dismissed.");
        // Don't forget to set the ad reference to null so you
        // don't show the ad a second time.
        if (rewardedAd != null) {
          rewardedAd.setFullScreenContentCallback(null);
          rewardedAd = null;
        }
      }

      @Override
      public void onAdFailedToShowFullScreenContent(AdError adError) {
        logger.infoFormat("Ad failed to show. %s", adError != null ? adError.getMessage() : "unknown");
        // Dropped, so the next request loads a new ad.
        rewardedAd = null;
      }

      @Override
      public void onAdShowedFullScreenContent() {
        // Called when ad is shown.
        logger.info("Ad was shown.");
        // Dropped as soon as it is on screen, so the dismiss callback usually finds it already
        // null.
        rewardedAd = null;
      }
    });
  }

  public static AdRewardedVideo create(AdMob adMob) {
    AdRewardedVideo result = new AdRewardedVideo();
    result.adMob = adMob;
    return result;
  }

  private void onRewardEarned(RewardItem rewardItem) {
    logger.infoFormat("The user earned the reward. type: %s, amount: %d", rewardItem.getType(), rewardItem.getAmount());
    grantReward(rewardItem.getAmount(), "video");
  }

  /**
   * Each load uses a fresh default request, not AdMob's shared one.
   */
  private void loadAd(Activity activity, String unitId) {
    logger.enter();

    AdRequest adRequest = new AdRequest.Builder().build();

    RewardedAd.load(
        activity,
        unitId,
        adRequest,
        new RewardedAdLoadCallback() {
          @Override
          public void onAdFailedToLoad(LoadAdError loadAdError) {
            logger.error(loadAdError.getMessage());
            rewardedAd = null;
            // Tells the user only if they were waiting for this video.
            showLoadFailure();
          }

          @Override
          public void onAdLoaded(RewardedAd ad) {
            rewardedAd = ad;
            logger.info("RewardedAd loaded.");
            onAdReady();
          }
        });

    logger.leave();
  }

  /**
   * Clears pendingShow even when no ad is held, so a later load will not start playing by itself.
   */
  private void showAd() {
    if (rewardedAd != null) {
      MessageUtil.showMessage(activity, "Playing video now, note the time in top right, finish watching to be awarded :)", true);
      FA.logEventWithItem("adx_lib", "show_reward_video");
      rewardedAd.show(activity, this::onRewardEarned);
    }

    pendingShow = false;
  }

  /**
   * Credits the amount through Adx, confirms it to the user and hides the banner through
   * setBannerAllowed(false).
   */
  void grantReward(int amount, String source) {
    FA.logEventWithItem("adx_lib", String.format(Locale.ENGLISH, "video_reward :%d", amount));
    pendingShow = false;
    adMob.getAdx().awardVideoWatch(amount);
    MessageUtil.showMessageRes(activity, R.string.video_reward_earned, true);
    adMob.setBannerAllowed(false);
  }

  void showLoadFailure() {
    if (pendingShow) {
      MessageUtil.showMessage(activity, ":( Failed to load a video, please try it later.", false);
    }
  }

  void onAdReady() {
    setFullScreenCallback();

    // showAd tells the user and logs the show.
    if (pendingShow) {
      showAd();
    }
  }

  /**
   * A cached ad plays whatever needShow says; otherwise needShow decides whether the loaded ad
   * plays automatically. activity is stored first because showAd, grantReward and the messages all
   * use it.
   */
  public void requestShow(Activity activity, String unitId, boolean needShow) {
    logger.enter();
    this.activity = activity;

    if (rewardedAd != null) {
      showAd();
    } else {
      pendingShow = needShow;
      logger.info("The rewarded ad wasn't ready yet. Load it.");
      loadAd(activity, unitId);
      MessageUtil.showMessage(this.activity, "Thank you! A video is being load now.", true);
    }

    logger.leave();
  }
}
