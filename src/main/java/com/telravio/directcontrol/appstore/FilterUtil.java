package com.telravio.directcontrol.appstore;

import com.telravio.directcontrol.activity.adapter.SectionedAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helpers to filter lists and to build the sectioned data shown by SectionedAdapter.
 */
public final class FilterUtil {

    private FilterUtil() {
    }

    /**
     * Keeps, in order, the items that pass every filter. A null list gives an empty list; an empty
     * filter list keeps everything.
     */
    public static <T> List<T> filterList(List<Filter<T>> filters, List<T> list) {
        List<T> result = new ArrayList<T>();
        if (list != null) {
            for (T item : list) {
                if (matches(filters, item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Filters the list and puts each kept item under a header for every group it belongs to.
     * Groups are ordered by the comparator; inside a group items keep the list order. A header
     * entry carries the group key, a content entry the item.
     */
    public static <G, T> List<SectionedAdapter.SectionData> filterListInGroupOrdered(List<T> list,
            List<Filter<T>> filters, GroupFilter<G, T> groupFilter, Comparator<G> comparator) {
        // Groups are keyed by equals; the comparator only orders them, so two groups it ranks
        // equal stay apart.
        Map<G, List<T>> groups = new LinkedHashMap<G, List<T>>();
        for (T item : filterList(filters, list)) {
            Set<G> itemGroups = groupFilter.getGroup(item);
            if (itemGroups != null) {
                for (G key : itemGroups) {
                    List<T> members = groups.get(key);
                    if (members == null) {
                        members = new ArrayList<T>();
                        groups.put(key, members);
                    }
                    members.add(item);
                }
            }
        }

        List<SectionedAdapter.SectionData> result = new ArrayList<SectionedAdapter.SectionData>();
        List<G> keys = new ArrayList<G>(groups.keySet());
        if (comparator != null) {
            Collections.sort(keys, comparator);
        }
        for (G key : keys) {
            result.add(new SectionedAdapter.SectionData<G>(SectionedAdapter.SECTION_HEADER, key));
            for (T item : groups.get(key)) {
                result.add(new SectionedAdapter.SectionData<T>(item));
            }
        }
        return result;
    }

    /**
     * Filters the list into content entries only, with no headers.
     */
    public static <T> List<SectionedAdapter.SectionData> filterListWithoutGrouped(List<T> list, List<Filter<T>> filters) {
        List<SectionedAdapter.SectionData> result = new ArrayList<SectionedAdapter.SectionData>();
        for (T item : filterList(filters, list)) {
            result.add(new SectionedAdapter.SectionData<T>(item));
        }
        return result;
    }

    private static <T> boolean matches(List<Filter<T>> filters, T item) {
        if (filters != null) {
            for (Filter<T> filter : filters) {
                if (!filter.apply(item)) {
                    return false;
                }
            }
        }
        return true;
    }
}
