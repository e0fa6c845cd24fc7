/*
 * Shows a group's entries in a grid through a GroupListAdapter and swaps the shown group in place
 * as navigation happens. The group id lives in the arguments under argGid. loadGroup resolves it
 * through DataContext, falls back to the index table, and then refreshes the adapter, options
 * menu, title and empty view. The adapter is created once in onResume, after the first loadGroup.
 * Changes of the active group in ActiveGroupViewModel rewrite the id and reload, and back press
 * sets the active group to the parent, which feeds that same path.
 */
package dravedex.acupoint.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import easy.lib.FA;
import easy.tzy.Group;

import dravedex.acupoint.AppConfig;
import dravedex.acupoint.DataContext;
import dravedex.acupoint.FavGroupRoot;

import ethan.app.acupointsbase.R;

import app.group.list.GroupListAdapter;

import java.util.Locale;

import liuyuns.ezlog.Logger;

public class GroupListFragment extends GridViewFragmentBase<GroupListAdapter> {

    private Group group;

    public GroupListFragment() {
        layoutResId = R.layout.fragment_group_list;
        logger.mark();
    }

    public static GroupListFragment newInstance(int id) {
        Logger.forTag("ee_GroupListFragment").infoWith("new instance with group: %d", id);
        var ret = new GroupListFragment();
        ret.setArguments(new Bundle());
        ret.storeGroupId(id);
        return ret;
    }

    private void storeGroupId(int id) {
        logger.enterWith("group id: %d", id);
        var state = getArguments();
        if (state == null) {
            state = new Bundle();
            setArguments(state);
        }
        state.putInt(ArgumentKeys.argGid, id);
        logger.exitWith("group id: %d", id);
    }

    /**
     * Missing arguments give id 0, and an unknown id falls back to the index table. If both
     * lookups fail, it only logs and returns, leaving views and adapter on the previous group. On
     * the first resume the adapter is still null, so only the later calls push the group into it.
     */
    private void loadGroup() {
        logger.enter();
        int id = 0;
        var state = getArguments();
        if (state != null) {
            id = state.getInt(ArgumentKeys.argGid);
        }
        group = DataContext.getInstance().getGroup(id);
        if (group == null) {
            group = DataContext.getInstance().getIndexTable();
        }
        if (group == null) {
            var msg = String.format(Locale.ENGLISH, "GroupNull_ID_%d", id);
            FA.logError(msg);
            logger.error(msg);
            return;
        } else {
            if (adapter != null) {
                adapter.setGroup(group);
            }
            if (getActivity() != null) {
                // Re-runs onCreateOptionsMenu, so the menu follows the new group's hasMenu.
                getActivity().invalidateOptionsMenu();
            }
            if (isVisible()) {
                onHiddenChanged(false);
            }
            if (gridView != null) {
                // An empty group hides the grid and shows the empty view instead. A group with
                // items does the reverse.
                gridView.setVisibility(group.hasItems() ? View.VISIBLE : View.INVISIBLE);
            } else {
                logger.warn("mGridView is null!!!");
            }
            if (getView() != null) {
                getView().findViewById(R.id.empty_view).setVisibility(group.hasItems() ? View.GONE : View.VISIBLE);
            }
        }
        logger.exit();
    }

    @Override
    public boolean onBackPressed() {
        logger.enter();
        var vm = ActiveGroupViewModel.getInstance();
        // Setting the parent fires this fragment's own onActiveGroupChanged. A null parent is
        // stored as id 0, which loads group 0 or the index table. Returning true always consumes
        // the back press.
        vm.setActiveGroup((Group) group.parent);
        logger.exit();
        return true;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        logger.mark();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        logger.enter();
        if (group != null && group.hasMenu()) {
            inflater.inflate(R.menu.group_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
        logger.exit();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle state) {
        logger.enterWith("saved state: %s", state);
        setHasOptionsMenu(true);
        if (state != null) {
            // -9999999 marks "no saved id", so only a real saved id replaces the one in the
            // arguments. getGroupId returns the same marker when no group is loaded.
            var groupId = state.getInt(ArgumentKeys.argGid, -9999999);
            if (groupId != -9999999) {
                storeGroupId(groupId);
            }
        }
        View view = super.onCreateView(inflater, container, state);
        gridView.setNumColumns(AppConfig.numColumns);
        logger.exitWith("saved state: %s", state);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.mark();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        logger.enterWith("hidden=%b", hidden);
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (getActivity() != null && group != null && group.name != null &&
                group.name.length() > 0) {
                getActivity().setTitle(group.name);
            }
            // Favorites can change while the fragment is hidden, so the adapter is invalidated
            // each time the favorites root is shown again.
            if (group instanceof FavGroupRoot) {
                if (adapter != null) {
                    adapter.notifyDataSetInvalidated();
                }
            }
        }
        logger.exit();
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.enterWith("group: %s, adapter: %s, args: %s", group, adapter, getArguments());
        // Loads before the adapter check so a new adapter is built with the current group. The
        // table fallback below covers a failed load.
        loadGroup();
        if (adapter == null) {
            if (group == null) {
                logger.warn("mGroup is null, set to table!!!");
                FA.logError("mGroup is null, set to table!!!");
                group = DataContext.getInstance().getIndexTable();
            }
            adapter = new GroupListAdapter(requireActivity(), group);
            gridView.setAdapter(adapter);
        }
        if (isVisible()) {
            onHiddenChanged(false);
        }
        logger.exit();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle state) {
        logger.enterWith("state before save: %s, group: %s", state, group);
        if (group != null) {
            // The saved id is copied back into the arguments by onCreateView on recreation.
            state.putInt(ArgumentKeys.argGid, group.id);
        }
        super.onSaveInstanceState(state);
        logger.exitWith("state saved: %s", state);
    }

    @Override
    public void onStart() {
        super.onStart();
        logger.mark();
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        var vm = ActiveGroupViewModel.getInstance();
        vm.getGroupLiveData().observe(getViewLifecycleOwner(), this::onActiveGroupChanged);
    }

    @Override
    public boolean hasCustomName() {
        logger.infoWith("me: %s", group);
        return group != null && group.parent != null;
    }

    public int getGroupId() {
        return group != null ? group.id : -9999999;
    }

    /**
     * A null group is stored as id 0. Each change rewrites the arguments, so the group survives a
     * later resume or recreation.
     */
    final void onActiveGroupChanged(Group g) {
        logger.enterWith("group: %s", g);
        storeGroupId(g != null ? g.id : 0);
        loadGroup();
        logger.exit();
    }
}
