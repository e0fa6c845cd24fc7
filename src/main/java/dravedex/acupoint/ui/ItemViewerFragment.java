/*
 * Shows the items of one group as pages of a ViewPager2, one ItemFragment per item, with an
 * ItemNavigator strip for moving between them. Group id, item index and column count go into the
 * arguments bundle and the saved state under the same keys. onViewCreated reads them back, with
 * saved state taking priority, resolves the group and calls setGroup, which builds a diff-backed
 * adapter and keeps or replaces the pager's adapter. Each page change stores the index, rebinds
 * the navigator and posts a title update to the activity. Navigator clicks become a target page,
 * or open the group listing for the middle cell. A column count of -1 means linear mode; any other
 * value lays the items out as a grid of that many columns.
 */
package dravedex.acupoint.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.viewpager2.widget.ViewPager2;

import easy.fw.FragmentBase;
import easy.lib.FA;
import easy.lib.UIUtil;
import easy.tzy.Group;

import dravedex.acupoint.DataContext;
import dravedex.acupoint.ui_protector.FragmentStateAdapter;

import ethan.app.acupointsbase.R;

import model.AcupointItem;
import model.BaseItem;

import java.util.List;
import java.util.Locale;

import liuyuns.ezlog.Logger;

public class ItemViewerFragment extends FragmentBase {
    /**
     * Stays -1 until setGroup runs or a bundle is read in onViewCreated.
     */
    int groupId = -1;
    int itemIndex = 0;

    /**
     * Passes -1 columns, which selects linear navigation.
     */
    public static ItemViewerFragment newInstance(int groupId, int itemIndex) {
        return newInstance(groupId, itemIndex, -1);
    }

    public static ItemViewerFragment newInstance(int groupId, int itemIndex, int gridCols) {
        Logger.global.enterFormat("group: %d, index: %d", groupId, itemIndex);
        ItemViewerFragment ret = new ItemViewerFragment();
        Bundle bd = new Bundle();
        putArgs(bd, groupId, itemIndex, gridCols);
        ret.setArguments(bd);
        Logger.global.leave();
        return ret;
    }

    /**
     * These keys are read back in onViewCreated; any change here must match there.
     */
    private static void putArgs(Bundle bundle, int gid, int idx, int gridCols) {
        bundle.putInt("keyGroupId", gid);
        bundle.putInt("keyItemIndex", idx);
        bundle.putInt("_columns", gridCols);
    }

    Group group;

    /**
     * A null group is logged and ignored. Otherwise the new values are also written into the
     * arguments, so a recreated fragment restores this group rather than the original one.
     */
    public void setGroup(Group group, int itemIndex, int columns) {
        logger.enterFormat("group: %s; item index: %d", group, itemIndex);
        if (group == null) {
            logger.error("The group is null, what's going wrong!!");
            logger.leave();
            return;
        }
        if (this.getArguments() != null) {
            putArgs(this.getArguments(), group.id, itemIndex, columns);
        }
        groupId = group.id;
        this.group = group;
        // An index past the end falls back to the first item; for a group of 5 items, index 7
        // becomes 0.
        this.itemIndex = itemIndex < group.size() ? itemIndex : 0;
        this.columns = columns;
        // Before onViewCreated the pager is null, so only the fields are stored; onViewCreated
        // later calls setGroup again with them.
        if (pager != null) {
            try {
                ItemPagerAdapter newAdapter = new ItemPagerAdapter(this, logger, pager);
                newAdapter.submitGroup(getGroup());
                ItemPagerAdapter ad = (ItemPagerAdapter) this.pager.getAdapter();
                // A fresh AsyncListDiffer applies its first list at once, so newAdapter's list is
                // already filled when compared. Keeping the old adapter when the lists are equal
                // avoids recreating every page fragment.
                if (ad == null || !newAdapter.sameItems(ad)) {
                    logger.info("Changing adapter due to items diff.");
                    pager.setAdapter(newAdapter);
                } else {
                    logger.info("Keeping existing adapter as items are same.");
                }
                // Jumps without animation to the checked index; any failure here is logged and not
                // rethrown.
                pager.setCurrentItem(this.itemIndex, false);
            } catch (Exception e) {
                e.printStackTrace();
                logger.exception(e);
            }
        }
        logger.leave();
    }

