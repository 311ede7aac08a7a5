package id.ixmetor.taggr.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import id.ixmetor.taggr.R;
import id.ixmetor.taggr.models.NavigationDrawerItem;

import java.util.ArrayList;

/**
 * Custom ListView adapter for navigation drawer. Supports profile layout, spacing and dividers.
 *
 */

public class NavigationListAdapter
        extends ArrayAdapter<NavigationDrawerItem>
        implements View.OnClickListener {

    private Context mContext;

    private Callbacks mListener;

    private ArrayList<NavigationDrawerItem> mItems;

    /**
     * Receives the key that getView stored in the holder for the row; it is called after the row
     * is marked selected.
     */
    public interface Callbacks {
        // invoked when user tap a navigation item
        void onNavigationSelected(int key);
    }

    public NavigationListAdapter(Context context, Callbacks callback, ArrayList<NavigationDrawerItem> items) {

        // The same list is handed to ArrayAdapter, so its count matches the mItems.get(position)
        // lookups in getView.
        super(context, R.layout.item_navigation_list, items);
        this.mContext = context;
        this.mListener = callback;
        this.mItems = items;
    }

    private View createListItem(ViewGroup parent) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.item_navigation_list, parent, false);

        // The listener is attached once per inflated row. Recycled rows keep it, so getView never
        // sets it again.
        view.setOnClickListener(this);

        // cache the views to reduce calls to findViewById()
        NavigationListItem holder = new NavigationListItem(view);

        // getView and onClick cast this tag to NavigationListItem. The holder's own setTag methods
        // replace it on the same view, which would make those casts throw.
        view.setTag(holder);

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        if (convertView == null) {

            view = createListItem(parent);

        } else {

            view = convertView;
        }

        // A non-null convertView always comes from an earlier createListItem call, so its tag is a
        // holder.
        NavigationListItem holder = (NavigationListItem) view.getTag();
        NavigationDrawerItem currentItem = mItems.get(position);

        // Every row takes its own item's key, so a recycled row never keeps an earlier one. The
        // non-list rows carry -1, which opens no screen.
        holder.setNavigationKey(currentItem.getId());

        // Each type shows exactly one of the four sections. Only LIST also rebinds the icon and
        // title; the other types change visibility only. An unknown type leaves a recycled row's
        // sections as they were.
        switch (currentItem.getItemType()) {

            case PROFILE:

                holder.showProfileLayout();
                break;

            case DIVIDER:

                holder.showDividerLayout();
                break;

            case SPACING:

                holder.showSpacingLayout();
                break;

            case LIST:

                holder.showListLayout();
                holder.setIcon(currentItem.getIcon());
                holder.setTitle(currentItem.getTitle());
                break;

            default: // do nothing
                break;
        }

        return view;
    }

    @Override
    public void onClick(View view) {

        NavigationListItem holder = (NavigationListItem) view.getTag();

        // The view is marked selected and the list rebound before the callback fires, so the
        // listener sees the updated state.
        view.setSelected(true);

        // notify ListView that selected items have changed
        notifyDataSetChanged();

        // The constructor does not check the callback, so a null one throws here on the first tap.
        mListener.onNavigationSelected(holder.getNavigationKey());
    }

    /**
     * Views to display a clickable listitem.
     */
    public static class NavigationListItem {

        private int navigationKey;

        private View vView;

        private RelativeLayout rlProfileLayout;

        private RelativeLayout rlListLayout;

        private RelativeLayout rlSpacingLayout;

        private RelativeLayout rlDividerLayout;

        private ImageView ivItemBackground;

        private ImageView ivProfilePicture;

        private ImageView ivItemIcon;

        private TextView tvItemTitle;

        private TextView tvProfileName;

        private TextView tvProfileEmail;

        /**
         * Views are looked up once per inflated row. If the layout lacks one of these ids, the
         * field is null and the matching show or set method throws.
         */
        public NavigationListItem(View itemView) {

            vView = itemView;

            rlProfileLayout = (RelativeLayout) vView.findViewById(R.id.rl_profileLayout);
            rlListLayout = (RelativeLayout) vView.findViewById(R.id.rl_itemLayout);
            rlSpacingLayout = (RelativeLayout) vView.findViewById(R.id.rl_spacing);
            rlDividerLayout = (RelativeLayout) vView.findViewById(R.id.rl_divider);

            ivItemBackground = (ImageView) vView.findViewById(R.id.iv_profileBackground);
            ivProfilePicture = (ImageView) vView.findViewById(R.id.iv_profilePicture);
            ivItemIcon = (ImageView) vView.findViewById(R.id.iv_itemIcon);

            tvItemTitle = (TextView) vView.findViewById(R.id.tv_itemTitle);
            tvProfileName = (TextView) vView.findViewById(R.id.tv_profileName);
            tvProfileEmail = (TextView) vView.findViewById(R.id.tv_profileEmail);
        }

        public int getNavigationKey() {

            return navigationKey;
        }

        public void setNavigationKey(int value) {

            navigationKey = value;
        }

        /**
         * Setter for list item icon.
         *
         * @param iconRes Resource ID of drawable.
         */
        public void setIcon(int iconRes) {

            ivItemIcon.setImageResource(iconRes);
        }

        /**
         * Setter for background image of profile header.
         *
         * @param backgroundRes Resource ID of drawable.
         */
        public void setItemBackground(int backgroundRes) {

            ivItemBackground.setImageResource(backgroundRes);
        }

        /**
         * Setter for profile email address.
         *
         * @param email Email as string to be displayed.
         */
        public void setProfileEmail(String email) {

            tvProfileEmail.setText(email);
        }

        /**
         * Setter for profile name.
         *
         * @param name Name as string to be displayed.
         */
        public void setProfileName(String name) {

            tvProfileName.setText(name);
        }

        /**
         * Setter for profile picture.
         *
         * @param resId Resource ID of drawable.
         */
        public void setProfilePicture(int resId) {

            ivProfilePicture.setImageResource(resId);
        }

        /**
         * Set an object as the tag to be associated with {@code this} View.
         * A tag can be used to store data within an View.
         *
         * @param tag Object to be associated as a tag.
         */
        public void setTag(String tag) {

            vView.setTag(tag);
        }

        /**
         * Set an object as the tag to be associated with {@code this} View.
         * A tag can be used to store data within an View.
         *
         * @param tag Object to be associated as a tag.
         */
        public void setTag(Integer tag) {

            vView.setTag(tag);
        }

        /**
         * Setter for list item title.
         *
         * @param title Title as string to be displayed.
         */
        public void setTitle(String title) {

            tvItemTitle.setText(title);
        }

        /**
         * Hides other layout and displays a divider layout.
         */
        public void showDividerLayout() {

            // The hidden sections use GONE rather than INVISIBLE so they take no space. Only the
            // divider stays in the row's height.
            rlProfileLayout.setVisibility(View.GONE);
            rlDividerLayout.setVisibility(View.VISIBLE);
            rlSpacingLayout.setVisibility(View.GONE);
            rlListLayout.setVisibility(View.GONE);
        }

        /**
         * Hides other layout and displays a navigation list layout.
         */
        public void showListLayout() {

            rlProfileLayout.setVisibility(View.GONE);
            rlDividerLayout.setVisibility(View.GONE);
            rlSpacingLayout.setVisibility(View.GONE);
            rlListLayout.setVisibility(View.VISIBLE);
        }

        /**
         * Hides other layout and displays a profile header layout.
         */
        public void showProfileLayout() {

            rlProfileLayout.setVisibility(View.VISIBLE);
            rlDividerLayout.setVisibility(View.GONE);
            rlSpacingLayout.setVisibility(View.GONE);
            rlListLayout.setVisibility(View.GONE);
        }

        /**
         * Hides other layout and displays a spacing layout.
         */
        public void showSpacingLayout() {

            rlProfileLayout.setVisibility(View.GONE);
            rlDividerLayout.setVisibility(View.GONE);
            rlSpacingLayout.setVisibility(View.VISIBLE);
            rlListLayout.setVisibility(View.GONE);
        }
    }
}
