/*
 * Manages VPN profiles through a remote agent service and keeps an in-memory list of
 * configurations that mirrors a local profile store. Payload dictionaries become configurations:
 * their certificate files are written, and the entry is inserted or updated in the store and added
 * to the cache. Later passes through doConfigureAgent walk a list of entries and act on each one
 * by its state: delete, recover, create or re-check. Each state change is written back with
 * VPNManagerUltility.updateVPNProfile, keyed by display name. Compliance counts and payload
 * reports are read from those states, and the idle state counts as applied.
 */
package com.telravio.directcontrol.vpn.samsung;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.aidl.EnterpriseVPNConnectionSAFE;
import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.aidl.VpnAdminProfileSAFE;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.SAFEConfigManager;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.utilities.CertUtilility;
import com.telravio.directcontrol.utilities.FileUltility;
import com.telravio.directcontrol.vpn.samsung.MyVPNConfiguration.State;
import com.telravio.directcontrol.vpn.samsung.MyVPNConfiguration.VPNType;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cache, mPoliciesInCache, is inherited from AbstractPolicyController and holds
 * MyVPNConfiguration entries. Those entries are the objects the agent passes change in place.
 */
public final class VPNManagerSAFE extends AbstractPolicyController<List<MyVPNConfiguration>> implements VPNManager{
	private static final String TAG = "VPNManagerSAFE";
	/**
	 * Payload identifier of the root certificate. getPayloadsReport reports Success for it only
	 * when the matched account's root certificate file can be read.
	 */
	private static final String CA_CERT_PAYLOAD_ID = "com.telravio.profile.vpn.cacert0";
	/**
	 * Payload identifier of the client certificate. It is reported the same way, from the
	 * account's user certificate file.
	 */
	private static final String USER_CERT_PAYLOAD_ID = "com.telravio.profile.vpn.certificate";
	/**
	 * Payload identifier of the VPN settings themselves. In getPayloadsReport it selects the
	 * stored account that the two certificate payloads are later checked against.
	 */
	private static final String VPN_PAYLOAD_ID = "com.telravio.profile.vpn.payload";
	/**
	 * Set once in the constructor from the application instance. It is used for string resources,
	 * toasts and starting the settings activity.
	 */
	private Context mContext;
	private SamsungAgentManager mAgentManager;
	private ADevice mDevice;
	
	/**
	 * Written only by checkPolicyCompliance. Until that method runs, doesPolicyExist returns
	 * false.
	 */
	private boolean mDoesPolicyExist;
	/**
	 * Count of cached entries that are neither deleted nor idle, as of the last
	 * checkPolicyCompliance call.
	 */
	private int mNonCompliantPolicyNumber;

	public VPNManagerSAFE() {
		mContext = TelravioApplication.getAppInstance();
		mAgentManager = SamsungAgentManager.getInstance();
		mDevice = ADevice.getInstance(mContext);
		// Starts with an empty list, so the cache is a usable list before initialize replaces it.
		mPoliciesInCache = new ArrayList<MyVPNConfiguration>();
	}
	
	@Override
	public void initialize(File savedProfile) {
		// Passes null for all three lookup arguments, while checkVPNNonCompliance and
		// getPayloadsReport pass a filter that excludes the delete state. The savedProfile
		// argument is not used.
		mPoliciesInCache = VPNManagerUltility.getVPNProfiles(null, null, null);
	}

	@Override
	public List<MyVPNConfiguration> getPoliciesInCache() {
		return mPoliciesInCache;
	}

	@Override
	public void loadPolicy() {
		handleVPNProfileConfig();
	}
	
	@Override
	public synchronized void handleVPNProfileConfig(){
		LogUtil.debug(TAG, "handleVPNProfileConfig-Begin");
		
		try {
			doConfigureAgent(mPoliciesInCache);
		} catch (InterruptedException e) {
			LogUtil.error(TAG, e.getMessage());
		} catch (RemoteException e) {
			LogUtil.error(TAG, e.getMessage());
		}
		
		LogUtil.debug(TAG, "handleVPNProfileConfig-end");
	}
	
	@Override
	public void resetPolicy(String id) {
		storeVPNProfileForRemoval(id);
	}

	@Override
	public void resetAll() {
		removeAllAccount();
	}

	@Override
	public synchronized void removeAllAccount() {
		LogUtil.debug(TAG, "removeAllAccount-Begin");
		
		int size = mPoliciesInCache.size();
		LogUtil.debug(TAG, "vpnsInDB.size: " + size);
		try {
			MyVPNConfiguration vpnInDB;
			for(int i = 0; i < size; i++){
				vpnInDB = mPoliciesInCache.get(i);
				vpnInDB.mState = State.STATE_DELETE;
			}
			
			doConfigureAgent(mPoliciesInCache);
		} catch (RemoteException e) {
			LogUtil.error(TAG, e.getMessage());
		} catch (InterruptedException e) {
			LogUtil.error(TAG, e.getMessage());
		}
		
		LogUtil.debug(TAG, "removeAllAccount-End");
	}
	
	@Override
	public synchronized void startConfigureAgent(MyVPNConfiguration vpnInDB) {
		LogUtil.debug(TAG, "startConfigureAgent-Begin");
		
		try {
			// Forcing the new state sends the entry down the create path even if it was idle
			// before. Any matching agent profile is then reconciled rather than duplicated.
			vpnInDB.mState = State.STATE_NEW;
			doConfigureAgent(vpnInDB);
		} catch (RemoteException e) {
			LogUtil.error(TAG, e.getMessage());
		} catch (InterruptedException e) {
			LogUtil.error(TAG, e.getMessage());
		}
		
		LogUtil.debug(TAG, "startConfigureAgent-end");
	}
	
	@Override
	public synchronized boolean removeVPNCertificate(MyVPNConfiguration account){
		LogUtil.debug(TAG, "removeAllVPNCertificate");
		
		boolean result = false;
		ISAFEAgentService agentService = mAgentManager.getAgentService();
		
		if (null != agentService) {
			result = FileUltility.removeTelravioCert(agentService, account.mUserCertName, 1, 4);
			LogUtil.debug(TAG, "FileUltility.removeTelravioCert: " + account.mUserCertName + ", result: " + result);
		
			result = FileUltility.removeTelravioCert(agentService, account.mUserCertName, 0, 4);
			LogUtil.debug(TAG, "remove user cert from ca list: " + account.mUserCertName+ ", result: " + result);

			result = FileUltility.removeTelravioCert(agentService, account.mRootCertName, 0, 4);
			LogUtil.debug(TAG, "FileUltility.removeTelravioCert: " + account.mRootCertName + ", result: " + result);
			
			LogUtil.debug(TAG, "removeAllVPNCertificate-end");
		}
		
		return result;
	}

	@Override
	public synchronized boolean removeVPNCertificateFile(MyVPNConfiguration account){
		LogUtil.debug(TAG, "removeAllVPNCertificateFile-Begin");
		
		// remove vpn account PKI private key cert and root cert
		boolean result = FileUltility.deleteFile(account.mUserCertFileName);
		LogUtil.debug(TAG, "FileUltility.deleteFile: " + account.mUserCertFileName + ", result=" + result);
		result = FileUltility.deleteFile(account.mRootCertFileName);
		LogUtil.debug(TAG, "FileUltility.deleteFile: " + account.mRootCertFileName + ", result=" + result);
		
		LogUtil.debug(TAG, "removeAllVPNCertificateFile-End");
		return result;
	}
	
