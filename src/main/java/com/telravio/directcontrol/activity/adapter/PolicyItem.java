/*
 * Holds one policy row for PolicyAdapter: a key, a title, an optional description, a STATUS_ value
 * that picks the trailing icon, and an intent or click handler for callers. Equality uses only the
 * key, and ordering uses order and then title, as for categories.
 */
package com.telravio.directcontrol.activity.adapter;

import android.content.Intent;

public class PolicyItem implements Comparable<PolicyItem> {
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_NOTHING = 1;
	public static final int STATUS_WARNING = 2;
	public static final int STATUS_INFO = 3;
	public static final int STATUS_MORE = 4;

	public String key;
	public int order;
	public String title;
	public int status;
	public String description;
	public Intent intent;
	public PolicyClickHandler handler;
	public int policySize;

	public PolicyItem() {

	}

	public PolicyItem(String title) {
		this.title = title;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o != null && o instanceof PolicyItem) {
			PolicyItem other = (PolicyItem) o;
			result = this.key.equals(other.key);
		}

		return result;
	}

	@Override
	public int hashCode() {
		// A null key hashes to 0.
		return key != null ? key.hashCode() : 0;
	}

	/**
	 * Ascending order, then title; this is the order in which PolicyAdapter lists a category's
	 * policies.
	 */
	@Override
	public int compareTo(PolicyItem another) {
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

	public interface PolicyClickHandler {
		public void onClick();
	}
}
