package ethan.app.acupointsbase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import dalsadex.AdMob;
import dravedex.acupoint.AppConfig;
import dravedex.acupoint.EthanAppBase;
import easy.fw.MessageUtil;

/**
 * The application: the free edition. There is no billing, so it is never purchased, premium or
 * activated. It builds the ads (banner, native rows, rewarded video and the app-open ad) and caps
 * the number of favourite categories.
 */
public class AcupointsApp extends EthanAppBase
{
    static final String STORE_LINK = "https://store.example/apps/acupoints";

    public AcupointsApp()
    {
        mainActivityClass = MainActivity.class;
    }

    @Override
    public boolean isPremium()
    {
        return false;
    }

    @Override
    public boolean isFreeVersion()
    {
        return true;
    }

    // No billing client: the (unpaid) state is known at once.
    @Override
    public boolean isBillingReady()
    {
        return true;
    }

    @Override
    public boolean isPurchased()
    {
        return false;
    }

    @Override
    public boolean isValid()
    {
        return false;
    }

    @Override
    public boolean isActivated()
    {
        return isValid();
    }

    @Override
    public boolean isSplashAdReady()
    {
        return isLoaded();
    }

    // Native ad rows: one every getAdInterval() rows, at most getAdLimit() in a list.
    @Override
    public int getAdInterval()
    {
        return 8;
    }

    @Override
    public int getAdLimit()
    {
        return 3;
    }

    @Override
    public int getIndex()
    {
        return getAdInterval();
    }

    @Override
    public int getCount()
    {
        return getAdLimit();
    }

    @Override
    protected void initAppDependencies(Context context)
    {
        init(context);
    }

    /** Builds the ads: banner and the open-ad flag (1 | 4), shown in the main layout's containers. */
    @Override
    public void init(Context context)
    {
        new AdMob.AdMobBuilder(context, "acupoints")
            .setBannerUnitId("banner")
            .setRewardedUnitId("rewarded")
            .setTag("app-open")
            .setAdTypes(1 | 4)
            .setBannerContainerId(R.id.banner_container)
            .setBannerViewId(R.id.video_button)
            .build();
    }

    @Override
    public boolean isReady()
    {
        return AdMob.getInstance() != null;
    }

    @Override
    public boolean isLoaded()
    {
        return isReady() && AdMob.getInstance().getOpenAdManager().isLoaded();
    }

    /** The app-open ad: the first call loads it, a later one shows it, at most once an hour. */
    @Override
    public void show(Activity activity)
    {
        if (isReady() && AdMob.getInstance().isFlagEnabled())
            AdMob.getInstance().getOpenAdManager().show(activity, 60);
    }

    /** The most favourite categories a user may keep. */
    @Override
    public long getMaxFavCategories()
    {
        return AppConfig.maxItems;
    }

    @Override
    public void onFavCategoryLimitReached()
    {
        MessageUtil.showToast(this, "You have reached the maximum number of favorite categories.", true);
    }

    @Override
    public void openLink(Activity activity)
    {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_LINK)));
    }
}
