/*
 * Keeps trusted CA certificates and certificate validation settings from configuration profiles in
 * step with the agent service. The save methods take a plist payload and store policy rows in the
 * profile table under type 20 (the trusted CA list) or type 21 (validation at install and per-app
 * revocation checks). For type 20 they also decode each certificate into a file under the app's
 * knox_certs folder. The load methods read rows back, push each supported row not yet applied to
 * the agent service, write the result flags back and send a local policy-update broadcast. The
 * reset methods undo the device settings, then delete the rows and, for CA certificates, the
 * files.
 */
package com.telravio.directcontrol.knox.certificate;

import android.content.Intent;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.aidl.CertificateControlInfoSAFE;
import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.aidl.X509CertificateSAFE;
import com.telravio.agent.samsung.utils.IOUtils;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.TelravioNotificationManager;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.knox.KnoxPolicyProfile;
import com.telravio.directcontrol.knox.KnoxProfileTablePolicyController;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PListUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.util.encoders.Base64;

/**
 * Rows are SimplePolicyObject values. mAppContext and mDbAdapter are not declared here, so they
 * come from the superclass.
 */
public final class KnoxCertificateManager extends KnoxProfileTablePolicyController<SimplePolicyObject> {
    private static final String TAG = "KnoxCertificateManager";
    private SamsungAgentManager mAgentManager = null;
    /**
     * Created lazily by getInstance and shared by every caller afterwards.
     */
    private static KnoxCertificateManager mInstance = null;
    private static final String KNOX_CERTS_FOLDER ="knox_certs";
    /**
     * AuthorityName and CertificateContext are read from the trusted CA payload. AuthorityName is
     * also the key in the stored JSON name list. PackageName and RevocationCheck are the keys of
     * each entry in the stored revocation JSON.
     */
    private static final String AUTHORITY_NAME = "AuthorityName";
    private static final String CERTIFICATE_CONTEXT="CertificateContext";
    private static final String PACKAGE_NAME  ="PackageName";
    private static final String REVOCATION_CHECK  ="RevocationCheck";

	/**
	 * Per-package revocation levels: 0 turns off both CRL and OCSP checks, 1 turns on the CRL
	 * check, and 2 turns on the CRL check and then the OCSP check.
	 */
	public static final int REVOCATION_CHECK_DISABLE  = 0;
	public static final int REVOCATION_CHECK_ENABLE = 1;
	public static final int REVOCATION_CHECK_OCSP = 2;   

    private KnoxCertificateManager()
    {
    	// The manager is fetched once here, but the service is asked for on each load or reset, so
    	// a service that becomes available later is picked up.
    	mAgentManager = SamsungAgentManager.getInstance();
    }

    /**
     * Synchronized on the class so that two first calls at the same time still create only one
     * instance.
     */
    public synchronized static KnoxCertificateManager getInstance()
    {
        if (mInstance == null)
        {
        	mInstance = new KnoxCertificateManager();
        }
        return mInstance;
    }
        
    /**
	 * @Title: saveTrustedCACertificatePolicy
	 * @Description: This is the function to recieve config profile specificly for trusted CA certificates from MDM server.
	 * @param payloadDict
	 */
	public void saveTrustedCACertificatePolicy(NSDictionary payloadDict) {
		LogUtil.debug(TAG, "saveTrustedCACertificatePolicy-->Begin");
		// On an unlicensed device the payload is dropped and the existing rows and files stay as
		// they are.
		boolean isKnoxLiscensed = SamsungAgentManager.getInstance().isLicensedKnoxDevice();
		LogUtil.debug(TAG, "isKnoxLiscensed=" + isKnoxLiscensed);

		if(isKnoxLiscensed){
			// Old rows and files are cleared first because readCertificatesFromFile later treats
			// every file in the folder as wanted. Leftover files would be installed again.
			DBAdapter dbAdapter = DBAdapter.getDBInstance();
			//delete all trusted CA certificate policies
			dbAdapter.deleteProfilePoliciesInDB(20);
			//delete all Certificate files
			deleteAllCertFiles();
			
			//Save Certificate file and return the list of certificate names
			JSONArray certFileNames = saveCertFile(payloadDict);
			// The stored value is a JSON name list such as
			// [{"AuthorityName":"RootA"},{"AuthorityName":"RootB"}], which
			// getTrustedCAPolicyVlaueForDisplay shows.
			String strFileNames = certFileNames.toString();
			LogUtil.debug(TAG, "strFileNames=" + strFileNames);
			
			//Save the trusted CA certificate policy to DB
			SimplePolicyObject trustedCertPolicy= new SimplePolicyObject(5401, 
					20, strFileNames, false, true);
			// The row is only stored here. Certificates reach the device when
			// loadCertificatePolicies runs for type 20.
			dbAdapter.insert("profile", trustedCertPolicy.toContentValues());
			
			TelravioNotificationManager.getInstance().showNotification(6017);
		}
		
		LogUtil.debug(TAG, "saveTrustedCACertificatePolicy-->End");		
	}
	
