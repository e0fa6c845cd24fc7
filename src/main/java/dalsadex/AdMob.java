/*
 * Wraps Google Mobile Ads for the app. AdMobBuilder collects AdInfo settings, and build() creates
 * the AdMob, which becomes the static instance that other classes reach. build() then starts
 * initAsync, which runs initialize to set up test devices, the shared ad request and the Adx
 * helper. initGlobal must then be called with an activity; once initTask is done it runs
 * onInitComplete, which creates the banner, marks global init done and drains the tasks that
 * requestBannerShow queued. Banner visibility, promotion dialogs and rewarded video all go through
 * Adx and the adTypes bits, and click callbacks can disable ads after repeated interstitial
 * clicks.
 */
package dalsadex;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.AdInspectorError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import ethan.app.acupointsbase.R;
import easy.lib.CommonUtil;
import easy.lib.FA;
import easy.lib.MainThreadExecutor;
import easy.lib.ad.Adx;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import liuyuns.ezlog.Logger;

public final class AdMob {
  static final Logger logger = Logger.create("ee_AdMob");
  /**
   * Holds the most recently constructed AdMob, because the constructor overwrites it; AdNative and
   * AdOpenManager reach AdMob through getInstance().
   */
  static AdMob instance;
  /**
   * This flag is static, so the test-device setup in initialize runs once per process even if
   * several AdMob objects exist.
   */
  static boolean initialized = false;

  public interface AdClosedCallback {
    void onClosed();
  }

  AdInfo adInfo;
  AdView adView;
  View videoButton;
  /**
   * The shared request is built in initialize and reused by loadBanner and AdNative; loadBanner
   * skips loading while it is still null.
   */
  AdRequest adRequest;
  /**
   * Only onInitComplete assigns this in this class; showPromoteDialog, getAdSize and the lazy
   * branch of getAdx read it.
   */
  Context context;
  private Adx adx;
  AdMobListener nativeListener;
  /**
   * Completes with 0 or -1 from initInThread; initGlobal waits on it before running
   * onInitComplete.
   */
  Task<Integer> initTask;
  /**
   * AdMobListener.onAdClosed invokes this when it is non-null.
   */
  AdClosedCallback closeCallback;
  AdRewardedVideo rewardedVideo = AdRewardedVideo.create(this);
  /**
   * Set by onInitComplete; until then requestBannerShow queues its work in pendingTasks instead of
   * running it.
   */
  private boolean globalInitDone = false;
  /**
   * onInitComplete runs these once, in insertion order, and then clears the list.
   */
  final List<Runnable> pendingTasks = new LinkedList<>();

  public boolean showBanner = false;
  boolean started = false;
  AdOpenManager openAdManager = new AdOpenManager();

  private static void onInspectorClosed(AdInspectorError adInspectorError) {
  }

  private void loadBanner() {
    logger.enter();

    // adView is null before createBanner and after destroy, so calls made in those periods do
    // nothing.
    if (adView == null) {
      logger.leaveMessage("Cheers! Ad is not set to load. Enjoy a clean green world!");
      return;
    }

    logger.info("Requesting new BannerAD.");
    try {
      // Skips the request while a load is in progress or before initialize has built adRequest;
      // load errors are logged, not thrown.
      if (!adView.isLoading() && adRequest != null) {
        adView.loadAd(adRequest);
      }
    } catch (Exception e) {
      logger.exceptionFormat(e, "Error when loading an AD.");
    }

    logger.leave();
  }

  public static void openAdInspector(Context context) {
    MobileAds.openAdInspector(context, AdMob::onInspectorClosed);
  }

  /**
   * Collects settings in one AdInfo, with setters that return the builder for chaining. Setters
   * must run before build(), because build hands that same AdInfo to the new AdMob and starts its
   * initialization.
   */
  public static class AdMobBuilder {
    AdInfo info;
    Context context;

    public AdMobBuilder(Context context, String adKey) {
      this.info = new AdInfo();
      this.context = context;
      this.info.source = adKey;
    }

    public AdMob build() {
      AdMob adMob = new AdMob(info);
      adMob.initAsync(context);
      return adMob;
    }

    /**
     * This only clears info.enabled, so the built AdMob reports every ad type as disabled until
     * setEnabled(true, ...) is called.
     */
    public void disable(String reason) {
      logger.infoFormat("disable ad with reason: %s", reason);
      info.enabled = false;
      FA.logEventWithItem("adx_lib", reason);
    }