	/**
	 * Wraps one entry in a fresh list. A delete-state entry is therefore removed from that
	 * temporary list and not from mPoliciesInCache.
	 */
	private void doConfigureAgent(MyVPNConfiguration vpnInDB) throws RemoteException, InterruptedException {
		List<MyVPNConfiguration> vpnsInDB = new ArrayList<MyVPNConfiguration>();
		vpnsInDB.add(vpnInDB);
		doConfigureAgent(vpnsInDB);
    }
	
	/**
	 * State machine for each entry. Delete removes the agent profile and certificates and drops
	 * the entry. Unknown first tries to match an existing agent profile and otherwise recreates
	 * it. New matches or creates and tells the user the outcome. Idle re-checks the agent profile
	 * and falls back to unknown when it is gone. Every path except delete stores the entry's state
	 * again.
	 */
	private void doConfigureAgent(List<MyVPNConfiguration> vpnsInDB) throws RemoteException, InterruptedException {
		LogUtil.debug(TAG, "doConfigureAgent-Begin");
		
		int size = vpnsInDB.size();
		// An empty list returns before the agent service is looked up, so no agent calls are made.
		if(size <= 0){
			LogUtil.debug(TAG, "vpnsInDB.size()=" + size + ", return. doConfigureAgent-End.");
			return;
		}
		
        ISAFEAgentService agentService = mAgentManager.getAgentService();
        // Without a bound service nothing is changed, not even states. The entries are handled on
        // a later pass.
        if (null == agentService) {
		    LogUtil.debug(TAG, "agentService == null, return. doConfigureAgent-End.");
		    return;
        }
        
        // Read once per pass. While credential storage is not ready, no entry other than delete is
        // sent to the agent.
        boolean isCredentialStroageStatusReady = SAFEConfigManager.getInstance(mContext).isCredentialStroageStatusReady();
        LogUtil.debug(TAG, "isCredentialStroageStatusReady: " + isCredentialStroageStatusReady);

        // A single snapshot of the agent's profiles is taken before the loop. Later entries are
        // matched against it even after earlier iterations added or deleted profiles.
        VpnAdminProfileSAFE[] accounts = agentService.getAllVPNAccount();

        boolean result = false;
        MyVPNConfiguration vpnInDB;
        for (Iterator<MyVPNConfiguration> vpnInDBIt = vpnsInDB.iterator(); vpnInDBIt.hasNext();) {
    		vpnInDB = vpnInDBIt.next();
    		// Every non-delete entry is demoted to unknown and stored. The next pass after storage
    		// becomes ready then goes through recovery. Deletions still run now.
    		if(false == isCredentialStroageStatusReady && State.STATE_DELETE != vpnInDB.mState){
    			vpnInDB.mState = State.STATE_UNKNOWN;

	            long ret = VPNManagerUltility.updateVPNProfile(vpnInDB.toContentValues(), vpnInDB.mDisplayName);
	            LogUtil.debug(TAG, "updateVPNProfile ret:" + ret);
	            continue;
    		}

    		LogUtil.debug(TAG, "vpnInDB.mState: " + vpnInDB.mState
    				+ " vpnInDB.mDisplayName: " + vpnInDB.mDisplayName);
	        switch (vpnInDB.mState) {
	        case STATE_DELETE:
	        	// The stored row is deleted before any agent call. The entry leaves the list at
	        	// the end of this case only when no RemoteException is thrown before it.
	        	VPNManagerUltility.deleteVPNProfile(vpnInDB);

        		LogUtil.debug(TAG, "agentService.deleteVPNProfile begin");
	        	// mVPNType holds an ordinal of VPNType. A value outside the enum's range throws
	        	// ArrayIndexOutOfBoundsException here.
	        	VPNType type = VPNType.values()[vpnInDB.mVPNType];
	        	switch (type) {
	    			case PPTP:
	    			case IPSec:
	    			case IPSecPSK:
	    			case L2TPIPSecPSK:
	    			case L2TPIPSec:
			        	// remove vpn account
			        	agentService.deleteVPNProfile(vpnInDB.mDisplayName);
			        	// Only the IPSec and L2TPIPSec types carry certificates. PPTP and the two
			        	// pre-shared-key types stop after the profile is removed.
			        	if (type.ordinal() != VPNType.IPSec.ordinal() && type.ordinal() != VPNType.L2TPIPSec.ordinal())
			        		break;
			        	deleteVpnCert(vpnInDB);
			        	break;
	    			case AnyConnect:
	    					// This type lives in the agent's enterprise connection list under the
	    					// type string "anyconnect", not among the admin profiles, so it is
	    					// removed by that call.
	    					agentService.removeEnterpriseVpnConnection("anyconnect", vpnInDB.mDisplayName);
	    					deleteVpnCert(vpnInDB);
	    					break;
	    			default:
	    				LogUtil.debug(TAG, "vpn type is unknown: " + type);
	    				break;
	        	}
	        	// The iterator's own remove avoids ConcurrentModificationException. When the list
	        	// is mPoliciesInCache, the deleted entry leaves the cache here.
	        	vpnInDBIt.remove();

	        	LogUtil.debug(TAG, "agentService.deleteVPNProfile end");
	        	
	    		break;  	
	        case STATE_UNKNOWN://Based on accounts, to assure original state recovery
	        	// Try1: find the same VPN Account
	        	result = findVPNConnection(accounts,vpnInDB,agentService);
	        	if(result){
	        		LogUtil.debug(TAG, "checkFindVPNConnectionSuccess");
	        		vpnInDB.mState = State.STATE_IDLE;
	        		long ret = VPNManagerUltility.updateVPNProfile(vpnInDB.toContentValues(), vpnInDB.mDisplayName);
	        		LogUtil.debug(TAG, "updateVPNProfile: " + ret);
	        		break;// Find VPN success
	        	}

	        	// Try2: ReuseAppPassword
	        	LogUtil.debug(TAG, "checkFindVPNConnectionFail");
	        	// An empty password is replaced by the device's stored password. The replacement
	        	// stays on the entry and is written to the store below.
	        	vpnInDB.mPassword = android.text.TextUtils.isEmpty(vpnInDB.mPassword) ? ADevice.getInstance(TelravioApplication.getAppInstance().getApplicationContext()).password : vpnInDB.mPassword;
	        	LogUtil.debug(TAG,"checkReusePassword");
	        	
	        	type = VPNType.values()[vpnInDB.mVPNType];
	        	// PPTP and IPSecPSK with a still-empty password break out with result false, so
	        	// the state stays unknown. With a password they fall through into the
	        	// addVPNProfile call of the next cases.
	        	switch (type) {
				case PPTP:
				case IPSecPSK:
					if(TextUtils.isEmpty(vpnInDB.mPassword))
						break;
				case IPSec:
				case L2TPIPSecPSK:
				case L2TPIPSec:
		        	result = addVPNProfile(vpnInDB, agentService);
		        	break;
				case AnyConnect:
					result = addVPNAnyConnectProfile(vpnInDB, agentService);
					break;
				default:
					LogUtil.debug(TAG, "vpn type is unknown: " + type);
					break;
	        	}

	        	if (result) {
	        		LogUtil.debug(TAG, "vpn pki has been added successfully");
	        		vpnInDB.mState = State.STATE_IDLE;
	        	} else {
		        	LogUtil.debug(TAG, "Failed to add vpn pki");
	        	}
	     
	        	// Stored whether or not the add worked. A failure leaves the state unknown, so the
	        	// next pass retries recovery.
	        	long ret = VPNManagerUltility.updateVPNProfile(vpnInDB.toContentValues(), vpnInDB.mDisplayName);
	        	LogUtil.debug(TAG, "updateVPNProfile: " + ret);
	        	break;
	        case STATE_NEW:
	    		LogUtil.debug(TAG, "agentService.ensureOneVPNExclusive BEGIN");
	    		// An existing profile with the same name is reconciled in place and counts as
	    		// success. No new profile is added.
	    		result = findVPNConnection(accounts,vpnInDB,agentService);
	    		LogUtil.debug(TAG, "agentService.ensureOneVPNExclusive end: " + result);
	    		
	        	if(result){
	        		LogUtil.debug(TAG, "agentService.updateVPNProfile BEGIN");
	        		
	        		LogUtil.debug(TAG, "agentService.updateVPNProfile end: " + result);
	        		vpnInDB.mState = State.STATE_IDLE;
	        		long id = VPNManagerUltility.updateVPNProfile(vpnInDB.toContentValues(), vpnInDB.mDisplayName);
	        		LogUtil.debug(TAG, "updateVPNProfile: " + id);
	        		VPNManagerUltility.showToast(mContext.getString(R.string.vpn_configuration_updating_succeeded));
	        		break;
	        	}

	    		type = VPNType.values()[vpnInDB.mVPNType];
	    		switch (type) {
	    			case PPTP:
	    			case IPSec:
	    			case IPSecPSK:
	    			case L2TPIPSecPSK:
	    			case L2TPIPSec:
	    				result = addVPNProfile(vpnInDB, agentService);
	    				break;
	    			case AnyConnect:
	    				result = addVPNAnyConnectProfile(vpnInDB, agentService);
	    				break;
	    			default:
	    				LogUtil.debug(TAG, "vpn type is unknown: " + type);
	    				break;
	    		}
	    		
	        	// Success opens the system VPN settings screen. FLAG_ACTIVITY_NEW_TASK is needed
	        	// because mContext is the application instance and not an Activity.
	        	if (result) {
	        		vpnInDB.mState = State.STATE_IDLE;
					Intent intent = new Intent("android.net.vpn.SETTINGS");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
					VPNManagerUltility.showToast(mContext.getString(R.string.vpn_configuration_success));
	        	} else {
					VPNManagerUltility.showToast(mContext.getString(R.string.vpn_configuration_failed));
	        	}
	        	
	        	// The state is stored after both outcomes. A failed create keeps the entry in the
	        	// new state, so the next full pass tries to create it again.
	        	ret = VPNManagerUltility.updateVPNProfile(vpnInDB.toContentValues(), vpnInDB.mDisplayName);
	        	LogUtil.debug(TAG, "updateVPNProfile: " + ret);
	        	break;
	        	
	        // Idle entries are only re-checked. A profile that matches and reconciles needs no
	        // state change or store write.
	        case STATE_IDLE://As Scheduler to execute
	        	// Find VPN success, already included
	        	result = findVPNConnection(accounts,vpnInDB,agentService);
	        	LogUtil.debug(TAG, "agentService.ensureOneVPNExclusive " + result);
	        	if(!result){
	        		// Only the two certificate types are re-added here. For the others result
	        		// stays false, and the entry drops to unknown.
	        		if(vpnInDB.mVPNType == VPNType.IPSec.ordinal() || vpnInDB.mVPNType == VPNType.L2TPIPSec.ordinal())	
	        			result = addVPNProfile(vpnInDB, agentService);

	        		// Storing the unknown state makes the next pass use the recovery path,
	        		// including the device-password fallback.
	        		if(!result){
	        			// Change VPN's state from Idle to UNKNOWN
	        			vpnInDB.mState = State.STATE_UNKNOWN;

	    	        	long id = VPNManagerUltility.updateVPNProfile(vpnInDB.toContentValues(), vpnInDB.mDisplayName);
	    	        	LogUtil.debug(TAG, "updateVPNProfile: " + id);
	        		}
	        	}

	        	break;
	        default:
	        	LogUtil.error(TAG, "We should not be here: " + vpnInDB.mState);
	        	break;
	        }
        }
        
		LogUtil.debug(TAG, "doConfigureAgent-end");
    }
	
