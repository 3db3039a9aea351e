/*
 * Describes a category header row for PolicyAdapter: a key, a display title and a sort order.
 * Equality and hashing use only the key, so two categories with the same key count as one, while
 * sorting uses order and then title. The constructors that take no key use the title as the key.
 */
package com.telravio.directcontrol.activity.adapter;

public class PolicyCategoryItem implements Comparable<PolicyCategoryItem> {
    public String key;
    public String title;
    public int order;

    public PolicyCategoryItem() {

    }

    public PolicyCategoryItem(String title) {
        this.key = title;
        this.title = title;
    }

    public PolicyCategoryItem(String title, int order) {
        this.key = title;
        this.title = title;
        this.order = order;
    }

    public PolicyCategoryItem(String key, String title) {
        this.key = key;
        this.title = title;
    }

    public PolicyCategoryItem(String key, String title, int order) {
        this.key = key;
        this.title = title;
        this.order = order;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null && o instanceof PolicyCategoryItem) {
            PolicyCategoryItem other = (PolicyCategoryItem) o;
            result = this.key.equals(other.key);
        }

        return result;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    /**
     * Lower order sorts first, and equal orders fall back to title order: (1, "B") comes before
     * (2, "A"), and (1, "A") before (1, "B").
     */
    @Override
    public int compareTo(PolicyCategoryItem another) {
        if (another == null) {
            return 1;
        } else {
            if (this.order == another.order) {
                return this.title.compareTo(another.title);
            } else {
                return this.order - another.order;
            }
        }
    }

}
