/*
 * Shows vault resources in a list, one row each with an icon and a type string chosen by CPSUtils
 * from the computer class, the name, and a detail line. add appends and refreshes the views, set
 * clears first; positions serve as ids.
 */
package com.telravio.directcontrol.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telravio.directcontrol.R;
import com.telravio.directcontrol.cps.CPSUtils;
import com.telravio.directcontrol.cps.ResourceItem;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of vault resources: icon, name, and type with host.
 */
public class CPSResourceAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<ResourceItem> mItems = new ArrayList<>();

    public CPSResourceAdapter(Context context) {
        mContext = context;
    }

    public void add(List<ResourceItem> list) {
        mItems.addAll(list);
        notifyDataSetChanged();
    }

    public void set(List<ResourceItem> list) {
        mItems.clear();
        add(list);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ResourceItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // One view type only, so any convertView has the resource row layout.
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.cps_resource_list_item, parent, false);
        ResourceItem item = getItem(position);
        ((ImageView) view.findViewById(R.id.cps_res_icon)).setImageResource(
                CPSUtils.getComputerClassIcon(item.computerClass));
        ((TextView) view.findViewById(R.id.cps_res_name)).setText(item.name);
        // Prefers a non-blank fqdn and falls back to ipAddress, which may itself be blank.
        String host = StringUtils.isNotBlank(item.fqdn) ? item.fqdn : item.ipAddress;
        // The detail is the type alone when there is no host, else "type - host"; defaultString
        // turns a null type into an empty string, so a null type with host h shows " - h".
        String type = CPSUtils.getComputerClassString(item.computerClass);
        ((TextView) view.findViewById(R.id.cps_res_detail)).setText(
                StringUtils.isBlank(host) ? type : StringUtils.defaultString(type) + " - " + host);
        return view;
    }
}
