/*
 * Robolectric tests of the bottom-bar actions and the screens they open: the categories grid, Five
 * Elements, the summary table, the disease lists, the options menu and the favourites editor. Each
 * test starts the app with start, fires bar items with tap, and inspects whatever
 * MainActivityBase.getActiveFragment returns, reading grids through AppRun.shownGrid. The two
 * bottomBar tests install the StartRecorder shadow, which keeps the intent of a started activity.
 * With it, useEveryBarItem checks which bar item leaves the activity. Back presses and meridian
 * opening are borrowed from BrowseTest.
 */
package ethan.app.acupointsbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityTaskManager;
import android.app.IActivityTaskManager;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import dravedex.acupoint.DataContext;
import dravedex.acupoint.FavEditorFragment;
import dravedex.acupoint.ui.FiveElementsFragment;
import dravedex.acupoint.ui.GroupFragment;
import dravedex.acupoint.ui.GroupOverviewFragment;
import dravedex.acupoint.ui.GroupListFragment;
import dravedex.acupoint.ui.ItemViewerFragment;
import dravedex.acupoint.ui.MainActivityBase;
import dravedex.acupoint.ui.NavFragment;
import dravedex.acupoint.ui.SummaryViewFragment;
import easy.fw.FragmentBase;
import model.AcupointItem;