	/**
	 * Returns false with no service. In "Manual" mode the client certificate is installed first,
	 * and its file bytes are sent as mCertHash with a common name. A null mCertAuthMode throws
	 * NullPointerException at the equals call. The result is that of setEnterpriseVpnConnection; a
	 * RemoteException gives false.
	 */
	private boolean addVPNAnyConnectProfile(MyVPNConfiguration vpnInDB, ISAFEAgentService agentService){
	    boolean result = false;

        if (null == agentService) {
        	return result;
        }
        
        result = true;
        
        if (vpnInDB.mCertAuthMode.equals("Manual")) {
        	result = FileUltility.installClientCertificateAnyConnect(vpnInDB, agentService);
        }
        
        if (result) {
            EnterpriseVPNConnectionSAFE src = new EnterpriseVPNConnectionSAFE();
            src.mName = vpnInDB.mDisplayName;
            src.mHost = vpnInDB.mServer;
            src.mType = "anyconnect";
            src.mCertAuthMode = vpnInDB.mCertAuthMode;
        	if (vpnInDB.mCertAuthMode.equals("Manual")) {
		        try {
					byte[] certData = FileUltility.read2array(vpnInDB.mUserCertFileName);
					
					// The common name is asked from the agent only when the certificate file was
					// read and the entry has no name yet. The fetched name is kept on the entry.
					if (null != certData && (null == vpnInDB.mCertCommonName || vpnInDB.mCertCommonName.isEmpty())) {
						vpnInDB.mCertCommonName = VPNManagerUltility.getCertCommonName(agentService);
					}
					
					if (null != certData && null != vpnInDB.mCertCommonName) {
				        src.mCertCommonName = vpnInDB.mCertCommonName;
				        src.mCertHash = certData;
					} else {
						// Missing certificate bytes or a missing common name abort before the
						// agent is called.
						return false;
					}
		        } catch (IOException e) {
		        	LogUtil.debug(TAG, e.getMessage());
		        	return false;
		        }        	
        	}
	        try {
	        	result = agentService.setEnterpriseVpnConnection(src, null);
			} catch (RemoteException e) {
				result = false;
				LogUtil.debug(TAG, e.getMessage());
			}
        }
        
        return result;
    }
	
