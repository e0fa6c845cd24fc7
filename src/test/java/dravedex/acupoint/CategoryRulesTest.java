package dravedex.acupoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dravedex.acupoint.ui.FiveElementsFragment;
import easy.tzy.Group;
import model.AcupointItem;

/** Issue 5: the rules the categories, five elements and summary rest on. */
@RunWith(RobolectricTestRunner.class)
public class CategoryRulesTest
{
    /** Every point cell maps to its own place in the view's group; labels, meridians and blanks map to -1, an unknown cell to 0. */
    @Test
    public void categoryViewMapsCellsToItems()
    {
        AdditionalCategoryBuilder builder = DataContext.getInstance().additionalBuilder;
        AdditionalCategoryBuilder.CategoryView summary = builder.createTree(false);
        assertEquals(13, summary.count);
        assertEquals(14 * 13, summary.items.size());
        // 12 points in each meridian row, so count - 1 columns put the next meridian right below
        assertEquals(144, summary.group.size());
        Group<AcupointItem> fiveElements = builder.getFiveElementsGroup();
        AdditionalCategoryBuilder.CategoryView full = builder.createTree(true);
        assertEquals(6, full.count);
        for (AdditionalCategoryBuilder.CategoryView view : Arrays.asList(summary, full))
        {
            Group<AcupointItem> group = view == summary ? summary.group : fiveElements;
            for (int cell = 0; cell < view.items.size(); cell++)
            {
                Object item = view.items.get(cell);
                if (item instanceof AcupointItem) assertSame(item, group.get(view.lookupIndex(cell)));
                else assertEquals(-1, view.lookupIndex(cell));
            }
        }
        assertEquals(0, summary.lookupIndex(10_000));
        assertSame(summary, builder.createTree(false)); // built once
    }

    /** Five elements: per meridian, the point whose tags equal the column label, case ignored; a point without a match is left out. */
    @Test
    public void fiveElementsMatchTagsPerMeridian()
    {
        DataContext dc = DataContext.getInstance();
        Group<AcupointItem> group = FiveElementsFragment.populateGroup(new Group<>("t", null));
        assertEquals(60, group.size());
        assertEquals(Arrays.asList("LU11", "LU10", "LU9", "LU8", "LU5", "PC9"), codes(group.toList().subList(0, 6)));
        assertEquals(Arrays.asList("LI1", "LI2", "LI3", "LI5", "LI11"), codes(group.toList().subList(30, 35)));
        assertSame(dc.findGroup("LI"), group.get(30).parent);

        AcupointItem lu11 = group.get(0);
        lu11.tags = "JING-WELL, wood";
        assertSame(lu11, FiveElementsFragment.populateGroup(new Group<>("t", null)).get(0));
        lu11.tags = "";
        Group<AcupointItem> missing = FiveElementsFragment.populateGroup(new Group<>("t", null));
        assertEquals(59, missing.size());
        assertEquals("LU10", missing.get(0).stdName);
        assertSame(group, FiveElementsFragment.populateGroup(group)); // a filled group is kept as it is
        assertEquals(60, group.size());
    }

    /** Category groups get ids counting down below their root's, once; the summary and five elements keep 40000/40001. */
    @Test
    public void categoryIdsAreHandedOutBelowTheirRoot()
    {
        DataContext dc = DataContext.getInstance();
        Group<Group> categories = dc.getAdditionalCategories();
        assertEquals(-1024, categories.id);
        List<Integer> ids = new ArrayList<>();
        for (Group g : categories.toList())
        {
            ids.add(g.id);
            assertSame(g, dc.getGroup(g.id));
            assertSame(categories, g.parent);
        }
        assertEquals(Arrays.asList(40001, -1025, -1026, -1027, -1028, -1029, -1030, -1031, -1032, -1033, -1034, -1035), ids);
        dc.getAdditionalCategories(); // built once: no new groups, no new ids
        assertEquals(12, categories.size());
        assertEquals(-1025, categories.get(1).id);

        Group<Group> diseases = dc.getDiseaseCategories();
        assertEquals(-2048, diseases.id);
        for (int i = 0; i < diseases.size(); i++)
        {
            assertEquals(-2049 - i, diseases.get(i).id);
            assertSame(diseases.get(i), dc.getGroup(-2049 - i));
        }
        assertSame(dc.additionalBuilder.createTree(false).group, dc.getGroup(40000));
    }

    /** Category points are named by name or code (either is found); unknown names are skipped. */
    @Test
    public void categoryPointsAreFoundByNameOrCode()
    {
        DataContext dc = DataContext.getInstance();
        assertEquals(Arrays.asList("LI4", "LI4"), codes(dc.findItems(Arrays.asList("LI4", "hegu", "Nowhere"), false)));
        Group stomach = dc.getDiseaseCategories().get(0);
        assertEquals("Stomach Ache", stomach.name);
        assertEquals("Hegu", stomach.get(0).name); // listed as "LI4"
        Group ghost = dc.getAdditionalCategories().get(10);
        assertEquals("Haiquan", ghost.get(11).name); // codes and a name mixed
    }

    private static List<String> codes(List<? extends AcupointItem> items)
    {
        List<String> codes = new ArrayList<>();
        for (AcupointItem item : items) codes.add(item.stdName);
        return codes;
    }
}