	/**
	 * @Title: saveCertFile
	 * @Description: This is the function to save certificate file under the application's data folder
	 * @param payloadDict
	 * @return the name list of certificates
	 */
	private JSONArray saveCertFile(NSDictionary payloadDict){
		// The payload must hold this key as an array of dictionaries. Nothing here catches a
		// missing key or a different type.
		NSArray certsPayload = (NSArray)payloadDict.objectForKey("TrustedCertificateAuthorities");
		NSObject[] payloads = certsPayload.getArray();
		JSONArray array = new JSONArray();
		for (NSObject payload : payloads) {
			NSDictionary dict = (NSDictionary)payload;
			// The authority name is also the file name, so two entries with the same name leave
			// only the last one's file.
			String name = dict.objectForKey(AUTHORITY_NAME).toString();
			LogUtil.debug(TAG, "cert name :" + name);
			
			String certContent = dict.objectForKey(CERTIFICATE_CONTEXT).toString();
			// The name goes into the list whether or not the write worked, because wirteCertToFile
			// reports nothing back.
			wirteCertToFile(certContent,name);	
			
			try {
				JSONObject certName= new JSONObject();
				certName.put(AUTHORITY_NAME, name);
				array.put(certName);
			} catch (JSONException e) {
				LogUtil.debug(TAG, e);
			}
		}
		return array;
	}
	
	/**
	 * @Title: wirteCertToFile
	 * @Description: This is the function to write certificates to file under the application's data folder
	 * @param certData
	 * @param certname
	 */
	private void wirteCertToFile(String certData,String certname) {		
		LogUtil.debug(TAG, "wirteCertToFile-->Begin");
		// The folder sits under the app's private files directory. mkdir creates only this last
		// level.
		String certDirPath = mAppContext.getFilesDir().getAbsolutePath()+ File.separator + KNOX_CERTS_FOLDER;
		File certDir = new File(certDirPath);		
		if (!certDir.exists()) {  
			certDir.mkdir();  
		} 
		
		String certFilePath= certDirPath+ File.separator + certname;
		LogUtil.debug(TAG, "certFilePath=" + certFilePath);
		File certFile = new File(certFilePath);
		// The name comes from the payload, so a name such as "../x" could resolve outside the
		// folder. Such an entry is skipped with only a log line.
		if (!isInsideDir(certDir, certFile)) {
			LogUtil.debug(TAG, "cert file is outside of cert folder: " + certname);
			return;
		}
		// An existing file with the same name is replaced rather than appended to.
		if (certFile.exists()) {  
			certFile.delete();
		}
		FileOutputStream out = null;
		try {
			certFile.createNewFile();
			out = new FileOutputStream(certFile);
			// The Base64 text is decoded straight into the file. readCertificatesFromFile later
			// parses these bytes as X.509.
			Base64.decode(certData, out);
		} catch (IOException e) {
			LogUtil.debug(TAG, e);
		} finally {
			// The stream is closed even when decoding fails. A partly written file can remain, and
			// it is skipped later if it does not parse.
			IOUtils.closeSilently(out);
		}
		LogUtil.debug(TAG, "wirteCertToFile-->end");
	}