	/**
	 * Builds a profile by type. PPTP and the two pre-shared-key types need no certificate. IPSec
	 * and L2TPIPSec install the root and user certificates first, and if that fails src stays null
	 * and false is returned. After the profile is added, certificate types also bind their
	 * certificates by name.
	 */
	private boolean addVPNProfile(MyVPNConfiguration vpnInDB, ISAFEAgentService agentService) throws RemoteException {
		LogUtil.debug(TAG, "addVPNPKIProfile-begin");

		boolean result = false;
		VpnAdminProfileSAFE src = null;

		if (null == agentService) {
			return result;
		}

		if (VPNType.PPTP.ordinal() == vpnInDB.mVPNType 
				|| VPNType.IPSecPSK.ordinal() == vpnInDB.mVPNType
				|| VPNType.L2TPIPSecPSK.ordinal() == vpnInDB.mVPNType) {
			// certificate is not necessary
			src = new VpnAdminProfileSAFE();
			
			src.mProfileName    = vpnInDB.mDisplayName;
			src.mServerName     = vpnInDB.mServer;
			src.mUserName       = vpnInDB.mUserName;
			src.mUserPassword   = vpnInDB.mPassword;
			src.mDNSServers     = vpnInDB.mDNSServers;
			src.mForwardRoutes  = vpnInDB.mForwardRoutes;
			src.mSearchDomains  = vpnInDB.mDNSDomains;

			// PPTP turns the L2TP secret off and copies the encryption flag. The other two
			// branches set the identifier, key and, for L2TP, the secret.
			if(VPNType.PPTP.ordinal() == vpnInDB.mVPNType) {
				src.mL2TPSecretEnable = false;
				src.mPPTPEncryptionEnable = vpnInDB.mEncryption;
				src.mVpnType = "PPTP";
			} else if(VPNType.IPSecPSK.ordinal() == vpnInDB.mVPNType){
				src.mIPsecIdentifier = vpnInDB.mIPSecIdentifier;
				src.mIPSecPreSharedKey = vpnInDB.mPreSharedKey;
				src.mVpnType = "IPSEC_XAUTH_PSK";
			} else if(VPNType.L2TPIPSecPSK.ordinal() == vpnInDB.mVPNType){
				src.mL2TPSecretEnable = true;
				src.mL2TPSecret = vpnInDB.secret;
				src.mIPSecPreSharedKey = vpnInDB.mPreSharedKey;
				src.mVpnType = "L2TP_IPSEC_PSK";
				src.mIPsecIdentifier = vpnInDB.mIPSecIdentifier;
			}


		} else if(VPNType.IPSec.ordinal() == vpnInDB.mVPNType) {
			// install certificate
			result = installCertificate(vpnInDB, agentService);
			LogUtil.debug(TAG, "installTelravioCert - Root: " + result);

			if (result) {
				src = new VpnAdminProfileSAFE();
				
				src.mProfileName    = vpnInDB.mDisplayName;
				src.mServerName     = vpnInDB.mServer;
				src.mUserName       = vpnInDB.mUserName;
				src.mDNSServers     = vpnInDB.mDNSServers;
				src.mForwardRoutes  = vpnInDB.mForwardRoutes;
				src.mSearchDomains  = vpnInDB.mDNSDomains;
				src.mIPSecUserCertificate = vpnInDB.mUserCertName;
				LogUtil.debug(TAG, "vpnInDB.mVerifyVpnServer: " + vpnInDB.mVerifyVpnServer);
				// With server verification off, an empty CA certificate name is sent, and the CA
				// binding after the add is skipped.
				if (vpnInDB.mVerifyVpnServer) {
					src.mIPSecCaCertificate = vpnInDB.mRootCertName;
				} else {
					src.mIPSecCaCertificate = "";
				}
				src.mVpnType        = "IPSEC_XAUTH_RSA";
			}
		} else if(VPNType.L2TPIPSec.ordinal() == vpnInDB.mVPNType) {
			// install certificate
			result = installCertificate(vpnInDB, agentService);
			LogUtil.debug(TAG, "installTelravioCert L2TPIPSec- Root: " + result);

			if (result) {
				src = new VpnAdminProfileSAFE();
				
				src.mProfileName    = vpnInDB.mDisplayName;
				src.mServerName     = vpnInDB.mServer;
				src.mUserName       = vpnInDB.mUserName;
				src.mUserPassword   = vpnInDB.mPassword;
				src.mDNSServers     = vpnInDB.mDNSServers;
				src.mForwardRoutes  = vpnInDB.mForwardRoutes;
				src.mSearchDomains  = vpnInDB.mDNSDomains;
				src.mL2TPSecret = vpnInDB.secret;
				src.mL2TPSecretEnable = true;
				src.mIPSecUserCertificate = vpnInDB.mUserCertName;

				LogUtil.debug(TAG, "vpnInDB.mVerifyVpnServer: " + vpnInDB.mVerifyVpnServer);
				if (vpnInDB.mVerifyVpnServer) {
					src.mIPSecCaCertificate = vpnInDB.mRootCertName;
				} else {
					src.mIPSecCaCertificate = "";
				}

				src.mVpnType = "L2TP_IPSEC";
			}
		}

		// src is null when certificate installation failed or the type is none of the five handled
		// here. In that case no agent call is made and result is returned as it stands.
		if(null != src) {
			result = agentService.addVPNProfile(src);
			LogUtil.debug(TAG, "addVPNProfile()=" + result);
			
			if (result && (VPNType.IPSec.ordinal() == vpnInDB.mVPNType 
					|| VPNType.L2TPIPSec.ordinal() == vpnInDB.mVPNType)) {
				if (vpnInDB.mVerifyVpnServer) {
					result = agentService.setVPNIPSecCaCertificate(vpnInDB.mDisplayName, vpnInDB.mRootCertName);
				}
				LogUtil.debug(TAG, "setVPNIPSecCaCertificate(), result=" + result);
				// Overwrites the CA binding result, so the returned value is that of the user
				// certificate binding. The CA result is only logged.
				result = agentService.setVPNIPSecUserCertificate(vpnInDB.mDisplayName, vpnInDB.mUserCertName);		
				LogUtil.debug(TAG, "setVPNIPSecUserCertificate(), result=" + result);	
			}
		}

		LogUtil.debug(TAG, "addVPNPKIProfile-end");
		return result;
	}

	/**
	 * The root certificate goes in first, with no password. The user certificate, with the client
	 * password, is installed only if the root succeeded. For example, a failed root install
	 * returns false without touching the user certificate.
	 */
	private boolean installCertificate(MyVPNConfiguration vpnInDB, ISAFEAgentService agentService) {
		boolean result = false;

		if (null != agentService) {
			result = FileUltility.installCertificate(agentService, 0,
					vpnInDB.mRootCertName, vpnInDB.mRootCertFileName, null, 4);
			LogUtil.debug(TAG, "installTelravioCert - Root: " + result);

			if (result) {
				result = FileUltility.installCertificate(agentService, 1,
						vpnInDB.mUserCertName, vpnInDB.mUserCertFileName, vpnInDB.mClientCertPassword, 4);
			}
		}

		return result;
	}
	
