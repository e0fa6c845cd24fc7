package ethan.app.acupointsbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dalsadex.AdMob;
import dalsadex.AdOpenManager;
import model.BaseItem;

/** Issue 7: the ads as a user meets them, from the app's start through the ads-SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
    /** Job 1: the start builds AdMob, sets it up from the launcher activity and shows the loaded banner. */
    @Test
    public void startShowsTheLoadedBannerAndVideoButton()
    {
        Activity activity = AppRun.launch().get();
        View banner = banner(activity);
        assertTrue(AdMob.getInstance() != null && banner.isShown());
        assertEquals(1, ((ViewGroup) banner).getChildCount()); // the placeholder ad, loaded
        assertTrue(activity.findViewById(R.id.video_button).isShown());
    }

    /** Job 3: every 8th row is an ad row (at most 3); a 23-point meridian keeps all its points in order. */
    @Test
    public void listsHaveAdRowsEveryEighthRowAndKeepTheirItems()
    {
        Activity activity = AppRun.launch().get();
        GridView index = activity.findViewById(R.id.s);
        assertEquals("[9001, 9002, 9003, 9004, 9005, 9006, 9007, 9008, ADS, 9009, 9010, 9011, 9012, 20000]",
            ids(index.getAdapter()).toString());

        index.getAdapter().getView(10, null, index).performClick(); // Sanjiao (TE): 23 points
        AppRun.idle();
        GridView points = AppRun.shownGrid(activity.getWindow().getDecorView());
        List<Object> expected = new ArrayList<>();
        for (int id = 1001; id <= 1023; id++) expected.add(id);
        for (int row : new int[] {8, 16, 24}) expected.add(row, "ADS");
        assertEquals(expected, ids(points.getAdapter()));

        View adRow = points.getAdapter().getView(16, null, points);
        ViewGroup template = adRow.findViewById(R.id.native_ad_template);
        assertEquals(0, template.getChildCount());
        AppRun.idle();
        assertEquals(1, template.getChildCount()); // the native ad, loaded into the TemplateView
    }

    /** Jobs 4 and 2: video button, offer, watch: the reward is recorded and told, and the banner goes. */
    @Test
    public void watchingTheOfferedVideoRewardsAndHidesTheBanner()
    {
        Activity activity = AppRun.launch().get();
        assertFalse(AdMob.getInstance().isAdxAllowed());

        activity.findViewById(R.id.video_button).performClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.promote_title), Shadows.shadowOf(offer).getTitle());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();

        assertEquals(activity.getString(R.string.video_reward_earned), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, banner(activity).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.video_button).getVisibility());
        assertTrue(AdMob.getInstance().isAdxAllowed());

        activity = AppRun.launch().get(); // started again: the reward still holds
        assertEquals(View.GONE, activity.findViewById(R.id.video_button).getVisibility());
        assertEquals(View.GONE, banner(activity).getVisibility());
        activity.getSharedPreferences("easy-adx", Context.MODE_PRIVATE).edit().putLong("video_time", System.currentTimeMillis() - 31 * 3600000L).commit();
        activity = AppRun.launch().get(); // its 30-hour window is over
        assertTrue(banner(activity).isShown() && activity.findViewById(R.id.video_button).isShown());
    }

    /** Job 5: the launch's resume loads the app-open ad, the next resume shows it, and within the hour no other. */
    @Test
    public void appOpenAdShowsOnceAcrossResumes()
    {
        ActivityController<? extends Activity> app = AppRun.launch();
        AdOpenManager openAd = AdMob.getInstance().getOpenAdManager();
        assertTrue(openAd.isLoaded());

        app.pause().resume();
        assertTrue(openAd.isShowing());
        AppRun.idle();
        assertFalse(openAd.isShowing() || openAd.isLoaded());
        assertEquals(1, ledger(app.get(), "open_ad_points")); // dismissed: awarded

        app.pause().resume(); // loads the next one
        AppRun.idle();
        app.pause().resume(); // too soon to show it
        assertFalse(openAd.isShowing());
        AppRun.idle();
        assertTrue(openAd.isLoaded());
        assertEquals(1, ledger(app.get(), "open_ad_points"));
    }

    /** Job 6: a banner click awards 1, a native ad click 2. */
    @Test
    public void adClicksAwardOneForBannerTwoForNative()
    {
        Activity activity = AppRun.launch().get();
        ((ViewGroup) banner(activity)).getChildAt(0).performClick();
        assertEquals(1, ledger(activity, "banner_points"));

        GridView index = activity.findViewById(R.id.s);
        View adRow = index.getAdapter().getView(8, null, index);
        AppRun.idle();
        ((ViewGroup) adRow.findViewById(R.id.native_ad_template)).getChildAt(0).performClick();
        assertEquals(3, ledger(activity, "banner_points"));
    }

    private static View banner(Activity activity)
    {
        return ((ViewGroup) activity.findViewById(R.id.ad_container)).getChildAt(0);
    }

    private static int ledger(Context context, String key)
    {
        return context.getSharedPreferences("easy-adx", Context.MODE_PRIVATE).getInt(key, 0);
    }

    private static List<Object> ids(ListAdapter adapter)
    {
        List<Object> ids = new ArrayList<>();
        for (int pos = 0; pos < adapter.getCount(); pos++)
        {
            Object item = adapter.getItem(pos);
            ids.add(item instanceof BaseItem ? (Object) ((BaseItem) item).id : item);
        }
        return ids;
    }
}
