package easy.lib.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import easy.lib.CommonUtil;

import liuyuns.ezlog.Logger;

/**
 * Ad-reward ledger. Each award adds its points to the total of its kind and stamps the time; both
 * are kept in SharedPreferences, so reward windows survive restarts.
 */
public class Adx {
    static final Logger logger = Logger.create("ee_Adx");
    private static final String PREFS_NAME = "easy-adx";
    private static final String KIND_BANNER = "banner";
    private static final String KIND_OPEN_AD = "open_ad";
    private static final String KIND_VIDEO = "video";
    private static final String KEY_PROMOTION_TIME = "promotion_time";

    /**
     * Opened by create, so that the static isVideoRewardValid can read the ledger too.
     */
    private static SharedPreferences preferences;
    private Activity activity;
    private Runnable watchListener;

    /**
     * reset clears every award and the last promotion time.
     */
    public static Adx create(Context context, boolean reset) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (reset) {
            preferences.edit().clear().apply();
        }
        return new Adx();
    }

    /**
     * The activity the promotion dialog is shown on.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Runs when the user accepts the promotion's offer to watch a video.
     */
    public void setWatchListener(Runnable watchListener) {
        this.watchListener = watchListener;
    }

    public void awardBannerClick(int points) {
        award(KIND_BANNER, points);
    }

    public void awardOpenAd(int points) {
        award(KIND_OPEN_AD, points);
    }

    public void awardVideoWatch(int points) {
        award(KIND_VIDEO, points);
    }

    private void award(String kind, int points) {
        logger.infoFormat("Award %s: %d", kind, points);
        preferences.edit()
                .putInt(kind + "_points", preferences.getInt(kind + "_points", 0) + points)
                .putLong(kind + "_time", CommonUtil.nowMillis())
                .apply();
    }

    /**
     * Offers a video at most once per limitWaitTime (ms); 0 always offers.
     */
    public void showPromotion(long limitWaitTime, String title, String message) {
        long now = CommonUtil.nowMillis();
        if (now - preferences.getLong(KEY_PROMOTION_TIME, 0) < limitWaitTime) {
            logger.info("Promotion was offered too recently.");
            return;
        }

        preferences.edit().putLong(KEY_PROMOTION_TIME, now).apply();
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> watchListener.run())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * True when a video reward was earned within the last ms milliseconds.
     */
    public static boolean isVideoRewardValid(long ms) {
        if (preferences == null) {
            return false;
        }

        long time = preferences.getLong(KIND_VIDEO + "_time", 0);
        return time > 0 && CommonUtil.nowMillis() - time < ms;
    }
}
