/*
 * Robolectric tests of the data model behind browsing, run after AppRun.launch has started the app
 * so DataContext holds its loaded groups. The first test reaches one meridian group and one of its
 * points by every route the code offers: numeric id, code, display name in any letter case, a URL
 * search and the index table. Each route must return the very same instance. The second test
 * drives addOrReplace on a detached Group built with the item helper. The third asks the activity
 * and two fragments for a group or index that does not exist and checks what they show instead.
 */
package easy.tzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dravedex.acupoint.DataContext;
import dravedex.acupoint.ui.GroupListFragment;
import dravedex.acupoint.ui.ItemViewerFragment;
import dravedex.acupoint.ui.MainActivityBase;
import ethan.app.acupointsbase.AppRun;
import ethan.app.acupointsbase.R;
import model.AcupointItem;
import model.BaseItem;

/** The rules browsing rests on: finding groups and points, replacing children, out-of-range fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest
{
    @Test
    public void groupsAndPointsAreFoundByIdCodeAndName()
    {
        // The app is started through its launcher activity before DataContext is touched, so the
        // lookups see the data as it is after a real start.
        AppRun.launch();
        DataContext data = DataContext.getInstance();
        IndexTable table = data.getIndexTable();
        Group lung = data.getGroup(9001);
        assertEquals("Hand-Taiyin Lung Meridian", lung.name);
        assertSame(lung, data.findGroup("lu"));
        assertSame(lung, table.get(0));
        // Lung is entry 0 of the index table and also index 0 in its own parent, so the table and
        // the parent agree on order.
        assertEquals(0, lung.indexInParent());
        // A point code passed to findGroup gives null, so group lookup does not fall through to
        // points.
        assertNull(data.findGroup("LU7"));

        // findById takes the wanted class, and the class filters the match: id 9001 gives null as
        // an AcupointItem but Lung as a Group.
        AcupointItem lieque = table.findById(107, AcupointItem.class);
        assertEquals("Lieque", lieque.name);
        assertSame(lung, lieque.parent);
        // Children are zero-based, so LU7 sits at index 6, after LU1 to LU6 at 0 to 5.
        assertEquals(6, lung.indexOf(lieque));
        assertSame(lieque, data.findItem("lu7"));
        assertSame(lieque, data.findItem("LIEQUE"));
        // A link URL ending in LU7 resolves to the same instance as the code and name lookups
        // above.
        assertSame(lieque, table.find(AcupointItem.class, Group.SearchBuilder.fromUrl("http://taozhy/LU7", AcupointItem.class)));
        assertNull(table.findById(9001, AcupointItem.class));
        assertSame(lung, table.findById(9001, Group.class));

        // Groups under 20000 are loaded with their points; favourite categories sit below the root's id.
        Group governor = table.find(Group.class, Group.SearchBuilder.byKey("governor vessel", Group.class));
        assertEquals(20000, governor.parent.id);
        assertSame(governor, data.getGroup(governor.id));
        // The cast holds because the vessel's first child is an AcupointItem, the point GV1.
        assertEquals("GV1", ((AcupointItem) governor.get(0)).stdName);
        // Favourite categories have negative ids; -202 resolves through the same getGroup as the
        // meridians.
        assertEquals("Default category", data.getGroup(-202).name);
        // An id with no group gives null rather than an exception.
        assertNull(data.getGroup(4242));
    }

    @Test
    public void addOrReplaceReplacesTheChildWithTheSameIdElseTheSameName()
    {
        Group<BaseItem> group = new Group<>("group", null);
        BaseItem a = item(1, "A");
        group.add(a);
        group.add(item(2, "B"));
        // C gets the group as parent but no explicit id, so the later replacement of C can only go
        // by name.
        group.add(new BaseItem("C", group));

        BaseItem renamed = item(1, "A2");
        BaseItem sameName = new BaseItem("C", group);
        BaseItem added = item(4, "D");
        // renamed has id 1, so it takes A's slot 0 despite its new name.
        group.addOrReplace(renamed);
        // sameName matches C only by name and takes slot 2.
        group.addOrReplace(sameName);
        // added has id 4 and name D, matching nothing, so it is appended at slot 3.
        group.addOrReplace(added);
        // group.get(1) is B, left untouched, so the expected list is A2, B, C (the new one), D.
        assertEquals(Arrays.asList(renamed, group.get(1), sameName, added), group.toList());
        assertEquals(-1, group.indexOf(a));
        // With four children, index 4 is one past the end; both it and -1 give null instead of
        // throwing.
        assertNull(group.getOrNull(4));
        assertNull(group.getOrNull(-1));
    }

    @Test
    public void anUnknownGroupOrAnIndexPastTheEndFallsBack()
    {
        FragmentActivity activity = (FragmentActivity) AppRun.launch().get();
        Group lung = DataContext.getInstance().getGroup(9001);

        // An index past the group's end opens its first point, whose left neighbour is n/a.
        ((MainActivityBase) activity).showItem(lung, 11, -1);
        AppRun.idle();
        // On a narrow screen the viewer is tagged itemLeft__tag; the wide layout in BrowseTest
        // uses itemRight_tag.
        ItemViewerFragment viewer = (ItemViewerFragment) activity.getSupportFragmentManager().findFragmentByTag("itemLeft__tag");
        assertEquals(0, ((ViewPager2) viewer.getView().findViewById(R.id.x)).getCurrentItem());
        assertEquals("Zhongfu", activity.getTitle());
        assertEquals("n/a", ((TextView) viewer.getView().findViewById(R.id.e).findViewById(R.id.c0)).getText());

        // A viewer of an unknown group shows group 9001 from its first point; a list shows the index.
        ItemViewerFragment lost = ItemViewerFragment.newInstance(4242, 5);
        // 4242 is an id with no group, as getGroup(4242) returning null in the first test shows.
        GroupListFragment list = GroupListFragment.newInstance(4242);
        // commitNow adds both fragments at once, so their views exist once the looper has idled.
        activity.getSupportFragmentManager().beginTransaction()
            .add(R.id.left_panel, lost, "lost").add(R.id.left_panel, list, "list").commitNow();
        AppRun.idle();
        ViewPager2 pager = lost.getView().findViewById(R.id.x);
        // 11 pages are Lung's 11 points, so the viewer fell back to group 9001, and the requested
        // index 5 was dropped for page 0.
        assertEquals(11, pager.getAdapter().getItemCount());
        assertEquals(0, pager.getCurrentItem());
        // The list falls back to id 0, the same id the index list reports for action_primary in
        // CategoriesMenusTest.
        assertEquals(0, list.getGroupId());
    }

    /**
     * Builds a parentless BaseItem and sets its id after construction, because addOrReplace
     * decides replacement by id first.
     */
    static BaseItem item(int id, String name)
    {
        BaseItem item = new BaseItem(name, null);
        item.id = id;
        return item;
    }
}
