/*
 * Builds a KnoxRestrictionPolicy from the integer-keyed restriction values returned by
 * KnoxProviderUtils and stores it with setPolicy. Most keys hold boolean strings; one holds a JSON
 * array of package names, which getSDWhiteList turns into a list.
 */
package com.telravio.agent.samsung.knox.restriction;

import android.support.annotation.NonNull;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.AbstractKnoxManager;
import com.telravio.agent.samsung.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Knox restriction policy interface
 *
 */
public abstract class AbstractKnoxRestrictionPolicyManager<T extends AbstractKnoxManager> extends AbstractKnoxPolicyManager<T> {
    /**
     * Appended by getSDWhiteList to any non-empty SD access white list.
     */
    private static final String SDCARD_WRITE_PACKAGE = "com.android.externalstorage";
    protected AbstractKnoxRestrictionPolicyManager(@NonNull T knoxManager) {
        super(knoxManager);
    }

    /**
     * A key missing from the map leaves the matching field as KnoxRestrictionPolicy constructs it.
     * A present value is parsed with Boolean.valueOf, so only a case-insensitive "true" gives
     * true, and any other string, such as "1" or "yes", gives false. A fresh policy object
     * replaces the stored one on each call.
     */
    @Override
    public void loadPolicy() {
        Map<Integer, String> restrictionPolicies = KnoxProviderUtils.getRestrictionPolices();
        KnoxRestrictionPolicy restrictionPolicy = new KnoxRestrictionPolicy();
        String matchedValue = restrictionPolicies.get(5201);
        if(matchedValue != null) {
            restrictionPolicy.setAllowShareList(Boolean.valueOf(matchedValue));
        }
        matchedValue = restrictionPolicies.get(5202);
        if(matchedValue != null) {
            restrictionPolicy.setAllowCamera(Boolean.valueOf(matchedValue));
        }
        matchedValue = restrictionPolicies.get(5203);
        if(matchedValue != null) {
            restrictionPolicy.setUseSecureKeypad(Boolean.valueOf(matchedValue));
        }
        matchedValue = restrictionPolicies.get(5204);
        if(matchedValue != null) {
            restrictionPolicy.setScreenCapture(Boolean.valueOf(matchedValue));
        }
        matchedValue = restrictionPolicies.get(5205);
        if(matchedValue != null) {
            restrictionPolicy.setAllowMoveFilesToContainer(Boolean.valueOf(matchedValue));
        }
        matchedValue = restrictionPolicies.get(5206);
        if(matchedValue != null) {
            restrictionPolicy.setAllowMoveFilesToOwner(Boolean.valueOf(matchedValue));
        }

        matchedValue = restrictionPolicies.get(5209);
        if(matchedValue != null) {
            restrictionPolicy.setEnableBluetooth(Boolean.valueOf(matchedValue));
        }
        matchedValue = restrictionPolicies.get(5210);
        if(matchedValue != null) {
            restrictionPolicy.setEnableNFC(Boolean.valueOf(matchedValue));
        }
        // These two are read through getSubValueStatusProfile and set unconditionally, whatever
        // the map holds for their keys.
        restrictionPolicy.setAllowChangeDataSync(KnoxProviderUtils.getSubValueStatusProfile(5207));
        restrictionPolicy.setDisallowChangeDataSync(KnoxProviderUtils.getSubValueStatusProfile(5208));

        matchedValue = restrictionPolicies.get(5211);
        if(matchedValue != null) {
            // A malformed value still yields a list, possibly empty, rather than leaving the field
            // unset.
            restrictionPolicy.setAllowSDAccessWhiteList(getSDWhiteList(matchedValue));
        }
        matchedValue = restrictionPolicies.get(5213);
        if(matchedValue != null) {
            restrictionPolicy.setEnableContactsSharing(Boolean.valueOf(matchedValue));
        }

        // check allow apps only from admin policy
        matchedValue = restrictionPolicies.get(5214);
        if(matchedValue != null) {
            restrictionPolicy.setAllowOtherAdminAppInstallation(Boolean.valueOf(matchedValue));
        }
        setPolicy(restrictionPolicy);
    }

    /**
     * Copies each array element as a string; for example ["a","b"] gives a, b and then the
     * external storage package, while [] gives an empty list.
     */
    private List<String> getSDWhiteList(String value) {
        List<String> whiteList = new ArrayList<String>();
        try {
            JSONArray jsonArray = new JSONArray(value);
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                whiteList.add(jsonArray.getString(i));
            }
            if(whiteList.size() > 0){
                // a non-empty white list also gets the external storage package
                whiteList.add(SDCARD_WRITE_PACKAGE);
            }
        } catch (JSONException e) {
            // A JSONException is logged and the list is returned as built so far, without the
            // extra package; text that is not a JSON array gives an empty list.
            LogUtil.error(TAG, "Failed to convert to JSONArray", e);
        }

        return whiteList;
    }
}
