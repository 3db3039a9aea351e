/*
 * Holds the lookup tables for one Knox payload: a map from plist key strings to integer policy
 * keys, an optional parent key for reading stored Knox statuses, and a map from policy key to
 * status key. The profile type is not set by the constructor and must be set afterwards.
 */
package com.telravio.directcontrol.knox;

import java.util.Map;

public class KnoxPolicyProfile {
    int mProfileType;
    Map<String, Integer> mRecognizedKeyMap;//StringKey in PlistToInt
    String mStatusParentKey;
    Map<Integer, String> mPolicyKeyToStatusKeyMap;
    public KnoxPolicyProfile(String statusKey, Map<String, Integer> recognizedKeyMap,
                             Map<Integer, String> policyKeyToStatusKeyMap) {
        mRecognizedKeyMap = recognizedKeyMap;
        mStatusParentKey = statusKey;
        mPolicyKeyToStatusKeyMap = policyKeyToStatusKeyMap;
    }
    public void setProfileType(int profileType){
        mProfileType = profileType;
    }
    public int getProfileType(){
        return mProfileType;
    }
    public Map<String, Integer> getRecognizedKeyMap(){
        return mRecognizedKeyMap;
    }
    public String getStatusParentKey(){
        return mStatusParentKey;
    }
    public Map<Integer, String> getPolicyKeyToStatusKeyMap()
    {
        return mPolicyKeyToStatusKeyMap;
    }
}
