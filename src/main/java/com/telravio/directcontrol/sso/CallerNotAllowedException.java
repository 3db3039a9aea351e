package com.telravio.directcontrol.sso;

/**
 * Class CallerNotAllowedException to show caller not allowed
 */
public class CallerNotAllowedException extends Exception {
    private static final long serialVersionUID = 1L;

    public CallerNotAllowedException() {
        super();
    }
}
