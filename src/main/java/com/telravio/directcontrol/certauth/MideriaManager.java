/*
 * Holds the Mideria derived-credential state for the app as a lazily created singleton. Its cached
 * certificate list is filled by MideriaCertTask. Its methods decide from client policy and OS
 * level whether the flow is enabled, start QR-code provisioning, read certificates from the
 * security library and delete them. Results reach callers through the MideriaFramework callback.
 * Whether provisioning happened is kept in a persisted boolean preference rather than in this
 * object.
 */
package com.telravio.directcontrol.certauth;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.command.Policy.ClientPolicy;
import com.telravio.directcontrol.command.controller.ClientSecurityPolicyController;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;
import com.mideria.IdentityAgentInterface;
import com.mideria.ProvisionResponseCallback;
import com.mideria.myIDSecurityLibrary.InvalidContextException;
import com.mideria.myIDSecurityLibrary.MyIDSecurityLibrary;
import com.mideria.myIDSecurityLibrary.UnlicencedException;

import java.util.List;

public class MideriaManager {

    private static MideriaManager mInstance;
    private List<DcCertAuthInfo> mMideriaCertList;
    public static final String TAG = MideriaManager.class.getSimpleName();
    /**
     * Read once when the class loads and compared against Lollipop in isMideriaFlowEnabled.
     */
    private static int mOSVersion = Build.VERSION.SDK_INT;

    public interface MideriaFramework {
        void provision(ProvisionResponseCallback.ResponseStatus res);
        void mideriaCerts(List<DcCertAuthInfo> lst);
    }

    private MideriaManager() {

    }

    /**
     * Creates the instance on the first call and returns that same instance on later calls.
     */
    public static MideriaManager getInstance() {
        if(mInstance == null) {
            mInstance = new MideriaManager();
        }
        return mInstance;
    }

    /**
     * Null until a task stores a list, and null again after deleteMideriaCert succeeds.
     */
    public List<DcCertAuthInfo> getMideriaCertList() {
        return mMideriaCertList;
    }

    public void setMideriaCertList(List<DcCertAuthInfo> lst) {
        mMideriaCertList = lst;
    }

    /**
     * Returns true only when the client security controller exists, its payload holds a Boolean
     * true under the provisioning key, and the OS is Lollipop or newer. A missing controller, a
     * missing policy or a non-Boolean value each give false.
     */
    public boolean isMideriaFlowEnabled( ) {
        boolean isEnabled = false;
        AbstractPolicyController controller = ProfileManager.getProfileController().
                getPolicyController("com.telravio.client.security");
        if( controller != null && controller instanceof ClientSecurityPolicyController) {
            ClientPolicy clientPolicy = ((ClientSecurityPolicyController) controller).
                    getPolicy("com.telravio.client.security.payload", "EnableMideriaDerivedCredntialProvisioning");
            if(clientPolicy != null && clientPolicy.getValue() instanceof Boolean) {
                isEnabled = (Boolean) clientPolicy.getValue();
            }
        }
        return isEnabled &&  (mOSVersion >= Build.VERSION_CODES.LOLLIPOP);
    }

    public boolean isMideriaProvisioned( ) {
        // False when the preference was never written. deleteMideriaCert clears it.
        return TelravioPreferenceUtils.getBoolean("pref_is_mideria_provisioned", false);
    }

    /**
     * Starts provisioning from a QR code; the outcome arrives later through the callback's
     * provision method. If the library throws on start because of an invalid context or a missing
     * licence, the error is only logged and the callback is never called.
     */
    public void provisionMideria( Activity activity, final MideriaFramework callback ) {
        try {
            IdentityAgentInterface.provisionIdentityFromQRCode(activity, new ProvisionResponseCallback() {
                @Override
                public void response(ResponseStatus responseStatus) {
                    LogUtil.info(TAG, "Provisioning completed:" + responseStatus.name());
                    if (callback != null) {
                        callback.provision(responseStatus);
                    }
                }
            });
        }
        catch (InvalidContextException e) {
            LogUtil.error(TAG, "Fail to provision Mideria derived credentials." + e);
        }
        catch (UnlicencedException e) {
            LogUtil.error(TAG, "Fail to provision Mideria derived credentials." + e);
        }

    }

    /**
     * Opens the library for the activity's package, selects the software keystore as identity
     * source, enumerates the certificates and stops the library. Any exception, including one from
     * a null activity, is logged and null is returned. If an earlier step throws, onStop is not
     * reached.
     */
    public MyIDSecurityLibrary.CertificateData[] fetchCertsFromMyIDSecurityLibrary( Activity activity ) {
        MyIDSecurityLibrary.CertificateData[] data = null;
        try {
            MyIDSecurityLibrary securityLibrary = MyIDSecurityLibrary.onStart(activity, activity.getPackageName());
            securityLibrary.identitySource(MyIDSecurityLibrary.SecurityLibraryIdentitySourcePreference.softwareKeystore);
            securityLibrary.loggingLevel(MyIDSecurityLibrary.SecurityLibraryLogging.debugLogging);
            LogUtil.debug(TAG,"MyIDSecurityLibrary Version:" + securityLibrary.versionNumber());
            LogUtil.debug(TAG,"Number of mideria certs provisioned:" + securityLibrary.numberOfCertificates());
            data = securityLibrary.enumerateCertificates();
            securityLibrary.onStop();
        }
        catch(Exception e) {
            LogUtil.error(TAG, "Fail to fetch MideriaManager derived credentials." + e);
        }
        return data;
    }

    /**
     * Does nothing unless the provisioned preference is true.
     */
    public void deleteMideriaCert( Context context ) {
        try {
            if(isMideriaProvisioned()) {
                IdentityAgentInterface.deleteSoftwareCertificates(context);
                // Reached only if the library delete returned without throwing, so a library
                // exception leaves both the cached list and the preference unchanged.
                mMideriaCertList = null;
                TelravioPreferenceUtils.putBoolean("pref_is_mideria_provisioned", false);
            }
        }
        catch (InvalidContextException e) {
            LogUtil.error(TAG, "Fail to delete MideriaManager derived credentials." + e);
        }
        catch (UnlicencedException e) {
            LogUtil.error(TAG, "Fail to delete MideriaManager derived credentials." + e);
        }

    }

}