	/**
	 * A trailing separator is appended before the prefix test so that a sibling such as
	 * knox_certs2/a does not pass as being inside knox_certs. Canonical paths resolve ".." and
	 * links first. Any IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			LogUtil.debug(TAG, e);
			return false;
		}
	}
	
	/**
	 * @Title: applyCACertificates
	 * @Description: This is the function to apply trusted CA certificates from config profile to the device
	 * @param knoxService
	 * @return true or false
	 */
	private boolean applyCACertificates(IKnoxAgentService knoxService){
		LogUtil.debug(TAG, "applyCACertificates-->Begin");
		boolean result = true;
		if(knoxService==null) {
			LogUtil.debug(TAG, "knox service is null");
			result = false;
			return result;
		}
		// This is null when the service returns no entry for this package or the call fails. Then
		// nothing is removed and every file certificate is added.
		List<X509CertificateSAFE> existedCertList = getExistedCACertificateList(knoxService);
		// This is null when the folder is missing or the factory is unavailable. In that case no
		// certificate is kept, so every certificate currently on the device for this app is
		// removed.
		List<X509CertificateSAFE> certsList = readCertificatesFromFile();	
		Iterator<X509CertificateSAFE> iterCert= null;
        List<X509CertificateSAFE> needRemovalList = null;    
        if(existedCertList!=null){
            LogUtil.debug(TAG, "existedCertList is not null, existedCertList.size=" + existedCertList.size());
            iterCert = existedCertList.iterator();
            needRemovalList = new ArrayList<X509CertificateSAFE>();
            while(iterCert!=null && iterCert.hasNext()){
	            	X509CertificateSAFE cert = iterCert.next();
	            	// Matching uses serial number and issuer in checkCertExisted, not object
	            	// identity, because the two lists hold separately built objects.
	            	if(!checkCertExisted(cert,certsList)){
	            		needRemovalList.add(cert);
	            	}              	
            }
        }
        if(certsList!=null){
        		LogUtil.debug(TAG, "certsList is not null, certsList.size=" + certsList.size());
                // Certificates already on the device are dropped from certsList through the
                // iterator, so only new ones are sent to the add call.
                iterCert = certsList.iterator();
                while(iterCert!=null && iterCert.hasNext()){
                    X509CertificateSAFE cert = iterCert.next();
                    if(checkCertExisted(cert,existedCertList)){
                    	iterCert.remove();
                    }
                }
        }

		try {
			// Removal runs before addition. If the add call then fails or throws, the removals
			// stay in effect.
			if(needRemovalList!=null && needRemovalList.size()>0){
				LogUtil.debug(TAG, "needRemovalList.size=" + needRemovalList.size());
				result = knoxService.removeTrustedCaCertificateList(needRemovalList);
				LogUtil.debug(TAG, "removeTrustedCaCertificateList, result=" + result);
			}			
			
			// When both calls run, the result is true only if both succeed. If there is
			// nothing to remove or add, the method returns true.
			if(certsList!=null && certsList.size()>0){
				LogUtil.debug(TAG, "certsList.size=" + certsList.size());
				result = knoxService.addTrustedCaCertificateList(certsList) && result;
				LogUtil.debug(TAG, "addTrustedCaCertificateList, result=" + result);
			}			
		} catch (RemoteException e) {
			LogUtil.debug(TAG, e);
			// A RemoteException from either call turns the whole result false, so
			// loadCertificatePolicies leaves the row unapplied for a later attempt.
			result = false;
		}
		LogUtil.debug(TAG, "result=" + result);
		LogUtil.debug(TAG, "applyCACertificates-->end");
		return result;
	}
	
	/**
	 * Two certificates count as the same only when both serial number and issuer DN are equal. The
	 * same serial from another issuer does not match. A null list matches nothing.
	 */
	private boolean checkCertExisted(X509CertificateSAFE certificate, List<X509CertificateSAFE> certList){
		boolean exist = false;
		if(certList!=null){
			for(X509CertificateSAFE cert: certList){
	            if(cert.mCertificate.getSerialNumber().equals(certificate.mCertificate.getSerialNumber())
	            		&& cert.mCertificate.getIssuerDN().equals(certificate.mCertificate.getIssuerDN())){
	            	exist = true;
	            	break;
	            }
			}
		}
		return exist;
	}
	
