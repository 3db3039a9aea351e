package com.telravio.agent.samsung.knox.deviceaccount;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicy;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;

import java.util.List;

/**
 * Account addition black and white lists of the container, read from the device account table
 * when the object is built (type 1 black list, type 2 white list). A list is null when nothing is
 * stored for it. The applied state is the provider's inverted "changed" flag.
 */
public class KnoxDeviceAccountPolicy extends AbstractKnoxPolicy {
    private static final int TYPE_BLACK_LIST = 1;
    private static final int TYPE_WHITE_LIST = 2;

    public List<String> blackList;
    public List<String> whiteList;

    public KnoxDeviceAccountPolicy() {
        blackList = KnoxProviderUtils.queryAdditionList(TYPE_BLACK_LIST);
        whiteList = KnoxProviderUtils.queryAdditionList(TYPE_WHITE_LIST);
    }

    @Override
    public boolean isPolicyApplied() {
        return !KnoxProviderUtils.isDeviceAccountPolicyChanged();
    }

    @Override
    public void setPolicyApplied(boolean policyApplied) {
        KnoxProviderUtils.setDeviceAccountPolicyChanged(!policyApplied);
    }
}