    public void clear() {
    }

    public AdMobBuilder setBannerUnitId(String bannerUnitId) {
      info.bannerUnitId = bannerUnitId;
      return this;
    }

    public AdMobBuilder setUnitId(String unitId) {
      info.unitId = unitId;
      return this;
    }

    public AdMobBuilder setAdTypes(int adTypes) {
      info.adTypes = adTypes;
      return this;
    }

    public AdMobBuilder setBannerContainerId(int bannerContainerId) {
      info.bannerContainerId = bannerContainerId;
      return this;
    }

    public AdMobBuilder setTag(String tag) {
      info.tag = tag;
      return this;
    }

    public AdMobBuilder setPromoteMessage(String message) {
      info.promoteMessage = message;
      return this;
    }

    public AdMobBuilder setPromoteDays(int days) {
      info.promoteDays = days;
      return this;
    }

    public AdMobBuilder setBannerViewId(int viewId) {
      info.bannerViewId = viewId;
      return this;
    }

    public AdMobBuilder setRewardedUnitId(String unitId) {
      info.rewardedUnitId = unitId;
      return this;
    }
  }

  /**
   * adTypes is a bit mask: 1 is banner, 2 is interstitial, and 4 is the flag that isFlagEnabled
   * checks for app-open ads. The default of 1 allows banners only.
   */
  static class AdInfo {
    String unitId;
    /**
     * onAdClicked increments this for each interstitial click; the third click disables ads.
     */
    int interstitialCount = 0;
    int adTypes = 1;
    String source = "";
    boolean enabled = true;
    /**
     * Both ids stay -1 until set through the builder; createBanner looks them up in the activity.
     */
    int bannerContainerId = -1;
    int bannerViewId = -1;
    boolean hideVideoButton = false;
    boolean autoPromoteVideo = false;
    public String promoteMessage;
    /**
     * checkAutoPromote converts this to milliseconds, with a 30-minute floor.
     */
    int promoteDays = 15;
    String bannerUnitId;
    public String tag;
    String rewardedUnitId;

    boolean isBannerEnabled() {
      return enabled && (adTypes & 1) != 0;
    }

    boolean isInterstitialEnabled() {
      return enabled && (adTypes & 2) != 0;
    }
  }

