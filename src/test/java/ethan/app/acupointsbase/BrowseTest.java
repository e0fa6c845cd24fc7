/*
 * Robolectric tests that browse the app as a user would. They start it through AppRun, click rows
 * found by their text, and read which tagged fragment is visible and what its WebView last loaded.
 * Navigation runs from the index to the group page (tag "group"), then to the point viewer, and
 * from there to the full-screen image ("image"). The point viewer is tagged "itemLeft__tag" on
 * narrow screens and "itemRight_tag" in the right panel on wide ones. Back, the Home item and the
 * viewer's cells walk this chain upward. Helpers that act end with AppRun.idle, so committed
 * transactions and posted work finish before the next check; CategoriesMenusTest reuses them.
 */
package ethan.app.acupointsbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import dravedex.acupoint.AppConfig;
import dravedex.acupoint.DataContext;
import easy.lib.FileIo;

/** Issue 3: browsing from the index to a meridian, its points and the point viewer, as a user does. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest
{
    /** The row of a list or grid whose text view textId reads text; fails when there is none. */
    static View row(GridView grid, int textId, String text)
    {
        // Rows are built fresh from the adapter with no convertView, so rows not laid out on
        // screen are found too; the tests click the returned view itself.
        ListAdapter adapter = grid.getAdapter();
        for (int pos = 0; pos < adapter.getCount(); pos++)
        {
            View row = adapter.getView(pos, null, grid);
            TextView view = row.findViewById(textId);
            // contentEquals compares the CharSequence as it is, and a row lacking the text view is
            // skipped instead of failing.
            if (view != null && text.contentEquals(view.getText())) return row;
        }
        // The message names the missing text, so a renamed row fails with a clear reason.
        throw new AssertionError("no row " + text);
    }

    static void click(View view)
    {
        // Idling after the click lets the fragment transaction the click started finish before the
        // caller checks visibility.
        view.performClick();
        AppRun.idle();
    }

    static Fragment tagged(FragmentActivity activity, String tag)
    {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static GridView index(FragmentActivity activity)
    {
        // The same "index" fragment also shows the Vessels and Favourites lists, as
        // vesselsAndFavouritesOpenAsLists checks.
        return (GridView) tagged(activity, "index").getView().findViewById(R.id.s);
    }

    /** Opens a meridian from the index; returns its points grid. */
    static GridView openMeridian(FragmentActivity activity, String title)
    {
        click(row(index(activity), R.id.group_title, title));
        // A ViewPager2 FragmentStateAdapter tags its pages "f" plus the item id in the child
        // fragment manager, so "f0" is the Points tab, whose root view is the grid.
        return (GridView) tagged(activity, "group").getChildFragmentManager().findFragmentByTag("f0").getView();
    }

    static String page(Fragment viewer, int itemId)
    {
        // Page HTML can arrive after the first idle, so this polls for up to 3 s; the second read
        // returns null if it never came.
        AppRun.waitFor(() -> html(viewer, itemId) != null, 3000);
        return html(viewer, itemId);
    }

    static String html(Fragment viewer, int itemId)
    {
        // Viewer pages use the point id as item id, so "f102" is Yunmen's page.
        Fragment page = viewer.getChildFragmentManager().findFragmentByTag("f" + itemId);
        if (page == null || page.getView() == null) return null;
        WebView web = page.getView().findViewById(R.id.f0);
        // The shadow keeps the last loadDataWithBaseURL call; null means nothing was loaded that
        // way yet.
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    static WebView web(Fragment fragment, int id)
    {
        // Id 0 means the fragment's root view is itself the WebView, as on the overview tab.
        return id == 0 ? (WebView) fragment.getView() : fragment.getView().findViewById(id);
    }

    static String cell(Fragment viewer, int cellId)
    {
        // Every cell is read through the same view chain, so the cell id only picks which sibling
        // is read.
        return ((TextView) viewer.getView().findViewById(R.id.C).findViewById(cellId).findViewById(R.id.c0)).getText().toString();
    }

    static void back(Activity activity)
    {
        // A back press is sent as a down and an up event, the pair a real key delivers.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppRun.idle();
    }

    /** A finger drag of most of a page to the left, then lets the pager settle. */
    static void swipeLeft(ViewPager2 pager)
    {
        // The drag covers 70% of the width, so on release the pager settles on the next page; 50
        // steps of 20 ms give the settle about 1 s of looper time.
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        for (int i = 0; i < 50; i++) ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    static int drawable(View image)
    {
        // Robolectric records the resource a drawable came from, so icons are compared by their
        // R.drawable id.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void openingLungShowsItsPointsAndOverview()
    {
        FragmentActivity activity = (FragmentActivity) AppRun.launch().get();
        GridView points = openMeridian(activity, "Lung Meridian");

        Fragment group = tagged(activity, "group");
        assertTrue(group.isVisible());
        // On a narrow screen the group page replaces the index instead of sitting beside it.
        assertFalse(tagged(activity, "index").isVisible());
        // The prefix is Lung's position plus one: it is entry 0 of the index (see GroupTest),
        // shown as 1.
        assertEquals("1. Hand-Taiyin Lung Meridian", ((TextView) group.getView().findViewById(R.id.group_title)).getText());
        TabLayout tabs = group.getView().findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Points", tabs.getTabAt(0).getText());
        assertEquals("Overview", tabs.getTabAt(1).getText());

        View second = row(points, R.id.Y, "Yunmen");
        // Yunmen is LU2, and its number is padded with a leading space.
        assertEquals(" 2.", ((TextView) second.findViewById(R.id.X)).getText());
        assertEquals("English name: Cloud Gate", ((TextView) second.findViewById(R.id.b0)).getText());
        assertEquals(R.drawable.ic_note_empty, drawable(second.findViewById(R.id.w))); // no note
        assertEquals(R.drawable.ic_fav_off, drawable(second.findViewById(R.id.v))); // not a favourite
        // Finding LU11 too shows the list runs to the group's last point; row throws otherwise.
        row(points, R.id.Y, "Shaoshang");

        // Selecting tab 1 creates the "f1" page in the group's child fragment manager.
        tabs.getTabAt(1).select();
        AppRun.idle();
        Fragment overview = group.getChildFragmentManager().findFragmentByTag("f1");
        WebView page = web(overview, 0);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h2>Lung Meridian (LU)</h2>") && html.contains("src=\"meridians/9001.gif\""));

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "about://image");
        AppRun.idle();
        Fragment image = tagged(activity, "image");
        String shown = shadowOf(web(image, R.id.full_screen_web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains("src=\"file:///android_asset/meridians/9001.gif\""));
    }

    @Test
    public void vesselsAndFavouritesOpenAsLists()
    {
        FragmentActivity activity = (FragmentActivity) AppRun.launch().get();
        GridView list = index(activity);
        // This entry holds groups, so clicking it keeps the index fragment showing its children
        // rather than opening a group page.
        click(row(list, R.id.group_title, "Vessels and Extra Points"));
        assertTrue(tagged(activity, "index").isVisible());
        assertEquals("Vessels and Extra Points", activity.getTitle());
        row(list, R.id.group_title, "Governor Vessel");
        row(list, R.id.group_title, "Extra Points");

        click(row(list, R.id.group_title, "Conception Vessel"));
        // A vessel with points opens the group page just as a meridian does.
        assertTrue(tagged(activity, "group").isVisible());

        ActionMenuView bar = activity.findViewById(R.id.bottom_bar);
        // Bottom-bar actions are triggered through the menu's performIdentifierAction, not by
        // clicking a view.
        bar.getMenu().performIdentifierAction(R.id.action_favs, 0);
        AppRun.idle();
        assertTrue(tagged(activity, "index").isVisible());
        assertEquals("My Favorites", activity.getTitle());
        // Default category is group -202 in GroupTest.
        row(list, R.id.group_title, "Default category");
    }

    @Test
    public void groupIconTogglesTheViewModeAndItIsKept()
    {
        FragmentActivity activity = (FragmentActivity) AppRun.launch().get();
        GridView points = openMeridian(activity, "Lung Meridian");
        // One column is the default view mode 1.
        assertEquals(1, points.getNumColumns());
        ImageView icon = tagged(activity, "group").getView().findViewById(R.id.group_icon);

        // The toggle gives two columns, hides one cell view, drops the English name's label, and
        // saves mode 2 under view_mode in acupoints-config.
        click(icon);
        assertEquals(2, points.getNumColumns());
        assertEquals(R.drawable.ic_toggle_first, drawable(icon));
        View cell = row(points, R.id.Y, "Yunmen");
        assertEquals(View.GONE, cell.findViewById(R.id.v).getVisibility());
        assertEquals("Cloud Gate", ((TextView) cell.findViewById(R.id.b0)).getText());
        assertEquals(2, activity.getSharedPreferences("acupoints-config", Context.MODE_PRIVATE).getInt("view_mode", 0));

        // A restart: a new process starts with the default mode and loads the saved prefs.
        activity.finish();
        // The static viewMode outlives the activity in the test JVM, so it is set back to 1 to act
        // like a new process; otherwise the relaunch would show mode 2 from memory, not from the
        // prefs.
        AppConfig.viewMode = 1;
        DataContext.getInstance().flushPrefs();
        activity = (FragmentActivity) AppRun.launch().get();
        points = openMeridian(activity, "Lung Meridian");
        // Two columns after the relaunch show the mode came from the saved prefs.
        assertEquals(2, points.getNumColumns());

        click(tagged(activity, "group").getView().findViewById(R.id.group_icon));
        assertEquals(1, points.getNumColumns());
        assertEquals(View.VISIBLE, row(points, R.id.Y, "Yunmen").findViewById(R.id.v).getVisibility());
        // Toggling back shows the hidden view again and saves mode 1.
        assertEquals(1, activity.getSharedPreferences("acupoints-config", Context.MODE_PRIVATE).getInt("view_mode", 0));
    }

    @Test
    public void openingAPointShowsItAndMovesToItsNeighbours()
    {
        FragmentActivity activity = (FragmentActivity) AppRun.launch().get();
        GridView points = openMeridian(activity, "Lung Meridian");
        click(row(points, R.id.Y, "Yunmen"));

        Fragment viewer = tagged(activity, "itemLeft__tag");
        assertTrue(viewer.isVisible());
        // The viewer replaces the group page on a narrow screen.
        assertFalse(tagged(activity, "group").isVisible());
        assertEquals("Yunmen", activity.getTitle());
        // Lung's points have ids from 101 onward, so 102 is LU2 Yunmen and 107 is LU7 Lieque.
        String html = page(viewer, 102);
        assertTrue(html, html.contains("<b>English Name: </b>Cloud Gate</div><p>LU2 Yunmen is point 2 of the Lung Meridian.</p>"));
        String image = FileIo.readAsset("imgs/LU2.jpg.webp.myimage", activity);
        assertTrue(html, html.contains("<a href='about://image'><img src=\"data:image/webp;base64," + image + "\"/></a>"));
        // Around LU2 the three cells read its left neighbour LU1, the group, and its right
        // neighbour LU3.
        assertEquals("Zhongfu", cell(viewer, R.id.e));
        assertEquals("Lung Meridian", cell(viewer, R.id.d));
        assertEquals("Tianfu", cell(viewer, R.id.f));

        ViewPager2 pager = viewer.getView().findViewById(R.id.x);
        // From page 1 (Yunmen), one swipe lands on page 2, LU3 Tianfu, and the title follows the
        // page.
        swipeLeft(pager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Tianfu", activity.getTitle());
        // The right cell steps forward to LU4 Xiabai, and two taps on the left cell step back to
        // LU2 on page 1.
        click(viewer.getView().findViewById(R.id.f));
        assertEquals("Xiabai", activity.getTitle());
        click(viewer.getView().findViewById(R.id.e));
        click(viewer.getView().findViewById(R.id.e));
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Yunmen", activity.getTitle());

        WebView web = web(viewer.getChildFragmentManager().findFragmentByTag("f102"), R.id.f0);
        // A link to another point returns true, so the WebView does not load it, and the pager
        // jumps to LU7 on page 6.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://taozhy/LU7"));
        AppRun.idle();
        assertEquals(6, pager.getCurrentItem());
        assertEquals("Lieque", activity.getTitle());
        assertTrue(page(viewer, 107).contains("LU7 Lieque"));

        // The middle cell leaves the viewer for the group page.
        click(viewer.getView().findViewById(R.id.d));
        assertTrue(tagged(activity, "group").isVisible());
        assertFalse(viewer.isVisible());
    }

    @Test
    public void tappingThePointImageShowsItFullScreenUntilClosed()
    {
        FragmentActivity activity = (FragmentActivity) AppRun.launch().get();
        click(row(openMeridian(activity, "Lung Meridian"), R.id.Y, "Zhongfu"));
        Fragment viewer = tagged(activity, "itemLeft__tag");
        swipeLeft(viewer.getView().findViewById(R.id.x));
        // Waits for Yunmen's page so its WebView and client exist before the image link is sent.
        page(viewer, 102);
        WebView web = web(viewer.getChildFragmentManager().findFragmentByTag("f102"), R.id.f0);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "about://image");
        AppRun.idle();

        Fragment dialog = tagged(activity, "image");
        assertTrue(dialog.isVisible());
        String shown = shadowOf(web(dialog, R.id.full_screen_web_view)).getLastLoadDataWithBaseURL().data;
        String image = FileIo.readAsset("imgs/LU2.jpg.webp.myimage", activity);
        // The full-screen view embeds the same base64 image as the point page.
        assertTrue(shown, shown.contains("<img src=\"data:image/webp;base64," + image + "\""));

        click(dialog.getView().findViewById(R.id.full_screen_close));
        // Close removes the image fragment entirely and leaves the viewer showing.
        assertNull(tagged(activity, "image"));
        assertTrue(viewer.isVisible());
        // Two backs go from the viewer to the group and then to the index, and the activity stays
        // open.
        back(activity);
        back(activity);
        assertTrue(tagged(activity, "index").isVisible());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void wideScreenShowsTheListAndTheViewerSideBySide()
    {
        // sw600dp selects the two-panel layout, where the viewer starts at once in the right panel
        // on LU1 (101) and no left viewer exists.
        RuntimeEnvironment.setQualifiers("sw600dp-w900dp-h600dp");
        FragmentActivity activity = (FragmentActivity) AppRun.launch().get();
        Fragment viewer = tagged(activity, "itemRight_tag");
        assertEquals(R.id.right_panel, ((View) viewer.getView().getParent()).getId());
        assertTrue(viewer.isVisible() && tagged(activity, "index").isVisible());
        assertNull(tagged(activity, "itemLeft__tag"));
        page(viewer, 101);

        // Erjian, LI2, is page 1 of Large Intestine; the right viewer follows the list while the
        // group page stays visible.
        click(row(openMeridian(activity, "Large Intestine Meridian"), R.id.Y, "Erjian"));
        assertTrue(tagged(activity, "group").isVisible() && viewer.isVisible());
        ViewPager2 pager = viewer.getView().findViewById(R.id.x);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(page(viewer, 202).contains("<h1>Erjian</h1>"));

        swipeLeft(pager);
        // One swipe moves to LI3 Sanjian, whose page id is 203.
        assertTrue(page(viewer, 203).contains("<h1>Sanjian</h1>"));
        WebView web = web(viewer.getChildFragmentManager().findFragmentByTag("f203"), R.id.f0);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "about://image");
        AppRun.idle();
        click(tagged(activity, "image").getView().findViewById(R.id.full_screen_close));
        assertNull(tagged(activity, "image"));

        // In two panels one back leaves the group for the index and keeps the viewer, and the next
        // back finishes the activity.
        back(activity);
        assertTrue(tagged(activity, "index").isVisible() && viewer.isVisible());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAndHomeGoUpOneLevelAndLeaveAtTheRoot()
    {
        FragmentActivity activity = (FragmentActivity) AppRun.launch().get();
        click(row(openMeridian(activity, "Lung Meridian"), R.id.Y, "Zhongfu"));
        assertEquals("Zhongfu", activity.getTitle());
        // Home goes up one level as back does: from the viewer to the group, then to the index.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        AppRun.idle();
        assertTrue(tagged(activity, "group").isVisible());
        assertFalse(tagged(activity, "itemLeft__tag").isVisible());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        AppRun.idle();
        assertTrue(tagged(activity, "index").isVisible());
        assertEquals("Index", activity.getTitle());

        click(row(index(activity), R.id.group_title, "Vessels and Extra Points"));
        click(row(index(activity), R.id.group_title, "Governor Vessel"));
        assertTrue(tagged(activity, "group").isVisible());
        // Back from a vessel returns to its parent list, Vessels and Extra Points, not straight to
        // the index.
        back(activity);
        assertTrue(tagged(activity, "index").isVisible());
        assertEquals("Vessels and Extra Points", activity.getTitle());
        back(activity);
        assertEquals("Index", activity.getTitle());
        // The root list is restored, not just its title.
        row(index(activity), R.id.group_title, "Lung Meridian");
        assertFalse(activity.isFinishing());

        // At the root, back finishes the activity.
        back(activity);
        assertTrue(activity.isFinishing());
    }
}
