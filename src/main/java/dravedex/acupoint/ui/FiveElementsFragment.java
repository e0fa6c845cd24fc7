/*
 * Shows a 14-row, 6-column table of five tagged points for each of twelve channels: a header row
 * with six yin channels, then a header row with six yang channels. populateGroup fills
 * DataContext's additional-items group once, row by row, with the point of each channel whose tags
 * match each column label. The adapter then maps each grid position by index arithmetic to a
 * header label, a channel name or one of those stored points. Tapping a point cell opens it
 * through MainActivityBase within that same group.
 */
package dravedex.acupoint.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import easy.fw.FixedGridLayoutManager;
import easy.fw.FragmentBase;
import easy.lib.FA;
import easy.tzy.Group;

import dravedex.acupoint.DataContext;
import dravedex.acupoint.EthanAppBase;

import ethan.app.acupointsbase.R;

import model.AcupointItem;
import model.BaseItem;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import liuyuns.ezlog.Logger;

public class FiveElementsFragment extends FragmentBase {
    /**
     * Index 0 is the header for column 0; indexes 1 to 5 are both header text and the exact tags,
     * compared ignoring case, that pick each channel's point.
     */
    private static String[] yinLabels = new String[]{"Yin", "Jing-well, Wood", "Ying-spring, Fire", "Shu-stream, Earth", "Jing-river, Metal", "He-Sea, Water" };
    private static String[] yangLabels = new String[]{"Yang", "Jing-well, Metal", "Ying-spring, Water", "Shu-stream, Wood", "Jing-river, Fire", "He-Sea, Earth" };
    /**
     * The first six codes are read with yinLabels and the last six with yangLabels; their order
     * fixes both the row order and the item order in the group.
     */
    private static String[] channelCodes = new String[]{"LU", "PC", "HT", "SP", "LR", "KI",      "LI", "TE", "SI", "ST", "GB", "BL"};

    public static Group<AcupointItem> populateGroup(Group<AcupointItem> result) {
        // A group that already holds anything is returned untouched, so a partly filled group is
        // not completed.
        if (result.size() > 0) return result;

        DataContext dc = DataContext.getInstance();
        for (int row=0; row< channelCodes.length; row++) {
            String[] labels = row < 6 ? yinLabels : yangLabels;
            String channelCode = channelCodes[row];
            Group<AcupointItem> gp = dc.findGroup(channelCode);

            // Columns start at 1 because label 0 is a header; a full run adds 12 × 5 = 60 points,
            // LU's five first, in the order getItem indexes them.
            for (int col = 1; col < labels.length; col++) {
                String tag = labels[col];

                AcupointItem item = gp.findFirst(AcupointItem.class, (it)->matchesTag(tag, it));
                // A point that is not found is logged and skipped, so the group then holds fewer
                // than five points for that channel.
                if (item != null) {
                    result.addOrReplace(item);
                } else {
                    Logger.getLogger("ee_FiveElements").severe("item for row #%d, tag: %s is NULL!!!", row, tag);
                }
            }
        }
        return result;
    }

    private static boolean matchesTag(String tagLabel, BaseItem item) {
        return tagLabel.equalsIgnoreCase(item.tags);
    }

    public static FiveElementsFragment newInstance() {
        FiveElementsFragment fragment = new FiveElementsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    protected FiveElementsAdapter createAdapter() {
        return new FiveElementsAdapter();
    }

    @Override
    public boolean isTitleEnabled() {
        return true;
    }

    @Override
    public String getTitle() {
        return DataContext.getInstance().getAdditionalItems().name;
    }

    @Override
    public boolean goUp() {
        MainActivityBase.instance.showNavigation();
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.e, container, false);

        RecyclerView rv = view.findViewById(R.id.N);
        new FixedGridLayoutManager().setColumnCount(6);
        // Six spans match the six cells per row that getItem and getItemViewType assume.
        rv.setLayoutManager(new GridLayoutManager(getContext(), 6));
        rv.setAdapter(createAdapter());

        return view;
    }

    final class FiveElementsAdapter extends RecyclerView.Adapter<FiveElementsAdapter.FiveElementsViewHolder> {
        private Group group;

        public FiveElementsAdapter() {
            // A null group gives an empty grid through getItemCount; an empty one is filled in
            // place, so the points stay in DataContext's group.
            this.group = DataContext.getInstance().getAdditionalItems();
            if (this.group == null) {
                logger.error("NULL FiveElementGroup!");
                FA.logError("NULL FiveElementGroup!");
            } else if (this.group.size() == 0) {
                populateGroup(this.group);
            }
        }

