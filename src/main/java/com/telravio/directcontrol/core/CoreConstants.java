package com.telravio.directcontrol.core;

/**
 * Custom HTTP header names. Fields of an interface are implicitly public, static and final.
 */
public interface CoreConstants {

    // HTTP header to identify protocol version
    static final String HTTP_MM_PROTOCOL = "X-MM-Protocol";
    // HTTP header to identify multiple command
    static final String HTTP_MM_MULTI_COMMAND = "X-MM-Multi-Command";

}
