/*
 * Backs the navigation drawer list, each entry a DrawerMenuItem with a menu id, a title resource
 * and a badge count. setItems swaps the whole list while carrying badges over by menu id; setBadge
 * and setSelectedMenu change state and refresh the views. getView marks the selected entry
 * activated and shows its badge. Item ids are menu ids, and getPosition maps a menu id to its
 * current row.
 */
package com.telravio.directcontrol.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.view.TabNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * Entries of the main navigation drawer. Each entry has a fixed menu id, so an entry keeps its id
 * while others are shown or hidden; a badge number above zero is shown on the entry.
 */
public class DrawerMenuAdapter extends BaseAdapter {

    public static class DrawerMenuItem {
        public final int menuId;
        public final int titleRes;
        /**
         * The only mutable field of an entry; setItems and setBadge write it.
         */
        public int badge;

        public DrawerMenuItem(int menuId, int titleRes) {
            this.menuId = menuId;
            this.titleRes = titleRes;
        }
    }

    private final Context mContext;
    private final List<DrawerMenuItem> mItems = new ArrayList<>();
    /**
     * Starts at -1, so no entry is activated before setSelectedMenu unless an entry uses that id.
     */
    private int mSelectedMenuId = -1;

    public DrawerMenuAdapter(Context context) {
        mContext = context;
    }

    /**
     * Replaces the entries, keeping the badges of entries that stay.
     */
    public void setItems(List<DrawerMenuItem> items) {
        // Badges are read from the current list before it is cleared; an entry new to the list
        // keeps the badge it came with.
        for (DrawerMenuItem item : items) {
            DrawerMenuItem old = getMenuItem(item.menuId);
            if (old != null) {
                item.badge = old.badge;
            }
        }
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * @return the entry with this id, or null when it is not shown.
     */
    public DrawerMenuItem getMenuItem(int menuId) {
        for (DrawerMenuItem item : mItems) {
            if (item.menuId == menuId) {
                return item;
            }
        }
        return null;
    }

    public int getPosition(int menuId) {
        // Returns -1 when no shown entry has this id, since indexOf(null) finds no entry.
        return mItems.indexOf(getMenuItem(menuId));
    }

    public void setBadge(int menuId, int number) {
        DrawerMenuItem item = getMenuItem(menuId);
        // Refreshes only on a real change; an id that is not shown is ignored, and its number is
        // not kept for a later setItems.
        if (item != null && item.badge != number) {
            item.badge = number;
            notifyDataSetChanged();
        }
    }

    public void setSelectedMenu(int menuId) {
        mSelectedMenuId = menuId;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public DrawerMenuItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mItems.get(position).menuId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.drawer_menu_item, parent, false);
        }
        DrawerMenuItem item = getItem(position);
        TextView title = (TextView) view.findViewById(R.id.drawer_item_title);
        TabNumber badge = (TabNumber) view.findViewById(R.id.drawer_item_badge);
        title.setText(item.titleRes);
        // Set on every bind, so a recycled row does not keep another entry's selection.
        view.setActivated(item.menuId == mSelectedMenuId);
        // A badge of 0 or below hides it; 5 shows "5".
        if (item.badge > 0) {
            badge.setNumber(String.valueOf(item.badge));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
        return view;
    }
}