        public Object getItem(int position) {
            logger.enterWith("%d", position);
            // calc row/col
            int row = position / 6,col = position % 6;
            // Rows 0 and 7 are headers showing the label for the column; for example position 45
            // is row 7, column 3, giving Shu-stream, Wood.
            if (row == 0 || row == 7) {
                String label = row == 0 ? yinLabels[col] : yangLabels[col];
                logger.verbose("head, %s", label);
                return label;
            }

            // Rows 1 to 6 map to channels 0 to 5, and rows 8 to 13 map to channels 6 to 11,
            // skipping the yang header row.
            int channelIndex = (row <= 6)? row - 1 : row - 2;

            if (col == 0) {
                logger.verbose("col#1, %s", channelCodes[channelIndex]);
                BaseItem gp = DataContext.getInstance().findGroup(channelCodes[channelIndex]);
                return EthanAppBase.getInstance().getMeridianBaseName(gp.id);
            }

            // Each channel owns five consecutive group slots, assuming populateGroup stored all
            // 60; position 50 is row 8, column 2, so it is channel 6 (LI) and slot 6 × 5 + 1 = 31,
            // its Ying-spring, Water point.
            Object o = group.get(channelIndex * 5 + col - 1);
            logger.verbose("Item %s", o);
            return o;
        }

        @Override
        public FiveElementsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create view and return the holder
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.o, parent, false);
            return new FiveElementsViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(FiveElementsViewHolder holder, int position) {
            holder.bind(position, getItem(position), 0, null);
        }

        @Override
        public int getItemCount() {
            // Two header rows of six, one name cell for each of 12 channels, plus the points: 12 +
            // 60 + 12 = 84 cells, the 14 full rows getItem expects.
            return group == null? 0 : 6*2 + (group.size() + 12);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            int row = position / 6,col = position % 6;
            if (row == 0 || row == 7 || col == 0) {
                return 0;
            }
            return 1; // content item
        }

        class FiveElementsViewHolder extends RecyclerView.ViewHolder {
            public View itemView;
            TextView titleView, subtitleView;

            private AcupointItem boundItem;

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivityBase ma = MainActivityBase.instance;
                    if (boundItem instanceof AcupointItem) {
                        // The group used here is the adapter's, not bind's parameter; the point's
                        // position in it selects what showItem opens.
                        ma.showItem(group, group.positionOf(boundItem), 5);
                    }
                }
            };

            FiveElementsViewHolder(View view, int viewType) {
                super(view);
                itemView = view;
                findViews();

                // Type 0 cells show text only in the subtitle, up to two lines; point cells show
                // both views with a one-line subtitle and react to taps.
                if (viewType == 0) {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setMaxLines(2);
                } else {
                    titleView.setVisibility(View.VISIBLE);
                    subtitleView.setMaxLines(1);
                    subtitleView.setVisibility(View.VISIBLE);

                    itemView.setOnClickListener(clickListener);
                }
            }

            private void findViews() {
                titleView = itemView.findViewById(R.id.Y);
                subtitleView = itemView.findViewById(R.id.a0);
            }

            public void bind(int position, Object item, int overlayResId, Group group) {
                logger.enterWith("position:%d, item:%s", position, item);
                if (item == null) {
                    logger.warn("Warning, item is null...");
                    return;
                }

                if (item instanceof AcupointItem) {
                    titleView.setTextColor(getContext().getResources().getColor(R.color.a));

                    boundItem = (AcupointItem) item;
                    titleView.setText(boundItem.stdName);
                    subtitleView.setText(boundItem.name);
                } else {
                    titleView.setTextColor(getContext().getResources().getColor(R.color.b));
                    // Channel-name cells in column 0 are centred; header cells sit at the top.
                    subtitleView.setGravity(position % 6 == 0? Gravity.CENTER : Gravity.TOP);
                    // Text is split on commas, trimming the spaces around them, so Jing-well, Wood
                    // becomes a Jing-well title over a Wood subtitle; parts after the second are
                    // not shown.
                    List<String> texts = new LinkedList<>(Arrays.asList(item.toString().split("\\s*,\\s*")));

                    if (texts.size() == 0) {
                        texts.add(" - ");
                    }
                    if (texts.size() != 1) {
                        // A recycled cell may come from a single-part text: its title height and
                        // two-line subtitle are undone.
                        titleView.setMinLines(0);
                        titleView.setMaxLines(Integer.MAX_VALUE);
                        subtitleView.setMinLines(0);
                        titleView.setText(texts.get(0));
                        subtitleView.setText(texts.get(1));
                    } else {
                        // A single part, such as Yin or a channel name, collapses the title and
                        // shows the whole text in a two-line subtitle.
                        titleView.setHeight(0);
                        subtitleView.setLines(2);
                        subtitleView.setText(item.toString());
                    }
                }
                logger.leave();
            }

        }
    }
}