	/**
	 * @Title: getExistedCACertificateList
	 * @Description: Get existed CA certificate list which are deployed by MDM server
	 * @param knoxAgentService
	 * @return the existed CA certificate list which are deployed by MDM server
	 */
	private List<X509CertificateSAFE> getExistedCACertificateList(IKnoxAgentService knoxAgentService) {
		LogUtil.debug(TAG, "getExistedCACertificateList-->Begin");
		List<X509CertificateSAFE> existedCACertslist = null;
		if(knoxAgentService==null) {
			LogUtil.debug(TAG, "knoxAgentService is null");
			return null;
		}
		try {
			List<CertificateControlInfoSAFE> certsControlInfoList = knoxAgentService.getTrustedCaCertificateList();
			if(certsControlInfoList != null){
				String packageName = mAppContext.getPackageName();
				for (CertificateControlInfoSAFE cci : certsControlInfoList) {					
					if(cci.adminPackageName.equals(packageName)){
						existedCACertslist = cci.entries;
						break;
					}					
				}				
			}
		} catch (RemoteException e) {
			LogUtil.debug(TAG, e);
		}
		LogUtil.debug(TAG, "getExistedCACertificateList-->end, existedCACertslist=" + existedCACertslist);
		return existedCACertslist;
	}
	
	/**
	 * @Title: readCertificatesFromFile
	 * @Description: This is the function to read certificates from files under application's data folder
	 * @return list of X509CertificateSAFE
	 */
	private List<X509CertificateSAFE> readCertificatesFromFile(){
		LogUtil.debug(TAG, "readCertificatesFromFile-->Begin");
		List<X509CertificateSAFE> certificates = null;
		String certsPath = mAppContext.getFilesDir().getAbsolutePath()
				+ File.separator + KNOX_CERTS_FOLDER;
		LogUtil.debug(TAG, "certsPath=" + certsPath);
		File certDir = new File(certsPath);
		if (certDir.exists()) {
			File[] certFiles = certDir.listFiles();
			if(certFiles!=null){
				try {  
					CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
					certificates = new ArrayList<X509CertificateSAFE>();
					LogUtil.debug(TAG,"certFiles number is : " + certFiles.length);
					// A file that fails to parse is skipped and the loop goes on with the rest.
					// The order of the files follows listFiles and is not
					// defined.
					for (File file : certFiles) {  
						FileInputStream in = null;
						try {
							in = new FileInputStream( file );
							// generateCertificate reads one certificate from the start of the
							// file. Any further bytes are ignored.
							X509Certificate cert = (X509Certificate)certFactory.generateCertificate( in );
							X509CertificateSAFE certSAFE = new X509CertificateSAFE();
							certSAFE.mCertificate = cert;
							certificates.add(certSAFE);
						} catch (CertificateException e) {
							LogUtil.debug(TAG, e);
						} catch (FileNotFoundException e) {
							LogUtil.debug(TAG, e);
						} finally {
							IOUtils.closeSilently(in);
						}
					}
				} catch (CertificateException e) {
					LogUtil.debug(TAG, e);
				}
			}
		}
		LogUtil.debug(TAG, "readCertificatesFromFile-->end");
		
		return certificates;
	}
	
	/**
	 * @Title: deleteAllCertFiles
	 * @Description: This is the function to delete all certificates files
	 */
	private void deleteAllCertFiles(){
		LogUtil.debug(TAG, "deleteAllCertificates-->begin");
		String certsPath = mAppContext.getFilesDir().getAbsolutePath()
				+ File.separator + KNOX_CERTS_FOLDER;
		File certDir = new File(certsPath);
		if (certDir.exists()) {
			File[] certFiles = certDir.listFiles();
			if(certFiles!=null){
				for (File file : certFiles) {
					LogUtil.debug(TAG, "delete cert file : " + file.getName());
					file.delete();
				}
			}
			certDir.delete();
		}
		LogUtil.debug(TAG, "deleteAllCertificates-->end");
	}
	
	/**
	 * Applies only the type 20 rows. The broadcast is sent even when the service is missing and
	 * nothing was applied.
	 */
	public void loadTrustedCACertificatePolicy(){
		LogUtil.debug(TAG, "loadTrustedCACertificatePolicy-->Begin");
		loadCertificatePolicies(20);
		Intent certificateIntent = new Intent("ACTION_GROUP_POLICY_UPDATE");
		certificateIntent.putExtra("content type", 114);
		LocalBroadcastManager.getInstance(TelravioApplication.getAppInstance()).sendBroadcast(certificateIntent);
		LogUtil.debug(TAG, "loadTrustedCACertificatePolicy-->End");	
	}


	/* -------------------------------------------------------- */
	/* ------ ------- Certificate Validation Policies -------- */
	/* -------------------------------------------------------- */

