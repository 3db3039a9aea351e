package com.telravio.directcontrol;

import android.os.AsyncTask;

/**
 * Description: Initialize DC agent instance
 *
 */
public class InitializeAgentService extends AsyncTask<Void, Void, Void> {

    /**
     * @see AsyncTask#doInBackground(Object...)
     */
    @Override
    protected Void doInBackground(Void... params) {
        SamsungAgentManager.getInstance().getAgentService(); // just to initialize Agent in background
        return null;
    }
}
