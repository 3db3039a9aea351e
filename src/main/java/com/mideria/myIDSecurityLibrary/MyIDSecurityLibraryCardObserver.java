package com.mideria.myIDSecurityLibrary;

/**
 * Told when a card (or other identity source) is presented or removed. Calls arrive on a worker
 * thread.
 */
public interface MyIDSecurityLibraryCardObserver
{
    void cardPresent();

    void cardNotPresent();
}
