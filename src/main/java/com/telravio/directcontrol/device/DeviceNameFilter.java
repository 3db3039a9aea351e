package com.telravio.directcontrol.device;

import com.telravio.android.rest.data.Device;
import com.telravio.directcontrol.appstore.Filter;

import org.apache.commons.lang3.StringUtils;

/**
 * Filter accepting devices whose name contains the filter text, ignoring case.
 */
class DeviceNameFilter implements Filter<Device> {
    private String mFilter;

    DeviceNameFilter(String filter) {
        mFilter = filter;
    }

    @Override
    public boolean apply(Device app) {
        // Matches anywhere in the name, ignoring case: "lap" matches "MyLaptop". A null name never
        // matches.
        return StringUtils.containsIgnoreCase(app.getName(), mFilter);
    }
}
