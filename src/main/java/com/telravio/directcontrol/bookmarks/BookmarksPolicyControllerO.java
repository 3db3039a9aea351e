/*
 * Keeps bookmark shortcuts in step with the policy by diffing the old and new bookmark lists in
 * preUpdatePolicy. Loading only checks that the shortcuts exist, and reloading does nothing.
 */
package com.telravio.directcontrol.bookmarks;

import android.support.annotation.Nullable;

import com.telravio.directcontrol.appmgmt.appshortcut.AppShortcutFactory;
import com.telravio.directcontrol.utilities.SimplePolicyObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BookmarksPolicyControllerO extends BookmarksPolicyController {

    /**
     * A null side counts as an empty list, so a new policy passes ([], new) and a removal passes
     * (old, []).
     */
    @Override
    protected void preUpdatePolicy(@Nullable SimplePolicyObject oldPolicySimple, @Nullable SimplePolicyObject newPolicySimple) {
        List<Bookmark> oldBookMarkList = oldPolicySimple == null ? new ArrayList<>() :
                BookmarksPolicyUtils.getBookmarks(oldPolicySimple.mPolicyValue);
        List<Bookmark> newBookMarkList = newPolicySimple == null ? new ArrayList<>() :
                BookmarksPolicyUtils.getBookmarks(newPolicySimple.mPolicyValue);
        AppShortcutFactory.getInstance().updateBookmarkShortcut(oldBookMarkList, newBookMarkList);
    }

    @Override
    public void loadPolicy() {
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

    /**
     * True only when the factory reports as many existing shortcuts as the policy lists; an empty
     * list gives 0 equals 0, so true.
     */
    @Override
    protected boolean loadPolicy(SimplePolicyObject policy) {
        List<Bookmark> bookMarkList = BookmarksPolicyUtils.getBookmarks(policy.mPolicyValue);
        List<Bookmark> bookmarkExist = AppShortcutFactory.getInstance().checkBookmarkShortcutExist(bookMarkList);
        // If only all bookmarks in the shortcuts, it can return true here
        policy.mPolicySetResult = bookmarkExist.size() == bookMarkList.size();
        return policy.mPolicySetResult;
    }

    @Override
    public void reLoadPolicies() {
        // Do nothing here
    }
}
