/*
 * Keeps one shared in-memory store of resources parsed from JSON arrays. It holds a separate store
 * of search results, a per-host map of checked-out accounts, and a checkout counter. Resource rows
 * pass through appendToCache into insertion-ordered maps keyed by "ID". Account updates are merged
 * both into the matching resource's account map and into the checkout map, and retainAccountInfo
 * carries a cached password and checkout life over to each incoming account object. Lookups by id
 * try the main store first, then the search store. Most public methods lock the instance, and
 * clearCache drops all three maps and zeroes the counter.
 */
package com.telravio.directcontrol.cps;

import android.text.TextUtils;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.appstore.Filter;
import com.telravio.directcontrol.appstore.FilterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceItemList
{
	private static final String TAG = "ResourceItemList";
	private static ResourceItemList mInstance;
	/**
	 * Number of checked-out accounts: taken from the first resource's totalCheckoutsCount, set to
	 * the row count by setMyCheckOutList, recounted by getCheckOutList and stepped by
	 * calculateCheckOutNum.
	 */
	private int mMyCheckOutNum;
	/**
	 * Keyed by resource ID; insertion order is kept, so lists returned from it follow the order
	 * rows arrived in.
	 */
	private LinkedHashMap<String, ResourceItem> mResourceCache;
	private LinkedHashMap<String, ResourceItem> mResourceSearchCache;
	/**
	 * Keyed by account host, so several checked-out accounts on one server share a single entry.
	 */
	private Map<String, ResourceItem> mMyCheckOutCache;

	public static ResourceItemList getInstance()
	{
		if(mInstance == null) {
			mInstance = new ResourceItemList();
		}
		return mInstance;
	}

	private ResourceItemList()
	{

	}

	/**
	 * Maps are set to null rather than left empty, so the list getters return null until the next
	 * load.
	 */
	public synchronized void clearCache()
	{
		if(mResourceCache != null) {
			LogUtil.debug(TAG,"Clear Resource cache");
			mResourceCache.clear();
			mResourceCache = null;
		}

		if(mResourceSearchCache != null) {
			LogUtil.debug(TAG,"Clear Resource Search cache");
			mResourceSearchCache.clear();
			mResourceSearchCache = null;
		}

		if(mMyCheckOutCache != null) {
			LogUtil.debug(TAG,"Clear My Checkout cache");
			mMyCheckOutCache.clear();
			mMyCheckOutCache = null;
		}
		mMyCheckOutNum = 0;
	}

	/**
	 * Stores the given map itself as the main store, then derives the counter from its first
	 * entry.
	 */
	public synchronized void setResourcesCache(LinkedHashMap<String, ResourceItem> list)
	{
		mResourceCache = list;
		updateCheckOutNumFromCache();
	}

	public synchronized void setResourcesCache(final JSONArray resourceList)
	{
		mResourceCache = appendToCache(mResourceCache, resourceList, false);
		updateCheckOutNumFromCache();
	}

	public synchronized void appendResourcesCache(final JSONArray resourceList)
	{
		mResourceCache = appendToCache(mResourceCache, resourceList, true);
		updateCheckOutNumFromCache();
	}

	public synchronized void setSearchResourcesCache(final JSONArray resourceList)
	{
		mResourceSearchCache = appendToCache(mResourceSearchCache, resourceList, false);
	}

	public synchronized void appendSearchResourcesCache(final JSONArray resourceList)
	{
		mResourceSearchCache = appendToCache(mResourceSearchCache, resourceList, true);
	}

	/**
	 * Items whose ID already exists in currentResourceCache are reused and refreshed in place, so
	 * their accountList survives a reload. Example, old {A,B} and rows [B,C]: replacing gives
	 * {B,C} with the same B object, and appending gives {A,B,C} with B keeping its position. When
	 * not appending, the old map is emptied after the loop.
	 */
	private LinkedHashMap<String, ResourceItem> appendToCache(LinkedHashMap<String, ResourceItem> currentResourceCache, final JSONArray resourceList, boolean appendToCurrentCache)
	{
		LinkedHashMap<String, ResourceItem> resourceCache = null;
		if(appendToCurrentCache) {
			resourceCache = currentResourceCache;
		}

		if(resourceCache == null) {
			resourceCache = new LinkedHashMap<>();
		}
		try {
			ResourceItem resource;
			JSONObject row;
			// A JSONException stops the loop but is caught, so rows parsed before it stay in the
			// returned map.
			for (int i = 0, len = resourceList.length(); i < len; i++) {
				row = resourceList.getJSONObject(i);
				resource = null;
				if (currentResourceCache != null) {
					resource = currentResourceCache.get(row.optString("ID"));
				}

				if (resource == null) {
					resource = new ResourceItem();
				}
				resource.id = row.optString("ID");
				resource.fqdn = row.optString("FQDN");
				resource.name = row.optString("Name");
				resource.lastState = row.optString("LastState");
				resource.sessionType = row.optString("SessionType");
				resource.port = row.optInt("Port");
				resource.computerClass = row.optString("ComputerClass");
				resource.description = row.isNull("Description")?null:row.optString("Description");
				resource.activeCheckouts = row.optInt("ActiveCheckouts");
				// IsFavorite is an integer flag; a missing key reads as 0 and so false.
				resource.isFavorite = row.optInt("IsFavorite") > 0;
				// isNull is also true for a missing key, so an absent or null DefaultCheckoutTime
				// becomes 60.
				resource.defaultCheckoutTime = row.isNull("DefaultCheckoutTime")?60:row.optInt("DefaultCheckoutTime");
				resource.totalCheckoutsCount = row.optInt("TotalCheckoutsCount");
				resource.isReachable = row.optBoolean("Reachable", false);
				resourceCache.put(resource.id, resource);
			}
		} catch (JSONException e) {
			LogUtil.error(TAG, "failed to convert the JSONARRAY to resource list map: " + e);
		}

		if(!appendToCurrentCache && currentResourceCache != null) {
			currentResourceCache.clear();
		}
		return resourceCache;
	}

	public synchronized List<ResourceItem> getResourceList()
	{
		// Returns a new list so callers cannot change the store; null means nothing loaded or
		// cleared.
		return mResourceCache != null? new ArrayList<>(mResourceCache.values()) : null;
	}

	public synchronized List<ResourceItem> getSearchResourceList()
	{
		return mResourceSearchCache != null? new ArrayList<>(mResourceSearchCache.values()):null;
	}

	/**
	 * A null or empty filter returns every cached resource; otherwise names are matched by
	 * case-insensitive substring.
	 */
	public synchronized List<ResourceItem> getResourceListByFilter(String filter)
	{
		List<ResourceItem> list = null;
		if(mResourceCache != null) {
			list = new ArrayList<>(mResourceCache.values());
			if(!TextUtils.isEmpty(filter)) {
				List<Filter<ResourceItem>> filterList = new ArrayList<>();
				filterList.add(new ServerNameFilter(filter));
				list = FilterUtil.filterList(filterList, list);
			}
		}
		return list;
	}

	/**
	 * Checks only the main store, unlike getResourceByResourceId, which also falls back to search
	 * results.
	 */
	public boolean isInResourceCache(String resourceId)
	{
		return mResourceCache == null ? false : mResourceCache.containsKey(resourceId);
	}

	public ResourceItem getResourceByResourceId(String serverId)
	{
		return getResourceItemFromCache(serverId);
	}

	private ResourceItem getResourceItemFromCache(String resourceId)
	{
		ResourceItem resourceItem = mResourceCache == null ? null:mResourceCache.get(resourceId);
		if(resourceItem == null) {
			resourceItem = mResourceSearchCache == null ? null : mResourceSearchCache.get(resourceId);
		}
		return resourceItem;
	}

	/**
	 * Builds a flat list in which each resource is followed by its checked-out accounts, and
	 * prunes the checkout map along the way. Example: host H with a1 checked out and a2 not gives
	 * [H, a1], removes a2 from H's map and sets the counter to 1. Returns null when nothing is
	 * checked out; an empty or null map leaves the counter as it was.
	 */
	public synchronized List<Object> getCheckOutList()
	{
		List<Object> checkoutAccount = null;
		int checkOutNum = 0;
		if(mMyCheckOutCache != null && !mMyCheckOutCache.isEmpty()) {
			Iterator<Map.Entry<String, ResourceItem>> resIterator = mMyCheckOutCache.entrySet().iterator();
			while (resIterator.hasNext()) {
				ResourceItem item = resIterator.next().getValue();
				//one server may have multiple checked out accounts
				boolean added = false;
				if(item.accountList != null) {
					Iterator<Map.Entry<String, AccountItem>> acctIterator = item.accountList.entrySet().iterator();
					while (acctIterator.hasNext()) {
						AccountItem acct = acctIterator.next().getValue();
						if (acct != null && acct.isCheckout()) {
							if (checkoutAccount == null) {
								checkoutAccount = new ArrayList<>();
							}
							if (!added) {
								checkoutAccount.add(item);
								added = true;
							}
							checkoutAccount.add(acct);
							checkOutNum+=1;
						} else {
							acctIterator.remove();
						}
					}
					// A resource whose accounts were all pruned leaves the checkout map.
					if (item.accountList.isEmpty()) {
						resIterator.remove();
					}
				}else{
					resIterator.remove();
				}
			}
			mMyCheckOutNum = checkOutNum;
		}
		return checkoutAccount;
	}

	/**
	 * Uses the first entry in insertion order; an empty map leaves the counter unchanged.
	 */
	private void updateCheckOutNumFromCache()
	{
		if (mResourceCache != null) {
			if(mResourceCache.entrySet().iterator().hasNext()) {
				mMyCheckOutNum = mResourceCache.entrySet().iterator().next().getValue().totalCheckoutsCount;
			}
		}
	}

	public int getCheckOutNum()
	{
		return mMyCheckOutNum;
	}

	public synchronized void calculateCheckOutNum(boolean checkout)
	{
		if(checkout) {
			mMyCheckOutNum += 1;
		}else{
			// Decrement stops at zero.
			mMyCheckOutNum = mMyCheckOutNum > 0 ? mMyCheckOutNum-1 : 0;
		}
	}

	/**
	 * Replaces the account with the same vaultAccountID on the cached resource, creating its map
	 * if needed. The checkout map is synced even when no resource is found.
	 */
	public synchronized ResourceItem updateAccount(AccountItem newAccountItem)
	{
		ResourceItem resourceItem = getResourceItemFromCache(newAccountItem.host);
		if(resourceItem != null) {
			retainAccountInfo(resourceItem.accountList, newAccountItem);

			if(resourceItem.accountList == null) {
				resourceItem.accountList = new LinkedHashMap<>();
			}

			resourceItem.accountList.put(newAccountItem.vaultAccountID, newAccountItem);
		} else {
			LogUtil.warning(TAG, "resourceItem should not be null");
		}

		udpateAccountInMyCheckOut(newAccountItem);
		return resourceItem;
	}

	/**
	 * Rebuilds the resource's account map from the array, so accounts absent from it disappear.
	 * The new map is assigned only after every row parses; a JSONException leaves the old list.
	 * The resource must be cached, since the lookup result is dereferenced.
	 */
	public synchronized ResourceItem updateAccounts(String resourceId, JSONArray accountItems)
	{
		ResourceItem resourceItem = getResourceItemFromCache(resourceId);
		LinkedHashMap<String, AccountItem> newAccountMap = new LinkedHashMap<>();
		try {
			for (int i = 0, len = accountItems.length(); i < len; i++) {
				AccountItem accountItem = AccountItem.fromJSONObject(accountItems.getJSONObject(i));
				retainAccountInfo(resourceItem.accountList, accountItem);
				newAccountMap.put(accountItem.vaultAccountID, accountItem);
			}
			resourceItem.accountList = newAccountMap;
		}catch (JSONException e) {
			LogUtil.error(TAG, "Failed to convert the account jsonarray to map accountList: " + e);
		}
		return resourceItem;
	}

	/**
	 * Rebuilds the checkout map from scratch and sets the counter to the number of rows. The first
	 * row for a host creates its entry from that row's ID, Name and ComputerClass. A JSONException
	 * leaves the map partly filled and the counter unchanged.
	 */
	public synchronized void setMyCheckOutList(JSONArray checkoutAccounts)
	{
		try {
			if(mMyCheckOutCache == null) {
				mMyCheckOutCache = new HashMap<>();
			}else{
				mMyCheckOutCache.clear();
			}

			int len = checkoutAccounts.length();
			for (int i = 0; i< len; i++) {
				JSONObject json = checkoutAccounts.getJSONObject(i);
				AccountItem checkoutAcct  = AccountItem.fromJSONObject(json);

				//update resoure item cache
				ResourceItem resourceItem = getResourceItemFromCache(checkoutAcct.host);
				if(resourceItem != null) {
					retainAccountInfo(resourceItem.accountList, checkoutAcct);

					if(resourceItem.accountList == null) {
						resourceItem.accountList = new LinkedHashMap<>();
					}

					resourceItem.accountList.put(checkoutAcct.vaultAccountID, checkoutAcct);
				}

				ResourceItem checkoutRes = mMyCheckOutCache.get(checkoutAcct.host);
				if (checkoutRes == null) {
					checkoutRes = new ResourceItem();
					checkoutRes.id = json.optString("ID");
					checkoutRes.name = json.optString("Name");
					checkoutRes.computerClass = json.optString("ComputerClass");
				}
				if(checkoutRes.accountList == null) {
					checkoutRes.accountList = new LinkedHashMap<>();
				}

				checkoutRes.accountList.put(checkoutAcct.vaultAccountID, checkoutAcct);
				mMyCheckOutCache.put(checkoutAcct.host, checkoutRes);
			}
			mMyCheckOutNum = len;
		}catch(JSONException e) {
			LogUtil.error(TAG, "Failed to update updateMyCheckOutList " + e);
		}
	}

	/**
	 * The password is copied only when the cached coid matches the new one ignoring case and the
	 * cached password is not blank. checkoutLife is copied when the new value is zero or less.
	 * Example: cached 30 and new 0 gives 30.
	 */
	private void retainAccountInfo(LinkedHashMap<String, AccountItem> accountMapCache, AccountItem newAccount)
	{
		if(accountMapCache != null  && newAccount != null) {
			AccountItem accountCached = accountMapCache.get(newAccount.vaultAccountID);
			if(accountCached != null) {


				if(accountCached.coid != null
						&& accountCached.coid.equalsIgnoreCase(newAccount.coid)
						&& StringUtils.isNotBlank(accountCached.password)) {

					newAccount.password = accountCached.password;
				}

				if(newAccount.checkoutLife <= 0 && accountCached.checkoutLife != newAccount.checkoutLife) {
					newAccount.checkoutLife = accountCached.checkoutLife;
				}

			}
		}
	}

	/**
	 * A newly checked-out account on a host not yet tracked is stored on a clone of the cached
	 * resource, holding only that account, under the resource's id. For a tracked host the account
	 * is added or removed, and the host entry is dropped once no accounts remain.
	 */
	private synchronized void udpateAccountInMyCheckOut(AccountItem acct)
	{
		if(mMyCheckOutCache == null) {
			mMyCheckOutCache = new HashMap<>();
		}

		ResourceItem checkoutRes = mMyCheckOutCache.get(acct.host);

		if(checkoutRes == null &&  acct.isCheckout()) {
			ResourceItem resourceItem = ResourceItem.clone(getResourceItemFromCache(acct.host));
			resourceItem.accountList.clear();
			resourceItem.accountList.put(acct.vaultAccountID, acct);
			mMyCheckOutCache.put(resourceItem.id, resourceItem);
		}

		if(checkoutRes != null && checkoutRes.accountList != null) {
			if(acct.isCheckout()) {
				checkoutRes.accountList.put(acct.vaultAccountID, acct);
			}else{
				checkoutRes.accountList.remove(acct.vaultAccountID);
				if(checkoutRes.accountList.isEmpty()) {
					mMyCheckOutCache.remove(acct.host);
				}
			}
		}
	}

	/**
	 * Used by getResourceListByFilter to keep resources whose name contains the text, ignoring
	 * case.
	 */
	class ServerNameFilter implements Filter<ResourceItem> {
		private String mFilter;
		ServerNameFilter(String filter) {
			this.mFilter = filter;
		}

		@Override
		public boolean apply(ResourceItem item) {
			return StringUtils.containsIgnoreCase(item.name, mFilter);
		}
	}
}
