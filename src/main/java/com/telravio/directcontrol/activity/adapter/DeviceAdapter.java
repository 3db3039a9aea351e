/*
 * Feeds a RecyclerView through SectionedAdapter, one content row per device in the order
 * Device.COMPARATOR gives. setDataList sorts a copy, wraps each device in a SectionData and passes
 * the list to setData. The base class then asks for content view holders and binds rows through
 * onBindContentView, which reads the device back from getData(position).
 */
package com.telravio.directcontrol.activity.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telravio.android.rest.data.Device;
import com.telravio.directcontrol.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The user's devices, sorted by name, one content row each.
 */
public class DeviceAdapter extends SectionedAdapter<SectionedAdapter.SectionData> {

    public DeviceAdapter(Context context) {
        super(context);
    }

    public void setDataList(@NonNull List<Device> devices) {
        // Sorting a copy leaves the caller's list in its original order.
        List<Device> sorted = new ArrayList<>(devices);
        Collections.sort(sorted, Device.COMPARATOR);
        List<SectionData> data = new ArrayList<>();
        for (Device device : sorted) {
            data.add(new SectionData<>(device));
        }
        setData(data);
    }

    @Override
    public long getItemId(int position) {
        // Stable ids follow the device, not the row.
        SectionData section = getItem(position);
        // Rows with no section, a value that is not a Device, or a null device id get NO_ID.
        Object value = section == null ? null : section.mValue;
        return value instanceof Device && ((Device) value).getDeviceId() != null
                ? ((Device) value).getDeviceId().hashCode() : RecyclerView.NO_ID;
    }

    @Override
    protected RecyclerView.ViewHolder getContentViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_list_item, parent, false);
        return new ContentViewHolder(view);
    }

    @Override
    protected void onBindContentView(RecyclerView.ViewHolder holder, int position) {
        ContentViewHolder viewHolder = (ContentViewHolder) holder;
        // The cast holds because setDataList wraps only Device values.
        Device device = (Device) getData(position).mValue;
        viewHolder.nameText.setText(device.getName());
        // The detail format is filled with the model name, then the OS version.
        viewHolder.detailText.setText(mContext.getString(R.string.device_item_detail_format,
                device.getModelName(), device.getOsVersion()));
        viewHolder.statusText.setText(device.getDisplayState());
    }

    /**
     * Caches the three text views found once when the holder is created, so binding skips
     * findViewById.
     */
    private static class ContentViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView detailText;
        final TextView statusText;

        ContentViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.device_item_name);
            detailText = (TextView) itemView.findViewById(R.id.device_item_detail);
            statusText = (TextView) itemView.findViewById(R.id.device_item_status);
        }
    }
}
