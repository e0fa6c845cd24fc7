package dravedex.acupoint;

import easy.lib.FA;
import easy.tzy.Group;

import dravedex.acupoint.ui.FiveElementsFragment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import liuyuns.ezlog.Logger;

import model.AcupointItem;

/**
 * Builds all additional categories, eg: Mother, child category .. etc.
 */
public class AdditionalCategoryBuilder {
    static final Logger LOG = Logger.of("ee_AdditionalCategoryBuilder");
    /**
     * Entry 0 heads the meridian column; entries 1 to 5 head the five element columns, six in all
     * to match acTypes in createTree.
     */
    private static String yinElementNames[] = { "Yin",  "Jing-well, Wood", "Ying-spring, Fire","Shu-stream, Earth","Jing-river, Metal", "He-Sea, Water" };
    private static String yangElementNames[] = { "Yang",  "Jing-well, Metal", "Ying-spring, Water","Shu-stream, Wood", "Jing-river, Fire", "He-Sea, Earth" };
    /**
     * First six are Yin, last six Yang; createTree maps grid rows 1-6 to indexes 0-5 and rows 8-13
     * to 6-11.
     */
    private static String meridianCodes[] = {"LU","PC","HT","SP","LR","KI","LI","TE","SI","ST","GB","BL" };

    /**
     * CategoryView is currently used as view model.
     */
    public class CategoryView {
        /**
         * Grid cells: labels, category groups and acupoint items.
         */
        public Vector<Object> items = new Vector<>();
        public Group<AcupointItem> group;
        Map<Integer, Integer> itemIndexByCell = new HashMap<>();
        public int count;

        public CategoryView(String name, int id) {
            group = new Group<>(name, null);
            group.id = id;
        }

        public int lookupIndex(int i) {
            try {
                // A cell key never put in itemIndexByCell makes get return null, and unboxing it
                // throws; that case is logged and maps to item 0, not -1.
                return itemIndexByCell.get(i);
            } catch (Exception ex) {
                FA.logException(ex);
                return 0;
            }
        }
    }

    /**
     * createTree reads each category by meridian index, so the twelve row entries follow
     * meridianCodes order; entries past the twelfth never appear in the grid, only in the group
     * itself.
     */
    final String luoConnectingPoints[] = {
            "Lieque", "Neiguan", "Tongli", "Gongsun", "Ligou", "Dazhong", "Pianli", "Waiguan",
            "Zhizheng", "Fenglong", "Guangming", "Feiyang", "Jiuwei", "Changqiang", "Dabao"};
    final String xiCleftPoints[] = {
            "Kongzui", "Ximen", "Yinxi", "Diji", "Zhongdu", "Shuiquan", "Wenliu", "Huizong",
            "Yanglao", "Liangqiu", "Waiqiu", "Jinmen", "Fuyang", "Jiaoxin", "Yangjiao", "Zhubin"};
    final String backShuPoints[] = {
            "Feishu", "Jueyinshu", "Xinshu", "Pishu", "Ganshu", "Shenshu",
            "Dachangshu", "Sanjiaoshu", "Xiaochangshu", "Weishu", "Danshu", "Pangguangshu",};
    final String frontMuPoints[] = {
            "Zhongfu", "Danzhong", "Juque", "Zhangmen", "Qimen", "Jingmen", "Tianshu", "Shimen",
            "Guanyuan", "Zhongwan", "Riyue", "Zhongji"};
    final String yuanSourcePoints[] = {
            "Taiyuan", "Daling", "Shenmen", "Taibai", "Taichong", "Taixi",
            "Hegu", "Yangchi", "Wangu", "Chongyang", "Qiuxu", "Jinggu"
    };
    final String motherPoints[] = {
            "Taiyuan", "Zhongchong", "Shaochong", "Dadu", "Ququan", "Fuliu",
            "Quchi", "Zhongzhu", "Houxi", "Jiexi", "Xiaxi", "Zhiyin"
    };
    final String childPoints[] = {
            "Chize", "Daling", "Shenmen", "Shangqiu", "Xingjian", "Yongquan",
            "Erjian", "Tianjing", "Xiaohai", "Lidui", "Yangfu", "Shugu"
    };
    final String influentialPoints[] = {
            "Zhangmen", "Zhongwan", "Danzhong", "Geshu",
            "Yanglingquan", "Taiyuan", "Dazhu", "Xuanzhong"
    };

