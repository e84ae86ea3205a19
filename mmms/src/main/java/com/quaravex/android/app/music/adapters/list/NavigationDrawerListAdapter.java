/*
 * Binds navigation drawer rows in a RecyclerView from menu item models kept in a static list. That
 * list, and the flag guarding restored items, are shared by all adapter instances and outlive any
 * one of them. Each row's background, text color, icon tint and divider color follow from whether
 * the item is common, selected and last in its section. Taps go through the holder to the
 * DrawerItemOnClickListener with the adapter position. Saved items can be prepended once, until
 * clearNavigationItems resets the flag.
 */
package com.quaravex.android.app.music.adapters.list;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.models.view.NavigationDrawerMenuItemViewModel;
import com.quaravex.android.app.music.views.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the NavigationDrawer
 *
 */
public class NavigationDrawerListAdapter extends RecyclerView.Adapter<NavigationDrawerListAdapter.DrawerItemHolder> {

    Context context;
    /**
     * Static but assigned by each constructor, so a new adapter replaces the list that every other
     * instance and the static getters see.
     */
    private static List<NavigationDrawerMenuItemViewModel> currentMenuItems;
    int layoutResId;

    /**
     * Guards addNavigationItems so saved items are prepended at most once per clear.
     */
    private static boolean navigationItemsAdded = false;

    DrawerItemOnClickListener clickListener;

    public NavigationDrawerListAdapter(Context context, int layoutResId, List<NavigationDrawerMenuItemViewModel> menuItems, DrawerItemOnClickListener callback) {
        this.context = context;
        this.currentMenuItems = menuItems;
        this.layoutResId = layoutResId;
        this.clickListener = callback;
    }

    @Override
    public void onBindViewHolder(DrawerItemHolder viewHolder, final int position) {

        NavigationDrawerMenuItemViewModel currentItem = currentMenuItems.get(position);
        viewHolder.itemText.setText(currentItem.getTitle());

        int viewBackgroundResId;
        int textColor;
        // Defaults to the secondary text color; only a selected item overrides it.
        int iconColor = ContextCompat.getColor(context, R.color.secondary_navigation_drawer_item_text);
        int dividerColor;
        boolean showIcon = false;

        // Common items get the secondary style and an icon. Other items hide the icon, either
        // keeping its space or collapsing it, depending on the resource flag.
        if (currentItem.isCommonItem()) {
            viewBackgroundResId = R.drawable.navigation_drawer_item_secondary_background_selector;
            textColor = ContextCompat.getColor(context, R.color.secondary_navigation_drawer_item_text);
            dividerColor = ContextCompat.getColor(context, R.color.navigation_drawer_divider);

            int iconResId = currentItem.getIconResId();
            Drawable drawable = ContextCompat.getDrawable(context, iconResId);
            viewHolder.icon.setImageDrawable(drawable);
            iconColor = ContextCompat.getColor(context, R.color.secondary_navigation_drawer_item_text);
            showIcon = true;
        } else {
            viewBackgroundResId = R.drawable.navigation_drawer_item_primary_background_selector;
            textColor = ContextCompat.getColor(context, R.color.primary_navigation_drawer_item_text);
            dividerColor = ContextCompat.getColor(context, R.color.navigation_drawer_divider);

            //to reserve space for icon
            boolean drawerMenuReserveImageIconSpaceEnabled = context.getResources().getBoolean(R.bool.drawer_menu_reserve_image_icon_size_enabled);

            if(drawerMenuReserveImageIconSpaceEnabled) {
                viewHolder.icon.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.icon.setVisibility(View.GONE);
            }
        }

        // Selection overrides the background, text and icon colors chosen above, whatever kind of
        // item it is.
        if (currentItem.isSelected()) {
            viewBackgroundResId = R.drawable.navigation_drawer_item_active_background_selector;
            textColor = ContextCompat.getColor(context, R.color.primary_selected_navigation_drawer_item_text);
            dividerColor = ContextCompat.getColor(context, R.color.navigation_drawer_divider);
            iconColor = ContextCompat.getColor(context, R.color.primary_navigation_drawer_item_icon_filter_color);
        }

        // Visibility is reset on each bind because a recycled holder may have hidden the icon for
        // a primary item.
        if (showIcon) {
            viewHolder.icon.setColorFilter(iconColor , PorterDuff.Mode.SRC_ATOP);
            viewHolder.icon.setVisibility(View.VISIBLE);
        }

        // Checked last so the darker divider wins over any divider color set above.
        if (currentItem.isLastInSection()) {
            dividerColor = ContextCompat.getColor(context, R.color.navigation_drawer_dark_divider);
        }

        viewHolder.view.setBackgroundResource(viewBackgroundResId);
        viewHolder.itemText.setTextColor(textColor);
        viewHolder.divider.setBackgroundColor(dividerColor);
    }