	/**
	 * @Title: saveKnoxCerificateValidationCheckPolicies
	 * @Description: This is the function to recieve config profile specificly for certeificate validation check from MDM server.
	 * @param payloadDict
	 */
	public void saveKnoxCerificateValidationCheckPolicies(NSDictionary payloadDict) {
		LogUtil.debug(TAG, "saveKnoxCerificateValidationCheckPolicies-->Begin");
		boolean isKnoxLiscensed = SamsungAgentManager.getInstance().isLicensedKnoxDevice();
		LogUtil.debug(TAG, "isKnoxLiscensed=" + isKnoxLiscensed);

		if(isKnoxLiscensed){
			//get policies from config profile
			List<SimplePolicyObject> newPolicies = getValidationPolicices(payloadDict);
			DBAdapter dbAdapter = DBAdapter.getDBInstance();
			List<SimplePolicyObject> certPoliciesInDB = dbAdapter.getProfilePoliciesSAFE(21);
			Iterator<SimplePolicyObject> iter = certPoliciesInDB.iterator();

			if(iter!=null){
				while(iter.hasNext()){
					SimplePolicyObject object = iter.next();
					// syncObject finds the new policy with the same name. It updates this row in
					// place, resetting the device first if the value changed, and takes the match
					// out of newPolicies. A stored row with no counterpart is undone on the device
					// and dropped.
					if(!syncObject(object,newPolicies)){
						resetCertificatePolicy(object);
						iter.remove();
					}
				}
			}

			// What is left in newPolicies are names not stored before. For example, stored {5402
			// "true", 5403 X} and new {5402 "false"} give one row, 5402 "false", marked unapplied.
			certPoliciesInDB.addAll(newPolicies);
			//delete all certificate validation check related policies and insert latest policies to DB
			long ret  = dbAdapter.deleteProfilePoliciesInDB(21);
			LogUtil.debug(TAG, "deletePolicySubValueStatus,  ret=" + ret);
			dbAdapter.insertPolicyData2("profile", certPoliciesInDB);
			TelravioNotificationManager.getInstance().showNotification(6017);
		}
		LogUtil.debug(TAG, "saveKnoxCerificateValidationCheckPolicies-->end");			
	}

	/**
	 * @Title: getValidationPolicices
	 * @Description:This is the function to get policies related to Certificate validation check
	 * @param payloadDict from configuration profile
	 * @return The list of certificate validation policies
	 */
	private List<SimplePolicyObject> getValidationPolicices(NSDictionary payloadDict){
		LogUtil.debug(TAG, "getCertificatePolicices-->Begin");

		String value = null;
		List<SimplePolicyObject> policies = new ArrayList<SimplePolicyObject>();
		NSObject payload = payloadDict.objectForKey("CertificateValidationBeforeInstall");
		if(payload != null){
			// Kept as the plist object's text. loadCertificatePolicies reads it with
			// Boolean.valueOf, so only "true", in any letter case, enables the check.
			value = payload.toString();
			SimplePolicyObject object = new SimplePolicyObject(5402,
					21,value,false,true);
			policies.add(object);
		}

		payload = payloadDict.objectForKey("AppRevocationCheck");
		if(payload != null){
			// Converted to JSON text so that parseRevocationCheckPolicy and the display method can
			// read it with org.json. It is expected to be an array of objects with PackageName and
			// RevocationCheck.
			value = PListUtils.toJSONPropertyList(payload);
			SimplePolicyObject object = new SimplePolicyObject(5403,
					21,value,false,true);
			policies.add(object);
		}

		return policies;

	}

	public void loadAllKnoxCertificatePolicies(){
		LogUtil.debug(TAG, "loadAllKnoxCertificatePolicies-->Begin");	
		// Type 20 is applied before type 21, and one broadcast covers both.
		loadCertificatePolicies(20);
		loadCertificatePolicies(21);	

		Intent certificateIntent = new Intent("ACTION_GROUP_POLICY_UPDATE");
		certificateIntent.putExtra("content type", 114);
		LocalBroadcastManager.getInstance(TelravioApplication.getAppInstance()).sendBroadcast(certificateIntent);	

		LogUtil.debug(TAG, "loadAllKnoxCertificatePolicies-->End");	
	}

