package com.telravio.directcontrol.bookmarks;

import org.apache.commons.lang3.StringUtils;

/**
 * A bookmark pushed by the bookmarks policy: a label and the URL it opens. Two bookmarks are equal
 * when both name and URL match.
 */
public class Bookmark {
    private final String mName;
    private final String mUrl;

    public Bookmark(String name, String url) {
        mName = name;
        mUrl = url;
    }

    public String getName() {
        return mName;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Bookmark)) {
            return false;
        }
        Bookmark bookmark = (Bookmark) obj;
        return StringUtils.equals(mName, bookmark.mName) && StringUtils.equals(mUrl, bookmark.mUrl);
    }

    @Override
    public int hashCode() {
        return 31 * (mName == null ? 0 : mName.hashCode()) + (mUrl == null ? 0 : mUrl.hashCode());
    }
}
