/*
 * Saves an SEAndroid profile with only SELinuxEnforced set through KnoxSEAndroidManager, with no
 * Knox agent service available, and checks that the database holds exactly one policy under 18
 * whose policy name is 5302.
 */
package com.telravio.directcontrol.knox.seandroid;

import static org.junit.Assert.assertEquals;

import com.dd.plist.NSDictionary;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.utilities.SimplePolicyObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The SEAndroid profile the server sends, on a device without the Knox agent service. */
@RunWith(RobolectricTestRunner.class)
public class KnoxSEAndroidManagerTest {

    @Test
    public void selinuxEnforcedIsStoredWithoutTheAgentService() {
        NSDictionary profile = new NSDictionary();
        profile.put("SELinuxEnforced", true);
        KnoxSEAndroidManager.getInstance().saveProfile(profile);
        // Exactly one stored entry shows the single key was saved once, without needing the agent
        // service.
        List<SimplePolicyObject> stored = DBAdapter.getDBInstance().getProfilePoliciesSAFE(18);
        assertEquals(1, stored.size());
        assertEquals(5302, stored.get(0).mPolicyName);
    }
}
