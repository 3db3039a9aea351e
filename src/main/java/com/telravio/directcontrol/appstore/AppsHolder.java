package com.telravio.directcontrol.appstore;

import java.util.List;

/**
 * Holds the mobile apps and web apps.
 */
public class AppsHolder {
    /**
     * Either list may be null, since the holder allocates nothing.
     */
    public List<MobileApp> mobileApps;
    public List<WebApp> webApps;
}