/** Issue 5: the categories grid, five elements, the summary, the disease lists and the menus, used as a user does. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesMenusTest
{
    /** The additional-categories grid, reached from the bottom bar, lists each category with its count; "Mother Points" (no overview page) lists its points; a meridian opened next has its overview page back. */
    @Test
    public void categoriesGridOpensMotherPoints()
    {
        MainActivityBase a = start();
        tap(a, R.id.action_seigemen);
        assertTrue(a.getActiveFragment() instanceof NavFragment);
        // Each row is read as its title plus its count, so the expected list pins both order and
        // sizes.
        GridView nav = grid(a);
        List<String> rows = new ArrayList<>();
        for (int pos = 0; pos < nav.getAdapter().getCount(); pos++)
        {
            View row = nav.getAdapter().getView(pos, null, nav);
            rows.add(text(row, R.id.nav_title) + " " + text(row, R.id.nav_count));
        }
        // Five Elements counts 60: 12 meridians times 5 element points.
        assertEquals(Arrays.asList("Five Elements 60", "Mother Points 12", "Child Points 12", "Yuan-source Points 12",
            "Luo-connecting Points 15", "Xi-cleft Points 16", "Back-shu Points 12", "Front-mu Points 12",
            "8 Influential Points 8", "8 Confluent Points 8", "Ghost points (by Sun Si-Miao) 13",
            "Ma Danyang's 12 Star Points 12"), rows);

        // Rows are built fresh and clicked directly; position 1 is Mother Points.
        nav.getAdapter().getView(1, null, nav).performClick();
        AppRun.idle();
        assertTrue(a.getActiveFragment() instanceof GroupFragment);
        // The prefix 2 is position 1 plus one.
        assertEquals("2. Mother Points", text(a.getActiveFragment().getView(), R.id.group_title));
        assertEquals(Arrays.asList("Taiyuan", "Zhongchong", "Shaochong", "Dadu", "Ququan", "Fuliu", "Quchi",
            "Zhongzhu", "Houxi", "Jiexi", "Xiaxi", "Zhiyin"), names(grid(a)));

        grid(a).getAdapter().getView(0, null, grid(a)).performClick();
        AppRun.idle();
        // Taiyuan, the first point of the list, opens in the viewer.
        assertEquals("Taiyuan", shownPoint(a).name);

        // Mother Points is opened again, and two backs leave it and the categories grid, so the
        // meridian opened next follows a group whose tabs lacked an overview.
        tap(a, R.id.action_seigemen);
        grid(a).getAdapter().getView(1, null, grid(a)).performClick();
        AppRun.idle();
        BrowseTest.back(a);
        BrowseTest.back(a);
        BrowseTest.openMeridian(a, "Large Intestine Meridian");
        Fragment group = BrowseTest.tagged(a, "group");
        ((TabLayout) group.getView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        AppRun.idle();
        Fragment overview = group.getChildFragmentManager().findFragmentByTag("f1");
        assertTrue(overview instanceof GroupOverviewFragment);
        // 9002 is Large Intestine's group id, so its own overview is shown, not a leftover.
        assertTrue(shadowOf(BrowseTest.web(overview, 0)).getLastLoadDataWithBaseURL().data.contains("meridians/9002.gif"));
    }

    /** Five Elements: the 12 x 5 grid is filled (a recycled header cell shows its title); a tapped point opens in the viewer, whose "down" goes to the next meridian. */
    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void fiveElementsOpensPointAndMovesDown()
    {
        MainActivityBase a = start();
        tap(a, R.id.action_seigemen);
        grid(a).getAdapter().getView(0, null, grid(a)).performClick();
        AppRun.idle();
        assertTrue(a.getActiveFragment() instanceof FiveElementsFragment);
        RecyclerView rv = a.getActiveFragment().getView().findViewById(R.id.N);
        RecyclerView.Adapter adapter = rv.getAdapter();
        // 84 cells are 14 rows of 6: a header row, six meridian rows, a second header at 42 to 47,
        // and six more meridian rows ending at 83.
        assertEquals(84, adapter.getItemCount());
        List<String> cells = new ArrayList<>();
        for (int pos = 0; pos < 84; pos++)
        {
            // Each position is bound into a fresh holder of its own view type, so the check does
            // not depend on which cells are laid out.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(pos));
            adapter.bindViewHolder(holder, pos);
            cells.add(text(holder.itemView, R.id.Y) + "/" + text(holder.itemView, R.id.a0));
        }
        RecyclerView.ViewHolder recycled = adapter.createViewHolder(rv, 0);
        adapter.bindViewHolder(recycled, 6); // "Lung"
        // Position 6 has an empty first text and position 1 a non-empty one, so rebinding must
        // bring the title back.
        adapter.bindViewHolder(recycled, 1); // "Jing-well, Wood"
        // Measuring at an exact 200 px width makes the title's height observable; a hidden title
        // would measure 0.
        recycled.itemView.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertTrue(recycled.itemView.findViewById(R.id.Y).getMeasuredHeight() > 0);
        assertEquals(Arrays.asList("/Yin", "Jing-well/Wood", "Ying-spring/Fire", "Shu-stream/Earth", "Jing-river/Metal",
            "He-Sea/Water", "/Lung", "LU11/Shaoshang", "LU10/Yuji", "LU9/Taiyuan", "LU8/Jingqu", "LU5/Chize"),
            cells.subList(0, 12));
        assertEquals("Jing-well/Metal", cells.get(43));
        assertEquals("LI1/Shangyang", cells.get(49));
        assertEquals("BL40/Weizhong", cells.get(83));

        // Child 7 is the laid-out cell at position 7, LU11 Shaoshang, unlike the detached holders
        // above.
        rv.getChildAt(7).performClick();
        AppRun.idle();
        assertEquals("Shaoshang", shownPoint(a).name);
        View viewer = a.getActiveFragment().getView();
        assertEquals("n/a", text(viewer.findViewById(R.id.b), R.id.c0)); // nothing above the first meridian
        viewer.findViewById(R.id.c).performClick();
        AppRun.idle();
        assertEquals("Zhongchong", shownPoint(a).name); // PC9, the same column one meridian down
        // The title follows the moved page too.
        assertEquals("Zhongchong", a.getTitle().toString());
    }

    /** The summary (group 40000): categories by meridian, coloured by element; a tapped cell opens that point. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths
    public void summaryColoursByElementAndOpensTappedCell()
    {
        MainActivityBase a = start();
        tap(a, R.id.action_long);
        assertTrue(a.getActiveFragment() instanceof SummaryViewFragment);
        TableLayout table = a.getActiveFragment().getView().findViewById(R.id.summaryViewTableLayout);
        // 14 rows for 12 meridians leave two non-meridian rows, with LI on row 8.
        assertEquals(14, table.getChildCount());
        TableRow head = (TableRow) table.getChildAt(0), lung = (TableRow) table.getChildAt(1);
        // 13 cells are the meridian label, 5 element columns and 7 category columns, from Mother
        // at 6 to Front-mu at 12.
        assertEquals(13, lung.getChildCount());
        assertEquals("Mother", text(head.getChildAt(6), R.id.item_view_title));
        assertEquals("Lung", text(lung.getChildAt(0), R.id.item_view_title));
        assertEquals("3AM - 5AM", text(lung.getChildAt(0), R.id.item_view_subtitle));
        int[] colours = {0xffb2ded3, 0xfffabea7, 0xfffff8ae, 0xffe7e8e9, 0xff9ccde4}; // wood, fire, earth, metal, water
        // On Lung's row the element columns run in the colours array's order, so column col uses
        // colours[col - 1].
        for (int col = 1; col <= 5; col++)
            assertEquals(colours[col - 1], colour(lung.getChildAt(col)));
        // LI's first column is Metal, so a colour follows the element, not the column position.
        assertEquals(0xffe7e8e9, colour(((TableRow) table.getChildAt(8)).getChildAt(1))); // LI1, Jing-well Metal
        assertEquals("LU9", text(lung.getChildAt(6), R.id.item_view_title)); // mother point, Earth
        assertEquals(0xfffff8ae, colour(lung.getChildAt(6)));
        assertNull(lung.getChildAt(9).getBackground()); // LU7 (Luo) has no element

        View frontMu = lung.getChildAt(12); // the last column: it scrolls into view, whole
        // Passing true scrolls at once, without animation; the visible rect must then be as wide
        // as the cell, meaning nothing is clipped.
        frontMu.requestRectangleOnScreen(new Rect(0, 0, frontMu.getWidth(), frontMu.getHeight()), true);
        Rect shown = new Rect();
        assertTrue(frontMu.getGlobalVisibleRect(shown) && shown.width() == frontMu.getWidth());
        frontMu.performClick();
        AppRun.idle();
        assertEquals("Zhongfu", shownPoint(a).name); // LU1, the lung's Front-mu point
    }

    /** The diseases menu action lists the disease categories; "Headache" lists its points. */
    @Test
    public void diseasesListHeadachePoints()
    {
        MainActivityBase a = start();
        tap(a, R.id.action_diseases);
        GridView list = grid(a);
        List<String> rows = new ArrayList<>();
        for (int pos = 0; pos < list.getAdapter().getCount(); pos++)
            rows.add(text(list.getAdapter().getView(pos, null, list), R.id.group_title));
        assertEquals(Arrays.asList("Stomach Ache", "Sleep, Insomnia", "Headache", "Cough (Wind-Cold)",
            "Cough (Wind-Heat)", "Sore throat", "Neck pain"), rows);

        // Position 2 is Headache; its 8 points are listed in order.
        list.getAdapter().getView(2, null, list).performClick();
        AppRun.idle();
        assertEquals(Arrays.asList("Hegu", "Yinlingquan", "Waiguan", "Zulinqi", "Houxi", "Shugu", "Neiguan",
            "Taichong"), names(grid(a)));
    }

    /** Options menu: a hidden search view, and "expand hidden" (the favourites list's menu) only there, opening their editor. */
    @Test
    public void optionsMenuSearchViewAndExpandHidden()
    {
        MainActivityBase a = start();
        Menu menu = shadowOf(a).getOptionsMenu();
        MenuItem search = menu.findItem(R.id.action_search_view);
        assertTrue(search.getActionView() instanceof SearchView);
        // The search item exists but is hidden, and the index's menu has no expand-hidden item at
        // all.
        assertFalse(search.isVisible());
        assertNull(menu.findItem(R.id.action_expand_hidden));

        tap(a, R.id.action_favs);
        // The favourites list adds expand-hidden to the options menu.
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.action_expand_hidden).isVisible());
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_expand_hidden));
        AppRun.idle();
        assertTrue(a.getActiveFragment() instanceof FavEditorFragment);
        assertTrue(shadowOf(a).clickMenuItem(android.R.id.home)); // up: back to the favourites
        AppRun.idle();
        // Up returned to the favourites list, whose group id equals favGroups.id.
        assertEquals(DataContext.getInstance().favGroups.id, ((GroupListFragment) a.getActiveFragment()).getGroupId());
    }

    /** Bottom bar on a narrow screen (main_narrow): every item opens what its MainActivityBase member opens. */
    @Test
    @Config(qualifiers = "w320dp", shadows = StartRecorder.class)
    public void bottomBarNarrow()
    {
        // Narrow order puts favs third and wide order sixth; the other items keep their relative
        // order.
        useEveryBarItem(R.id.action_primary, R.id.action_search, R.id.action_favs, R.id.action_seigemen,
            R.id.action_long, R.id.action_diseases, R.id.action_secondary);
    }

    /** Bottom bar on a wide screen (main). */
    @Test
    @Config(qualifiers = "w411dp", shadows = StartRecorder.class)
    public void bottomBarWide()
    {
        useEveryBarItem(R.id.action_primary, R.id.action_search, R.id.action_seigemen, R.id.action_long,
            R.id.action_diseases, R.id.action_favs, R.id.action_secondary);
    }

    private static void useEveryBarItem(int... expectedIds)
    {
        MainActivityBase a = start();
        Menu bar = ((ActionMenuView) a.findViewById(R.id.bottom_bar)).getMenu();
        int[] ids = new int[bar.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = bar.getItem(i).getItemId();
        // Both arrays are compared as strings so a failure prints both orders in full.
        assertEquals(Arrays.toString(expectedIds), Arrays.toString(ids));

        DataContext dc = DataContext.getInstance();
        // An empty search is expected to list every point, so the total is read once up front.
        int allPoints = dc.getAllItems().size();
        for (int id : ids)
        {
            // The recorder is cleared before each tap, so only this item's start is seen.
            StartRecorder.started = null;
            tap(a, id);
            FragmentBase f = a.getActiveFragment();
            // The entry name serves as the assertion message, naming the failing item.
            String name = a.getResources().getResourceEntryName(id);
            // The primary item opens the index list, group id 0.
            if (id == R.id.action_primary) assertEquals(0, ((GroupListFragment) f).getGroupId());
            if (id == R.id.action_favs) assertEquals(dc.favGroups.id, ((GroupListFragment) f).getGroupId());
            if (id == R.id.action_diseases) assertEquals(dc.getDiseaseCategories().id, ((GroupListFragment) f).getGroupId());
            if (id == R.id.action_seigemen) assertTrue(f instanceof NavFragment);
            if (id == R.id.action_long) assertTrue(f instanceof SummaryViewFragment);
            if (id == R.id.action_search)
            {
                // The empty search titles its list "0. Search:()".
                assertEquals(name, "0. Search:()", text(f.getView(), R.id.group_title));
                assertEquals(name, allPoints, names(grid(a)).size());
            }
            // Only the settings item starts an activity; every other item must leave the recorder
            // at null.
            if (id == R.id.action_secondary)
                assertEquals("dravedex.acupoint.ui.SettingsActivity", StartRecorder.started.getComponent().getClassName());
            else
                assertNull(name, StartRecorder.started);
        }
    }

    /** Records the intent of startActivityIfNeeded (openSettings), which Robolectric's own shadows don't keep. */
    @Implements(value = ActivityTaskManager.class, isInAndroidSdk = false)
    public static class StartRecorder
    {
        /**
         * Static, so the proxy's handler can set it and the test can read it; it is reset before
         * each tap.
         */
        static Intent started;

        @Implementation
        protected static IActivityTaskManager getService()
        {
            // A deep proxy answers every interface call with a default value, so activity starts
            // complete without a real service.
            IActivityTaskManager service = ReflectionHelpers.createDeepProxy(IActivityTaskManager.class);
            // The handler scans startActivity's arguments for the Intent before forwarding; all
            // other calls pass straight through to the deep proxy.
            return (IActivityTaskManager) Proxy.newProxyInstance(IActivityTaskManager.class.getClassLoader(),
                new Class<?>[]{IActivityTaskManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("startActivity"))
                        for (Object arg : args) if (arg instanceof Intent) started = (Intent) arg;
                    return method.invoke(service, args);
                });
        }
    }

    private static MainActivityBase start()
    {
        // The cast holds because the launcher activity is a MainActivityBase.
        return (MainActivityBase) AppRun.launch().get();
    }

    private static void tap(MainActivityBase a, int itemId)
    {
        ((ActionMenuView) a.findViewById(R.id.bottom_bar)).getMenu().performIdentifierAction(itemId, 0);
        // Idling lets the fragment switch the action started finish before the caller reads
        // getActiveFragment.
        AppRun.idle();
    }

    private static GridView grid(MainActivityBase a)
    {
        // shownGrid picks the first grid under the active fragment that isShown, so grids on
        // hidden pages are passed over.
        return AppRun.shownGrid(a.getActiveFragment().getView());
    }

    /** The point names a points grid shows (ad cells left out). */
    private static List<String> names(GridView grid)
    {
        List<String> names = new ArrayList<>();
        for (int pos = 0; pos < grid.getAdapter().getCount(); pos++)
        {
            TextView name = grid.getAdapter().getView(pos, null, grid).findViewById(R.id.Y);
            // Rows without the name view are skipped rather than counted.
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    /** The point on the viewer's current page. */
    private static AcupointItem shownPoint(MainActivityBase a)
    {
        assertTrue(a.getActiveFragment() instanceof ItemViewerFragment);
        ViewPager2 pager = a.getActiveFragment().getView().findViewById(R.id.x);
        // The pager's item id is the point id, as the "f" plus id page tags in BrowseTest show, so
        // the cast to int looks the point up.
        int id = (int) pager.getAdapter().getItemId(pager.getCurrentItem());
        return DataContext.getInstance().getIndexTable().findById(id, AcupointItem.class);
    }

    private static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int colour(View cell)
    {
        // Only a ColorDrawable background can be read here; a null background, as on LU7's cell,
        // is checked directly instead.
        return ((ColorDrawable) cell.getBackground()).getColor();
    }
}