    final String confluentPoints[] = {
            "Gongsun", "Neiguan",
            "Zulinqi", "Waiguan",
            "Houxi", "Shenmai",
            "Lieque", "Zhaohai"

    };

    enum PointCategory {
        Mother, Child, YuanSource, LuoConnecting, XiCleft, BackShu, FrontMu, Influential, Confluent, Summary
    }

    Map<PointCategory, Group> groups = new HashMap<>();
    /**
     * Summary has no name or points here; buildCategories skips it, and getGroup would fail for
     * it.
     */
    Map<PointCategory, String> categoryNames = new HashMap<PointCategory, String>() {
        {
            put(PointCategory.Mother, "Mother Points");
            put(PointCategory.Child, "Child Points");
            put(PointCategory.YuanSource, "Yuan-source Points");
            put(PointCategory.XiCleft, "Xi-cleft Points");
            put(PointCategory.LuoConnecting, "Luo-connecting Points");
            put(PointCategory.BackShu, "Back-shu Points");
            put(PointCategory.FrontMu, "Front-mu Points");
            put(PointCategory.Influential, "8 Influential Points");
            put(PointCategory.Confluent, "8 Confluent Points");
        }
    };
    /**
     * Built when the instance is constructed, so the point arrays must stay declared above this
     * field or the map would hold nulls.
     */
    Map<PointCategory, String[]> categoryPoints = new HashMap<PointCategory, String[]>() {
        {
            put(PointCategory.Mother, motherPoints);
            put(PointCategory.Child, childPoints);
            put(PointCategory.YuanSource, yuanSourcePoints);
            put(PointCategory.XiCleft, xiCleftPoints);
            put(PointCategory.LuoConnecting, luoConnectingPoints);
            put(PointCategory.BackShu, backShuPoints);
            put(PointCategory.FrontMu, frontMuPoints);
            put(PointCategory.Influential, influentialPoints);
            put(PointCategory.Confluent, confluentPoints);
        }
    };

    /**
     * Both views are built once per builder and then returned from cache by createTree.
     */
    private CategoryView summaryView = new CategoryView("Summary View", 40000);
    private CategoryView fiveElementsView = new CategoryView("Five Elements", 40001);

    /**
     * Load points into a group if it is still empty.
     *
     * @param group  group to fill.
     * @param points names of the points to load.
     */
    private Group<AcupointItem> loadPoints(Group<AcupointItem> group, String points[]) {
        LOG.enterf("group: %s", group);
        // Only an empty group is filled, so repeated getGroup calls do not duplicate points; a
        // lookup that finds nothing is retried on every call.
        if (group.size() == 0) {
            LOG.info("Load points.");
            group.addAll(DataContext.getInstance().findItems(Arrays.asList(points), false));
        }
        LOG.leave();
        return group;
    }

    /**
     * Creates the group on first use, caches it per category and ensures its points are loaded.
     */
    private Group getGroup(PointCategory category) {
        Group group;
        if (!groups.containsKey(category)) {
            group = new Group(categoryNames.get(category), null);
            groups.put(category, group);
        }
        group = groups.get(category);
        // Initialize categories if needed.
        loadPoints(group, categoryPoints.get(category));
        return group;
    }

    public void buildCategories(Group<Group> data) {
        LOG.enter();
        Group group;
        data.addOrReplace(getFiveElementsGroup());

        for (PointCategory category : PointCategory.values()) {
            if (category == PointCategory.Summary)
                continue;
            group = getGroup(category);
            data.addOrReplace(group);
        }
        // Ghost and star groups are new objects on every call, so their points are looked up again
        // each time.
        group = new Group("Ghost points (by Sun Si-Miao)", null);
        data.addOrReplace(loadPoints(group, new String[]{"GV26", "GV23", "GV16", "CV24",
                "LU11", "LI11", "PC7", "PC8", "ST6", "SP1", "BL62", "Haiquan", "CV1"}));

        group = new Group("Ma Danyang's 12 Star Points", null);
        data.addOrReplace(loadPoints(group, new String[]{
                "Zusanli", "Neiting", "Quchi", "Hegu", "Weizhong", "Chengshan", "Taichong",
                "Kunlun", "Huantiao", "Yanglingquan", "Tongli", "Lieque"}));

        LOG.info("Now finish");
        // Groups are created without a parent; this links every child, including replaced ones,
        // back to data.
        for (Group g : data.toList()) {
            g.parent = data;
        }
        LOG.leave();
    }

