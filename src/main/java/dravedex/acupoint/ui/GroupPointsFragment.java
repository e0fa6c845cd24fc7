/*
 * Shows the children of one Group as a grid of acupoint cards, with ad cells mixed in through the
 * adapter's AdNativeHelper. The fragment resolves its group from saved state or arguments in
 * onViewCreated, then follows the shared ActiveGroupViewModel: a group change swaps the group
 * field, reloads ads and refreshes the grid, while a count change re-reads AppConfig.viewMode as
 * the column number. GridAdapter reads the fragment's group field directly for counts and items,
 * and PointViewHolder binds one AcupointItem per cell, reusing itself through the view's tag and
 * handling the note and favorite buttons.
 */
package dravedex.acupoint.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import easy.lib.CommonUtil;
import easy.lib.FA;
import easy.tzy.Group;

import dalsadex.AdViewHolder;

import dravedex.acupoint.AppConfig;
import dravedex.acupoint.DataContext;
import dravedex.acupoint.Interfaces;

import ethan.app.acupointsbase.R;

import ui.menu.ProductGroup;

import model.AcupointItem;

import java.util.Locale;

import liuyuns.ezlog.Logger;

public class GroupPointsFragment extends GridViewFragmentBase<GroupPointsFragment.GridAdapter>{
    /**
     * Shared with GridAdapter, which reads it on every getCount, getItem and getView;
     * setCurrentGroup replaces it, and the adapter's constructor fills it in when it is still
     * null.
     */
    private Group group;

    @Override
    protected GridAdapter createAdapter() {
        // If group is still null when this runs, the GridAdapter constructor substitutes a
        // fallback group.
        return new GridAdapter(getContext());
    }

    public GroupPointsFragment(){
        logger.debug("me: %s", this);
    }

    @Override
    public boolean isPullToRefreshEnabled() {
        return false;
    }

    /**
     * Only the group half of the observed pair is used; the second element is ignored.
     */
    private void onActiveGroupChanged(Pair<Group, ?> input){
        setCurrentGroup(input.first);
    }

    /**
     * The posted count is ignored; AppConfig.viewMode is read as the source of truth.
     */
    private void onColumnCountChanged(Integer count){
        updateNumColumns();
    }