	public void resetAllKnoxCertificatePolicies(){
		LogUtil.debug(TAG, "resetAllKnoxCertificatePolicies-->Begin");	
		resetTrustedCACertificatePolicies();
		resetCertificateValidationPolicies();
		LogUtil.debug(TAG, "resetAllKnoxCertificatePolicies-->End");	

	}

	/**
	 * @Title: loadCertificatePolicies
	 * @Description: This is the function to load policies related to certificates.
	 * @param profileType
	 */
	private void loadCertificatePolicies(int profileType) {
		LogUtil.debug(TAG, "loadCertificatePolicies-->begin,  profileType=" + profileType);

		IKnoxAgentService knoxService = mAgentManager.getKnoxAgentService();
		if(knoxService==null) {
			LogUtil.debug(TAG, "knoxService is null");
			// With no service nothing is applied and the rows are left untouched, so every flag
			// stays as it was.
			return;
		}

		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		List<SimplePolicyObject> certPolicies = dbAdapter.getProfilePoliciesSAFE(profileType);
		LogUtil.debug(TAG, "certPolicies.size()=" + certPolicies.size());
		for(SimplePolicyObject object: certPolicies){
			LogUtil.debug(TAG, "object:" + object.toString());		
			if(object.mPolicySupported && !object.mPolicySetResult){
				try {
					switch(object.mPolicyName){
					case 5401:
						object.mPolicySetResult = applyCACertificates(knoxService);
						break;
					case 5402:
						// The stored value is text, so "true" enables the check and any other text
						// disables it.
						object.mPolicySetResult = knoxService.enableCertificateValidationAtInstall(Boolean.valueOf(object.mPolicyValue));
						break;
					case 5403:
						object.mPolicySetResult = setRevocationCheck(object, false, knoxService);
						break;
					default:
						LogUtil.debug(TAG, "unknow certificate policy"); 							
						break;
					}
					LogUtil.debug(TAG, "object.mPolicySetResult=" + object.mPolicySetResult); 			
				} catch (RemoteException e) {
					LogUtil.debug(TAG, e);
				}
			}
		}

		// All rows are written back, including those skipped, so the updated result flags are
		// stored.
		dbAdapter.insertPolicyData2("profile", certPolicies);
		LogUtil.debug(TAG, "loadCertificatePolicies-->end");	

	}

	public void resetCertificateValidationPolicies(){		
		LogUtil.debug(TAG, "resetCertificateValidationPolicies-->Begin");	
		resetCertificatePolicies(21);
		LogUtil.debug(TAG, "resetCertificateValidationPolicies-->End");	
	}

	public void resetTrustedCACertificatePolicies(){		
		LogUtil.debug(TAG, "resetTrustedCACertificatePolicies-->Begin");	
		resetCertificatePolicies(20);
		// The files are deleted after the device list is cleared so that a later load cannot
		// install them again.
		deleteAllCertFiles();
		LogUtil.debug(TAG, "resetTrustedCACertificatePolicies-->End");	
	}

	/**
	 * @Title: resetCertificatePolicies
	 * @Description:This function is used to reset Certificate profile.
	 */
	private void resetCertificatePolicies(int type) {
		LogUtil.debug(TAG, "resetCertificatePolicies--->begin");
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		List<SimplePolicyObject> certPolicies = dbAdapter.getProfilePoliciesSAFE(type);

		for(SimplePolicyObject object: certPolicies){
			LogUtil.debug(TAG, "object:" + object.toString());
			//reset policy to default vlaue
			resetCertificatePolicy(object);

		}
		long number = dbAdapter.deleteProfilePoliciesInDB(type);
		LogUtil.debug(TAG, "number=" + number);
		LogUtil.debug(TAG, "resetCertificatePolicies--->end");
	}

