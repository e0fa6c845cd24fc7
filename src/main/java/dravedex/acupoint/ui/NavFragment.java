/*
 * Shows the children of the additional categories group as a grid, each cell giving its position
 * number, name and child count. Tapping a cell hands that child group to the main activity's
 * openGroupOrItems for routing. The adapter reads the group once when it is built, and rows are
 * recycled through a view holder kept in each view's tag.
 */
package dravedex.acupoint.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import easy.tzy.Group;

import dravedex.acupoint.DataContext;

import ethan.app.acupointsbase.R;

import java.util.Locale;

public class NavFragment extends GridViewFragmentBase<NavFragment.NavAdapter> {


    public static NavFragment newInstance() {
        NavFragment f = new NavFragment();
        Bundle args = new Bundle();
        // An empty argument bundle; the grid content comes from DataContext, not from arguments.
        f.setArguments(args);
        return f;
    }

    @Override
    public boolean goUp() {
        // Returning false means handleBack in the main activity never consumes the back key while
        // this grid is active.
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Set before calling the base class so its view creation uses the navigation layout.
        layoutResId = R.layout.fragment_nav;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public boolean isTitleEnabled() {
        // False makes showFragment hide the action bar while this grid is shown.
        return false;
    }

    @Override
    public String getTitle() {
        // The group's name becomes the activity title when it is non-empty.
        return DataContext.getInstance()
                .getAdditionalCategories().name;
    }

    @Override
    protected NavAdapter createAdapter() {
        return new NavAdapter();
    }

    final class NavAdapter extends BaseAdapter {

        /**
         * Fetched once in the constructor; a later replacement of the additional categories group
         * is not picked up by this adapter.
         */
        private Group rootGroup;

        public NavAdapter() {
            rootGroup = DataContext.getInstance().getAdditionalCategories();
        }

        @Override
        public int getCount() {
            return rootGroup.getChildCount();
        }

        @Override
        public Object getItem(int position) {
            return rootGroup.getChild(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses the holder stored on a recycled view; the click listener is reset on every
            // bind, so a recycled row opens its current group.
            NavViewHolder holder = NavViewHolder.obtain(convertView, getContext());
            final Group subGroup = (Group) getItem(position);
            holder.bindRow(position, subGroup, getCount(), rootGroup);
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivityBase.instance.openGroupOrItems(subGroup);

                }
            });
            return holder.view;
        }

    }

    static class NavViewHolder {
        public View view;

        TextView numberView;
        TextView titleView;
        TextView hiddenView;
        TextView countView;
        private Context context;


        /***
         * Inflate the view with layout.
         *
         * @param context a valid context.
         * @param layoutResId the ID of the layout to inflate.
         */
        NavViewHolder(Context context, int layoutResId) {
            this.context = context;
            // Inflated with no parent, so the row's root layout parameters are not applied until
            // the list attaches it.
            view = LayoutInflater.from(context).inflate(layoutResId, null);
            view.setTag(this);
        }

        public static NavViewHolder obtain(View convertView, Context context) {
            NavViewHolder holder;
            if (convertView != null) {
                holder = (NavViewHolder) convertView.getTag();
            } else {
                holder = new NavViewHolder(context, R.layout.nav_row);
                holder.bindViews();
            }
            return holder;
        }

        private void bindViews() {
            numberView = view.findViewById(R.id.nav_number);
            titleView = view.findViewById(R.id.nav_title);
            hiddenView = view.findViewById(R.id.nav_extra);
            countView = view.findViewById(R.id.nav_count);

            // The extra field is hidden on every row.
            hiddenView.setVisibility(View.GONE);

            view.setTag(this);
        }

        public void bindRow(int position, Group subGroup, int count, Group rootGroup) {

            // "%2d." pads to two characters: position 0 shows " 1." and position 11 shows "12.";
            // the count shown is the child group's own child count.
            numberView.setText(String.format(Locale.ENGLISH, "%2d.", position + 1));
            titleView.setText(subGroup.name);
            countView.setText(String.format(Locale.ENGLISH, "%d", subGroup.getChildCount()));
        }


    }
}
