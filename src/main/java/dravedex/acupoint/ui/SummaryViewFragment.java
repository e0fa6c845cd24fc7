/*
 * Shows the additional category tree from DataContext as a table, filling rows left to right with
 * as many columns as the tree's count. Each cell is either a BaseItem view, where groups show a
 * meridian or split name and other items can be clicked, or a text view built from a
 * comma-separated string. Cells whose item has tags are tinted by the five-element color map.
 * Clicks and the back key go to MainActivityBase.instance, and each of onCreateView,
 * onHiddenChanged and onItemClicked asks the builder for the tree again through getCategoryView.
 */
package dravedex.acupoint.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import easy.fw.FragmentBase;
import easy.tzy.Group;

import dravedex.acupoint.AdditionalCategoryBuilder;
import dravedex.acupoint.DataContext;
import dravedex.acupoint.EthanAppBase;

import ethan.app.acupointsbase.R;

import model.BaseItem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SummaryViewFragment extends FragmentBase {

    public static SummaryViewFragment newInstance() {
        return new SummaryViewFragment();
    }

    @Override
    public boolean isRetained() {
        return true;
    }

    /**
     * Opaque ARGB colors keyed by element name. No key is a suffix of another, so at most one can
     * match a category name, and the map's unordered iteration does not change the result.
     */
    public static Map<String, Integer> elementColors = new HashMap<String, Integer>() {
        {
            put("Wood", 0xffb2ded3);
            put("Fire", 0xfffabea7);
            put("Earth", 0xfffff8ae);
            put("Metal", 0xffe7e8e9);
            put("Water", 0xff9ccde4);
        }
    };

    // Colors the view by the first element whose name ends the category name.
    public static void applyElementColor(String categoryName, View view) {
        // Null or empty names and a null view leave the view's color as it is.
        if(categoryName == null || categoryName.length() == 0 || view == null)
            return;
            for(Map.Entry<String, Integer> fiveElement: elementColors.entrySet()) {
                if(categoryName.endsWith(fiveElement.getKey())) {
                    view.setBackgroundColor(fiveElement.getValue());
                    break;
                }
            }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        logger.begin("hidden=%b", hidden);
        super.onHiddenChanged(hidden);
        // The title is set only when the fragment becomes visible and the tree has a group.
        if(!hidden && getActivity() != null && getCategoryView().group != null) {
            getActivity().setTitle(getCategoryView().group.name);
        }
        logger.leave();
    }

    protected AdditionalCategoryBuilder.CategoryView getCategoryView() {
        return DataContext.getInstance().additionalBuilder.createTree(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.enter();
        View view = inflater.inflate(R.layout.category_summary_view, container, false);
        TableLayout tableLayout = view.findViewById(R.id.summaryViewTableLayout);
        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        AdditionalCategoryBuilder.CategoryView categoryView = getCategoryView();
        Vector<Object> items = categoryView.items;
        // count must be positive; a count of zero would make the division below throw.
        final int numColumns = categoryView.count;
        // Integer division drops items that do not fill a whole row; for example, 14 items in 4
        // columns give 3 rows and 12 cells.
        int numRows = items.size() / numColumns;

        for(int y=0; y<numRows; ++y) {
            TableRow row = new TableRow(getContext());
            row.setLayoutParams(lp);
            for(int x=0; x<numColumns; ++x) {
                // Cells are read row by row, so cell (y, x) is item y*numColumns + x, the index
                // later passed to onItemClicked.
                Object item = items.get(y*numColumns + x);
                View cellView = null;
                if(item instanceof BaseItem) {
                    cellView = createCategoryItemView((BaseItem) item, y*numColumns + x);
                }
                else {
                    // Any item that is not a BaseItem must be a String; anything else fails the
                    // cast.
                    cellView = createTextRowView((String) item);
                }
                row.addView(cellView);
            }
            tableLayout.addView(row, lp);
        }
        logger.leave();
        return view;
    }

    private View createTextRowView(String combinedText) {
        // Splits on commas with any surrounding spaces, so "Yin , Yang" gives "Yin" and "Yang". A
        // string made only of commas, such as ",", splits to no items, and " - " is shown.
        List<String> items = new LinkedList<>(Arrays.asList(combinedText.split("\\s*,\\s*")));
        if(items.size() == 0)
            items.add(" - ");
        View itemView = getLayoutInflater().inflate(R.layout.category_item, null);
        TextView titleView = itemView.findViewById(R.id.item_view_title);
        titleView.setText(items.get(0));
        TextView subtitleView = itemView.findViewById(R.id.item_view_subtitle);
        if(items.size() >= 2) {
            subtitleView.setText(items.get(1));
        } else {
            // With one part the subtitle is hidden and the title takes two lines to fill the cell.
            subtitleView.setVisibility(View.GONE);
            titleView.setLines(2);
        }
        return itemView;
    }

    private View createCategoryItemView(BaseItem item, final int index) {
        View view = getLayoutInflater().inflate(R.layout.category_item, null);
        TextView vTitle = view.findViewById(R.id.item_view_title), vSubtitle = view.findViewById(R.id.item_view_subtitle);
        // Items may also be groups.
        if(item instanceof Group) {
            // A non-empty meridian name decides how the group is labelled; an empty one falls back
            // to splitting the group's own name.
            String meridianName = EthanAppBase.getInstance().getMeridianName(item.id);
            String subtitle = "";
            if (meridianName.length() > 0) {
                int lastSpacePos = meridianName.lastIndexOf(' ');
                // Drops the last word of the meridian name for the title, e.g. "Lung Meridian"
                // becomes "Lung"; the slot label becomes the subtitle.
                vTitle.setText(lastSpacePos > 0 ? meridianName.substring(0, lastSpacePos) : meridianName);
                subtitle = DataContext.getInstance().getTimeSlotLabel(item.id);
            } else {
                // The name must contain a space: it is split at the last one, so "Heart Fire"
                // shows "Heart" over "Fire", and a name without a space makes substring throw.
                int lastSpacePos = item.name.lastIndexOf(' ');
                vTitle.setText(item.name.substring(0, lastSpacePos));
                subtitle = item.name.substring(lastSpacePos + 1);
            }
            vSubtitle.setText(subtitle);
        } else {
            vTitle.setText(item.stdName);
            vSubtitle.setText(item.name);
            // Only non-group items get a click handler, and it carries the cell's position in the
            // table.
            view.setOnClickListener(v -> onItemClicked(index, v));
        }
        // The tags string is matched by its ending against the element names to pick the
        // background color.
        if(item.tags != null && item.tags.length() > 0)
            applyElementColor(item.tags, view.findViewById(R.id.item));
        return view;
    }

    private void onItemClicked(int itemIndex, View itemView) {
        AdditionalCategoryBuilder.CategoryView categoryView = getCategoryView();
        // The cell position is turned into an item index by lookupIndex before the item is opened
        // in the main activity.
        MainActivityBase.instance.openCategoryItem(categoryView.group, categoryView.lookupIndex(itemIndex), categoryView.count-1);
    }

    @Override
    public boolean onBackPressed() {
        MainActivityBase.instance.navigateBack();
        return false; // don't exit the app
    }
}
