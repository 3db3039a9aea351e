package com.telravio.agent.samsung.aidl;

import android.os.Bundle;

/**
 * Receives the outcome of a container package install or uninstall: the Knox status code (1006
 * package added, 1008 package deleted) and the data bundle Knox reported with it.
 */
interface KnoxAppCallback {
    void updateStatus(int errorcode, in Bundle data);
}
