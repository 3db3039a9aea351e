package com.telravio.android.rest;

import android.content.Context;
import android.support.annotation.NonNull;

import com.telravio.android.retrofit.TelravioRESTServiceRetrofitImpl;

/**
* This class provides factory API to create telravio RestService, which
* provides APIs for interaction with the Telravio cloud.
*/
public final class RestServiceFactory {

    /**
     * Shared service instance. It stays null until createRestService or setRestService first runs.
     */
    private static TelravioRestService sService;
    private RestServiceFactory(){};

    /**
     * Obtain the shared instance of TelravioRestService, creating it on
     * first use. Later calls reuse the previously created service.
     */
    public synchronized static TelravioRestService createRestService(@NonNull Context context){
        // @NonNull does not stop a null at runtime, so a null context is rejected here.
        if(context == null){
            throw new RuntimeException("Context must not be null");
        }

        // Once the service exists, later calls ignore their context and return the existing
        // instance.
        if(sService == null){
            sService = new TelravioRESTServiceRetrofitImpl(
                new DefaultRestMetaDataProvider(context));
        }  
	
        return sService;
    }

    /**
    * Replaces the shared rest service with the given instance.
    */
    public static TelravioRestService setRestService(@NonNull TelravioRestService service){
        // Rejecting null means a set service can never be cleared back to null.
        if(service == null){
            throw new RuntimeException("Cannot find service provider");
        }
        // After this, createRestService returns the given service instead of building the default
        // one.
        sService = service;
        return sService;
    }
}