  /**
   * Runs for each requestBannerShow. Past the date set below, and with autoPromoteVideo on, it
   * asks Adx for a promotion limited by promoteDays, then applies the banner choice.
   */
  private void checkAutoPromote(boolean showBanner) {
    try {
      Calendar calendar = Calendar.getInstance();
      // Effectively Auto Promote Date.
      calendar.set(2020, 3, 1);

      if (CommonUtil.isDebugVersion()) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy 'at' h:mm a", Locale.US);
        logger.infoFormat("The date: %s; Auto promote video: %b", dateFormat.format(calendar.getTime()), adInfo.autoPromoteVideo);
      }

      if (adInfo.autoPromoteVideo && Calendar.getInstance().getTimeInMillis() > calendar.getTimeInMillis()) {
        final long PROMPT_MIN_INTERVAL = 1800000;

        // limit is how often video prompts will show, default 15 days.
        long limit = Math.max(adInfo.promoteDays * 1000L * 60 * 60 * 24, PROMPT_MIN_INTERVAL);
        // Example: promoteDays 15 gives 15 × 86,400,000 = 1,296,000,000 ms, while 0 or a negative
        // value is raised to the 1,800,000 ms floor. The 1000L keeps the product in long; as an
        // int it would overflow from 25 days up.
        logger.infoFormat("Limit: %d, days for prompt: %d", limit, adInfo.promoteDays);
        showPromoteDialog(limit);
      }

      // This runs whether or not a promotion was shown, so a queued banner request still takes
      // effect.
      setBannerAllowed(showBanner);
    } catch (Exception e) {
      logger.exception(e);
    }
  }

  // visibility: 1 means shown, 2 means hidden.
  private void setBannerVisibility(final int visibility) {
    logger.enterFormat("Banner Visibility: %d", visibility);

    try {
      // Any visibility other than 1, or banners being disabled in adTypes, maps to GONE. The video
      // button follows the banner unless hideVideoButton is set.
      final int viewVisibility = adInfo.isBannerEnabled() && visibility == 1 ? View.VISIBLE : View.GONE;

      if (adView != null) {
        adView.setVisibility(viewVisibility);
      }

      if (videoButton != null && !adInfo.hideVideoButton) {
        logger.infoFormat("Update Video button visibility: %d", viewVisibility);
        videoButton.setVisibility(viewVisibility);
      }
    } catch (Exception e) {
      logger.exceptionFormat(e, "Error when changing Banner visibility to %d", visibility);
    }

    logger.leave();
  }


  /**
   * Needs context, so only createBanner calls this, after onInitComplete has stored the activity.
   */
  private AdSize getAdSize() {
    // widthDp is passed as the width, in dp, that the adaptive anchored size API expects.
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, CommonUtil.widthDp);
  }

  /**
   * Each initAsync calls this once. The static flag limits the test-device setup to the first call
   * in the process, while the native listener, the shared request and the Adx helper are rebuilt
   * on every call.
   */
  private void initialize(Context context) {
    logger.enter();

    synchronized (this) {
      if (!initialized) {
        initialized = true;

        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDeviceIds.add("23D099EBD030A1FDC9C4D91BA8A3037C");

        // Debug builds also register the extra IDs with the com.facebook.ads AdSettings. All
        // collected IDs go into the Mobile Ads request configuration.
        if (CommonUtil.isDebugVersion()) {
          logger.info("Ads: Adding test devices");
          String[] deviceIds = new String[]{
              "2D9A7EA9B1C2FE4F466658157EF8FAAD", "0AA8D975372257081DC406EF21616DC3",
              "8EA2E17AF5A0E1AF6F5B94CA0C761B6D",
              "1F548D2C8B5D493545BAF6F783F30639",
              "EFE1BF2718104BBB1384B8A5E8A80BA1"
          };

          for (String deviceId : deviceIds) {
            testDeviceIds.add(deviceId);
            AdSettings.addTestDevice(deviceId);
          }
        }

        MobileAds.setRequestConfiguration(
            new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build());

      }

      nativeListener = new AdMobListener(this, "native");
      adRequest = buildAdRequest(context);
      // Built with the application context; onInitComplete later gives it the activity through
      // setActivity.
      adx = Adx.create(context.getApplicationContext(), false);
    }

    logger.leave();
  }

  public static AdMob getInstance() {
    return instance;
  }

  /**
   * Replaces the container's contents with a freshly inflated ad_banner layout holding a new
   * AdView, so repeated calls do not stack banners. bannerContainerId must name a ViewGroup in the
   * activity. The video button, if bannerViewId finds one, opens the promotion with no wait.
   */
  private void createBanner(Activity activity, boolean shouldShowBanner) {
    logger.enterFormat("Banner Ad Unit Id: %s", adInfo.bannerUnitId);

    videoButton = activity.findViewById(adInfo.bannerViewId);

    if (videoButton != null) {
      videoButton.setOnClickListener(this::onVideoButtonClick);

      if (adInfo.hideVideoButton) {
        videoButton.setVisibility(View.GONE);
      }
    }

    ViewGroup root = activity.findViewById(adInfo.bannerContainerId);
    root.removeAllViews();

    LayoutInflater inflater = activity.getLayoutInflater();
    View layoutView = inflater.inflate(R.layout.ad_banner, null);
    root.addView(layoutView);

    LinearLayout adContainer = layoutView.findViewById(R.id.ad_container);
    adContainer.removeAllViews();

    adView = new AdView(activity);
    adView.setAdUnitId(adInfo.bannerUnitId);
    adView.setAdSize(getAdSize());
    adContainer.addView(adView);
    AdMobListener adMobListener = new AdMobListener(this, "banner");
    adView.setAdListener(adMobListener);
    // Loads or pauses the new view at once and sets its visibility.
    setBannerAllowed(shouldShowBanner);

    logger.leave();
  }

  private void onVideoButtonClick(View view) {
    showPromoteDialog(0);
  }

  /**
   * Any exception from initialize becomes result -1, after being logged and reported, so initTask
   * still completes. The continuation that initGlobal schedules does not look at the value.
   */
  private Integer initInThread(Context context, Task<Integer> task) throws Exception {
    try {
      initialize(context);
    } catch (Exception e) {
      logger.exceptionFormat(e, "Error when initialize in thread.");
      FA.logException(e);
      return -1;
    }

    return 0;
  }

  private void showRewardedVideo(Activity activity) {
    rewardedVideo.requestShow(activity, adInfo.rewardedUnitId, true);
  }

  /**
   * Order matters here. context and the Adx activity must be set before createBanner runs and
   * before queued tasks call showPromoteDialog or setBannerAllowed. globalInitDone is set before
   * draining, so a task that calls requestBannerShow runs directly instead of adding to the
   * LinkedList mid-iteration, which would make the iterator throw. The caller's runnable runs
   * after the queued tasks.
   */
  private void onInitComplete(Activity activity, boolean shouldShowBanner, Runnable runnable) {
    context = activity;

    getAdx().setActivity(activity);
    getAdx().setWatchListener(() -> showRewardedVideo(activity));

    createBanner(activity, shouldShowBanner);

    globalInitDone = true;

    for (Runnable pendingTask : pendingTasks) {
      pendingTask.run();
    }

    if (runnable != null) {
      runnable.run();
    }

    pendingTasks.clear();
  }

  /**
   * Serves as the continuation for initTask: it runs the runnable and ignores the result, so
   * onInitComplete runs even when initialization returned -1.
   */
  private static Integer runAfterTask(Runnable runnable, Task<Integer> task) throws Exception {
    runnable.run();
    return 0;
  }

  /**
   * Each construction replaces the static instance; a second AdMob only logs a warning.
   */
  AdMob(AdInfo adInfo) {
    this.adInfo = adInfo;
    if (instance != null) {
      logger.warn("AdMob was created twice!!!");
    }
    instance = this;
    logger.info("<CTOR> AdMob");
  }

  public void onCreate() {
    logger.enter();

    logger.leave();
  }

  void onAdClicked(String adType) {
    logger.enter();

    FA.logEventWithItem("adx_lib", "Clicked_" + adType);

    // Banner clicks award 1 through Adx only while banners are enabled; native clicks award 2
    // whatever the adTypes mask.
    if (adInfo.isBannerEnabled() && Objects.equals(adType, "banner")) {
      getAdx().awardBannerClick(1);
    }

    if (Objects.equals(adType, "native")) {
      getAdx().awardBannerClick(2);
    }

    if (adInfo.isInterstitialEnabled() && Objects.equals(adType, "interstitial")) {
      // Count interstitial
      adInfo.interstitialCount++;

      // Example: with interstitials enabled, the first and second clicks only count. The third
      // makes the count 3, disables all ads and hides the banner. After that isInterstitialEnabled
      // is false, so the count stops.
      if (adInfo.interstitialCount > 2) {
        setEnabled(false, "Interstitial count satisfied");
        setBannerAllowed(false);
      }
    }

    logger.leave();
  }

  /**
   * Nulling adView makes later loadBanner, pauseBanner and visibility updates skip the banner.
   */
  public void destroy() {
    try {
      if (adView != null) {
        adView.destroy();
        adView = null;
      }
    } catch (Exception e) {
      logger.exceptionFormat(e, "Error when destroying AdView.");
    }
  }

  /**
   * Returns true and opens the promotion with no wait only when the id equals bannerViewId.
   */
  public boolean onAdViewClick(int component) {
    if (adInfo.bannerViewId == component) {
      showPromoteDialog(0);
      return true;
    }

    return false;
  }

  public void pauseBanner() {
    logger.enter();

    try {
      if (adView != null) {
        adView.pause();
      }
    } catch (Exception e) {
      logger.exception(e);
    }

    logger.leave();
  }

  /**
   * Before onInitComplete the check is queued, so it takes effect once the banner exists;
   * afterwards it runs at once.
   */
  public void requestBannerShow(boolean shouldShowBanner) {
    logger.enterFormat("shouldShowBanner: %b", shouldShowBanner);

    Runnable runnable = () -> checkAutoPromote(shouldShowBanner);

    if (!globalInitDone) {
      addPendingTask(runnable);
      logger.leaveMessage("Add task to queue.");
    } else {
      runnable.run();
      logger.leave();
    }
  }

  /**
   * Needs context, which onInitComplete sets. The promote_message resource is used when
   * CommonUtil.isEmpty reports promoteMessage empty.
   */
  public void showPromoteDialog(long limitWaitTime) {
    String title = context.getResources().getString(R.string.promote_title);
    String message = CommonUtil.isEmpty(adInfo.promoteMessage) ? context.getString(R.string.promote_message) : adInfo.promoteMessage;
    getAdx().showPromotion(limitWaitTime, title, message);
  }

  /**
   * true loads a banner and passes visibility 1; false pauses any existing view and passes 2.
   * setBannerVisibility still hides the view when banners are disabled.
   */
  private void setBannerShown(boolean shouldShowBanner) {
    int visibility;

    if (shouldShowBanner) {
      loadBanner();
      visibility = 1;
    } else {
      if (adView != null) {
        adView.pause();
      }

      visibility = 2;
    }

    setBannerVisibility(visibility);
  }

  public void setBannerAllowed(boolean shouldShowBanner) {
    logger.enterFormat("Should show: %b", shouldShowBanner);
    setBannerShown(shouldShowBanner);
    logger.leaveFormat("banner should show: %b", shouldShowBanner);
  }

  /**
   * Only a real change updates the flag and logs an analytics event; repeating the current value
   * does nothing.
   */
  public void setEnabled(boolean enabled, String reason) {
    logger.enterFormat("enabled: %b; reason: %s", enabled, reason);

    if (adInfo.enabled != enabled) {
      adInfo.enabled = enabled;
      logger.infoFormat("Update Ad status: %b, reason: %s", enabled, reason);
      FA.logEventWithItem("adx_lib", reason);
    }

    logger.leave();
  }

  public void addPendingTask(Runnable runnable) {
    logger.enter();
    pendingTasks.add(runnable);
    logger.leave();
  }

  public AdRequest buildAdRequest(Context context) {
    AdRequest.Builder builder = new AdRequest.Builder();

    builder = AdMediators.applyMediators(builder, context);

    return builder.build();
  }

  public AdOpenManager getOpenAdManager() {
    return openAdManager;
  }

  /**
   * initialize normally sets adx. If getAdx is called earlier, the helper is created here from
   * context, which only onInitComplete assigns in this class.
   */
  public Adx getAdx() {
    if (adx == null) {
      logger.warn("mAdx is still null, build one, even slow down main thread...");
      adx = Adx.create(context, false);
    }

    return adx;
  }

  /**
   * Chains initInThread onto an already completed task, so initTask finishes with its result.
   */
  public AdMob initAsync(Context context) {
    logger.enter();
    TaskCompletionSource<Integer> completionSource = new TaskCompletionSource<>();
    completionSource.setResult(0);
    initTask = completionSource.getTask().continueWith(task -> initInThread(context, task));
    logger.leave();
    return this;
  }

  /**
   * When initTask is already done, onInitComplete runs on the calling thread. Otherwise it is
   * chained after initTask on a MainThreadExecutor.
   */
  public void initGlobal(Activity activity, boolean shouldShowBanner, Runnable runnable) {
    logger.enter();
    if (initTask == null) {
      logger.error("Task is null for InitGlobal!!!");
    }

    Runnable finishInit = () -> onInitComplete(activity, shouldShowBanner, runnable);

    if (initTask.isComplete()) {
      finishInit.run();
    } else {
      initTask.continueWith(new MainThreadExecutor(), task -> runAfterTask(finishInit, task));
    }

    logger.leave();
  }

  public boolean isEnabled() {
    return adInfo.enabled;
  }

  /**
   * Example: adTypes 3 enables types 1 and 2 but not 4. Sharing any one bit is enough.
   */
  public boolean isTypeEnabled(int adType) {
    return isEnabled() && (adType & adInfo.adTypes) != 0;
  }

  public boolean isFlagEnabled() {
    return isEnabled() && (adInfo.adTypes & 4) != 0;
  }

  /**
   * Passes a window of 108,000 s (108,000,000 ms) in release builds, or 360 s (360,000 ms) in
   * debug and staging builds, to Adx.isVideoRewardValid and returns its answer.
   */
  public boolean isAdxAllowed() {
    long lim = 108000;

    if (CommonUtil.isDebugVersion() || CommonUtil.isStagingVersion()) {
      lim = 360;
    }

    lim *= 1000; // seconds to milliseconds.

    return Adx.isVideoRewardValid(lim);
  }
}
