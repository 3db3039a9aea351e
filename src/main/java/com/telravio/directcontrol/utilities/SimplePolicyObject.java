/*
 * Holds one policy's key, category, value, whether applying it succeeded and whether it is
 * supported, all as public mutable fields. toString formats them for logging. toContentValues maps
 * them to named columns for a row insert.
 */
package com.telravio.directcontrol.utilities;

import android.content.ContentValues;

import com.telravio.agent.samsung.utils.LogUtil;

public final class SimplePolicyObject {
    
    private static final String TAG = "SimplyPolicyObject";

    public int mPolicyName;
    public String mPolicyValue;
    public boolean mPolicySetResult;
    public int mPolicyCategory;
    public boolean mPolicySupported;

    
    public SimplePolicyObject() {
    }

    /**
     * Arguments come in the order key, category, value, result, supported, which differs from the
     * field declaration order.
     */
    public SimplePolicyObject(int policyName, int category, String value, boolean result, boolean mIsPolicySupported) {
        LogUtil.debug(TAG, "SimplePolicyObject-begin");
        mPolicyName = policyName;
        mPolicyValue = value;
        mPolicySetResult = result;
        mPolicyCategory = category;
        mPolicySupported = mIsPolicySupported;
        LogUtil.debug(TAG, "SimplePolicyObject-end");
    }
    
    @Override
    public String toString() {
        String retStr = "";

        retStr += "mPolicyName: " + mPolicyName;
        retStr += " mPolicyValue: " + mPolicyValue;
        retStr += " mPolicySetResult: " + mPolicySetResult;
        retStr += " mPolicyCategory: " + mPolicyCategory; 
        retStr += " mPolicySupported:" + mPolicySupported;
        		
        return retStr;
    }

    /**
     * mPolicyName goes under "policykey" and mPolicyCategory under "profiletype". The two booleans
     * are stored as Boolean values, and a null mPolicyValue is put as a null "policyvalue".
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();

        cv.put("policykey", mPolicyName);
        cv.put("profiletype", mPolicyCategory);
        cv.put("policyvalue", mPolicyValue);
        cv.put("policyresult", mPolicySetResult);
        cv.put("policysupport", mPolicySupported);

        return cv;
    }

}
