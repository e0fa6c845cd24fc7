/*
 * Shows one group as a swipeable pager with a points page and, when the group has an overview, a
 * second overview page, with tabs kept in step by a TabLayoutMediator. The group id, group number
 * and view mode live in the arguments bundle or saved state. loadArguments reads them, resolves
 * the Group from DataContext, sets the title and calls applyViewMode to resize the pager to one or
 * two pages. Pairs from the shared ActiveGroupViewModel reach showGroup, which rewrites the
 * arguments and reloads while the fragment is added. The toggle icon appears only on the first
 * page, and a click flips the global AppConfig.viewMode and bumps the view model.
 */
package dravedex.acupoint.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import easy.fw.FragmentBase;
import easy.lib.FA;
import easy.lib.UIUtil;
import easy.tzy.Group;

import dravedex.acupoint.AppConfig;
import dravedex.acupoint.DataContext;
import dravedex.acupoint.ui_protector.FragmentStateAdapter;

import ethan.app.acupointsbase.R;

import ui.menu.ProductGroup;

public class GroupFragment extends FragmentBase {

    /**
     * Only the points page shows the toggle icon. Position is the page at the left edge, so while
     * swiping from page 0 toward 1 it stays 0 and the icon stays visible until page 1 settles.
     */
    final ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            boolean isFirst = position == 0;
            iconView.setVisibility(isFirst ? View.VISIBLE : View.GONE);
        }
    };
    ViewPager2 pager;
    GroupPagerAdapter adapter;
    TabLayout tabLayout;
    public Group group;
    private ImageView iconView;
    private TextView titleView;
    /**
     * Zero-based group number. The title shows it plus one, so index 0 is shown as 1.
     */
    private int groupId;
    private int index;
    /**
     * Page to select: 0 is points and 1 is overview. Any other value leaves the current page as it
     * is.
     */
    private int viewMode = 0;

    public GroupFragment() {
        logger.debug("me: %s", this);
    }

    /**
     * Each pair from the view model carries the group and its number, and both go straight into
     * showGroup.
     */
    private void onGroupPair(Pair<Group, Integer> gi) {
        showGroup(gi.first.id, gi.second);
    }

    private void onToggleClick(View v) {
        // Flips AppConfig.viewMode between 1 and 2. From 1 it goes to 2 ((1+1)%2==0), and from
        // 2 it goes to 1. Any other starting value ends up at 1 or 2.
        AppConfig.viewMode = (AppConfig.viewMode + 1) % 2 == 0 ? 2 : 1;
        ActiveGroupViewModel.getInstance().increment();
        updateIcon();
        DataContext.getInstance().setShallowMode(true);
    }

    /**
     * An empty bundle is set first so storeArguments writes into it instead of taking its
     * missing-arguments path.
     */
    public static GroupFragment newInstance(int parentId, int groupNum) {
        var ret = new GroupFragment();
        ret.setArguments(new Bundle());
        ret.storeArguments(parentId, groupNum);
        return ret;
    }

    /**
     * Saved state wins over the arguments. Keys that are absent read as 0, so a fragment built by
     * newInstance has no "viewMode" key, gets mode 0 and opens on the points page. titleView and
     * adapter must already exist, which is why onCreateView calls this only after setting them up.
     */
    private void loadArguments(Bundle state) {
        logger.enterWith("getArguments: %s, saved state: %s", getArguments(), state);
        if (state == null) {
            state = getArguments();
        }
        if (state == null) {
            logger.error("No argument or saved state, exit.");
        } else {
            index = state.getInt("index");
            groupId = state.getInt("groupId");
            viewMode = state.getInt("viewMode");

            group = DataContext.getInstance().getGroup(groupId);
            if (group != null) {
                titleView.setText(group.formatTitle(AppConfig.language, index + 1, true));
            }
            applyViewMode(viewMode);
        }
        logger.exit();
    }

    private void selectOverviewPage() {
        pager.setCurrentItem(1, false);
    }

    private void selectPointsPage() {
        pager.setCurrentItem(0, false);
    }

    /**
     * Page count follows the group: 2 with an overview, else 1. The adapter starts at 2, so a
     * group without an overview first shrinks it to 1. Without an overview the mode is forced to 0
     * and the points page is selected, while the viewMode field keeps its previous value.
     */
    private void applyViewMode(int mode) {
        logger.enterWith("mode: %d", mode);
        var hasOverview = hasOverview();
        var targetPageCount = hasOverview ? 2 : 1;
        if (targetPageCount != adapter.getItemCount()) {
            adapter.setItemCount(targetPageCount);
            // The overview page is the second one: it is inserted or removed.
            if (hasOverview) adapter.notifyItemInserted(1); else adapter.notifyItemRemoved(1);
        }
        if (hasOverview) {
            if (tabLayout != null) {
                tabLayout.setVisibility(View.VISIBLE);
            }
            viewMode = mode;
        } else {
            if (tabLayout != null) {
                tabLayout.setVisibility(View.GONE);
            }
            mode = 0;
        }
        switch (mode) {
            case 0:
                selectPointsPage();
                break;
            case 1:
                selectOverviewPage();
                break;
            default:
                break;
        }
        logger.exit();
    }

    /**
     * Writes only the id and number. Any "viewMode" already in the bundle is left as it is.
     */
    private void storeArguments(int groupId, int groupNum) {
        var state = getArguments();
        if (state == null) {
            logger.warn("getArguments is null, create one");
            state = new Bundle();
            setArguments(state);
        }
        state.putInt("groupId", groupId);
        state.putInt("index", groupNum);
    }

    private void updateIcon() {
        // Even viewMode values pick the first icon and odd values pick the second, so 1 maps to
        // the second and 2 to the first.
        var toggleIndex = AppConfig.viewMode % 2 != 1 ? 0 : 1;
        try {
            iconView.setImageResource(toggleIndex == 0 ? R.drawable.ic_toggle_first : R.drawable.ic_toggle_second);
        } catch (Exception ex) {
            FA.logError("vector image error:" + ex);
        }
    }

    private boolean hasOverview() {
        return group != null && group.hasOverview();
    }

    /**
     * TabLayoutMediator calls this for each tab, and the labels come from the adapter by position.
     */
    private void configureTab(TabLayout.Tab tab, int idx) {
        var title = adapter.getPageTitle(idx);
        tab.setText(title);
    }

    /**
     * The arguments are stored before the isAdded check, so a fragment not yet added still picks
     * the group up in onCreateView. That happens only when there is no saved state, because
     * loadArguments prefers saved state.
     */
    final void showGroup(int groupId, int groupNum) {
        logger.enterWith("Group id: %d; index: %d", groupId, groupNum);
        storeArguments(groupId, groupNum);
        if (isAdded()) {
            loadArguments(null);
        }
        logger.exit();
    }

    @Override
    public boolean onBackPressed() {
        if (hasCustomName()) {
            var main = MainActivityBase.instance;
            var parent = (Group) group.parent;
            main.openGroup(parent);
        }
        return true;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        logger.debug("%s", this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle state) {
        logger.enterWith("onCreateView. savedInstanceState: %s", state);
        var view = inflater.inflate(R.layout.fragment_group, container, false);
        titleView = view.findViewById(R.id.group_title);
        iconView = view.findViewById(R.id.group_icon);

        pager = view.findViewById(R.id.view_pager);
        UIUtil.enlargeTouchSlop(pager);

        // A new adapter starts at two pages, and loadArguments below trims it to fit the group.
        if (state == null || pager.getAdapter() == null) {
            adapter = new GroupPagerAdapter(this, getActivity());
            pager.setAdapter(adapter);
        }
        // Registered on each view creation and unregistered in onDestroyView.
        pager.registerOnPageChangeCallback(pageChangeCallback);

        tabLayout = view.findViewById(R.id.tab_layout);
        var mediator = new TabLayoutMediator(tabLayout, pager, this::configureTab);
        mediator.attach();

        // Runs last because it needs titleView, adapter and the tabs to be in place.
        loadArguments(state);
        logger.exit();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            pager.unregisterOnPageChangeCallback(pageChangeCallback);
        } catch (Exception ex) {
            logger.exception(ex);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        logger.enterWith("hidden: %b", hidden);
        super.onHiddenChanged(hidden);
        // Title rules: a ProductGroup shows its own name after a prefix. A non-negative id uses
        // the generic group title. A negative id takes the parent's name when that name is
        // non-empty, and otherwise falls back to the default title.
        if (!hidden && group != null) {
            if (group instanceof ProductGroup) {
                requireActivity().setTitle("My Favorite: " + group.name);
            } else if (group.id >= 0) {
                requireActivity().setTitle(R.string.title_group);
            } else if (group.parent != null && group.parent.name.length() > 0) {
                requireActivity().setTitle(group.parent.name);
            } else {
                requireActivity().setTitle(R.string.title_group_default);
            }
        }
        logger.exit();
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("%s", this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle state) {
        logger.enterWith("state before save: %s", state);
        // These three keys are what loadArguments reads back ahead of the arguments after
        // recreation.
        state.putInt("groupId", groupId);
        state.putInt("index", index);
        state.putInt("viewMode", viewMode);
        super.onSaveInstanceState(state);
        logger.exitWith("state saved: %s", state);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The observer is bound to the view lifecycle, so it stops when the view is destroyed and
        // is added again for each new view.
        ActiveGroupViewModel.getInstance().getGroupIndexLiveData().observe(getViewLifecycleOwner(), this::onGroupPair);

        iconView.setOnClickListener(this::onToggleClick);
        // Sets the icon from the current global mode before any toggle.
        updateIcon();
    }

    @Override
    public boolean hasCustomName() {
        return group != null && group.parent != null;
    }

    /**
     * Page positions double as item ids: 0 is points and 1 is overview. itemCount starts at 2 and
     * is changed only through setItemCount, from applyViewMode.
     */
    class GroupPagerAdapter extends FragmentStateAdapter {
        int itemCount = 2;
        Context context;

        GroupPagerAdapter(Fragment fragment, Context ctx) {
            super(fragment);
            context = ctx;
        }

        @Override
        public boolean containsItem(long itemId) {
            return itemId >= 0 && itemId < getItemCount();
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return createChildFragment(position);
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Position 0 gives the points page and any other position gives the overview. Both get the
         * group id held by the outer fragment at the moment of creation, under argGid.
         */
        public Fragment createChildFragment(int position) {
            logger.debug("Group Frag, get child fragment with pos: %d", position);
            Fragment fragment;
            var bundle = new Bundle();
            bundle.putInt(ArgumentKeys.argGid, groupId);

            if (position == 0) {
                fragment = new GroupPointsFragment();
            } else {
                fragment = new GroupOverviewFragment();
            }

            fragment.setArguments(bundle);
            return fragment;
        }

        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return "Points";
            }
            return "Overview";
        }

        void setItemCount(int cnt) {
            itemCount = cnt;
        }
    }
}
