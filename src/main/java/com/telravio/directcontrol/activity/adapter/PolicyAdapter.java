/*
 * Holds policy rows grouped by category and flattens them into one list for a ListView. Categories
 * live in a list, each category's policies in a map keyed by the category key, and the displayed
 * rows in a flat list that syncInternalDataStructure rebuilds after each add, remove or refresh.
 * Policies with no category are kept under a sentinel key and shown first with no header.
 * Categories with no policies get no row. getView binds each row through getItem, using two row
 * layouts whose view holders are kept in the view tags.
 */
package com.telravio.directcontrol.activity.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telravio.directcontrol.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PolicyAdapter extends BaseAdapter {
	private static final int TYPE_CATEGORY = 0;
	private static final int TYPE_ITEM = 1;
	/**
	 * Map key for policies added with a null category; the sync step lists them before any header.
	 */
	private static final String NULL_CATEGORY_KEY = "_null_category_key";
	private LayoutInflater mInflater;
	private List<PolicyCategoryItem> mCategories = new ArrayList<PolicyCategoryItem>();
	/**
	 * Policies per category, keyed by PolicyCategoryItem.key; each category added through this
	 * class gets an entry here when it is first added.
	 */
	private Map<String, List<PolicyItem>> mPolicyMap = new HashMap<String, List<PolicyItem>>();
	/**
	 * Flat rows shown by the ListView: PolicyCategoryItem headers followed by their PolicyItem
	 * rows, in display order.
	 */
	private List<Object> mData = new ArrayList<Object>();

	public PolicyAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * contains relies on PolicyCategoryItem.equals, which compares keys, so a category whose key
	 * is already present is ignored even if its title or order differ; the new empty list keeps it
	 * off screen until a policy is added.
	 */
	public void addPolicyCategory(PolicyCategoryItem item) {
		if (!mCategories.contains(item)) {
			mCategories.add(item);
			mPolicyMap.put(item.key, new ArrayList<PolicyItem>());
			syncInternalDataStructure();
		}
	}

	/**
	 * Registers the category if it is new, then appends the policy to that category's list, or to
	 * the NULL_CATEGORY_KEY list when category is null; a policy whose key is already in that list
	 * is not added twice, since PolicyItem.equals compares keys.
	 */
	public void addPolicyItem(PolicyCategoryItem category, PolicyItem policy) {
		if (category != null && !mCategories.contains(category)) {
			mCategories.add(category);
			mPolicyMap.put(category.key, new ArrayList<PolicyItem>());
		}

		String key = category != null ? category.key : NULL_CATEGORY_KEY;
		// The uncategorized list is created on the first policy added without a category.
		if (category == null && !mPolicyMap.containsKey(key)) {
			mPolicyMap.put(key, new ArrayList<PolicyItem>());
		}

		List<PolicyItem> policyItems = mPolicyMap.get(key);
		if (!policyItems.contains(policy)) {
			policyItems.add(policy);
		}

		syncInternalDataStructure();
	}

	/**
	 * Scans each category's list and returns a policy whose key equals policyKey, or null when
	 * none matches; HashMap iteration order decides which list is searched first.
	 */
	public PolicyItem getPolicyItem(String policyKey)
	{
		Set<String> keys = mPolicyMap.keySet();
		for (String key : keys)
		{
			List<PolicyItem> policies = mPolicyMap.get(key);
			for (PolicyItem policy: policies)
			{
				if (policy.key.equals(policyKey))
				{
					return policy;
				}
			}
		}
		return null;
	}

	/**
	 * The break ends only the scan of the current list, so the outer loop keeps going and a later
	 * match in another list replaces the earlier one; the rows are rebuilt even when nothing was
	 * removed.
	 */
	public void removePolicyItem(String policyKey) {
		Set<String> keys = mPolicyMap.keySet();
		String removeKey = null;
		PolicyItem removeItem = null;
		for (String key : keys) {
			List<PolicyItem> policies = mPolicyMap.get(key);
			for (PolicyItem policy : policies) {
				if (policy.key.equals(policyKey)) {
					removeKey = key;
					removeItem = policy;
					break;
				}
			}
		}

		if (removeKey != null && removeItem != null) {
			mPolicyMap.get(removeKey).remove(removeItem);
		}

		syncInternalDataStructure();
	}

	/**
	 * Swaps in new empty containers without telling the view; refresh() rebuilds the rows and
	 * calls notifyDataSetChanged.
	 */
	public void clearAll() {
		mCategories = new ArrayList<PolicyCategoryItem>();
		mPolicyMap = new HashMap<String, List<PolicyItem>>();
		mData = new ArrayList<Object>();
	}

	public void refresh() {
		syncInternalDataStructure();
	}

	/**
	 * Example: category A (order 1) with policies p2, p1 and category B (order 0) with none give
	 * rows [A, p1, p2] when p1 sorts before p2; B has no header because its list is empty.
	 */
	private void syncInternalDataStructure() {
		mData.clear();
		// Sorts mCategories in place, so its stored order changes as well.
		Collections.sort(mCategories);
		// Policies added without a category come first and have no header row.
		List<PolicyItem> uncategorized = mPolicyMap.get(NULL_CATEGORY_KEY);
		if (uncategorized != null) {
			Collections.sort(uncategorized);
			mData.addAll(uncategorized);
		}
		for (PolicyCategoryItem category : mCategories) {
			List<PolicyItem> policies = mPolicyMap.get(category.key);
			if (policies.size() > 0) {
				mData.add(category);
				Collections.sort(policies);
				for (PolicyItem item : policies) {
					mData.add(item);
				}
			}
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		return mData.size();
	}

	@Override
	public int getViewTypeCount() {
		// Must match TYPE_CATEGORY and TYPE_ITEM, because ListView expects view types from 0 to
		// count minus 1.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		Object object = getItem(position);
		if (object instanceof PolicyCategoryItem) {
			return TYPE_CATEGORY;
		} else if (object instanceof PolicyItem) {
			return TYPE_ITEM;
		} else {
			return super.getItemViewType(position);
		}
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so IDs shift whenever the rows are rebuilt.
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		Object object = getItem(position);
		// Header rows cannot be clicked or selected; only policy rows are enabled.
		return object instanceof PolicyItem;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object object = getItem(position);
		
		// inflate a new layout only when there is none to reuse
		if (convertView == null)
		{
			if (object instanceof PolicyCategoryItem) {
				convertView = mInflater.inflate(R.layout.policy_category_list_item, null);
				CategoryViewHolder holder = new CategoryViewHolder();
				holder.titleText = (TextView) convertView.findViewById(R.id.title_text);
				convertView.setTag(holder);
			} else if (object instanceof PolicyItem) {
				convertView = mInflater.inflate(R.layout.policy_list_item, null);
				PolicyViewHolder holder = new PolicyViewHolder();
				holder.titleText = (TextView) convertView.findViewById(R.id.title_text);
				holder.descText = (TextView) convertView.findViewById(R.id.desc_text);
				holder.rightImage = (ImageView) convertView.findViewById(R.id.right_image);
				convertView.setTag(holder);
			}
		}
		
		// Binding is chosen by the holder in the tag; this holds up because ListView only recycles
		// a view for a row of the same view type.
		Object tag = convertView.getTag();
		if (tag != null) {
			if (tag instanceof CategoryViewHolder) {
				PolicyCategoryItem categoryItem = (PolicyCategoryItem) object;
				CategoryViewHolder holder = (CategoryViewHolder) tag;
				holder.titleText.setText(categoryItem.title);
			} else if (tag instanceof PolicyViewHolder) {
				PolicyItem item = (PolicyItem) object;
				PolicyViewHolder holder = (PolicyViewHolder) tag;
				holder.titleText.setText(item.title);
				// A null or empty description hides the line, so a recycled row does not keep
				// showing the previous row's text.
				if (!TextUtils.isEmpty(item.description)) {
					holder.descText.setText(item.description);
					holder.descText.setVisibility(View.VISIBLE);
				} else {
					holder.descText.setVisibility(View.GONE);
				}

				// Only STATUS_MORE and STATUS_WARNING show a trailing icon; every other status
				// hides it.
				if (item.status == PolicyItem.STATUS_MORE) {
					holder.rightImage.setImageResource(R.drawable.icn_viewmore);
					holder.rightImage.setVisibility(View.VISIBLE);
				} else if (item.status == PolicyItem.STATUS_WARNING) {
					holder.rightImage.setImageResource(R.drawable.icn_warning);
					holder.rightImage.setVisibility(View.VISIBLE);
				} else {
					holder.rightImage.setVisibility(View.GONE);
				}
			}
		}
		return convertView;
	}

	static class PolicyViewHolder {
		TextView titleText;
		TextView descText;
		ImageView rightImage;
	}

	static class CategoryViewHolder {
		TextView titleText;
	}
}
