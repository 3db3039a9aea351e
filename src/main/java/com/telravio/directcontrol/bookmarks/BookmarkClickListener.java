/*
 * Wraps one Bookmark so that clicking its preference asks AppShortcutFactory to create a shortcut
 * for it, and returns the factory's result as the click-handled flag.
 */
package com.telravio.directcontrol.bookmarks;

import android.preference.Preference;

import com.telravio.directcontrol.appmgmt.appshortcut.AppShortcutFactory;
import com.telravio.directcontrol.profile.ui.AbstractDialogPreference;

/**
 * Creates a shortcut for the bookmark when the preference is clicked
 */

public class BookmarkClickListener extends AbstractDialogPreference
{
    private Bookmark mBookmark = null;

    public BookmarkClickListener(Bookmark bookmark)
    {
        mBookmark = bookmark;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        return AppShortcutFactory.getInstance().createBookmarkShortcut(mBookmark);
    }
}
