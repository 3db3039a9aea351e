package com.telravio.directcontrol.cps;

/**
 * Notified whenever the number of checkouts changes.
 */
public interface OnCheckOutNumChangedListener {
    /**
     * Occurs when check out num changed
     *
     * @param num Check out num
     */
    boolean onChanged(int num);
}
