package com.telravio.directcontrol.appstore;

/**
 * Decides whether an item stays in a filtered list.
 */
public interface Filter<T> {
    /**
     * @return true to keep the item.
     */
    boolean apply(T item);
}
