package com.telravio.android.rest;

/**
 * This interface is used building a telravio rest service to talk with the Telravio
 * RESTFul Server.
 *
 */
public interface RestServiceProvider {
    /**
     * Builds the rest service. getProviderName gives the provider's name.
     */
    public TelravioRestService provide();
    public String getProviderName();
}
