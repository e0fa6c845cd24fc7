package dalsadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import dravedex.acupoint.ui.AdNativeHelper;
import easy.fw.TextButton;
import easy.lib.ad.Adx;
import ethan.app.acupointsbase.AppRun;
import ethan.app.acupointsbase.R;

/** Issue 7: the rules the ads rest on. */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest
{
    static final long MINUTE = 60 * 1000, HOUR = 60 * MINUTE;

    /** The app's ad rows (every 8th row, at most 3): list and content positions map onto each other. */
    @Test
    public void nativeHelperMapsPositionsBothWays()
    {
        AdNativeHelper helper = new AdNativeHelper();
        for (int row = 0; row < 40; row++)
        {
            int content = helper.toContentPosition(row);
            if (row == 8 || row == 16 || row == 24) assertEquals(-1 - row / 8, content);
            else assertEquals(row, helper.toAdPosition(content));
        }
        for (int content = 0; content < 40; content++)
            assertEquals(content, helper.toContentPosition(helper.toAdPosition(content)));
        assertEquals(29, helper.toContentPosition(32)); // past the limit: no more ads
    }

    /** An app-open ad older than 4 hours is not shown but replaced; a fresh one shows once the interval passed. */
    @Test
    public void openAdNeedsAFreshAdAndThePassedInterval()
    {
        Activity activity = AppRun.launch().get();
        AdOpenManager openAd = AdMob.getInstance().getOpenAdManager();
        long now = System.currentTimeMillis();
        openAd.loadedTime = now - 4 * HOUR + MINUTE;
        assertTrue(openAd.isLoaded());
        openAd.loadedTime = now - 4 * HOUR - MINUTE;
        assertFalse(openAd.isLoaded());
        openAd.show(activity, 60);
        assertFalse(openAd.isShowing());
        AppRun.idle();
        assertTrue(openAd.isLoaded()); // reloaded

        openAd.shownTime = now - 59 * MINUTE;
        openAd.show(activity, 60);
        assertFalse(openAd.isShowing());
        openAd.shownTime = now - 61 * MINUTE;
        openAd.show(activity, 60);
        assertTrue(openAd.isShowing());
    }

    /** A video reward counts within its window; the offer shows at most once per wait time. */
    @Test
    public void adxRewardWindowAndPromotionWait() throws InterruptedException
    {
        AppRun.launch();
        Adx adx = AdMob.getInstance().getAdx();
        assertFalse(Adx.isVideoRewardValid(HOUR));
        adx.awardVideoWatch(1);
        Thread.sleep(50);
        assertTrue(Adx.isVideoRewardValid(HOUR));
        assertFalse(Adx.isVideoRewardValid(20));

        adx.showPromotion(HOUR, "title", "message");
        adx.showPromotion(HOUR, "title", "message");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        adx.showPromotion(0, "title", "message");
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Type bits: the app's 1|4 (banner, open-ad flag) counts no interstitial click; with bit 2 the
     * third one disables the ads and hides the banner.
     */
    @Test
    public void typeBitsGateInterstitialCounting()
    {
        Activity activity = AppRun.launch().get();
        AdMob app = AdMob.getInstance();
        assertTrue(app.isFlagEnabled() && app.isTypeEnabled(1) && !app.isTypeEnabled(2));
        for (int i = 0; i < 3; i++) app.onAdClicked("interstitial");
        assertTrue(app.isEnabled() && app.adView.isShown());

        AdMob interstitials = new AdMob.AdMobBuilder(activity, "test").setAdTypes(1 | 2)
            .setBannerUnitId("banner").setBannerContainerId(R.id.banner_container).build();
        interstitials.initGlobal(activity, true, null);
        AppRun.idle();
        assertFalse(interstitials.isFlagEnabled());
        interstitials.onAdClicked("interstitial");
        interstitials.onAdClicked("interstitial");
        assertTrue(interstitials.isEnabled() && interstitials.adView.isShown());
        interstitials.onAdClicked("interstitial");
        assertFalse(interstitials.isEnabled());
        assertEquals(View.GONE, interstitials.adView.getVisibility());
    }

    /** The video button's class reads state_active from its attributes: declared active, it starts active. */
    @Test
    public void textButtonReadsItsActiveAttribute()
    {
        Activity activity = AppRun.launch().get();
        TextButton button = new TextButton(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.state_active, "true").build());
        assertTrue(Arrays.stream(button.getDrawableState()).anyMatch(state -> state == R.attr.state_active));
    }
}
