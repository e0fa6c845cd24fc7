/*
 * Supplies list rows for the members of a Group, with ad slots placed among them by
 * AdNativeHelper. Each list position goes through toGroupIndex. A negative index marks an ad row,
 * which is drawn by AdViewHolder, and any other row is drawn by the nested ViewHolder at that
 * group index. ViewHolder objects are stored as view tags so that recycled rows skip inflation.
 * bind fills in the row's text and sets a click listener that asks the hosting MainActivityBase to
 * open the group. setGroup reloads the ads and refreshes the rows whenever the shown group is
 * replaced.
 */
package app.group.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import easy.lib.FA;
import easy.tzy.Group;

import dalsadex.AdViewHolder;

import dravedex.acupoint.DataContext;
import dravedex.acupoint.EthanAppBase;
import dravedex.acupoint.FavGroupRoot;
import dravedex.acupoint.ui.AdNativeHelper;
import dravedex.acupoint.ui.MainActivityBase;

import ethan.app.acupointsbase.R;

import java.util.Locale;

import liuyuns.ezlog.Logger;

public class GroupListAdapter extends BaseAdapter {
    final static Logger log = Logger.of("ee_GroupListAdapter");

    /**
     * This single mapping is shared by getCount, getItem, getItemId and getItemViewType, so row
     * counts and row kinds always agree.
     */
    AdNativeHelper adHelper = new AdNativeHelper();
    /**
     * Both view type values must lie in the range 0 to getViewTypeCount() - 1, so these two
     * constants and the returned 2 must change together.
     */
    final int TYPE_GROUP = 0;
    final int TYPE_AD = 1;

    private final Context context;
    private Group group;

    public GroupListAdapter(Context context, Group group) {
        this.context = context;
        this.group = group;
    }

    // Maps a list position to an index in the group; negative for ad slots.
    private int toGroupIndex(int pos) {
        return adHelper.toContentPosition(pos);
    }

    public void setGroup(Group group) {
        log.debug("passed group: %s; old group: %s", group, this.group);
        // Ads are reloaded on every call, even when the same group is passed again.
        adHelper.reload();

        // This is a reference comparison: an equal but distinct Group still triggers a refresh,
        // and the same instance refreshes only when it is a FavGroupRoot.
        if(this.group != group) {
            this.group = group;
            notifyDataSetChanged();
        } else if(group instanceof FavGroupRoot) {
            notifyDataSetChanged();
        }
        log.flush();
    }

    @Override
    public int getCount() {
        int count = group.size();

        // Converts the number of group members into the total row count, ad slots included.
        return adHelper.toAdPosition(count);
    }

    @Override
    public Object getItem(int pos) {
        int gpos = toGroupIndex(pos);
        if(gpos >= 0) {
            return group.get(gpos);
        }
        // An ad row has no Group, so a marker string is returned instead.
        log.warn("Who is getItem for AD position ???: %d", pos);
        return "ADS";
    }

    @Override
    public long getItemId(int pos) {
        // Ad rows therefore get negative ids.
        return toGroupIndex(pos);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int pos) {
        int gpos = toGroupIndex(pos);
        return gpos < 0 ? TYPE_AD : TYPE_GROUP;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        Group g;
        int gpos;
        // Ad rows skip the group ViewHolder entirely, and recycling per view type means
        // convertView here came from an ad row.
        if (getItemViewType(pos) == TYPE_AD) {
            AdViewHolder holder = AdViewHolder.obtain(context, convertView);
            holder.loadAd();
            return holder.getView();
        }

        ViewHolder holder = ViewHolder.obtain(context, convertView);

        g = (Group) getItem(pos);
        gpos = toGroupIndex(pos);
        // A missing group is reported and replaced by Group.errorGroup(), so bind never gets null.
        if( g == null) {
            String msgWhyError = String.format(Locale.ENGLISH,
                     "Failed to get group at %d of parent ID: %d", gpos, group != null ?  group.id : -9999999);
            FA.logError(msgWhyError);
            log.error( "Error: %s", msgWhyError);
            g = Group.errorGroup();
        }

        // Passing the group index, not the list position, means the numbering skips ad rows.
        holder.bind(g, gpos);
        return holder.itemView;
    }

    static class ViewHolder {
        Context context;
        TextView numberView;
        TextView titleView;
        TextView subtitleView;

        TextView detailView;
        TextView countView;
        View itemView;

        protected ViewHolder(Context context, View itemView) {
            this.context = context;
            this.itemView = itemView;
        }

        /**
         * Reuses the holder stored on convertView when its tag is a ViewHolder. Otherwise a fresh
         * row is inflated and the passed view is dropped.
         */
        public static ViewHolder obtain(Context context, View convertView) {
            ViewHolder h = null;
            if(convertView != null) {
                Object tag = convertView.getTag();

                if(tag instanceof ViewHolder) {
                    h = (ViewHolder) tag;
                } else {
                    log.warn("Tag Object from convertView is not my type. convertView: %s", convertView);
                }
            }

            if(h == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.group_list_item, null);
                h = new ViewHolder(context, convertView);
                convertView.setTag(h);

                h.numberView = convertView.findViewById(R.id.group_number);
                h.titleView = convertView.findViewById(R.id.group_title);
                h.subtitleView = convertView.findViewById(R.id.group_subtitle);

                h.detailView = convertView.findViewById(R.id.group_detail);
                h.countView = convertView.findViewById(R.id.group_count);
            }

            return h;
        }

        private void openGroup(Group g, View v) {
            // The cast fails with ClassCastException at click time unless the adapter was built
            // with a MainActivityBase context.
            MainActivityBase activity = (MainActivityBase) context;
            if(g.hasValidId()) {
               activity.openGroupOrItems(g);
            } else {
                log.warn("Group has invalid ID! %s", g);
            }
        }
        public void bind(Group g, int pos) {

            // For index 0 the label is " 1.", padded to two digits.
            numberView.setText(String.format(Locale.ENGLISH, "%2d.", pos + 1));

            String title = g.name;

            String timeSlot = DataContext.getInstance().getTimeSlotLabel(g.id);
            // A non-empty time slot switches the row to the meridian title plus a details line
            // such as "stdName, firstWord, timeSlot". Otherwise the details line is hidden.
            if(timeSlot.length() > 0) {
                String meridian = EthanAppBase.getInstance().getMeridianName(g.id);
                String first = g.name.split(" ")[0];

                String details = String.format(Locale.ENGLISH, "%s, %s, %s",
                        g.stdName, first, timeSlot);
                detailView.setVisibility(View.VISIBLE);
                detailView.setText(details);

                title = meridian;
            } else {
                detailView.setVisibility(View.GONE);
            }

            // Cleared on each bind so that a recycled row keeps no stale text.
            subtitleView.setText("");

            titleView.setText(title);

            // For size 5 this gives " 5", and with prefix "A" it becomes "(A)  5".
            String count = String.format(Locale.ENGLISH, "%2d", g.size());
            String prefix = g.prefix;
            if(prefix != null && prefix.length() > 0) {
                count = String.format(Locale.ENGLISH, "(%s) %s", g.prefix, count);
            }
            countView.setText(count);

            // The listener is replaced on each bind, so a recycled row opens the group it now
            // shows.
            itemView.setOnClickListener(view-> {
                openGroup(g, view);
            });
        }
    }

}
