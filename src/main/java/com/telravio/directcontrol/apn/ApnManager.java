package com.telravio.directcontrol.apn;

import java.util.List;

/**
 * Device APN operations. ApnManagerSAFE reports failure as -1, false, null or an empty list,
 * depending on the method. It never throws.
 */
public interface ApnManager {

    /**
     * Each element is one APN as a string. ApnManagerSAFE returns an empty list when no agent
     * service is available.
     */
    List<String> getApnList();

    /**
     * Create new APN settings on device.
     *
     * @param json A string which represents an APN setting in json format.
     * @return id correlated to the new added APN setting, return -1 on failure.
     */
    long createApnSettings(String json);

    /**
     * update an existed APN setting on device.
     *
     * @param json json string which represents an existed APN setting.
     * @return true if update is successful. Otherwise, return false.
     */
    boolean updateApnSettings(String json);

    /**
     * delete an existed APN settings on device.
     *
     * @param apnId an id correlated to an APN setting.
     * @return true if successful. otherwise, return false.
     */
    boolean deleteApn(long apnId);

    /**
     * get detailed APN settings. The detailed information of an APN setting is returned in
     * json format.
     *
     * @param apnId an id correlated to an APN setting.
     * @return The detailed information of an APN setting in json format.
     */
    String getApnSettings(long apnId);


    /**
     * get preferred APN settings. The detailed information of an APN setting is returned in
     * json format.
     *
     * @return The detailed information of a APN setting in json format.
     */
    String getPreferredApnSettings();


    /**
     * set the default APN setting according the apnId specified
     *
     * @param apnId apnId an id correlated to an APN setting.
     * @return true if successful. otherwise, return false.
     */
    boolean setPreferredApn(long apnId);
}
