// Stand-in for the AndroidSwipeLayout library (not served): swipe modes.
package com.daimajia.swipe.util;

public class Attributes {
    /**
     * Single keeps at most one row open; Multiple lets several stay open.
     */
    public enum Mode {
        Single, Multiple
    }
}