    @Override
    public DrawerItemHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutResId, viewGroup, false);
        DrawerItemHolder drawerItemHolder = new DrawerItemHolder(view);


        return drawerItemHolder;

    }


    @Override
    public int getItemCount() {
        // Reports 0 while no list has been set.
        return currentMenuItems == null ? 0 : currentMenuItems.size();
    }

    /**
     * Reads the list stored under "list" in the bundle, so savedInstanceState must be non-null.
     * Only when that list is non-empty and its first element is a menu item model are the entries
     * inserted at index 0. The last entry is marked as ending its section, so a dark divider
     * separates them from the existing items. The flag is set only on success, so a missing or
     * empty list leaves later calls free to retry.
     */
    public void addNavigationItems(Bundle savedInstanceState){
        if(!navigationItemsAdded) {
            ArrayList<Parcelable> list = savedInstanceState.getParcelableArrayList("list");
            if(list != null && !list.isEmpty() && list.get(0) instanceof NavigationDrawerMenuItemViewModel) {
                NavigationDrawerMenuItemViewModel lastItem = (NavigationDrawerMenuItemViewModel) list.get(list.size() - 1);
                lastItem.setLastInSection(true);
                currentMenuItems.addAll(0, (ArrayList<NavigationDrawerMenuItemViewModel>) (Object) list);
                this.notifyDataSetChanged();
                navigationItemsAdded = true;
            }
        }
    }

    /**
     * Returns the shared list itself, not a copy, so changes made through it reach every adapter.
     */
    public static List<NavigationDrawerMenuItemViewModel> getCurrentMenuItems(){
        return currentMenuItems;
    }

    /**
     * Empties the shared list in place and allows addNavigationItems again; no observers are
     * notified here.
     */
    public static void clearNavigationItems(){
        if(currentMenuItems!=null){
            currentMenuItems.clear();
        }
        navigationItemsAdded=false;
    }


    /**
     * Calls setSection(true) on the item at selectedPosition and setSection(false) on all others,
     * then refreshes. A position outside the list marks none.
     */
    public void setSelectedPosition(int selectedPosition) {
        if(currentMenuItems!=null && !currentMenuItems.isEmpty()) {
            for(int i = 0; i < currentMenuItems.size(); i++) {
                if(i == selectedPosition){
                    currentMenuItems.get(i).setSection(true);
                } else {
                    currentMenuItems.get(i).setSection(false);
                }
            }

        }
        notifyDataSetChanged();
    }

    /**
     * Scans the whole list, so if several items report selected, the last one wins. Returns -1
     * when none is selected or the list is empty or null.
     */
    public Integer getSelectedPosition(){
        Integer selectedPosition = -1;
        if(currentMenuItems!=null && !currentMenuItems.isEmpty()) {
            for(int i = 0; i < currentMenuItems.size(); i++) {
                if(currentMenuItems.get(i).isSelected()){
                    selectedPosition = i;
                }
            }
        }
        return selectedPosition;
    }

    public class DrawerItemHolder extends RecyclerView.ViewHolder {
        public CustomFontTextView itemText;
        public ImageView icon;
        public View divider;
        public View view;

        public DrawerItemHolder(View itemView) {
            super(itemView);
            // getAdapterPosition gives the position at tap time, which stays correct after inserts
            // such as addNavigationItems. It can be NO_POSITION (-1) while a layout is pending.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.selectDrawerItem(getAdapterPosition());
                }
            });
            view = itemView;
            itemText = (CustomFontTextView) itemView.findViewById(R.id.ListItemText);
            icon = (ImageView) itemView.findViewById(R.id.listItemIcon);
            divider = itemView.findViewById(R.id.listItemBottomBorder);
        }
    }

    public interface DrawerItemOnClickListener {
        void selectDrawerItem(int position);
    }
}
