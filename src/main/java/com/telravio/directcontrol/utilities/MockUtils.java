/*
 * Writes profile dictionaries as JSON property-list text under a fixed sdcard directory, reads two
 * fixed files there back into dictionaries, and seeds the database with a hard-coded mock VPN
 * profile. Saved files are named after the profile identifier. The loaders return null when no
 * bytes are read. The VPN seeding replaces the genericvpn rows and then raises a preference flag.
 */
package com.telravio.directcontrol.utilities;

import android.content.Context;

import com.telravio.agent.samsung.knox.vpn19.GenericVpnProfile;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.ProfileInfo;
import com.telravio.directcontrol.db.DBAdapter;
import com.dd.plist.JSONPropertyListParser;
import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Helpers for saving and loading mock profiles.
 *
 */
public final class MockUtils {

    /**
     * The private constructor keeps this a static-only helper.
     */
    private MockUtils() {}
    /**
     * This is used to extract profile data to file
     */
    public static void saveProfileToSdcard( Context context, NSDictionary profile) {
        FileWriter writer = null;
        try {
            ProfileInfo profileInfo = new ProfileInfo(profile);
            // Two profiles with the same identifier map to the same file, so the later save
            // replaces the earlier one; a missing directory makes FileWriter throw an IOException,
            // which is caught below.
            File file = new File("/sdcard/profilejson/" + profileInfo.getIdentifier() + ".txt");
            if(file.exists()) {
                file.delete();
            }
            writer = new FileWriter(file);
            writer.write(PListUtils.toJSONPropertyList(profile));
            writer.flush();
        }catch(IOException ex) {
            ex.printStackTrace();
        }finally {
            // This runs whether or not writing succeeded, so the writer is released on the error
            // path too.
            IOUtils.closeSilently(writer);
        }
    }

    /**
     * Load the mock profile for testing
     * @return the parsed profile object
     */
    public static NSDictionary loadMockProfile() {
        String fileName = "/sdcard/profilejson/mock.txt";
        byte[] content = IOUtils.readBytes(new File(fileName));
        // When readBytes yields null, parsing is skipped and callers receive null, so they must
        // check the result.
        if(content != null) {
            return JSONPropertyListParser.parse(content);
        }
        return null;
    }

    /**
     * Load the mock vpn mapping profile
     * @return the mapping profile.
     */
    public static NSDictionary loadVpnMappingProfile() {
        String fileName = "/sdcard/profilejson/map.txt";
        byte[] content = IOUtils.readBytes(new File(fileName));
        // This follows the same null rule as loadMockProfile, but reads the mapping file instead.
        if(content != null) {
            return JSONPropertyListParser.parse(content);
        }
        return null;
    }

    /**
     * Add a mock vpn profile to the database and flag the generic vpn policy as changed
     */
    public static void addVpnProfile() {
        LogUtil.debug("morgan", "replace vpn with ssl profile");
        GenericVpnProfile profile = new GenericVpnProfile();
        profile.profileName = "MockVPN";
        profile.vendorPackage = "com.f5.edge.client_ics";
        profile.profileAttribute.host = "https://203.0.113.10";
        profile.profileAttribute.isUserAuthEnabled = true;
        profile.profileAttribute.profileName = "MockVPN";
        profile.profileAttribute.vpnRouteType = 1;
        profile.profileAttribute.vpnType = "ssl";
        profile.sslProfile.authenticationType = 0;
        profile.sslProfile.password = "";
        profile.sslProfile.splitTunnelType = 0;
        profile.sslProfile.username = "demoacct7";
        profile.vendorProfile.profileContent = "{ logonMode: 'native' }";
        // Clearing genericvpn before the insert keeps earlier rows that match the null where
        // arguments from remaining alongside the mock profile.
        DBAdapter.getDBInstance().delete("genericvpn", null, null);
        DBAdapter.getDBInstance().insert("genericvpn", profile.toContentValues());
        LogUtil.debug("morgan", "vpn profile saved: " + profile.toJsonProfileText());
        // The flag is raised only after the row is stored, so code that reacts to it finds the new
        // profile.
        TelravioPreferenceUtils.putBoolean("KNOX_GENERICVPN_POLICY_CHANGED", true);
    }
}
