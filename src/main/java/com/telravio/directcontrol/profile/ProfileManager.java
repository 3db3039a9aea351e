/*
 * Lazily builds one shared ProfileController from the app context and a ProfileProvider wrapping
 * the base component's device profile, using double-checked locking on a volatile field so
 * concurrent first calls create only one.
 */
package com.telravio.directcontrol.profile;

import com.telravio.directcontrol.ProfileController;
import com.telravio.directcontrol.base.dagger2.BaseComponentHolder;

public class ProfileManager {
    private static volatile ProfileController mProfileController;

    public static ProfileController getProfileController() {
        if (mProfileController == null) {
            synchronized (ProfileManager.class) {
                if (mProfileController == null) {
                    mProfileController = new ProfileController(BaseComponentHolder.getBaseComponent().getAppContext(),
                            new ProfileProvider(BaseComponentHolder.getBaseComponent().getDeviceProfile()));
                }
            }
        }
        return mProfileController;
    }
}