	/**
	 * Scans the agent profiles for ones whose name equals the entry's display name. For a match of
	 * the same type, each field that differs is pushed to the agent. Any failed update deletes
	 * that agent profile and moves to the next one. Returns true only when a matching profile
	 * passed every check. The enterprise type uses the separate name lookup instead.
	 */
	private boolean findVPNConnection(VpnAdminProfileSAFE[] accounts, MyVPNConfiguration vpnInDB, ISAFEAgentService agentService) {
		LogUtil.debug(TAG, "deleteDuplicatedVPNConnection-Begin");
		
	    boolean hasSameAccount = false;
	    if (vpnInDB.mVPNType == VPNType.AnyConnect.ordinal()) {
	    	hasSameAccount = findVPNAnyConnectConnection(vpnInDB, agentService);
	    } else {
	        // A null snapshot means no match. Reconciliation is skipped, and the caller goes on to
	        // create the profile.
	        if (null == accounts) {
	        	return hasSameAccount;
	        }

	        try {
	            int type;
	            VpnAdminProfileSAFE account;
	            
	    		type = VPNType.PPTP.ordinal();
	    		boolean result = false;
	            for (int i = 0; i < accounts.length; i++) {
	                account = accounts[i];

	                // Maps agent type strings to VPNType ordinals, the same strings addVPNProfile
	                // writes. For example, "L2TP_IPSEC_PSK" gives VPNType.L2TPIPSecPSK.ordinal(),
	                // which is then compared with mVPNType.
	                if("IPSEC_XAUTH_RSA".equals(account.mVpnType))
	                    type = VPNType.IPSec.ordinal();
	                else if("PPTP".equals(account.mVpnType))
	                    type = VPNType.PPTP.ordinal();
	                else if("IPSEC_XAUTH_PSK".equals(account.mVpnType))
	                    type = VPNType.IPSecPSK.ordinal();
	                else if("L2TP_IPSEC_PSK".equals(account.mVpnType))
	                    type = VPNType.L2TPIPSecPSK.ordinal();
	                else if("L2TP_IPSEC".equals(account.mVpnType))
	                    type = VPNType.L2TPIPSec.ordinal();

	                if (vpnInDB.mDisplayName.equals(account.mProfileName)) {	                
		                // A same-named profile of another type cannot be edited into the right
		                // one. It is deleted, and the caller's add path recreates it.
		                if (type != vpnInDB.mVPNType) {
		                	result = agentService.deleteVPNProfile(account.mProfileName);
		                	LogUtil.debug(TAG, "agentService.deleteVPNProfile: " + result);
		                } else if (!vpnInDB.mServer.equals(account.mServerName)
		                        && !agentService.setVPNServerName(vpnInDB.mDisplayName, vpnInDB.mServer)) {
		                	agentService.deleteVPNProfile(account.mProfileName);
		                } else {
			        		 // check dns servers
			                if(!arrayEquals(vpnInDB.mDNSServers, account.mDNSServers)) {
			                	result = agentService.setDnsServers(vpnInDB.mDisplayName, vpnInDB.mDNSServers);	
			                	LogUtil.debug(TAG, "setDnsServers: " + result);
			                	if(!result) {		                	
			                		agentService.deleteVPNProfile(account.mProfileName);
			                		continue;
			                	}
			                }
			
			                // check dns domains
			                if(!arrayEquals(vpnInDB.mDNSDomains, account.mSearchDomains)) {
			                	result = agentService.setDnsDomains(vpnInDB.mDisplayName, vpnInDB.mDNSDomains);	
			                	LogUtil.debug(TAG, "setDnsDomains: " + result);
			                	if (!result) {
			                		agentService.deleteVPNProfile(account.mProfileName);
			                		continue;
			                	}
			                }
			
			                // check forward routes
			                if(!arrayEquals(vpnInDB.mForwardRoutes, account.mForwardRoutes)) {
			                	result = agentService.setForwardRoutes(vpnInDB.mDisplayName, vpnInDB.mForwardRoutes);
			                	LogUtil.debug(TAG, "setForwardRoutes: " + result);
			                	if (!result) {
			                		agentService.deleteVPNProfile(account.mProfileName);
			                		continue;
			                	}
			                }
			                
			                // PPTP checks the password, the encryption flag and the user name.
			                // Each is updated only when the local value is set and differs, and a
			                // failed update deletes the profile.
			                if (vpnInDB.mVPNType == VPNType.PPTP.ordinal()) {
			                	// check Password
			                    if ((vpnInDB.mPassword != null)
			                            && ((account.mUserPassword == null)
			                                    || !vpnInDB.mPassword.equals(account.mUserPassword))
			                            && !agentService.setVPNUserPassword(vpnInDB.mDisplayName, vpnInDB.mPassword)) {
				                		agentService.deleteVPNProfile(account.mProfileName);
				                		continue;
			                    } 
			                    
			                    if (vpnInDB.mEncryption != account.mPPTPEncryptionEnable
			                            && !agentService.setVPNPPTPEncryptionEnabled(
			                                    vpnInDB.mDisplayName, vpnInDB.mEncryption)) {			                    
				                		agentService.deleteVPNProfile(account.mProfileName);
				                		continue;
			                    }
			
			                    // check username
			                    if ((vpnInDB.mUserName != null)
			                            && ((account.mUserName == null) || !vpnInDB.mUserName
			                                    .equals(account.mUserName))
			                            && !agentService.setVPNUserName(vpnInDB.mDisplayName, vpnInDB.mUserName)) {
			    	                	agentService.deleteVPNProfile(account.mProfileName);
				                		continue;
			                    }
			                } else if (vpnInDB.mVPNType == VPNType.IPSec.ordinal()) {
			    	            // IPSec makes sure both certificates are installed. When they
			    	            // differ from the profile's, the old certificate is removed from
			    	            // the agent and the new one is bound. result carries through each
			    	            // step, so a failure skips the steps after it.
			    	            result = true;
			    	        	
			    	        	if(!CertUtilility.isCertInstalled(vpnInDB.mRootCertName, 4)) {
			                		result = FileUltility.installCertificate(agentService, 0,
			                				vpnInDB.mRootCertName, vpnInDB.mRootCertFileName, null, 4);
			                	}
			
			    	        	if(result && !CertUtilility.isCertInstalled(vpnInDB.mUserCertName, 4)) {
									result = FileUltility.installCertificate(agentService, 1, vpnInDB.mUserCertName,
											vpnInDB.mUserCertFileName, vpnInDB.mClientCertPassword, 4);
			    	        	}

								if(vpnInDB.mVerifyVpnServer && result && !StringUtils.equals(account.mIPSecCaCertificate, vpnInDB.mRootCertName)) {
									LogUtil.debug(TAG, "root certs are different, reset it");
									FileUltility.removeTelravioCert(agentService, account.mIPSecCaCertificate, 0, 4);
			    	        		result = agentService.setVPNIPSecCaCertificate(vpnInDB.mDisplayName, vpnInDB.mRootCertName);
			    	        	}
			    	        	
			    	        	if(result && !StringUtils.equals(account.mIPSecUserCertificate, vpnInDB.mUserCertName)) {
			    	        		LogUtil.debug(TAG, "user certs are different, reset it");
									FileUltility.removeTelravioCert(agentService, account.mIPSecUserCertificate, 1, 4);
			    	        		result = agentService.setVPNIPSecUserCertificate(vpnInDB.mDisplayName, vpnInDB.mUserCertName);
			    	        	}
			    	        	
			    	        	// After any certificate failure the profile and the certificates
			    	        	// are removed. The next add installs them again.
			    	        	if(!result) {
			    	        		agentService.deleteVPNProfile(account.mProfileName);

				                	FileUltility.removeTelravioCert(agentService, account.mIPSecUserCertificate, 1, 4);
			
				                	FileUltility.removeTelravioCert(agentService, account.mIPSecUserCertificate, 0, 4);
			
				                	removeVPNCertificate(vpnInDB);
			                		continue;
			                	}
			                } else if (vpnInDB.mVPNType == VPNType.L2TPIPSec.ordinal()) {
			    	            // L2TPIPSec runs the same certificate steps as IPSec, then the
			    	            // password, user name and L2TP secret. The agent's current secret
			    	            // enable flag is kept when the secret is replaced.
			    	            result = true;
			    	        	
			    	        	if(!CertUtilility.isCertInstalled(vpnInDB.mRootCertName, 4)) {
			                		result = FileUltility.installCertificate(agentService, 0,
			                				vpnInDB.mRootCertName, vpnInDB.mRootCertFileName, null, 4);
			                	}
				        	
			    	        	if (result && !CertUtilility.isCertInstalled(vpnInDB.mUserCertName, 4)) {
									result = FileUltility.installCertificate(agentService, 1, vpnInDB.mUserCertName,
											vpnInDB.mUserCertFileName, vpnInDB.mClientCertPassword, 4);
			    	        	}
			    	        	
								if (vpnInDB.mVerifyVpnServer && result && !StringUtils.equals(account.mIPSecCaCertificate, vpnInDB.mRootCertName)) {
									LogUtil.debug(TAG, "root certs are different, reset it");
									FileUltility.removeTelravioCert(agentService, account.mIPSecCaCertificate, 0, 4);
			    	        		result = agentService.setVPNIPSecCaCertificate(vpnInDB.mDisplayName, vpnInDB.mRootCertName);
			    	        	}
			    	        	
			    	        	if (result && !StringUtils.equals(account.mIPSecUserCertificate, vpnInDB.mUserCertName)) {
			    	        		LogUtil.debug(TAG, "user certs are different, reset it");
									FileUltility.removeTelravioCert(agentService, account.mIPSecUserCertificate, 1, 4);
			    	        		result = agentService.setVPNIPSecUserCertificate(vpnInDB.mDisplayName, vpnInDB.mUserCertName);
			    	        	}
			    	        	
			    	            if (vpnInDB.mPassword != null
			                            && ((account.mUserPassword == null) || !vpnInDB.mPassword.equals(account.mUserPassword))) {
			                		// The password result is not checked here on its own. It only
			                		// reaches the final check below if no later call overwrites
			                		// result.
			                		result = agentService.setVPNUserPassword(vpnInDB.mDisplayName, vpnInDB.mPassword);
			                    } 
			    	            
			    	        	if (vpnInDB.mUserName != null
			                            && ((account.mUserName == null) || !vpnInDB.mUserName.equals(account.mUserName))) {
			    	        		result = agentService.setVPNUserName(vpnInDB.mDisplayName, vpnInDB.mUserName);
			                	
						        	if(!result) {
						        		agentService.deleteVPNProfile(account.mProfileName);
						        		continue;
						        	}
			    	        	}
			
			    	        	// A null secret on the agent profile always counts as different,
			    	        	// so the secret is set again.
			    	        	if (account.mL2TPSecret == null || !account.mL2TPSecret.equals(vpnInDB.secret)) {
			    	        		result = agentService.setL2TPSecret(vpnInDB.mDisplayName, account.mL2TPSecretEnable, vpnInDB.secret);
			
			                    	if(!result) {
			                    		agentService.deleteVPNProfile(account.mProfileName);
			                    		continue;
			                    	}
			    	        	}
			    	        	
			    	        	if(!result) {
			    	        		agentService.deleteVPNProfile(account.mProfileName);

				                	FileUltility.removeTelravioCert(agentService, account.mIPSecUserCertificate, 1, 4);
			
				                	FileUltility.removeTelravioCert(agentService, account.mIPSecUserCertificate, 0, 4);
				                	
				                	removeVPNCertificate(vpnInDB);
			                		continue;
			                	}
			    	        } else if(VPNType.IPSecPSK.ordinal() == vpnInDB.mVPNType) {
				    	        // check IPSec Identifier
				            	if ( (account.mIPsecIdentifier == null || !account.mIPsecIdentifier.equals(vpnInDB.mIPSecIdentifier))
				    	            	&& !agentService.setIpSecIdentifier(vpnInDB.mDisplayName, vpnInDB.mIPSecIdentifier)) {            		
			                		agentService.deleteVPNProfile(account.mProfileName);
			                		continue;
				    	        }
				            	
				    	        // check IPSec pre-shared key
				    	        if (( account.mIPSecPreSharedKey == null || !account.mIPSecPreSharedKey.equals(vpnInDB.mPreSharedKey))
				                        && !agentService.setIPSecPreSharedKey(vpnInDB.mDisplayName, vpnInDB.mPreSharedKey)) {
			                		agentService.deleteVPNProfile(account.mProfileName);
			                		continue;
				    	        }
			    	        } else if (vpnInDB.mVPNType == VPNType.L2TPIPSecPSK.ordinal()) {
			    	        	if (vpnInDB.mPassword != null
			                            && ((account.mUserPassword == null) || !vpnInDB.mPassword.equals(account.mUserPassword))) {
			                		if(!agentService.setVPNUserPassword(vpnInDB.mDisplayName, vpnInDB.mPassword)) {
				                		agentService.deleteVPNProfile(account.mProfileName);
				                		continue;
			                		}
			                    }
			    	        	
				        		// check username
			                    if ((vpnInDB.mUserName != null)
			                            && ((account.mUserName == null) || !vpnInDB.mUserName
			                                    .equals(account.mUserName))
			                            && !agentService.setVPNUserName(vpnInDB.mDisplayName, vpnInDB.mUserName)) {
				                	agentService.deleteVPNProfile(account.mProfileName);
				                	continue;
			                    } 
			                    
				    	        // check IPSec pre-shared key
				    	        if (( account.mIPSecPreSharedKey == null || !account.mIPSecPreSharedKey.equals(vpnInDB.mPreSharedKey))
				                        && !agentService.setIPSecPreSharedKey(vpnInDB.mDisplayName, vpnInDB.mPreSharedKey)) {
				                	agentService.deleteVPNProfile(account.mProfileName);
				                	continue;
				    	        }
				    	        
				    	        if (( account.mIPsecIdentifier == null || !account.mIPsecIdentifier.equals(vpnInDB.mIPSecIdentifier))
				    	            	&& !agentService.setIpSecIdentifier(vpnInDB.mDisplayName, vpnInDB.mIPSecIdentifier)) {            		
			                		agentService.deleteVPNProfile(account.mProfileName);
			                		continue;
				    	        }
				    	        // check l2tp secret
				    	        if (( account.mL2TPSecret == null || !account.mL2TPSecret.equals(vpnInDB.secret))
				                    	    && !agentService.setL2TPSecret(vpnInDB.mDisplayName, account.mL2TPSecretEnable, vpnInDB.secret)) {
				                	agentService.deleteVPNProfile(account.mProfileName);
				                	continue;
				    	        }
			    	        }
			                // Reached only when the matching profile had the same type and every
			                // needed update worked.
			                hasSameAccount = true;
		            	}
		            }
	            }
	        } catch (RemoteException e) {
	        	// A RemoteException ends the scan. Matches found before it are still reported.
	        	LogUtil.debug(TAG, e.getMessage());
	        }
	    }

		LogUtil.debug(TAG, "deleteDuplicatedVPNConnection-end");
	    return hasSameAccount;
	}

