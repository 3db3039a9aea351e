package com.telravio.directcontrol.appstore;

import java.util.Set;

/**
 * Gives the groups (section headers) an item belongs to. An item may sit in several groups, or in
 * none, in which case it is not shown in a grouped list.
 */
public interface GroupFilter<G, T> {
    Set<G> getGroup(T item);
}
