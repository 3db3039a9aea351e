/*
 * Holds the application policy as one list per policy type, built by sorting a flat list of items
 * on their type code. Whether the policy is applied is not stored in the object: isPolicyApplied
 * and setPolicyApplied read and write the shared application-policy-changed flag in
 * KnoxProviderUtils, inverted, so every instance reports the same state. Getters hand out the
 * internal lists themselves and setters replace them, so callers can change the policy in place.
 */
package com.telravio.agent.samsung.knox.application;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicy;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;

import java.util.ArrayList;
import java.util.List;

public class KnoxApplicationPolicy  extends AbstractKnoxPolicy{
	
	/*MDM feature*/
	public static final int TYPE_DISABLED_APP = 1;
	public static final int TYPE_INSTALL_APPLICATION_WHITELIST = 2;

	/*Knox feature*/
	public static final int TYPE_ADD_HOME_SHORTCUT = 3;
	public static final int TYPE_DATA_CLEARABLE_WHITELIST = 4;  // whitelist of package names of apps whose data can be cleared
	public static final int TYPE_DATA_CLEARABLE_BLACKLIST = 5;  // blacklist of package names of apps whose data cannot be cleared
	public static final int TYPE_CACHE_CLEARABLE_WHITELIST = 6;  // whitelist of package names of apps whose cache can be cleared
	public static final int TYPE_CACHE_CLEARABLE_BLACKLIST = 7;   // blacklist of package names of apps whose cache cannot be cleared
	public static final int TYPE_ALLOW_MOVE_APP_TO_CONTAINER = 8;   // apps allowed to be moved into the container

	/**
	 * Types 9 and 10 are separate from type 2; each type has its own list and accessor pair.
	 */
	public static final int TYPE_APP_INSTALL_WHITELIST = 9;   //App whitelist
	public static final int TYPE_APP_INSTALL_BLACKLIST = 10;   //App blacklist
	public static final int TYPE_APP_EXTRA_CONTAINER_APPS = 11;
	public static final int TYPE_APP_SIGNATURE_INSTALL_WHITELIST = 12;   //App signature whitelist
	public static final int TYPE_APP_SIGNATURE_INSTALL_BLACKLIST = 13;   //App signature blacklist
	public static final int TYPE_APP_UNINSTALLATION_DISABLED = 14;   //App list to prevent user from uninstallation.

	/**
	 * Each list is null after the no-argument constructor and empty but non-null after the list
	 * constructor, until a setter replaces it.
	 */
	private List<KnoxApplicationPolicyItem> mDisabledApps;
	private List<KnoxApplicationPolicyItem> mInstallAppWhitelistApps;
	private List<KnoxApplicationPolicyItem> mKnoxAddHomeShortcutApps;
	private List<KnoxApplicationPolicyItem> mDataClearableWhitelistApps;
	private List<KnoxApplicationPolicyItem> mDataClearableBlacklistApps;
	private List<KnoxApplicationPolicyItem> mCacheClearableWhitelistApps;
	private List<KnoxApplicationPolicyItem> mCacheClearableBlacklistApps;
	private List<KnoxApplicationPolicyItem> mAllowMoveAppToContainer;
	private List<KnoxApplicationPolicyItem> mAppIntallWhitelist;
	private List<KnoxApplicationPolicyItem> mAppIntallBlacklist;
	private List<KnoxApplicationPolicyItem> mAppSignatureInstallWhitelist;
	private List<KnoxApplicationPolicyItem> mAppSignatureInstallBlacklist;
	private List<KnoxApplicationPolicyItem> mContainerApplications;
	private List<KnoxApplicationPolicyItem> mAppUninstallDisallowedList;
	
	/**
	 * Leaves every list null; code using this constructor has to set each list before the matching
	 * getter's result can be iterated.
	 */
	public KnoxApplicationPolicy()
	{
		
	}
	
