/*
 * Static helpers for the Samsung VPN code. They read, delete and update rows of the "vpn" table
 * through the shared DBAdapter, matched by display name. They post a toast to the main thread,
 * pull the common name from the first client certificate the SAFE agent service returns for
 * "anyconnect", and turn string lists to and from a separated string. The methods share no state,
 * and each database helper fetches DBAdapter.getDBInstance() per call.
 */
package com.telravio.directcontrol.vpn.samsung;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.widget.Toast;

import com.telravio.agent.samsung.aidl.CertificateInfoSAFE;
import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.db.DBAdapter;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.StringUtils;

public final class VPNManagerUltility {
    private static final String TAG = "VPNManagerUltility";
	
	private VPNManagerUltility() {
    	
    }

	public static List<MyVPNConfiguration> getVPNProfiles(String column, String where, String[] whereArgs) {
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
        List<MyVPNConfiguration> vpnsInDB = dbAdapter.getVPNs(where, whereArgs);
		return vpnsInDB;
	}

    public static long deleteVPNProfile(MyVPNConfiguration vpn) {
        LogUtil.debug(TAG, "deleteAccount-Begin");

        DBAdapter dbAdapter = DBAdapter.getDBInstance();

        // Rows are matched on displayName alone, so every row sharing vpn's display name is
        // removed; the returned count comes straight from DBAdapter.delete.
        long ret = dbAdapter.delete("vpn", "displayName=?", new String[] {vpn.mDisplayName});
        LogUtil.debug(TAG, "dbAdapter.delete ret: " + ret + " account name: " + vpn.mDisplayName);

        return ret;
    }
	
    public static long updateVPNProfile(ContentValues values, String payloadDisplayName) {
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        String where = "displayName=?";
        String[] whereArgs = new String[] { payloadDisplayName };
        return dbAdapter.updateColumn(
                "vpn", values, where, whereArgs);
    }
    
    static void showToast(final String msg) {
    	// Toasts need the main looper, and callers such as the background configure task in
    	// VPNViewClickLsntr run on other threads, so the toast is posted to a Handler bound to
    	// Looper.getMainLooper() and shown with the application context.
    	Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
  		   @Override
  		   public void run() {
  				Toast.makeText(TelravioApplication.getAppInstance(), msg, Toast.LENGTH_LONG).show();
  		   }
         });
    }
    
    static String getCertCommonName(ISAFEAgentService mService){
    	// Returns null when there is no service, when it returns no certificates, when no subject
    	// part holds "CN=", or when the remote call throws RemoteException.
    	if (mService == null) {
    		return null;
    	}
    	String cn = null;
    	List<CertificateInfoSAFE> array;
    	try {
			array = mService.getClientCertificates("anyconnect") ;
	        if (array != null && !array.isEmpty()) {
	        	X509Certificate certificate = (X509Certificate) array.get(0).mCertificate;
	            X500Principal principal = certificate.getSubjectX500Principal();    
	            // Only the first certificate is read; its subject DN is split on commas and "CN="
	            // is stripped from each part containing it, so with several such parts the last
	            // one wins, e.g. "CN=a,OU=x,CN=b" yields "b".
	            String[] certName = principal.getName().split(",");
	            for (String name : certName) {
	                if (name.contains("CN=")) {
	                	cn = name.replace("CN=","");
	                }
	            }
	        }
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        return cn;
    }
    
    
    /**
     * convert array to String
     */
    public static String convertArrayToString(List<String> array) {
        if (array == null) {
            return null;
        }

        // The comma goes in only after something has been written, so ["a","b"] gives "a,b" and an
        // empty list gives "".
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < array.size(); i++) {
            if (value.length() > 0) {
                value.append(",");
            }
            value.append(array.get(i));
        }
        return value.toString();
    }

    /**
     * convert string to arrays
     */
    public static List<String> convertStringToArray(String str, String separator) {
        LogUtil.debug(TAG, "convertToStringArray--->Begin,  " + "str="
                + str);
        if (str == null) {
            return null;
        }

        List array;
        // StringUtils.split treats each character of separator as a delimiter and drops empty
        // tokens, so "a,,b" with "," gives [a, b]; the list from Arrays.asList is fixed-size, so
        // callers cannot add or remove entries.
        String[] arr = StringUtils.split(str, separator);
        array = Arrays.asList(arr);
        LogUtil.debug(TAG, "array"	+ array);
        LogUtil.debug(TAG, "convertToStringArray--->End");

        return array;

    }

}