	/**
	 * @Title: resetCertificatePolicy
	 * @Description: This is the function to reset policies related to Certificate one by one
	 * @param object
	 */
	private void resetCertificatePolicy(SimplePolicyObject object) {
		LogUtil.debug(TAG, "resetCertificatePolicies->Begin");	
		IKnoxAgentService knoxService = mAgentManager.getKnoxAgentService();
		if(knoxService==null) {
			LogUtil.debug(TAG, "knox service is null");
			return;
		}
		try {
			boolean result;
			switch(object.mPolicyName){
			case 5401:
				//clear certificates in keystore
				result = knoxService.clearTrustedCaCertificateList();
				LogUtil.debug(TAG, "result=" + result); 
				break;
			case 5402:
				result = knoxService.enableCertificateValidationAtInstall(false);		
				LogUtil.debug(TAG, "result=" + result); 
				break;
			case 5403:
				setRevocationCheck(object,true, knoxService);
				break;
			default:
				LogUtil.debug(TAG, "unknow certificate policy"); 							
				break;
			}
		} catch (RemoteException e) {
			LogUtil.debug(TAG, e);
		}		
		LogUtil.debug(TAG, "resetCertificatePolicies->end");
	}

	/**
	 * @Title: setRevocationCheck
	 * @Description: This is the function to set revocation policy to device
	 * @param object
	 * @param reset
	 * @param knoxService
	 * @return true or false
	 */
	private boolean setRevocationCheck(SimplePolicyObject object, boolean reset, IKnoxAgentService knoxService){
		LogUtil.debug(TAG, "setRevocationCheck-->begin");	
		boolean allSuccess = true;
		if(knoxService==null) {
			LogUtil.debug(TAG, "knoxService is null");
			allSuccess = false;
			return allSuccess;
		}

		// A value that does not parse gives an empty map. The loop then does nothing and the
		// method returns true.
		HashMap<String, Integer> map = parseRevocationCheckPolicy(object);
		Set<Map.Entry<String, Integer>> entrySet = map.entrySet();  
		for (Map.Entry<String, Integer> entry : entrySet) {  
			String packagename = entry.getKey();
			Integer intValue = map.get(packagename);
			LogUtil.debug(TAG, "packagename=" + packagename + " ,value=" + intValue);
			boolean result = false;
			int value;
			if(reset){
				value = 0;// set to disable
			}else{
				value = intValue;
			}
			LogUtil.debug(TAG, "value=" + value);

			try {
				// Level 0 makes two calls, and result then holds only the OCSP call's outcome.
				switch(value){
				case REVOCATION_CHECK_DISABLE:
					//set to disable
					result = knoxService.enableRevocationCheck(packagename, false);
					LogUtil.debug(TAG, "enableRevocationCheck--->result=" + result);
					result = knoxService.enableOcspCheck(packagename, false);
					LogUtil.debug(TAG, "enableOcspCheck--->result=" + result);
					break;
				case REVOCATION_CHECK_ENABLE:
				case REVOCATION_CHECK_OCSP:
					//enable CRL check
					result = knoxService.enableRevocationCheck(packagename, true);
					// OCSP is turned on only for level 2 and only after the CRL call succeeds. For
					// example, level 2 calls enableRevocationCheck(pkg, true) and then
					// enableOcspCheck(pkg, true).
					if(result && intValue==REVOCATION_CHECK_OCSP){
						result = knoxService.enableOcspCheck(packagename, true);
					}
					break;	
				// Any other level, such as 3, leaves result false, so allSuccess becomes false.
				default:
					LogUtil.debug(TAG, "wrong value....");
					break;

				}
				LogUtil.debug(TAG, "result=" + result);
				// One failing package does not stop the loop. The remaining packages are still
				// set.
				if(!result){
					allSuccess = false;
				}
			} catch (RemoteException e) {
				LogUtil.debug(TAG, e);
				allSuccess = false;
			} 
		}   
		LogUtil.debug(TAG, "allSuccess=" + allSuccess);
		LogUtil.debug(TAG, "setRevocationCheck-->end");	
		return allSuccess;
	}

	/**
	 * @Title: parseRevocationCheckPolicy
	 * @Description:This function is used to parse Revocation policy value
	 * @param object
	 * @return HashMap<String, Integer>
	 **/

	private HashMap<String, Integer> parseRevocationCheckPolicy(SimplePolicyObject object){
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		try {
			JSONArray array = new JSONArray(object.mPolicyValue);
			for(int i=0; i<array.length(); i++){
				JSONObject jsonObject = array.getJSONObject(i);
				String packagename = jsonObject.getString(PACKAGE_NAME);
				Integer value = jsonObject.getInt(REVOCATION_CHECK);
				map.put(packagename, value);					
			}

		} catch (JSONException e) {
			LogUtil.debug(TAG, e);
		}
		return map;
	}

