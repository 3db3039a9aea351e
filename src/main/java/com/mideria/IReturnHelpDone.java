package com.mideria;

/**
 * Tells the provisioning workflow that the help dialog has been closed.
 */
public interface IReturnHelpDone {
    void helpDialogDone();
}
