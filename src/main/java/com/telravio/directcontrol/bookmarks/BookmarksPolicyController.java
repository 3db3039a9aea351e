/*
 * Applies the bookmark policy, id 1300 for the key BookmarksToAdd, by turning its plist value into
 * JSON, parsing that into Bookmark objects and having AppShortcutFactory create or remove
 * shortcuts. Loading and removing share a preference set of bookmark names that already have
 * shortcuts. Loading creates shortcuts only for names not yet in the set, and removing empties it.
 * For that reason preUpdatePolicy and reLoadPolicies remove first, so the next load recreates
 * everything.
 */
package com.telravio.directcontrol.bookmarks;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.appmgmt.appshortcut.AppShortcutFactory;
import com.telravio.directcontrol.policy.AbstractProfileTableController;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSObject;
import com.dd.plist.PListUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BookmarksPolicyController extends AbstractProfileTableController
{
    /**
     * Table id stamped into every SimplePolicyObject that getPolicyFromCloud builds.
     */
    @Override
    protected int getDbProfileTable()
    {
        return 36;
    }

    /**
     * Ignores the contents and always returns the same single-key map.
     */
    @Override
    protected Map<String, Integer> getRecognizedPolicyKeys(String contents)
    {
        return BookmarksPolicyUtils.getRecognizedKeys();
    }

    public void resetAll()
    {
        resetPolicy("com.telravio.mobile.bookmarks.safe");
    }

    /**
     * Only id 1300 is converted, into JSON text that getBookmarks later reads as an array; any
     * other id yields null.
     */
    @Override
    protected SimplePolicyObject getPolicyFromCloud(int policyName, @NonNull NSObject policyValue) {
        String value = null;
        switch (policyName) {
            case 1300:
                value = PListUtils.toJSONPropertyList(policyValue);
                break;
        }
        return value != null ? new SimplePolicyObject(policyName, getDbProfileTable(), value, false, true) : null;
    }

    /**
     * Removing the old value empties the names set, so the following load treats every bookmark in
     * the new value as new.
     */
    protected void preUpdatePolicy(@Nullable SimplePolicyObject oldPolicySimple, @Nullable SimplePolicyObject newPolicySimple) {
        if (oldPolicySimple != null) removePolicy(oldPolicySimple);
    }

    /**
     * Writes each supported policy to the cache even when its load failed, unlike reLoadPolicies.
     */
    @Override
    public void loadPolicy()
    {
        Collection<SimplePolicyObject> policies = getPolicies().values();

        for (SimplePolicyObject policy : policies)
        {
            if (policy.mPolicySupported)
            {
                loadPolicy(policy);
                updateDBCache(policy);
            }
        }
    }

    @Override
    protected boolean loadPolicy(SimplePolicyObject policy)
    {
        switch (policy.mPolicyName)
        {
            case 1300:
                List<Bookmark> bookMarkList = BookmarksPolicyUtils.getBookmarks(policy.mPolicyValue);
                final String PREF_KEY_BOOKMARKS = "pref_list_of_bookmarks_already_created";
                // Names, not URLs, identify a bookmark, so a new URL under a known label creates
                // no shortcut.
                Set<String> bookmarksHadCreated = TelravioPreferenceUtils.getStringSet(PREF_KEY_BOOKMARKS,new HashSet<>());
                // An empty set means a first load or a set cleared by removePolicy, so every
                // bookmark is recorded and created in one call.
                if(bookmarksHadCreated.isEmpty()){
                    for (Bookmark bookmark:bookMarkList){
                        bookmarksHadCreated.add(bookmark.getName());
                    }
                    TelravioPreferenceUtils.putStringSet(PREF_KEY_BOOKMARKS, bookmarksHadCreated);
                    policy.mPolicySetResult = AppShortcutFactory.getInstance().createBookmarkShortcut(bookMarkList);
                }else{
                    // Example: the set holds {A, B} and the policy lists A, B, C; only C is
                    // recorded and created. If every name is already known, nothing is saved and
                    // the earlier mPolicySetResult is returned.
                    List<Bookmark> newBookmarkList = new ArrayList<>();
                    boolean bookmarksChanged = false;
                    for (Bookmark bookmark : bookMarkList) {
                        if(!bookmarksHadCreated.contains(bookmark.getName())){
                            bookmarksHadCreated.add(bookmark.getName());
                            newBookmarkList.add(bookmark);
                            bookmarksChanged = true;
                        }
                    }
                    if (bookmarksChanged) {
                        TelravioPreferenceUtils.putStringSet(PREF_KEY_BOOKMARKS, bookmarksHadCreated);
                        policy.mPolicySetResult = AppShortcutFactory.getInstance().createBookmarkShortcut(newBookmarkList);
                    }
                }
        }
        return policy.mPolicySetResult;
    }

    /**
     * Empties the whole names set, then removes the shortcuts for this value's bookmarks; returns
     * true only for id 1300.
     */
    @Override
    protected boolean removePolicy(SimplePolicyObject policy)
    {
        boolean ret = false;

        switch (policy.mPolicyName)
        {
            case 1300:
                List<Bookmark> bookMarkList = BookmarksPolicyUtils.getBookmarks(policy.mPolicyValue);
                final String PREF_KEY_BOOKMARKS = "pref_list_of_bookmarks_already_created";
                Set<String> bookmarksHadCreated = new HashSet<>();
                TelravioPreferenceUtils.putStringSet(PREF_KEY_BOOKMARKS, bookmarksHadCreated);
                AppShortcutFactory.getInstance().removeBookmarkShortcut(bookMarkList);
                ret = true;
                break;
        }

        return ret;
    }

    /**
     * The removal first empties the names set, so each load recreates every shortcut; only
     * successful loads reach the cache.
     */
    public void reLoadPolicies()
    {
        Collection<SimplePolicyObject> policies = getPolicies().values();
        for (SimplePolicyObject policy : policies)
        {
            if (policy.mPolicySupported)
            {
                removePolicy(policy);
                if(loadPolicy(policy))
                {
                    updateDBCache(policy);
                }else{
                    LogUtil.info(TAG, "Policy: " + policy.mPolicyName + " failed to load.");
                }
            }
        }
    }

    /**
     * Returns an empty list when no 1300 policy is stored.
     */
    public List<Bookmark> getBookmarks() {
        SimplePolicyObject policy = getPolicies().get(1300);
        if (policy != null) {
            return BookmarksPolicyUtils.getBookmarks(policy.mPolicyValue);
        }
        return new ArrayList<>();
    }
}