    public Group<AcupointItem> getFiveElementsGroup() {
        return FiveElementsFragment.populateGroup(fiveElementsView.group);
    }

    /**
     * A CategoryView object contains a grid view model of 14 rows * N columns:
     * a Yin label row, 6 Yin meridian rows, a Yang label row and 6 Yang meridian rows.
     * <p>
     * Columns are 6 element columns plus one column per category (none for the five elements view).
     *
     * @param fullView true for the five elements view, false for the summary view.
     * @return the cached or newly built view model.
     */
    public CategoryView createTree(boolean fullView) {
        int column, row, itemIndex, cellIndex;
        CategoryView categoryView;
        final int acTypes = 6;

        // 1. Load the category groups shown in the summary view.
        Vector<Group> categories = new Vector<>();
        // These groups are loaded even when the cached view is returned below.
        if (!fullView) {
            categories.add(getGroup(PointCategory.Mother));
            categories.add(getGroup(PointCategory.Child));
            categories.add(getGroup(PointCategory.YuanSource));
            categories.add(getGroup(PointCategory.LuoConnecting));
            categories.add(getGroup(PointCategory.XiCleft));
            categories.add(getGroup(PointCategory.BackShu));
            categories.add(getGroup(PointCategory.FrontMu));
        }
        final int catCount = categories.size();

        final int rows = 14; // 12 for Yin, Yang meridian; 1 for Yin labels; 1 for Yang labels.

        // 1.1 RETURN CACHED RESULT
        categoryView = fullView ? fiveElementsView : summaryView;
        if (categoryView.items.size() > 0)
            return categoryView;

        // 2. Build fixed data items.
        int count = acTypes + catCount;
        Vector<Object> items = categoryView.items;
        Object item;
        categoryView.count = count;

        cellIndex = 0; // index to itemIndexByCell.
        for (row = 0; row < rows; row++) {
            int index;
            if (row == 0 || row == 7) {
                for (column = 0; column < acTypes; column++) {
                    item = (row == 0) ? yinElementNames[column] : yangElementNames[column];
                    items.add(item);
                }

                // The Yin label row holds the category groups, the Yang label row only placeholders.
                for (int x = 0; x < catCount; x++) {
                    column = x + acTypes;
                    item = (row == 0) ? categories.get(column - acTypes) : "-";
                    items.add(item);
                }

            } else {
                // Skips the Yang label row: row 3 gives 2, row 8 gives 6.
                index = row - 1 - (row > 6 ? 1 : 0);
                // Add meridian group item.
                Group g = DataContext.getInstance().getAdditionalItems();
                for (column = 0; column < acTypes; column++) {
                    // Additional items hold five per meridian in meridian order; row 8 (index 6),
                    // column 3 reads 6 * 5 + 2 = 32.
                    item = (column == 0) ? DataContext.getInstance().findGroup(meridianCodes[index])
                            : g.getOrNull(index * 5 + (column - 1));
                    items.add(item);
                }

                for (int x = 0; x < catCount; x++) {
                    column = x + acTypes;
                    item = categories.get(column - acTypes).getOrNull(index);
                    items.add(item);
                }
            }
        }
        // Only the summary view collects its acupoint items into its own group.
        Group<AcupointItem> group = (fullView) ? null : categoryView.group;
        itemIndex = 0; // position among acupoint items.
        // itemIndexByCell maps every cell index to its position among acupoint cells, or -1 for
        // labels, groups, placeholders and null cells.
        for (Object cell : items) {
            if (cell instanceof AcupointItem) {
                if (!fullView) {
                    group.add((AcupointItem) cell);
                }
                categoryView.itemIndexByCell.put(cellIndex, itemIndex);
                itemIndex++;
            } else
                categoryView.itemIndexByCell.put(cellIndex, -1);
            cellIndex++;
        }
        return categoryView;
    }
}
