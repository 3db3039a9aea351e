/*
 * One application policy entry: a type code matching a KnoxApplicationPolicy TYPE_ constant, a
 * string value and a status, built from arguments or from a cursor row.
 */
package com.telravio.agent.samsung.knox.application;

import android.database.Cursor;

public class KnoxApplicationPolicyItem 
{
    public static final int GP_STATUS_INIT = 0;
    public static final int GP_STATUS_DELETE = 1;

    public int type;
    public String value;
    public int status; //0 add to policy 1 delete to policy

    public KnoxApplicationPolicyItem() {
    }
    
    public KnoxApplicationPolicyItem(int stype, String sapp, int sstatus) {
        type = stype;
        value = sapp;
        status = sstatus;
    }
    
    /**
     * Reads the cursor's current row, which must have policy_type, policy_value and policy_status
     * columns.
     */
    public KnoxApplicationPolicyItem(Cursor c) {
        type = c.getInt(c.getColumnIndex("policy_type"));
        value = c.getString(c.getColumnIndex("policy_value"));
        status = c.getInt(c.getColumnIndex("policy_status"));
    }
}
