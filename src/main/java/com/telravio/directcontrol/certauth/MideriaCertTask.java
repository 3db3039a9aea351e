/*
 * Runs a certificate fetch through MideriaManager on a background thread. Then, on the UI thread,
 * it wraps each returned entry in a DcCertAuthInfo, stores the list in the MideriaManager
 * singleton and passes it to the optional callback. A static flag is set before execute and
 * cleared after the results are published.
 */
package com.telravio.directcontrol.certauth;

import android.app.Activity;
import android.os.AsyncTask;

import com.mideria.myIDSecurityLibrary.MyIDSecurityLibrary;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches Mideria certificates off the UI thread and publishes them both to MideriaManager and
 * to the callback.
 */
public class MideriaCertTask extends AsyncTask<Void, Void, MyIDSecurityLibrary.CertificateData[]>{

    private WeakReference<Activity> mActivity;
    private MideriaManager.MideriaFramework mCallback;
    /**
     * Static, so isExecuting() reflects the last task started from any instance; only
     * onPostExecute clears it.
     */
    private static boolean isExecuting = false;

    public MideriaCertTask(Activity activity, MideriaManager.MideriaFramework callBack) {
        mActivity = new WeakReference<Activity>(activity);
        mCallback = callBack;
    }

    public boolean isExecuting() {
        return isExecuting;
    }

    public void run() {
        isExecuting = true;
        execute();
    }
    @Override
    protected MyIDSecurityLibrary.CertificateData[] doInBackground(Void... params) {
        // If the activity has been collected, get() returns null, the fetch throws inside its own
        // catch, and null comes back.
        return MideriaManager.getInstance().fetchCertsFromMyIDSecurityLibrary(mActivity.get());
    }

    @Override
    protected void onPostExecute(MyIDSecurityLibrary.CertificateData[] certs) {
        List<DcCertAuthInfo> list = new ArrayList<>();
        // A null result becomes an empty list, so the manager and callback never receive null from
        // this task.
        if (certs != null) {
            for (MyIDSecurityLibrary.CertificateData cert : certs) {
                DcCertAuthInfo info = new DcCertAuthInfo(cert);
                list.add(info);
            }
        }
        MideriaManager.getInstance().setMideriaCertList(list);
        if( mCallback != null){
            mCallback.mideriaCerts(list);
        }
        isExecuting = false;
    }

}