	/**
	 * Creates all fourteen lists before sorting, so each getter returns a non-null list even for a
	 * type absent from the input; policies itself must not be null, because the for-each loop
	 * dereferences it.
	 */
	public KnoxApplicationPolicy(List<KnoxApplicationPolicyItem> policies)
	{
		mDisabledApps = new ArrayList<KnoxApplicationPolicyItem>();
		mInstallAppWhitelistApps = new ArrayList<KnoxApplicationPolicyItem>();
		mKnoxAddHomeShortcutApps = new ArrayList<KnoxApplicationPolicyItem>();
		mDataClearableWhitelistApps = new ArrayList<KnoxApplicationPolicyItem>();
		mDataClearableBlacklistApps = new ArrayList<KnoxApplicationPolicyItem>();
		mCacheClearableWhitelistApps = new ArrayList<KnoxApplicationPolicyItem>();
		mCacheClearableBlacklistApps = new ArrayList<KnoxApplicationPolicyItem>();
		mAllowMoveAppToContainer = new ArrayList<KnoxApplicationPolicyItem>();
		mAppIntallWhitelist = new ArrayList<KnoxApplicationPolicyItem>();
		mAppIntallBlacklist = new ArrayList<KnoxApplicationPolicyItem>();
		mAppSignatureInstallWhitelist = new ArrayList<KnoxApplicationPolicyItem>();
		mAppSignatureInstallBlacklist = new ArrayList<KnoxApplicationPolicyItem>();
		mContainerApplications = new ArrayList<KnoxApplicationPolicyItem>();
		mAppUninstallDisallowedList = new ArrayList<KnoxApplicationPolicyItem>();

		// Each item lands in exactly one list chosen by its type; order within a list follows
		// input order, duplicates are kept, and an item whose type is outside 1 to 14 is dropped.
		// Example: types [9, 2, 9, 42] put two items in the app install whitelist, one in the
		// install-application whitelist, and the item with 42 nowhere.
		for(KnoxApplicationPolicyItem item : policies)
		{
			// Status is not checked here, so items marked GP_STATUS_DELETE are sorted like the
			// rest and left for the consumer of each list to act on.
			if(item.type == KnoxApplicationPolicy.TYPE_DISABLED_APP)
			{
				mDisabledApps.add(item);
			}else if(item.type == KnoxApplicationPolicy.TYPE_INSTALL_APPLICATION_WHITELIST)
			{
				mInstallAppWhitelistApps.add(item);
			}else if(item.type == KnoxApplicationPolicy.TYPE_ADD_HOME_SHORTCUT) 
			{
				mKnoxAddHomeShortcutApps.add(item);
			}else if(item.type == KnoxApplicationPolicy.TYPE_DATA_CLEARABLE_WHITELIST)
			{
				mDataClearableWhitelistApps.add(item);
			}else if(item.type == KnoxApplicationPolicy.TYPE_DATA_CLEARABLE_BLACKLIST)
			{
				mDataClearableBlacklistApps.add(item);
			}else if(item.type == KnoxApplicationPolicy.TYPE_CACHE_CLEARABLE_WHITELIST)
			{
				mCacheClearableWhitelistApps.add(item);
			}else if(item.type == KnoxApplicationPolicy.TYPE_CACHE_CLEARABLE_BLACKLIST)
			{
				mCacheClearableBlacklistApps.add(item);
			}else if(item.type == KnoxApplicationPolicy.TYPE_ALLOW_MOVE_APP_TO_CONTAINER)
			{
				mAllowMoveAppToContainer.add(item);
			}else if(item.type == KnoxApplicationPolicy.TYPE_APP_INSTALL_WHITELIST)
			{
				mAppIntallWhitelist.add(item);
			}else if(item.type == KnoxApplicationPolicy.TYPE_APP_INSTALL_BLACKLIST)
			{
				mAppIntallBlacklist.add(item);
			}else if (item.type == KnoxApplicationPolicy.TYPE_APP_EXTRA_CONTAINER_APPS)
			{
				mContainerApplications.add(item);
			}else if (item.type == KnoxApplicationPolicy.TYPE_APP_SIGNATURE_INSTALL_WHITELIST)
			{
				mAppSignatureInstallWhitelist.add(item);
			}else if (item.type == KnoxApplicationPolicy.TYPE_APP_SIGNATURE_INSTALL_BLACKLIST)
			{
				mAppSignatureInstallBlacklist.add(item);
			}else if (item.type == KnoxApplicationPolicy.TYPE_APP_UNINSTALLATION_DISABLED)
			{
				mAppUninstallDisallowedList.add(item);
			}
		}
	}

	/**
	 * True when the shared changed flag is clear, so the answer reflects the last write to that
	 * flag from anywhere, not the contents of this instance.
	 */
	@Override
	public boolean isPolicyApplied() {
		return !KnoxProviderUtils.isApplicationPolicyChanged();
	}

	@Override
	public void setPolicyApplied(boolean isApplied) {
		// Stores the inverse: marking the policy applied clears the changed flag, and passing
		// false marks it changed so it gets applied again.
		KnoxProviderUtils.setApplicationPoicyChanged(!isApplied);
	}
	
	/**
	 * Returns the live list, not a copy; adding to or removing from it changes this policy.
	 */
	public List<KnoxApplicationPolicyItem> getDisabledApps() {
		return mDisabledApps;
	}