	/**
	 * Lists that hold no non-empty string are equal whatever their form. For example, [""] and
	 * null give true. Otherwise List.equals is used, which depends on order, so ["a","b"] against
	 * ["b","a"] gives false. A null list1 against a non-empty list2 gives false.
	 */
	private boolean arrayEquals(List<String> list1, List<String> list2) {
		boolean equal = false;
		if(isEmpty(list1) && isEmpty(list2)){
			equal = true;
		} else if(null != list1){ 
			equal = list1.equals(list2);
		}

		return equal;
	}
	
	/**
	 * True for null, for an empty list, and for a list of only null or zero-length strings. A
	 * string of spaces counts as content, because TextUtils.isEmpty checks only for null or length
	 * zero.
	 */
	private boolean isEmpty(List<String> list) {
		boolean result = true;
		String item;
		int size;
		if(null != list){
			size = list.size();
			for(int i = 0; i < size; i++){
				item = list.get(i);
				if(!TextUtils.isEmpty(item)){
					result = false;
					break;
				}
			}				
		}
		
		return result;
	}
	
	/**
	 * Matches by name only, with no field reconciliation, and returns true at the first hit. A
	 * null connection name throws NullPointerException at the equals call. A null list or a
	 * RemoteException gives false.
	 */
	private boolean findVPNAnyConnectConnection(MyVPNConfiguration vpnInDB, ISAFEAgentService agentService) {
	    LogUtil.debug(TAG, "deleteDuplicatedVPNConnection-Begin");

	    boolean hasSameAccount = false;

	    List<EnterpriseVPNConnectionSAFE> accounts;
		try {
			accounts = agentService.getAllEnterpriseVpnConnections();
		    if (null == accounts) {
		    	return hasSameAccount;
		    }
			for (EnterpriseVPNConnectionSAFE account : accounts) {
	            if (account.mName.equals(vpnInDB.mDisplayName)) {
	            	return true;
	            }
			} 
		} catch (RemoteException e) {
			LogUtil.debug(TAG, e.getMessage());
		}
		
		LogUtil.debug(TAG, "deleteDuplicatedVPNConnection-end");
		return hasSameAccount;
	}

