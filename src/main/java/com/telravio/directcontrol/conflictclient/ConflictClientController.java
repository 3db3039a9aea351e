package com.telravio.directcontrol.conflictclient;

import android.content.Intent;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.TelravioApplication;

/**
 * This class is used to interact with outside. <p>
 * It helps to display UI and get callback after some operation on UI.
 */
public final class ConflictClientController {
    
    private static ConflictClientController mInstance = null;
    
    private ConflictClientController() {
    }
    
    public static ConflictClientController getInstance() {
        if(mInstance == null) {
            mInstance = new ConflictClientController();
        }
        return mInstance;
    }
    
    /**
     * Does nothing when there is no conflict. The observer is only handed over when the UI is
     * launched.
     */
    public void checkConflict(final ConflictClientObserver conflictClientObserver) {
        final TelravioApplication app = TelravioApplication.getAppInstance();
        // Skipped when STATUS is "LOGGED IN SETTINGS". The preference is checked first, so the
        // package scan runs only when needed.
        if(!TelravioPreferenceUtils.getString("STATUS", "").equals("LOGGED IN SETTINGS") && ConflictChecker.getInstance().isConflict()) {
            // Here to display UI for users to choose which client will be retained
            ConflictClientHandlingActivity.setConflictClientObserver(conflictClientObserver);
            final Intent in = new Intent(app, ConflictClientHandlingActivity.class);
            // NEW_TASK is required when starting from the application context. CLEAR_TOP reuses an
            // existing instance and removes the activities above it.
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            app.startActivity(in);
        }
    }

    /**
     * The interface used by the conflict UI. <p>
     * It will help you get a callback after some operation occurred on UI
     *
     */
    public interface ConflictClientObserver {

        void notifyCancel();
        
    }
}
