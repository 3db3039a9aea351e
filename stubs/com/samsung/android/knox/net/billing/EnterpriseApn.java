// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.net.billing;

/**
 * An APN of an enterprise billing profile.
 */
public class EnterpriseApn {

    private final String apn;
    private final String mcc;
    private final String mnc;

    public EnterpriseApn(String apn, String mcc, String mnc) {
        this.apn = apn;
        this.mcc = mcc;
        this.mnc = mnc;
    }
}
