package com.telravio.android;

import com.telravio.android.datatype.TelravioUser;
import com.telravio.android.rest.data.UserLookupDetails;

import java.io.IOException;
import java.net.HttpCookie;

import org.json.JSONObject;

/**
 * @brief Provides user enrollment, unenrollment, retrieval and authentication interfaces
 * 
 */
public interface TelravioSDK {

    /**
     * Registers the current user with customer ID, user name and password.
     * 
     * Returns the enrollment result as a JSON object.
     *
     */ 
    public JSONObject register(String customerId, String user, String userPassword) throws LicenseException, TelravioAuthException, TelravioException, IOException;

    /**
     * Registers the current user with customer ID, user name and password.
     * Returns the enrollment result as a JSON object.
     */
    public JSONObject register(String customerId, String user, String userPassword,
                               RegisterStatusListener event) throws LicenseException, TelravioAuthException, TelravioException, IOException;

    /**
     * Same as the four-argument form, with an extra parameters string that the implementation
     * passes unchanged to the fast-enroll request. The shorter overloads pass null for it. Any
     * existing registration, cookies, certificates and cached SAML tokens are cleared before the
     * request is sent, so a failed call leaves the device unregistered.
     */
    public JSONObject register(String customerId, String user, String userPassword, String parameters,
                               RegisterStatusListener event) throws LicenseException, TelravioAuthException, TelravioException, IOException;

    /**
     * Whether the device is registered on service with associated user
     *
     * @return true when the device is registered on service with associated user, false otherwise.
     */
    boolean isRegistered();

    /**
     * Retrieves user info
     * @return Information of current registered user
     * @throws NotRegisteredException
     */
    public TelravioUser getRegisteredUser() throws NotRegisteredException;

    /**
     * Unregisters the current user
     *
     * @throws NotRegisteredException
     */
    public void unregister() throws NotRegisteredException, TelravioAuthException, TelravioException, IOException;

    /**
     * Retrieves a Security Assertion Markup Language token
     *
     * @param service    Service for which the returned SAML token is intended
     * @param needRefresh Whether refresh the token from server or just return cached token.
     * @return SAML token be used to communicate across platforms between two parties: a user and control service
     */
    String getSAMLToken(String service, boolean needRefresh) throws NotRegisteredException, TokenNotExistedException, TelravioAuthException, TelravioException, IOException;

    /**
     * Updates RestService configuration(such as URL) loaded from PreferenceService.
     * Clients should use this method to update the configuration
     * when the related PreferenceValue changes.
     */
    void updateRestService();

    /**
     * Sends user lookup request to cloud
     *
     * @return the attributes of current user
     * @throws NotRegisteredException
     * @throws TelravioException
     */
    UserLookupDetails userLookup(String[] sections) throws NotRegisteredException, TelravioException, IOException;

    /**
     * Returns the cookie held by the REST service session. Registering again and unregistering
     * both clear it through the same cleanup that cleanCookie also performs.
     */
    HttpCookie getAuthCookie();

    /**
     * clean cookie for exchange provision
     */
    public void cleanCookie();
}