	@Override
	public boolean savePolicy(NSDictionary payload) {
		boolean result = true;
		if (!isSafeLicensed()) {
			result = false;
			LogUtil.info(TAG, "the safe entitlment is false");
		} else {
			storeVPNProfiletForInstallation(payload);
			saveVPNProfiles();
			result = true;
		}
		return result;
	}
	
    @Override
	public synchronized void storeVPNProfiletForInstallation(NSDictionary payload) 
	{
		SamsungAgentManager man = SamsungAgentManager.getInstance();
		
    	// This is a second license check, separate from the isSafeLicensed gate in savePolicy.
    	boolean isSAFELicensedDevice = man.isLicensedSAFEDevice();
    	
    	LogUtil.debug(TAG, "storeVPNProfiletForInstallation: isSAFELicensedDevice: " + isSAFELicensedDevice);
    	
    	if(isSAFELicensedDevice){
    		addVPNAccount(payload);
    	}
	}
    
    @Override
	public synchronized void saveVPNProfiles() 
    {
	}
    
    @Override
	public synchronized void storeVPNProfileForRemoval(String payloadIdentifier) {
		SamsungAgentManager man = SamsungAgentManager.getInstance();
		
    	boolean isSAFE = man.isSAFEDevice();
    	
    	LogUtil.debug(TAG, "storeVPNProfileForRemoval-begin isSAFE: " + isSAFE + " payloadIdentifier: " + payloadIdentifier);
    	
    	if(isSAFE) {
    		// The first 25 characters, the length of "com.telravio.profile.vpn.", are dropped
    		// without being compared. For example, "com.telravio.profile.vpn.Office" gives
    		// "Office". An identifier shorter than 25 characters throws
    		// StringIndexOutOfBoundsException.
    		String vpnName = payloadIdentifier.substring("com.telravio.profile.vpn.".length());
			// Every cached entry with this display name is marked and stored; nothing is sent to
			// the agent here. Names are compared with StringUtils.equals, so two nulls also match.
			for (MyVPNConfiguration vpnInDB : mPoliciesInCache) {
				if(StringUtils.equals(vpnInDB.mDisplayName, vpnName)) {
					vpnInDB.mState = State.STATE_DELETE;
					long id = VPNManagerUltility.updateVPNProfile(vpnInDB.toContentValues(), vpnName);
					
					LogUtil.debug(TAG, "storeVPNProfileForRemoval: " + id);
				}
			}
 	   }
	}

	@Deprecated
	@Override
	public synchronized int checkVPNNonCompliance() {
		LogUtil.debug(TAG, "checkVPNNonCompliance-begin");

		String where = "vpnstatus<>?";
		String selectionArgs[] = {
				Integer.toString(State.STATE_DELETE.ordinal())};

		List<MyVPNConfiguration> accountsInDB = VPNManagerUltility.getVPNProfiles(null, where, selectionArgs);
		
		int numberOfVpnNonCompliance = -1;
		int size = accountsInDB.size();
		if(size > 0){
			numberOfVpnNonCompliance = 0;
			
			boolean isSAFE = SamsungAgentManager.getInstance().isSAFEDevice();
			if(isSAFE){
				for (MyVPNConfiguration account : accountsInDB) {
					if(State.STATE_IDLE != account.mState){
						numberOfVpnNonCompliance++;
					}
				}
			}
		}
		
		LogUtil.debug(TAG, "checkVPNNonCompliance: numberOfVpnNonCompliance: " + numberOfVpnNonCompliance);

		return numberOfVpnNonCompliance;
	}
	
	/**
	 * Runs only for the IPSec and L2TPIPSec types. When a cached entry has the same name and type,
	 * each certificate is compared with its stored file. A changed certificate has its old file
	 * deleted and its old agent copy removed before the new bytes are saved. An unchanged one is
	 * not saved again. With no cached match, both certificates are saved.
	 */
	private void saveVPNCert(MyVPNConfiguration vpnNew) {
		boolean saveRootCert = true;
		boolean saveCLientCert = true;
		
			if (VPNType.IPSec.ordinal() == vpnNew.mVPNType 
					|| VPNType.L2TPIPSec.ordinal() == vpnNew.mVPNType) {
			for (MyVPNConfiguration vpnInDB : mPoliciesInCache) {
				if(StringUtils.equals(vpnInDB.mDisplayName, vpnNew.mDisplayName) 
						&& vpnInDB.mVPNType == vpnNew.mVPNType) {
					ISAFEAgentService service = SamsungAgentManager.getInstance().getAgentService();
					if(!CertUtilility.compareCertWithCertFile(vpnNew.mRootCertData, vpnInDB.mRootCertFileName)) {
						FileUltility.deleteFile(vpnInDB.mRootCertFileName);
						FileUltility.removeTelravioCert(service, vpnInDB.mRootCertName, 0, 4);
					} else {
						saveRootCert = false;
					}
					
					// A changed client certificate password also forces the client certificate to
					// be replaced, even when the bytes match.
					if (!TextUtils.equals(vpnInDB.mClientCertPassword, vpnNew.mClientCertPassword)
							|| !CertUtilility.compareCertWithCertFile(vpnNew.mClientCertData, vpnInDB.mUserCertFileName)) {
						FileUltility.deleteFile(vpnInDB.mUserCertFileName);
						FileUltility.removeTelravioCert(service, vpnInDB.mUserCertName, 1, 4);
						FileUltility.removeTelravioCert(service, vpnInDB.mUserCertName, 0, 4);
					} else {
						saveCLientCert = false;
					}
		
					break;
				}
			}
	
			if(saveCLientCert) {
				FileUltility.saveFile(vpnNew.mClientCertData, vpnNew.mUserCertFileName);
			    LogUtil.debug(TAG, "save vpn user cert : " + vpnNew.mDisplayName
			    		+ ",  fileName:" + vpnNew.mUserCertFileName);					
			}
	
			if(saveRootCert) {
				FileUltility.saveFile(vpnNew.mRootCertData, vpnNew.mRootCertFileName);
			    LogUtil.debug(TAG, "save vpn root cert : " + vpnNew.mDisplayName
			    		+ ",  fileName:" + vpnNew.mRootCertFileName);					
			}
		} 
	}

	/**
	 * The agent copies are removed first, then the local files. removeVPNCertificate needs only
	 * the names, not the files.
	 */
	private void deleteVpnCert(MyVPNConfiguration vpn) {		
		removeVPNCertificate(vpn);		
		removeVPNCertificateFile(vpn);
	} 
	
