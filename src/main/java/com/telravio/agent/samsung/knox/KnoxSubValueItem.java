package com.telravio.agent.samsung.knox;

/**
 * One row of the sub profile value table: the policy key it belongs to, the value and its status
 * (1 means the value was removed from the policy).
 */
public class KnoxSubValueItem {
    public int type;
    public String subValue;
    public int status;

    public KnoxSubValueItem(int type, String subValue, int status) {
        this.type = type;
        this.subValue = subValue;
        this.status = status;
    }
}
