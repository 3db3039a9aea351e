package com.telravio.android.rest;

import android.content.Context;

import java.security.KeyStore;

/**
 * This interface defines the Restful data provider. The data is used to send
 * the HTTP request to the Telravio server. It is specified based on platform
 * and user environment.
 *
 */
public interface RestMetaDataProvider {

    /**
     * Get Provider Name
     */
    public String getProviderName();

    /**
     * Returns a RestMetaDataProvider instead of a single value, so callers get the provider whose
     * getters supply the request data.
     */
    public RestMetaDataProvider provide();

    /**
     * Get cloud URL
     */
    public String getCloudUrl();

    /**
     * Get Preferred URL
     */
    public String getCloudPreferredUrl();

    /**
     * Get Application Context
     */
    public Context getContext();

    /**
     * Check whether trust cert is allowed
     */
    public boolean isTrustCert();

    /**
     * Get Aliased Client Certificate
     */
    public KeyStore getUserCert();
}
