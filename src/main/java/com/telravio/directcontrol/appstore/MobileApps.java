/*
 * Wraps a private copy of a mobile app list and produces the sectioned rows for display. Each call
 * to getMobileAppList builds a fresh filter chain: an optional case-insensitive name match plus a
 * visibility check for hidden apps and kiosk mode. It hands the chain, a grouping by each app's
 * recommended flag and a comparator that puts recommended first to FilterUtil. getApp and size
 * read the same stored list.
 */
package com.telravio.directcontrol.appstore;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.activity.adapter.SectionedAdapter;
import com.telravio.directcontrol.utilities.AppUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class MobileApps {

	private List<MobileApp> mMobileAppList;
	
	/**
	 * Copies the elements into a new list, so later changes to the caller's list do not reach this
	 * object; a null appList throws from addAll.
	 */
	public MobileApps(List<MobileApp> appList) {
    mMobileAppList=new ArrayList<>();
		mMobileAppList.addAll(appList);
	}

	/**
	 * A null or empty filter adds no name filter, so every app that passes RecommendFilter is
	 * returned.
	 */
	public List<SectionedAdapter.SectionData> getMobileAppList(String appNameFilter) {
		List<Filter<MobileApp>> filter = new ArrayList<Filter<MobileApp>>();
		if((appNameFilter != null) && (!TextUtils.isEmpty(appNameFilter))) {
			filter.add(new NameFilter(appNameFilter));
		}

            // RecommendFilter is added on every call, so hidden apps and apps excluded by kiosk
            // mode never appear, whatever the name filter.
            filter.add(new RecommendFilter());
            return FilterUtil.filterListInGroupOrdered(mMobileAppList, filter, new MobileAppGroupFilter(), comparator);
	}
	
	private class MobileAppGroupFilter implements GroupFilter<Boolean, MobileApp> {
		Map<String, Set<Boolean>> mMap;
        public MobileAppGroupFilter(){
            mMap=new HashMap<String, Set<Boolean>>();
        }
        @Override
        public Set<Boolean> getGroup(MobileApp app) {
            // Looks up a set cached for the app's rowKey; when none is found a new set is made
            // holding only this app's recommended flag.
            Set<Boolean> set= mMap.get(app.rowKey);
            if(set==null){
                set=new HashSet<Boolean>();
            }
            set.add(app.recommended);
            return set;
        }
	}
    
	//Sort order is: recommended apps on the top
	private Comparator<Boolean> comparator = (lhs, rhs) -> {
        // Reversed arguments sort true before false: lhs=true, rhs=false gives
        // Boolean.compare(false, true) = -1, so the recommended group comes first; a null on
        // either side leaves the order unchanged.
        if (lhs != null && rhs != null) {
            return Boolean.compare(rhs, lhs);
        }else{
            return 0;
        }
    };

	class NameFilter implements Filter<MobileApp> {

		private String mFilter;
		
		NameFilter(String name) {
			mFilter = name;
		}
		@Override
		public boolean apply(MobileApp app) {
			// Matches anywhere in the name regardless of case, so the filter "mail" keeps an app
			// named "WebMail".
			return StringUtils.containsIgnoreCase(app.name, mFilter);
		}	
	}

	class RecommendFilter implements Filter<MobileApp> {
		@Override
		public boolean apply(MobileApp app) {
			// An app is kept only if it is not hidden and kiosk mode does not exclude it; in kiosk
			// mode, status 0 excludes an app, and on Knox 2.0 or later so does installTarget 1.
			if(!app.hide
					&& !(AppUtils.isMdmInKioskMode() && (app.status == 0 || (KnoxVersionUtil.isKnox20OrPlus() && app.installTarget == 1)))) {
				return true;
			} else {
				// Only apps dropped for kiosk reasons are logged; hidden apps are skipped
				// silently.
				if (!app.hide) {
					LogUtil.debug("Skipping app due to kiosk mode:", app.name);
				}
				return false;
			}
		}
	}
	
	/**
	 * Linear scan that returns the first app whose rowKey equals the argument, or null when the
	 * key is blank or nothing matches.
	 */
	public MobileApp getApp(@NonNull String rowKey) {
		MobileApp inputApp = null;
		
		if (mMobileAppList != null && StringUtils.isNotBlank(rowKey)) {
			for (MobileApp app : mMobileAppList) {
				if (StringUtils.equals(app.rowKey, rowKey)) {
					inputApp = app;
					break;
				}
			}
		}
		
		return inputApp;
	}
	
	public List<MobileApp> getMobileAppList(){
	    return mMobileAppList;
	}
	public int size(){
	    // Returns 0 rather than throwing when the list is null.
	    if(mMobileAppList==null||mMobileAppList.size()==0){
            return 0;
        }else{
            return mMobileAppList.size();
        }        
    }
}