	/**
	 * @Title: syncObject
	 * @Description: This function is used to check policy stored in DB has been changed or not when received new policy from MDM server.
	 * @param policyInDB policies stored in local DB
	 * @param newPolicies policies received from MDM server
	 * @return true or false
	 **/
	private boolean syncObject(SimplePolicyObject policyInDB, List<SimplePolicyObject> newPolicies){
		boolean result = false;
		Iterator<SimplePolicyObject> iter = newPolicies.iterator();
		if(iter!=null){
			while(iter.hasNext()){
				SimplePolicyObject object = iter.next();
				if(policyInDB.mPolicyName==object.mPolicyName){
					if(!policyInDB.mPolicyValue.equals(object.mPolicyValue)){
						//reset changed policy to its default value
						resetCertificatePolicy(policyInDB);
						policyInDB.mPolicyValue = object.mPolicyValue;
						policyInDB.mPolicySetResult = false;
					}
					// Removing from the list while iterating is only possible because the loop
					// breaks right after. Continuing would throw ConcurrentModificationException.
					newPolicies.remove(object);
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Joins the stored authority names with CRLF, for example "RootA\r\nRootB". On a JSON error it
	 * returns the names joined so far.
	 */
	public String getTrustedCAPolicyVlaueForDisplay(SimplePolicyObject policy){
		LogUtil.debug(TAG, "getTrustedCAPolicyVlaueForDisplay->Begin, policy="+ policy.toString());
		String value = "";
		try {
			JSONArray jsonArray = new JSONArray(policy.mPolicyValue);
			for(int i=0; i<jsonArray.length(); i++){
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String certName = jsonObject.getString(AUTHORITY_NAME);
				if(value.length()>0){
					value+="\r\n";
				}
				value+= certName;
			}
		} catch (JSONException e) {
			LogUtil.debug(TAG, e);
		}
		LogUtil.debug(TAG, "value="+ value);
		LogUtil.debug(TAG, "getTrustedCAPolicyVlaueForDisplay-->End");	
		return value;
	}

	/**
	 * Builds one "package:label" line per entry, joined with CRLF. An unknown level gives
	 * "package:" with an empty label.
	 */
	public String getRevocationCheckPolicyValueForDisplay(SimplePolicyObject policy){
		LogUtil.debug(TAG, "getRevocationCheckPolicyValueForDisplay->Begin, policy="+ policy.toString());
		String value = "";
		try {
			JSONArray jsonArray = new JSONArray(policy.mPolicyValue);
			for(int i=0; i<jsonArray.length(); i++){
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String pkgName = jsonObject.getString(PACKAGE_NAME);
				int intValue = jsonObject.getInt(REVOCATION_CHECK);
				String strValue ="";
				switch(intValue){
				case REVOCATION_CHECK_DISABLE:
					strValue += mAppContext.getString(R.string.revocation_disable);
					break;
				case REVOCATION_CHECK_ENABLE:
					strValue += mAppContext.getString(R.string.enable_crl_check);
					break;
				case REVOCATION_CHECK_OCSP:
					strValue += mAppContext.getString(R.string.enable_ocsp_crl_check);
					break;
				default:
					LogUtil.debug(TAG, "wrong values, intValue="+ intValue);
					break;
				}
				if(value.length()>0){
					value+="\r\n";
				}
				value += pkgName+ ":" + strValue;
			}
		} catch (JSONException e) {
			LogUtil.debug(TAG, e);
		}
		LogUtil.debug(TAG, "value="+ value);
		LogUtil.debug(TAG, "getRevocationCheckPolicyValueForDisplay-->End");	
		return value;
	}

	@Override
	protected boolean isContainerPolicy() {
		return false;
	}

	@Override
	protected Map<Integer, SimplePolicyObject> getPoliciesFromDB(String groupID) {
		// StringUtils.equals is null-safe, so a null or any other group ID selects type 21. Only
		// this exact ID selects type 20.
		boolean isTrustedCert = StringUtils.equals(groupID, "com.telravio.mobile.certificate.knox.payload");
		int profileType = isTrustedCert?20:21;
		return mDbAdapter.getPolicies(profileType);
	}

	@Override
	protected Map<String, KnoxPolicyProfile> getKnoxPolicyProfile(){
		return KnoxCertUtils.getKnoxProfileMap();
	}
}
