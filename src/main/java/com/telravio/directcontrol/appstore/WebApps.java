/*
 * Holds the web app list and answers queries by building a list of Filter objects and handing it,
 * with the list, to FilterUtil. Name, visibility and tag filters are added only when their
 * arguments ask for them, so an empty filter, isShowAllApps true and no tags give an empty filter
 * list. The grouped view also passes a WebAppGroupFilter, built from AppTagManager's map of app
 * row keys to tags, and the manager's default comparator. The remaining methods find or change
 * entries by rowKey, changing the listed WebApp objects in place.
 */
package com.telravio.directcontrol.appstore;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.telravio.directcontrol.activity.adapter.SectionedAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class WebApps {
    /**
     * Null until setWebAppList is called; only size and markAppAsVisited check for null.
     */
    private List<WebApp> mWebAppList;

    public void setWebAppList(@NonNull List<WebApp> webAppList) {
        mWebAppList = webAppList;
    }

    @NonNull
    public List<WebApp> getWebAppList(){
        return mWebAppList;
    }

    /**
     * Apply filters to filter webapp list that match provided filter condition
     */
    public List<WebApp> getWebAppList(String filter, boolean isShowAllApps, JSONArray tags) {
        List<Filter<WebApp>> filterList = new ArrayList<Filter<WebApp>>();
        if (!TextUtils.isEmpty(filter)) {
            filterList.add(new NameFilter(filter));
        }
        if (!isShowAllApps) {
            filterList.add(new ShowAllAppsFilter());
        }
        if (tags != null) {
            filterList.add(new AppTagFilter(tags));
        }

        return FilterUtil.filterList(filterList, mWebAppList);
    }

    class ShowAllAppsFilter implements Filter<WebApp> {
        public ShowAllAppsFilter() {}

        @Override
        public boolean apply(WebApp webApp) {
            // Passes an app only when both isUnsupportedCBEVersion and needMobileBrowerPlugin are
            // false; the filter is added only when isShowAllApps is false.
            return !webApp.isUnsupportedCBEVersion  && !webApp.needMobileBrowerPlugin;
        }
    }

    /**
     * Update current view list data with provided filter.
     *
     * @param showGroupedView if group view data is needed
     */
    public List<SectionedAdapter.SectionData> getWebAppListInSectionData(String filter, boolean isShowAllApps,
                                                                         boolean showGroupedView, String selectedTag) {
        AppTagManager tagManager = AppTagManager.getInstance();
        List<Filter<WebApp>> filterList = new ArrayList<Filter<WebApp>>();

        if (!TextUtils.isEmpty(filter)) {
            filterList.add(new NameFilter(filter));
        }

        if (!isShowAllApps) {
            filterList.add(new ShowAllAppsFilter());
        }

        // An unknown tag or one without appKeys adds no tag filter, and the possibly null AppTag
        // is still handed to WebAppGroupFilter.
        AppTag appTag = tagManager.getAppTag(selectedTag);
        if (appTag != null && appTag.appKeys != null) {
            filterList.add(new AppTagFilter(appTag.appKeys));
        }

        // The grouped path returns section data grouped by WebAppGroupFilter and ordered with the
        // tag manager's default comparator; the other path returns the filtered apps without
        // grouping.
        return showGroupedView ?  FilterUtil.filterListInGroupOrdered(mWebAppList, filterList,
                new WebAppGroupFilter(appTag), tagManager.getDefaultComparator()) :
                            FilterUtil.filterListWithoutGrouped(mWebAppList, filterList);
    }

    /**
     * Get web apps whose key contains the specified key, ignoring case.
     */
    public List<WebApp> getWebAppByKey(String appKey) {
        List<Filter<WebApp>> filterList = new ArrayList<Filter<WebApp>>();
        // Matches are case-insensitive substrings, so key "ab" returns apps with row keys "AB1"
        // and "xab"; getWebApp does an exact match.
        filterList.add(new AppKeyFilter(appKey));
        return FilterUtil.filterList(filterList, mWebAppList);
    }

    /**
     * Get web app that specified app key
     *
     * @param appKey The webapp key
     */
    public WebApp getWebApp(String appKey) {
        WebApp result = null;
        // A null, empty or whitespace-only key returns null without scanning; otherwise the first
        // case-sensitive rowKey match wins.
        if (StringUtils.isNoneBlank(appKey)) {
            for (WebApp webApp : mWebAppList) {
                if (webApp.rowKey.equals(appKey)) {
                    result = webApp;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Update webapp's user name and password-set flag
     */
    public void updateUserNameAndPassword(WebApp newApp) {
        if (newApp != null) {
            // Only the first entry with the same rowKey is updated; a null or unknown app changes
            // nothing.
            for (WebApp app : mWebAppList) {
                if (app.rowKey.equals(newApp.rowKey)) {
                    app.username = newApp.username;
                    app.isPasswordSet = newApp.isPasswordSet;
                    break;
                }
            }
        }
    }

    /**
     * Returns true only when an entry with the same rowKey was found, and clears the flag on that
     * entry, not on appVisited.
     */
    public boolean markAppAsVisited(WebApp appVisited) {
        boolean isFound = false;
        if (appVisited != null && mWebAppList != null) {
            for (WebApp app : mWebAppList) {
                if (app.rowKey.equals(appVisited.rowKey)) {
                    app.isNewApp = false;
                    isFound = true;
                    break;
                }
            }
        }
        return isFound;
    }

    public int size() {
        // Returns 0 for a null list as well as an empty one.
        return mWebAppList == null || mWebAppList.size() == 0 ? 0 : mWebAppList.size();
    }

    /**
     * The group filter for web app which group webApp with category and sub-level categories
     */
    class WebAppGroupFilter implements GroupFilter<AppTag, WebApp> {
        final AppTag RECENT = new AppTag("webapp", "recent");
        final AppTag ALL_USER_TAGS = new AppTag("webapp", "allusertags");
        boolean showCurrentTagOnly = true;
        Map<String, Set<AppTag>> mMap;

        public WebAppGroupFilter(AppTag selectedTag) {
            // Generate tag list to ignore, e.g. Recent is not a
            // real web app tag, we need ignore it.
            Set<AppTag> tagListToInnore = new HashSet<AppTag>();
            // Recent is treated as a group only when it is itself the selected tag; ALL_USER_TAGS
            // is always ignored.
            if (selectedTag == null || !RECENT.equals(selectedTag)) {
                tagListToInnore.add(RECENT);
            }
            tagListToInnore.add(ALL_USER_TAGS);

            // If selected tag is null or All User tags is selected, show all app tags.
            if (selectedTag == null || ALL_USER_TAGS.equals(selectedTag)) {
                showCurrentTagOnly = false;
            }

            // The map goes from app row key to the tags that app is grouped under; with
            // showCurrentTagOnly true it is limited by selectedTag.
            mMap = AppTagManager.getInstance().getAppTagMap(tagListToInnore, selectedTag, showCurrentTagOnly);
        }

        @Override
        public Set<AppTag> getGroup(WebApp webapp) {
            // Apps absent from the map start with an empty set; a set taken from mMap is changed
            // in place when the admin tag is added.
            Set<AppTag> list = mMap.get(webapp.rowKey);
            if (list == null) {
                list = new HashSet<AppTag>();
            }

            // When all tags are shown, add the admin tag if the app has no non-dynamic tag.
            if (!showCurrentTagOnly) {
                if (shouldUseAdminTag(list)) {
                    // A null adminTag becomes an empty tag name, so the admin tag is still added.
                    String adminTagName = webapp.adminTag != null ? webapp.adminTag : "";
                    list.add(new AppTag("webapp", adminTagName, "user"));
                }
            }
            return list;
        }

        /*
         * The admin tag is used only when every tag in the set is dynamic.
         */
        boolean shouldUseAdminTag(Set<AppTag> appTags) {
            // A null or empty set returns true, so an app with no tags gets the admin tag when all
            // tags are shown.
            boolean value = true;
            if (appTags != null) {
                for (AppTag tag : appTags) {
                    if (!tag.isDynamicType()) {
                        value = false;
                        break;
                    }
                }
            }
            return value;
        }
    }

    class NameFilter implements Filter<WebApp> {
        private String mFilter;

        NameFilter(String filter) {
            mFilter = filter;
        }

        @Override
        public boolean apply(WebApp webApp) {
            // Case-insensitive substring match, e.g. filter "mail" passes an app named "Webmail";
            // a null name fails.
            return StringUtils.containsIgnoreCase(webApp.name, mFilter);
        }
    }

    class AppKeyFilter implements Filter<WebApp> {
        private String mFilter;

        AppKeyFilter(String filter) {
            mFilter = filter;
        }

        @Override
        public boolean apply(WebApp webApp) {
            // Same substring rule as NameFilter, applied to rowKey.
            return StringUtils.containsIgnoreCase(webApp.rowKey, mFilter);
        }
    }


    class AppTagFilter implements Filter<WebApp> {
        JSONArray mAppList;

        public AppTagFilter(JSONArray appList) {
            mAppList = appList;
        }

        @Override
        public boolean apply(WebApp webapp) {
            // A null array, an empty array or no case-insensitive match rejects the app.
            if (mAppList != null) {
                for (int i = 0, size = mAppList.length(); i < size; i++) {
                    if (webapp.rowKey.equalsIgnoreCase(mAppList.optString(i))) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
