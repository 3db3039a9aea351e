// Stand-in for the AndroidSwipeLayout library (not served): adapter side of the swipe rows.
package com.daimajia.swipe.interfaces;

public interface SwipeAdapterInterface {
    /**
     * @return the id of the SwipeLayout inside the row at this position.
     */
    int getSwipeLayoutResourceId(int position);
}
