package com.telravio.android.utils;

import android.os.Build;

/**
 * A device known to run SAFE v3: its firmware build (Build.VERSION.INCREMENTAL) and product name
 * (Build.PRODUCT).
 */
public class SafeV3Obj {
    private final String mIncremental;
    private final String mProduct;

    public SafeV3Obj(String incremental, String product) {
        mIncremental = incremental;
        mProduct = product;
    }

    /**
     * True when both the firmware build and the product name equal this device's.
     */
    public boolean isCurrentV3Device() {
        return mIncremental.equals(Build.VERSION.INCREMENTAL) && mProduct.equals(Build.PRODUCT);
    }
}