    /**
     * Returns the store's result: the update result for a known name, or the insert result for a
     * new one. It starts at -1. The parsed entry replaces any cached entry with the same display
     * name.
     */
    protected long addVPNAccount(NSDictionary payload) {
		MyVPNConfiguration newVpn = new MyVPNConfiguration(payload);
    	// Must run before the old entry is removed below, because saveVPNCert looks up that entry
    	// in mPoliciesInCache to compare certificates.
    	saveVPNCert(newVpn);
    	MyVPNConfiguration vpnExist = null;
		for (Iterator<MyVPNConfiguration> vpnInDBIt = mPoliciesInCache.iterator(); vpnInDBIt.hasNext();) {
			MyVPNConfiguration vpnInDB = vpnInDBIt.next();
			if (StringUtils.equals(vpnInDB.mDisplayName, newVpn.mDisplayName)) {
				vpnExist = vpnInDB;
				vpnInDBIt.remove();
				break;
			}
		}
		
		long ret = -1;
        if(null != vpnExist) {
        	// The previous state is kept, so an idle profile stays idle. The next pass re-checks
        	// it and pushes the changed fields through findVPNConnection.
        	newVpn.mState = vpnExist.mState;
            ret = VPNManagerUltility.updateVPNProfile(newVpn.toContentValues(), newVpn.mDisplayName);
            LogUtil.debug(TAG, "dbAdapter.updateColumnByDisplayName ret: " + ret
            		+ " account name: " + newVpn.mDisplayName);
        } else {
            // mDbAdapter is inherited. New rows go into the "vpn" table with the state the parsed
            // configuration starts with.
            ret = mDbAdapter.insert("vpn", newVpn.toContentValues());
            
            LogUtil.debug(TAG, "dbAdapter.insert ret: " + ret
            		+ " account name: " + newVpn.mDisplayName);
        }
        // Appended whether the store call worked or not, so the cache can hold an entry the store
        // lacks.
        mPoliciesInCache.add(newVpn);
        return ret;
    }
	
    @Override
    public synchronized boolean allowOnlySecureConnections(boolean enable) {
        LogUtil.debug(TAG,"allowOnlySecureConnections-->Begin, enable="+enable);
        boolean result = false;
        
		if (KnoxVersionUtil.isKnox10OrPlus()) {
			ISAFEAgentService service = mAgentManager.getAgentService();
	        if (null != service) {
	        	try {
					result = service.allowOnlySecureConnections(enable);
				} catch (RemoteException e) {
					LogUtil.debug(TAG, e);
				}
	        }
		}
        
        LogUtil.debug(TAG,"allowOnlySecureConnections-->end result="+result);
        return result;
    }
    
    @NonNull
	@Override
	protected JSONObject getPayloadsReport(NSObject[] contents)
			throws JSONException {
		JSONObject payloadsReport = new JSONObject();
		
    	MyVPNConfiguration account = null;
    	
		for (NSObject content : contents) {
			String payloadId = getId(content);
			
			JSONObject payloadReport = initializePayloadReport(payloadId);
			if (StringUtils.isBlank(payloadId) || !(content instanceof NSDictionary)) {
				markInvalid(payloadReport);
			} else {
                if (!isPayloadRecognized(payloadId)) {
                    markNotRecognized(payloadReport);
                } else if (!isPayloadSupported(payloadId)) {
                    markNotSupported(payloadReport);
                } else {
                    LogUtil.info(TAG, "the policy keys inside the payload can be parsed, should be PartiallyApplied first");
                    
                    NSDictionary contentDict = (NSDictionary)content;
					if (StringUtils.equals(VPN_PAYLOAD_ID, payloadId)) {
						String vpnName;
						// A missing UserDefinedName looks up the display name "". Only a row
						// stored with that empty name would then match.
						if (null != contentDict.objectForKey("UserDefinedName")) {
							vpnName = ((NSString)contentDict.objectForKey("UserDefinedName")).toString();
						} else {
							vpnName = "";
						}
						// Delete-state rows are excluded, and the first match is used. With no
						// match account becomes null, and no result key is added for this payload.
						String where = "displayName=? AND vpnstatus<>?";
						String selectionArgs[] = {vpnName,
								Integer.toString(State.STATE_DELETE.ordinal())};
						List<MyVPNConfiguration> vpnInDB = VPNManagerUltility.getVPNProfiles(null, where, selectionArgs);
						account = null;
						if (vpnInDB.size() > 0) {
							account = vpnInDB.get(0);
							payloadReport.put("Status", Status.Applied.name());
							// Only the idle state counts as Success. Any other live state, for
							// example new or unknown, is reported as Pending.
							if(MyVPNConfiguration.State.STATE_IDLE == account.mState){
								payloadReport.getJSONObject("Result").getJSONObject("Success").put("UserDefinedName",  new JSONObject());
							} else {
								payloadReport.getJSONObject("Result").getJSONObject("Pending").put("UserDefinedName",  new JSONObject());
							}
						}
					} else if (StringUtils.equals(USER_CERT_PAYLOAD_ID, payloadId)) {
						byte[] certData = null;
						if (null != account) {
							try {
								certData = FileUltility.read2array(account.mUserCertFileName);
							} catch (IOException e) {
								LogUtil.error(TAG, e);
							}						
						} else {
							certData = null;
						}
						if (null != certData) {
							payloadReport.getJSONObject("Result").getJSONObject("Success").put("UserDefinedName",  new JSONObject());
						} else {
							payloadReport.getJSONObject("Result").getJSONObject("Failure").put("UserDefinedName",  new JSONObject());
						}
					} else if (StringUtils.equals(CA_CERT_PAYLOAD_ID, payloadId)) {
						byte[] certData = null;
						if (null != account) {
							try {
								certData = FileUltility.read2array(account.mRootCertFileName);
							} catch (IOException e) {
								LogUtil.error(TAG, e);
							}						
						} else {
							certData = null;
						}
						if (null != certData) {
							payloadReport.getJSONObject("Result").getJSONObject("Success").put("UserDefinedName",  new JSONObject());
						} else {
							payloadReport.getJSONObject("Result").getJSONObject("Failure").put("UserDefinedName",  new JSONObject());
						}
					} else {
						markNotRecognized(payloadReport);
						LogUtil.info(TAG, payloadId + " is not recognized, set to NotApplied and NotRecognized");
					}

					markPayloadStatusByKeys(payloadReport);
                }
			}
			
			payloadsReport.put(payloadId, payloadReport);
		}
		return payloadsReport;
	}

	@Override
	public JSONObject getProfileToReport(NSObject profile, String timestamp)
			throws JSONException {
		JSONObject profileReport = doGetProfileReport(profile, timestamp);
		
		return profileReport;
	}

	@Override
	protected boolean checkPrecondition(NSDictionary content) {
		// No extra checks are made on VPN payload content before handling.
		return true;
	}
	
    @Override
    public void checkPolicyCompliance() {
		LogUtil.info(TAG, "checkPolicyCompliance-begin");

		mDoesPolicyExist = false;
		mNonCompliantPolicyNumber = 0;
		
		for (MyVPNConfiguration account : mPoliciesInCache) {
			if(account.mState != State.STATE_DELETE){
				mDoesPolicyExist = true;
				
				if(State.STATE_IDLE != account.mState){
					mNonCompliantPolicyNumber++;
				}
			}
		}

		LogUtil.debug(TAG, "mDoesPolicyExist: " + mDoesPolicyExist
				+ " mNonCompliantPolicyNumber: " + mNonCompliantPolicyNumber);
    }

	@Override
    public boolean doesPolicyExist() {
		return mDoesPolicyExist;
    }

	@Override
	public int getNonCompliantPolicyNumber() {
		return mNonCompliantPolicyNumber;
	}
	
	/**
	 * Exactly the three identifiers above are recognized. Any other identifier is marked not
	 * recognized in getPayloadsReport before its content is read.
	 */
	private boolean isPayloadRecognized(String payloadId) {
		return StringUtils.equals(payloadId, VPN_PAYLOAD_ID)
                || StringUtils.equals(payloadId, USER_CERT_PAYLOAD_ID)
                || StringUtils.equals(payloadId, CA_CERT_PAYLOAD_ID);
	}
	
}
