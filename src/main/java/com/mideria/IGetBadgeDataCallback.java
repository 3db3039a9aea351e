package com.mideria;

/**
 * Receives the badges of {@link IdentityWallet#getBadgeData(int, int, IGetBadgeDataCallback)},
 * on the main thread.
 */
public interface IGetBadgeDataCallback {
    void getBadgeDataDidFinish(BadgeData[] badgeData);

    void getBadgeDataDidFailWithError(Exception error);
}
