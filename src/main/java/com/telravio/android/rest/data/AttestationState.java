package com.telravio.android.rest.data;

/**
* Use this class to parse the response of REST API GetAttestationState. */

public class AttestationState extends RestResult {
    /**
     * Holds the raw state text; it stays null until the response is parsed.
     */
    public String result;
}