    /**
     * Resolves the group lazily by groupId and caches it in the group field. An unknown id falls
     * back to the fixed default group 9001 and resets the index to 0.
     */
    private Group getGroup() {
        if (group == null) {
            group = DataContext.getInstance().getGroup(groupId);
            if (group == null) {
                logger.warnFormat("Cannot find group by ID: %d. Use first group.", groupId);
                FA.logError(String.format(Locale.ENGLISH, "no group, id:%d,item: %d", groupId, itemIndex));
                // if no group found, use the default one
                group = DataContext.getInstance().getGroup(9001);
                itemIndex = 0;
            }
        }
        return group;
    }

    /**
     * Returning true marks the up action as handled after opening the listing for this group.
     */
    @Override
    public boolean goUp() {
        logger.enter();
        MainActivityBase.instance.openGroupOrItems(getGroup());
        logger.leave();
        return true;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        logger.trace();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace();
    }

    /**
     * Created with the fragment but attached in onCreateView, each time a view is created.
     */
    ItemNavigator navigator = new ItemNavigator();

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            @Nullable Bundle savedInstanceState) {
        logger.enterFormat("saved bundle: %s", savedInstanceState);
        View view = inflater.inflate(R.layout.i, parent, false);
        LinearLayout navWindow = view.findViewById(ethan.app.acupointsbase.R.id.C);
        navigator.attach(navWindow);
        navigator.setListener(this::onDirection);
        logger.leave();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.trace();
    }

    /**
     * The title update is posted to the pager so it runs after the fragment's visibility change
     * has been applied.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        logger.enterFormat("hidden=%b, itemIndex=%d", hidden, itemIndex);
        super.onHiddenChanged(hidden);
        if (!hidden) {
            pager.post(this::updateActivityTitle);
        }
        logger.leave();
    }

    @Override
    public void onPause() {
        super.onPause();
        logger.trace();
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.trace();
    }

    /**
     * Saved state is read in preference to the arguments in onViewCreated, so the current page
     * index survives recreation.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        logger.enter();
        putArgs(outState, groupId, itemIndex, columns);
        super.onSaveInstanceState(outState);
        logger.leaveFormat("out state: %s", outState);
    }

    ViewPager2 pager;

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        logger.trace();
        this.pager = root.findViewById(ethan.app.acupointsbase.R.id.x);
        UIUtil.enlargeTouchSlop(pager);
        // The pager does not restore its own state; the page comes from itemIndex through setGroup
        // instead.
        pager.setSaveEnabled(false);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                logger.enterFormat("page position: %d.", position);
                // Keeping itemIndex in step with the shown page is what onSaveInstanceState and
                // updateNavigator rely on.
                ItemViewerFragment.this.itemIndex = position;
                updateNavigator();
                pager.post(new Runnable() {
                    @Override
                    public void run() {
                        updateTitle();
                    }
                });
                logger.leave();
            }

            private void updateTitle() {
                ItemViewerFragment.this.updateActivityTitle();
            }
        });
        // Missing keys fall back to the default group 9001, the first item and linear mode.
        Bundle bd = savedInstanceState != null ? savedInstanceState : getArguments();
        if (bd != null) {
            logger.debugFormat("args exists: %s", bd);
            groupId = bd.getInt("keyGroupId", 9001);
            itemIndex = bd.getInt("keyItemIndex", 0);
            columns = bd.getInt("_columns", -1);
        }
        // If setGroup ran before the view existed, getGroup returns that cached group rather than
        // looking it up again.
        setGroup(getGroup(), itemIndex, columns);
        logger.leave();
    }

    int columns = -1;

    /**
     * Neighbours come from getOrNull, so indices off either end give null and the cell shows
     * "n/a". prev and next are always index ±1, even in grid mode, so they cross row ends. In
     * linear mode the group itself fills the middle cell. Grid example with 4 columns and index 6:
     * row 1, column 2, above index 2, below index 10.
     */
    private void updateNavigator() {
        logger.enter();
        AcupointItem prev =
                (AcupointItem) getGroup().getOrNull(itemIndex - 1);
        AcupointItem next =
                (AcupointItem) getGroup().getOrNull(itemIndex + 1);
        if (columns == -1) {
            navigator.bindLinear(prev, next, getGroup());
        } else {
            int row = itemIndex / columns;
            int col = itemIndex % columns;
            int aboveIndex = (row - 1) * columns + col;
            AcupointItem above = (AcupointItem) getGroup().getOrNull(aboveIndex);
            int belowIndex = (row + 1) * columns + col;
            AcupointItem below = (AcupointItem) getGroup().getOrNull(belowIndex);
            navigator.bindGrid(prev, next, above, below);
        }
        logger.leave();
    }

    /**
     * Updates the title only in single-panel mode while the fragment is added and visible. It uses
     * the pager's current page, not itemIndex. Errors are logged rather than thrown.
     */
    private void updateActivityTitle() {
        logger.enter();
        try {
            if (!MainActivityBase.instance.dualPanel && ItemViewerFragment.this.isAdded()) {
                if (ItemViewerFragment.this.isVisible()) {
                    BaseItem item = getGroup().get(ItemViewerFragment.this.pager.getCurrentItem());
                    MainActivityBase.instance.updateTitleForItem((AcupointItem) item);
                }
            }
        } catch (Exception e) {
            logger.exceptionWith(e, "error in set title of activity to item.");
        }
        logger.leave();
    }

    /**
     * Clicks are ignored while user input is disabled, which submitGroup does until the differ has
     * applied the list.
     */
    private void onDirection(ItemNavigator.Direction direction) {
        logger.enterFormat("direct: %s", direction);
        boolean smooth = true;
        if (!pager.isUserInputEnabled()) {
            String msg = "Cannot react to touch, might due to list update...";
            FA.logError(msg);
            logger.warn(msg);
            return;
        }
        if (direction == ItemNavigator.Direction.Middle) {
            MainActivityBase.instance.openGroupOrItems(getGroup());
        } else {
            // ViewPager2 clamps the target to the valid page range, so Left on the first page
            // stays put. Above and Below divide by columns; they are reachable only in grid mode,
            // because bindLinear hides those cells.
            int toItem = pager.getCurrentItem();
            switch (direction) {
                case Left:
                    toItem -= 1;
                    break;
                case Right:
                    toItem += 1;
                    break;
                // Example with 3 columns and current page 7: row 2, column 1, target 4. Below
                // would give 10. Vertical moves skip the animation.
                case Above: {
                    smooth = false;
                    int c = columns;
                    int row = toItem / c;
                    int col = toItem % c;
                    toItem = (row - 1) * c + col;
                    break;
                }
                case Bellow: {
                    smooth = false;
                    int c = columns;
                    int row = toItem / c;
                    int col = toItem % c;
                    toItem = (row + 1) * c + col;
                    break;
                }
            }
            try {
                pager.setCurrentItem(toItem, smooth);
            } catch (Exception e) {
                logger.exceptionWith(e, "error at changing current item.");
            }
        }
        logger.leave();
    }

    /**
     * The title is used only when the activity is not showing two panels.
     */
    @Override
    public boolean isTitleEnabled() {
        return !MainActivityBase.instance.dualPanel;
    }

    /**
     * A FragmentStateAdapter whose pages come from an AsyncListDiffer's current list. Item ids are
     * the items' own ids, so containsItem and getItemId let fragments be matched by item rather
     * than by position.
     */
    private static class ItemPagerAdapter extends FragmentStateAdapter {
        private final ViewPager2 pager;
        private final Logger logger;

        private final AsyncListDiffer<AcupointItem> differ;

        public ItemPagerAdapter(Fragment fragment, Logger logger, ViewPager2 pager) {
            super(fragment);
            // Items count as the same when they are the same object or share an id. Contents count
            // as unchanged whenever the ids are equal, so two entries with the same id are treated
            // as identical.
            this.differ = new AsyncListDiffer<AcupointItem>(this,
                    new DiffUtil.ItemCallback<AcupointItem>() {
                        @Override
                        public boolean areContentsTheSame(@NonNull AcupointItem oldItem, @NonNull AcupointItem newItem) {
                            boolean hasSame = oldItem.id == newItem.id;
                            if (hasSame) {
                                logger.debugFormat("Found same item with same content, old: '%s', new: '%s'.", oldItem, newItem);
                            }
                            return oldItem.id == newItem.id;
                        }

                        @Override
                        public boolean areItemsTheSame(@NonNull AcupointItem oldItem, @NonNull AcupointItem newItem) {
                            boolean hasSame = oldItem == newItem || oldItem.id == newItem.id;
                            if (hasSame) {
                                logger.debugFormat("Found same item, old: '%s', new: '%s'.", oldItem, newItem);
                            }
                            return hasSame;
                        }
                    }
            );
            this.logger = logger;
            this.pager = pager;
        }

        private List<AcupointItem> currentList() {
            return differ.getCurrentList();
        }

        /**
         * Compares the two current lists element by element using List.equals.
         */
        public boolean sameItems(ItemPagerAdapter anotherAdapter) {
            return currentList().equals(anotherAdapter.currentList());
        }

        /**
         * A linear scan over the current list; null entries are skipped.
         */
        @Override
        public boolean containsItem(long itemId) {
            for (AcupointItem item : currentList()) {
                if (item != null && item.id == itemId) {
                    return true;
                }
            }
            return false;
        }

        /**
         * If building the page for this position throws, it returns ItemFragment.newInstance(1)
         * instead.
         */
        @NonNull
        @Override
        public Fragment createFragment(int position) {
            ItemFragment ret = null;
            logger.enterFormat("position:%d", position);
            try {
                ret = ItemFragment.newInstance(currentList().get(position).id);
                logger.leave();
                return ret;
            } catch (Exception e) {
                ret = ItemFragment.newInstance(1);
                return ret;
            }
        }

        @Override
        public int getItemCount() {
            return currentList().size();
        }

        /**
         * Positions past the end return -1 and are reported through FA.logError.
         */
        @Override
        public long getItemId(int position) {
            if (position < currentList().size()) {
                return currentList().get(position).id;
            }
            FA.logError("Item position out of range");
            return -1;
        }

        public void submitGroup(Group group) {
            logger.enter();
            // Block user input until the new list has been applied.
            pager.setPageTransformer(this::transform);
            // resetInput is the differ's commit callback and restores input. On a fresh adapter
            // the first list is applied at once, so input is enabled again before this method
            // returns.
            pager.setUserInputEnabled(false);
            List<AcupointItem> list = group.toList();
            logger.debugFormat("Submit list with size of %d", list.size());
            differ.submitList(list, this::resetInput);
            logger.leave();
        }

        // Transformer that only logs the page position.
        private void transform(View page, float position) {
            try {
                logger.debugFormat("called by empty transformer, with position: %.2f", position);
            } catch (Exception e) {
                logger.warnFormat("what happens: %s", e);
            }
        }

        /**
         * Runs after the differ commits the list; it re-enables input and clears the transformer
         * set in submitGroup.
         */
        private void resetInput() {
            logger.info("Post submitList, reset user input and page transformer.");
            pager.setUserInputEnabled(true);
            pager.setPageTransformer(null);
        }
    }
}