	/**
	 * Stores the given reference as is; passing null makes the getter return null.
	 */
	public void setDisabledApps(List<KnoxApplicationPolicyItem> disabledApps) {
		this.mDisabledApps = disabledApps;
	}

	public List<KnoxApplicationPolicyItem> getInstallAppWhitelistApps() {
		return mInstallAppWhitelistApps;
	}

	public void setInstallAppWhitelistApps(List<KnoxApplicationPolicyItem> installAppWhitelistApps) {
		this.mInstallAppWhitelistApps = installAppWhitelistApps;
	}

	public List<KnoxApplicationPolicyItem> getKnoxAddHomeShortcutApps() {
		return mKnoxAddHomeShortcutApps;
	}

	public void setKnoxAddHomeShortcutApps(List<KnoxApplicationPolicyItem> knoxAddHomeShortcutApps) {
		this.mKnoxAddHomeShortcutApps = knoxAddHomeShortcutApps;
	}

	public List<KnoxApplicationPolicyItem> getDataClearableWhitelistApps() {
		return mDataClearableWhitelistApps;
	}

	public void setDataClearableWhitelistApps(List<KnoxApplicationPolicyItem> dataClearableWhitelistApps) {
		this.mDataClearableWhitelistApps = dataClearableWhitelistApps;
	}

	public List<KnoxApplicationPolicyItem> getDataClearableBlacklistApps() {
		return mDataClearableBlacklistApps;
	}

	public void setDataClearableBlacklistApps(List<KnoxApplicationPolicyItem> dataClearableBlacklistApps) {
		this.mDataClearableBlacklistApps = dataClearableBlacklistApps;
	}

	public List<KnoxApplicationPolicyItem> getCacheClearableWhitelistApps() {
		return mCacheClearableWhitelistApps;
	}

	public void setCacheClearableWhitelistApps(List<KnoxApplicationPolicyItem> cacheClearableWhitelistApps) {
		this.mCacheClearableWhitelistApps = cacheClearableWhitelistApps;
	}

	public List<KnoxApplicationPolicyItem> getCacheClearableBlacklistApps() {
		return mCacheClearableBlacklistApps;
	}

	public void setCacheClearableBlacklistApps(List<KnoxApplicationPolicyItem> cacheClearableBlacklistApps) {
		this.mCacheClearableBlacklistApps = cacheClearableBlacklistApps;
	}

	public List<KnoxApplicationPolicyItem> getAllowMoveAppToContainer() {
		return mAllowMoveAppToContainer;
	}

	public void setAllowMoveAppToContainer(List<KnoxApplicationPolicyItem> allowMoveAppToContainer) {
		this.mAllowMoveAppToContainer = allowMoveAppToContainer;
	}

	public List<KnoxApplicationPolicyItem> getAppInstallWhitelist() {
		return mAppIntallWhitelist;
	}

	public void setAppInstallWhitelist(List<KnoxApplicationPolicyItem> appInstallWhitelist) {
		this.mAppIntallWhitelist = appInstallWhitelist;
	}

	public List<KnoxApplicationPolicyItem> getAppInstallBlacklist() {
		return mAppIntallBlacklist;
	}

	public void setAppInstallBlacklist(List<KnoxApplicationPolicyItem> appInstallBlacklist) {
		this.mAppIntallBlacklist = appInstallBlacklist;
	}

	/**
	 * Holds the items sorted under TYPE_APP_EXTRA_CONTAINER_APPS.
	 */
	public List<KnoxApplicationPolicyItem> getContainerApplications() { return mContainerApplications; }

	public void setContainerApplications(List<KnoxApplicationPolicyItem> containerApplications) { this.mContainerApplications = containerApplications; }

	public List<KnoxApplicationPolicyItem> getAppSignatureInstallWhitelist() {
		return mAppSignatureInstallWhitelist;
	}

	public void setAppSignatureInstallWhitelist(List<KnoxApplicationPolicyItem> appSignatureInstallWhitelist) {
		this.mAppSignatureInstallWhitelist = appSignatureInstallWhitelist;
	}

	public List<KnoxApplicationPolicyItem> getAppSignatureInstallBlacklist() {
		return mAppSignatureInstallBlacklist;
	}

	public void setAppSignatureInstallBlacklist(List<KnoxApplicationPolicyItem> appSignatureInstallBlacklist) {
		this.mAppSignatureInstallBlacklist = appSignatureInstallBlacklist;
	}

	public List<KnoxApplicationPolicyItem> getAppUninstallDisallowedList() {
		return mAppUninstallDisallowedList;
	}

	public void setAppUninstallDisallowedList(List<KnoxApplicationPolicyItem> appUninstallDisallowedList) {
		this.mAppUninstallDisallowedList = appUninstallDisallowedList;
	}
}