    private void updateNumColumns(){
        // The grid may not exist yet when this is called, so the update is skipped until it does;
        // AppConfig.viewMode doubles as the column count, and bindItem uses the same value to
        // choose between full and compact cards.
        if(gridView != null)
            gridView.setNumColumns(AppConfig.viewMode);
    }
    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        logger.debug("%s", this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.enter();
        // Set before calling the base class so that its onCreateView sees this layout id.
        layoutResId = R.layout.l;
        View view = super.onCreateView(inflater, container, savedInstanceState);
        logger.leave();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.debug("%s", this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        logger.debug("%s", this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Storing the id under the key that onViewCreated reads lets a recreated fragment find the
        // same group; with no group nothing is stored, and the restore path then gets the key's
        // default.
        if(group != null)
            outState.putInt(ArgumentKeys.argGid, group.id);
        logger.debug("me: %s", this);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //savedInstanceState is used to pass arguments when this fragment is recreated by system after app process was destroyed.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if(args != null) {
            // A missing key yields the fallback value, which is still passed to getGroup; whatever
            // getGroup returns, including null, becomes group.
            int id = args.getInt(ArgumentKeys.argGid, -9999999);
            group = DataContext.getInstance().getGroup(id);
        }

        // Both observers are tied to the view lifecycle, so they stop when the view is destroyed
        // and are registered again when it is recreated; LiveData also delivers its latest value,
        // if one was set, on registration, which can replace the group read from arguments.
        ActiveGroupViewModel.getInstance().getGroupIndexLiveData().observe(getViewLifecycleOwner(), this::onActiveGroupChanged);
        ActiveGroupViewModel.getInstance().getCountLiveData().observe(getViewLifecycleOwner(), this::onColumnCountChanged);

        // Applied here as well as on count changes so that a recreated view starts with the
        // current column setting.
        updateNumColumns();
        super.onViewCreated(view, savedInstanceState);
    }

    private void setCurrentGroup(Group grp){
        logger.enterFormat("group: %s", grp);
        if(group != grp){
            group = grp;
        }
        else{
            logger.info("The same group, but search may change its children. The group: %s", group);
        }
        // Runs for the same group too; the ad helper is reloaded first, then the grid is told to
        // re-query its count and views.
        if(adapter != null) {
            adapter.adHelper.reload();
            adapter.notifyDataSetChanged();
        }
        logger.leave();
    }


    /**
     * Adapter over the fragment's group with two view types: content cells, whose positions map to
     * a non-negative child index, and ad cells, whose positions map to a negative one through
     * adHelper.
     */
    final class GridAdapter extends BaseAdapter{
        private final Context context;

        GridAdapter(Context context){
            this.context = context;
            // Fallback chain when no group was resolved: first the first child of the index table,
            // then an invalid placeholder if that child is null; if getChild throws, the error is
            // recorded and group keeps its value.
            if(group == null){
                FA.logError("mGroup is null, use 1st child of table");
                try {
                    group = DataContext.getInstance().getIndexTable().getChild(0);
                    if(group == null) {
                        FA.logError("1st child of table is null, use invalid group!");
                        group = Group.createInvalid();
                    }
                }catch (Exception e) {
                    FA.logError("Error get 1st group:" + e);
                }
            }
        }
        final AdNativeHelper adHelper = new AdNativeHelper();
        final int firstAdOffset = 0;
        final int adRepeatCount = 1;

        private int toItemIndex(int pos){
            return adHelper.toContentPosition(pos);
        }

        @Override
        public int getCount() {
            // The child count is converted by adHelper.toAdPosition; getItem and getItemViewType
            // rely on toContentPosition to map each resulting position back.
            int groupCount = group.getChildCount();
            return adHelper.toAdPosition(groupCount);
        }

        @Override
        public Object getItem(int position){
            int index = toItemIndex(position);
            // Negative indices are ad positions and return a marker string instead of a child; a
            // child lookup that throws returns null, which getView handles.
            if (index >= 0){
                try {
                    return group.getChild(index);
                } catch (Exception e) {
                    FA.logError("Error getItem:" + e.toString());
                }
            }
            else{
                logger.warnFormat("Who is getItem for AD position: %d", position);
                return "ADS";
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Uses the content index as the id, so ad positions get negative ids.
            return toItemIndex(position);
        }

        @Override
        public int getViewTypeCount() {
            // Must match getItemViewType, which returns only 0 for content and 1 for ads.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return toItemIndex(position) >= 0 ? 0: 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            // Ad cells are handled before any cast, because getItem returns a string for them.
            if(getItemViewType(position) == 1){
                AdViewHolder adHolder = AdViewHolder.obtain(context, convertView);
                adHolder.loadAd();
                return adHolder.getView();
            }

            PointViewHolder holder;
            holder = PointViewHolder.obtain(convertView, getContext());

            final int index = toItemIndex(position);

            // The cast holds because ad positions have already returned; a null item gives back
            // the holder's root view unchanged, so a recycled view keeps whatever it last
            // displayed.
            AcupointItem item = (AcupointItem) getItem(position);

            if(item == null){
                String msg = String.format(Locale.ENGLISH, "NULL Item at %d, for group: %d", index, group != null ? group.id : -777);
                logger.warn(msg);
                FA.logError(msg);
                return holder.rootView;
            }
            holder.bindItem(index, item, group);

            // index is fixed at bind time, while group is read from the fragment's field when the
            // click happens.
            holder.rootView.setOnClickListener(v -> {
                MainActivityBase.instance.showItem(group, index, -1);
            });

            return holder.rootView;
        }
    }

    /**
     * Holds the views of one point cell and is stored as the root view's tag, so obtain can
     * recover it from a recycled convertView instead of inflating again.
     */
    static final class PointViewHolder {
        static Logger logger = Logger.of("ViewHolder");

        public static PointViewHolder obtain(View convertView, Context context){
            PointViewHolder holder = null;
            // A recycled view whose tag is some other type is not reused, and a new card is
            // inflated.
            if(convertView != null){
                if(convertView.getTag() instanceof PointViewHolder){
                    holder = (PointViewHolder) convertView.getTag();
                }
                else{
                    logger.warnFormat("Tag object is not my type. convertView: %s", convertView);
                }
            }
            if(holder == null) {
                holder = new PointViewHolder(context, R.layout.r);
                holder.bindViews();
            }
            return holder;
        }

        public View rootView;
        private final Context context;
        AcupointItem item;
        Group group;

        TextView indexText;
        TextView nameText;
        TextView altNameText;
        TextView detailText;
        private ImageView noteButton;
        private ImageView favoriteButton;
        TextView englishNameText;

        PointViewHolder(Context context, int resourceId){
            this.context = context;
            // Inflated without a parent, so layout parameters declared on the layout's root are
            // not resolved against a container.
            rootView = LayoutInflater.from(context).inflate(resourceId, null);
            rootView.setTag(this);
        }


        /**
         * For a ProductGroup the click toggles the item's membership directly, sets the icon from
         * the membership after the toggle, and refreshes DataContext; for other groups the work
         * goes to showFavDialog. Both branches read item and group as last set by bindItem.
         */
        View.OnClickListener favoriteClickListener = v -> {
            if (group instanceof ProductGroup) {
                ProductGroup grp = (ProductGroup) group;
                if (grp.containsItem(PointViewHolder.this.item)) {
                    grp.removeItem(PointViewHolder.this.item);
                } else {
                    grp.addItem(PointViewHolder.this.item);
                }
                ((ImageView) v).setImageResource(grp.containsItem(PointViewHolder.this.item) ? R.drawable.c : R.drawable.b);
                DataContext.getInstance().refresh();
            } else {
                DataContext.getInstance().showFavDialog(PointViewHolder.this.context, (ImageView) v, PointViewHolder.this.item);
            }
        };
        /**
         * Passes MainActivityBase.instance as the dialog's context rather than the holder's own
         * context.
         */
        View.OnClickListener noteClickListener = v -> {
            DataContext.getInstance().showNoteDialog(MainActivityBase.instance, (ImageView) v, PointViewHolder.this.item);
        };

        private void bindViews(){
            indexText = rootView.findViewById(R.id.X);
            nameText = rootView.findViewById(R.id.Y);
            altNameText = rootView.findViewById(R.id.Z);
            englishNameText = rootView.findViewById(R.id.b0);
            detailText = rootView.findViewById(R.id.a0);
            noteButton =  rootView.findViewById(R.id.w);
            noteButton.setOnClickListener(noteClickListener);
            favoriteButton = rootView.findViewById(R.id.v);
            favoriteButton.setOnClickListener(favoriteClickListener);
        }

        /**
         * Reapplies every visibility and text on each call, since a recycled holder keeps the
         * state of the previous item.
         */
        public void bindItem(int index, AcupointItem item, Group group){
            this.item = item;
            // A viewMode above 1, which is also the grid's column count, gives the compact card,
            // where only the index, name and English-name line remain; with one column the four
            // extra views are shown.
            if(AppConfig.viewMode > 1){
                noteButton.setVisibility(View.GONE);
                favoriteButton.setVisibility(View.GONE);
                detailText.setVisibility(View.GONE);
                altNameText.setVisibility(View.GONE);
            }
            else{
                noteButton.setVisibility(View.VISIBLE);
                favoriteButton.setVisibility(View.VISIBLE);
                detailText.setVisibility(View.VISIBLE);
                altNameText.setVisibility(View.VISIBLE);
            }
            noteButton.setImageResource(item.hasNote() ? R.drawable.g : R.drawable.f);

            // The index is shown one-based in a two-character field: index 0 gives " 1." and index
            // 11 gives "12.".
            indexText.setText(String.format(Locale.ENGLISH, "%2d.", index+1));

            // The favorite state comes from the global favGroups, not from the bound group, so the
            // icon is the same in every group.
            boolean isFav = DataContext.getInstance().favGroups.containsItem(item);

            favoriteButton.setImageResource(isFav ? R.drawable.c : R.drawable.b);

            String name;
            String translation;
            // With name "A" and alias "B", the name line reads "A / B" and altNameText reads
            // "(B)"; with no alias these are the plain name and an empty string.
            if(CommonUtil.isEmpty(item.alias))
                name = item.name;
            else
                name = String.format(Locale.ENGLISH, "%s / %s", item.name, item.alias);
            nameText.setText(name);

            // A non-empty subtitle is wrapped in parentheses, so "x" becomes "(x)"; otherwise the
            // text is cleared.
            if(item.subtitle.length() > 0)
                translation = String.format(Locale.ENGLISH, "(%s)", item.subtitle);
            else
                translation = "";
            detailText.setText(translation);

            if(CommonUtil.isEmpty(item.alias))
                translation = "";
            else
                translation = String.format(Locale.ENGLISH, "(%s)", item.alias);
            altNameText.setText(translation);

            // Stored here for the click listeners, which need the group this item was bound with.
            this.group = group;
            // Groups with an id of 0 or less show the item's parent name instead of the English
            // name.
            if(group.id > 0) {
                String engName = Interfaces.EnglishNameProvider.getEnglishName(item);
                // An empty English name hides the line without changing its text; the label prefix
                // is added only in single-column mode.
                englishNameText.setVisibility(engName.length() > 0 ? View.VISIBLE : View.GONE);
                if(engName.length() > 0){
                    if(!(AppConfig.viewMode > 1))
                        engName = "English name: " + engName;

                    englishNameText.setText(engName);
                }
            }
            else {
                englishNameText.setVisibility(View.VISIBLE);
                // In this branch the line is always shown and holds the parent's name.
                englishNameText.setText(item.parent.name);
            }
        }
    }
}
