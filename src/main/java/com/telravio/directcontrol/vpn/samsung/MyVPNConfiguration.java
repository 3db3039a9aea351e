/*
 * Holds one VPN profile as public fields and converts it between three forms: a database row read
 * through a Cursor, a device-management plist payload, and ContentValues for writing back. The
 * plist constructor walks the payload's content array and dispatches each entry by its type string
 * to handleBasicSettings, handleClientCertificate or handleCACertificate, which fill the shared
 * fields in array order; where two entries set the same field, such as the client certificate
 * password, the later one wins. The certificate handlers build names from mDisplayName, so they
 * depend on the basic-settings entry coming before them. Password, pre-shared key and certificate
 * password are decrypted when read from a row and encrypted in toContentValues, so the fields
 * themselves hold plain text.
 */
package com.telravio.directcontrol.vpn.samsung;

import android.content.ContentValues;
import android.database.Cursor;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.cipher.CipherController;
import com.telravio.directcontrol.db.DBUtils;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.io.File;
import java.util.List;

public class MyVPNConfiguration {
	public static final String CERTIFICATE_CLIENT_VPN_FILE_NAME = "telravio_cert_vpn_client.pfx";
    public static final String CERTIFICATE_CLIENT_VPN_NAME = "telravio_cert_vpn_client";
	private static final int AT = 64;
	/**
	 * Placeholder that toContentValues writes into columns the cursor constructor never reads
	 * back, such as type, status, usercert and the cert path columns.
	 */
	private static final String NOT_USED = "not used";
	/**
	 * Top-level key of the basic-settings dictionary from which handleBasicSettings takes the
	 * client certificate password, whatever the VPN type.
	 */
	public static final String CLIENT_CERT_PASSWORD_KEY = "CLIENT_CERT_PASSWORD";

	public static final String ROOT_CERT_PATH = "vpnroot.cer";
	public static final String ROOT_CERT_NAME = "vpnrootcert";
	
	private static final String TAG = "MyVPNConfiguration";
	
	public static final String VPN_CERT_TYPE_AUTOMATIC = "Automatic";
	public static final String VPN_CERT_TYPE_MANUAL = "Manual";
	public static final String VPN_CERT_TYPE_DISABLED = "Disabled";
	/**
	 * These prefixes are joined with mDisplayName by handleCACertificate and
	 * handleClientCertificate to form the certificate install names and file names.
	 */
	public static final String DEVICE_VPN_ROOT_CERT_PREFIX = "ca_cert_device_vpn_";
	public static final String DEVICE_VPN_USER_CERT_PREFIX = "user_cert_device_vpn_";
	
	/**
	 * VPN State.
	 *
	 */
	public enum State {
        /**
         * The ordinal of these constants is stored in the vpnstatus column and indexed back by the
         * cursor constructor, so inserting or reordering constants changes the meaning of existing
         * rows; for example a stored 6 reads back as STATE_UNKNOWN.
         */
        STATE_CONNECTING,
        STATE_DISCONNECTING,
        STATE_CANCELLED,
        STATE_CONNECTED,
        STATE_IDLE,
        STATE_UNUSABLE,
        STATE_UNKNOWN,
        STATE_NEW,
        STATE_DELETE;
    }
	
	/**
	 * VPN type.
	 *
	 */
	public enum VPNType{
		/**
		 * Stored by ordinal in mVPNType and the vpntype column, so this order is persistent, with
		 * PPTP as 0 and L2TPIPSec as 5; handleBasicSettings maps the payload name L2TPIPSecRSA to
		 * L2TPIPSec and IPSecXauthPSK to IPSecPSK.
		 */
		PPTP,
		IPSec,
		IPSecPSK,
		AnyConnect,
		L2TPIPSecPSK,
		L2TPIPSec;
	};
	
	public int mId;
    public String mUserName;
    public String mPassword;
    public String mServer;
    public String mDisplayName;

    /**
     * Holds the ordinal of a VPNType constant rather than the enum itself; for example 3 means
     * AnyConnect, and the default 0 reads as PPTP.
     */
    public int mVPNType;
    public String mDomain;
    public boolean mEncryption;
    /**
     * L2TP secret, set only by the two L2TP branches of handleBasicSettings and written to the row
     * without encryption, unlike the password and pre-shared key.
     */
    public String secret;
    public String mPreSharedKey;
    public String mClientCertPassword;
    
    public State mState;
    
    public String mCertCommonName;
    public String mCertAuthMode;
    
    public List<String> mDNSServers;
    public List<String> mDNSDomains;
    public List<String> mForwardRoutes;
    
    public boolean mAllowOnlySecureConnections;
    public boolean mVerifyVpnServer;
    
    public String mIPSecIdentifier;
    
    public String mRootCertName;
    /**
     * Certificate content string from the plist; toContentValues writes neither this nor
     * mClientCertData, so both are set only on instances built from a payload.
     */
    public String mRootCertData;
    public String mRootCertFileName;
    
    public String mUserCertName;
    public String mClientCertData;
    public String mUserCertFileName;
    
    /**
     * The construct of MyVPNConfiguration,It will create an instance when 
     * DB query will return data of type cursor.
     * 
     * @param cursor : Database cursor
     */
    public MyVPNConfiguration(Cursor cursor){
    	// Each column is located by name through DBUtils, so the cursor must already sit on a row
    	// that has id plus the column names toContentValues writes.
    	mId = cursor.getInt(DBUtils.getDBColumnIndex(cursor, "id"));
        mDisplayName = cursor.getString(DBUtils.getDBColumnIndex(cursor, "displayName"));  
        mVPNType = cursor.getInt(DBUtils.getDBColumnIndex(cursor, "vpntype"));
        mServer = cursor.getString(DBUtils.getDBColumnIndex(cursor, "server"));
        mUserName = cursor.getString(DBUtils.getDBColumnIndex(cursor, "username"));
        // Secret columns were encrypted by toContentValues and are decrypted here, so a loaded
        // instance holds plain text.
        mPassword = CipherController.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("password")));
        mDomain = cursor.getString(DBUtils.getDBColumnIndex(cursor, "domains"));
        // Any positive stored integer counts as true; 0 and negative values give false.
        mEncryption = cursor.getInt(DBUtils.getDBColumnIndex(cursor, "encryption"))>0 ? true : false;
        secret = cursor.getString(DBUtils.getDBColumnIndex(cursor, "secret"));
        
       
        mPreSharedKey = CipherController.getInstance().decrypt(cursor.getString(DBUtils.getDBColumnIndex(cursor, "presharedkey")));
        
        int state = cursor.getInt(DBUtils.getDBColumnIndex(cursor, "vpnstatus"));
        mClientCertPassword = CipherController.getInstance().decrypt(cursor.getString(DBUtils.getDBColumnIndex(cursor, "clientcertpassword")));
        
       
        // The stored integer indexes State.values(), mirroring mState.ordinal() in
        // toContentValues; a value outside 0 to 8 throws ArrayIndexOutOfBoundsException.
        mState = State.values()[state];
        
        mCertCommonName = cursor.getString(DBUtils.getDBColumnIndex(cursor, "certcommonname"));
        mCertAuthMode = cursor.getString(DBUtils.getDBColumnIndex(cursor, "certauthmode"));
        
        // List columns are split on commas here, while the plist path splits its text on CRLF, so
        // the stored string is expected to be comma separated.
        mDNSServers = VPNManagerUltility.convertStringToArray(cursor.getString(DBUtils.getDBColumnIndex(cursor, "dnsservers")),",");
        mDNSDomains = VPNManagerUltility.convertStringToArray(cursor.getString(DBUtils.getDBColumnIndex(cursor, "dnsdomains")),",");
        mForwardRoutes = VPNManagerUltility.convertStringToArray(cursor.getString(DBUtils.getDBColumnIndex(cursor, "forwardroutes")),",");
        
        mIPSecIdentifier = cursor.getString(DBUtils.getDBColumnIndex(cursor, "ipsecidentifier"));
       
        mAllowOnlySecureConnections = cursor.getInt(DBUtils.getDBColumnIndex(cursor, "allowonlysecureconnections"))>0 ? true : false;
        mVerifyVpnServer = cursor.getInt(DBUtils.getDBColumnIndex(cursor, "verifyvpnserver"))>0 ? true : false;
        
        mUserCertFileName = cursor.getString(DBUtils.getDBColumnIndex(cursor, "usercertfilename"));
        mUserCertName = cursor.getString(DBUtils.getDBColumnIndex(cursor, "usercertinstallname"));
        mRootCertFileName = cursor.getString(DBUtils.getDBColumnIndex(cursor, "rootcertfilename"));
        mRootCertName = cursor.getString(DBUtils.getDBColumnIndex(cursor, "rootcertinstallname"));
    }
	
    /**
     * The construct of MyVPNConfiguration,It will create an instance 
     * with a specific policy.
     * 
     * @param payloadDict : The VPN configuration information dictionary
     *  It will have the following data include the Data that may contain 
     *  single VPN and multiple VPNs.
     *  {
     *  	"VPNType" = "IPSecXauthPSK";
     *  	"DnsDomains" = "******";
     *  	"IPSecXauthPSK" = {
     *  		"IPSecPreSharedKey" = "******";
     *  		"IPSecIdentifier" = "******";
     *  		"XAuthName" = "******";
     *  	};
     *  	"CommRemoteAddress" = "******";
     *  	"UserDefinedName" = "******";
     *  	"DnsServers" = "8.8.8.8";
     *  }
     *  {
     *  	"VPNType" = "IPSec";
     *  	"PayloadVersion" = 1;
     *  	"IPSec" = {
     *  	    "VerifyVpnServer" = 0;
     *  	    "RemoteAddress" = "******";
     *  	    "XAuthName" = "******";
     *  	    "XAuthPassword" = "******";
     *  	};
     *  	"DnsDomains" = (
     *  	    "******",
     *  	    "******"
     *  	);
     *  	"UserDefinedName" = "IPSec";
     *  	"DnsServers" = (
     *  	    "8.8.8.8",
     *  	    "********"
     *  	);
     *  }
     */
	public MyVPNConfiguration(NSDictionary payloadDict) {
		
		LogUtil.debug(TAG, "MyVPNConfiguration-Begin");
		String[] strTest = payloadDict.allKeys();
		LogUtil.debug(TAG, "payloadDict.allKeys() is: " + strTest.toString());
		
		// The payload must carry a content array whose elements are dictionaries with a type
		// string; a missing content key throws NullPointerException and a value of another plist
		// type throws ClassCastException.
		NSObject[] contents = ((NSArray) payloadDict.objectForKey("content")).getArray();
		String type;
		for (NSObject content : contents) {
			// 1. get VPN configuration payload type
			type = ((NSString)((NSDictionary)content).objectForKey("type")).toString();
			// 2. handle information only VPN related.
			//    MDM may send VPN payload or user certificates. Different handling function.
			if(type.equals("com.telravio.vpn.managed.safe")){//The VPN basic settings.
				handleBasicSettings(content);
			}else if (type.equals("com.telravio.security.pkcs12")){// Client certificate(VPN).
				handleClientCertificate(content);
			}else if(type.equals("com.telravio.security.root")){// CA certificate, only taken from the last entry.
				// Compares by reference, so a root certificate entry is used only when it is the
				// array's final element; for entries ordered basic, root, pkcs12 the root entry is
				// skipped and mRootCertData stays null.
				if (content == contents[contents.length - 1])
				{
					handleCACertificate(content);
				}
			}
		}
		
		LogUtil.debug(TAG, this.toString());
		LogUtil.debug(TAG, "MyVPNConfiguration-Begin");
	}
	
	/**
	 * Save the VPN configuration data(dictionary type) to contentvalues data type.
	 * Prepare the data to store to DB.
	 * 
	 * @return The contentvalues of VPN data object
	 */
	public ContentValues toContentValues(){
		LogUtil.debug(TAG, "toContentValues-Begin");
        ContentValues values = new ContentValues();
        
        values.put("username", mUserName);
        values.put("server", mServer);
        values.put("displayName", mDisplayName);

        values.put("domains", mDomain);
        // Booleans are put as Boolean values, which the cursor constructor reads back with getInt
        // and a greater-than-zero test.
        values.put("encryption", mEncryption);
        values.put("vpntype", mVPNType);
        values.put("type", NOT_USED);
        // mState must be set; the plist constructor sets it only inside handleBasicSettings, so a
        // payload without a basic-settings entry leaves it null and this call throws
        // NullPointerException.
        values.put("vpnstatus", mState.ordinal());
        values.put("status", NOT_USED);
        // Encrypted on the way out to match the decrypt calls in the cursor constructor, as are
        // the pre-shared key and client certificate password below.
        values.put("password", CipherController.getInstance().encrypt(mPassword));
        values.put("secret", secret);
        
        // save encrypted preshare key to DB
        values.put("presharedkey", CipherController.getInstance().encrypt(mPreSharedKey));
        values.put("usercert", NOT_USED);
        values.put("cacert", NOT_USED);
        values.put("version", 0);
        values.put("identifier", NOT_USED);
        values.put("removalDisallowed", 0);
        values.put("name", "NOT_USED");
        values.put("rootcertpath", NOT_USED);
        values.put("rootcertname", NOT_USED);
        values.put("clientcertpath", NOT_USED);
        
        // encrypt client cert password before written to DB
        values.put("clientcertpassword", CipherController.getInstance().encrypt(mClientCertPassword));
        
        values.put("certcommonname", mCertCommonName);
        values.put("certauthmode", mCertAuthMode);
        
        // Each list becomes one string per column, which the cursor constructor later splits on
        // commas.
        String tmp = VPNManagerUltility.convertArrayToString(mDNSServers);
        values.put("dnsservers", tmp);
        
        tmp = VPNManagerUltility.convertArrayToString(mDNSDomains);
        values.put("dnsdomains", tmp);
    
        tmp = VPNManagerUltility.convertArrayToString(mForwardRoutes);
        values.put("forwardroutes", tmp);
        
        values.put("ipsecidentifier", mIPSecIdentifier);
        
        values.put("allowonlysecureconnections", mAllowOnlySecureConnections);
        
        // Only the certificate names are persisted, not their content, so a row loaded later still
        // knows which installed certificates belong to it.
        values.put("usercertfilename", mUserCertFileName);
        values.put("usercertinstallname", mUserCertName);
        values.put("rootcertfilename", mRootCertFileName);
        values.put("rootcertinstallname", mRootCertName);
        
        values.put("verifyvpnserver", mVerifyVpnServer);
        LogUtil.debug(TAG, "toContentValues-End");
        return values;
        
    }
	
	
	/**
	 * Handle basic VPN sections like authentication, VPN server, 
	 * encryption and routing setting.
	 *  
	 * @param payload : The payload object of VPN configuration
	 */
	private void handleBasicSettings(NSObject payload){
		LogUtil.debug(TAG, "handleBasicSettings-begin");
		NSDictionary payloadDict = (NSDictionary)payload;
		
		// 1. get VPNType and information for this type.
		NSDictionary vpnInfo_ipsec = (NSDictionary)payloadDict.objectForKey("IPSec");
		NSDictionary vpnInfo_l2tpIPsecPsk = (NSDictionary)payloadDict.objectForKey("L2TPIPSecPSK");
		NSDictionary vpnInfo_l2tpIPsecRsa = (NSDictionary)payloadDict.objectForKey("L2TPIPSecRSA");
		NSDictionary vpnInfo_pptp = (NSDictionary)payloadDict.objectForKey("PPP");
		NSDictionary vpnInfo_anyconnect = (NSDictionary)payloadDict.objectForKey("AnyConnect");
		// UserDefinedName is required; it becomes mDisplayName, which the certificate handlers
		// later use to build names.
		mDisplayName = ((NSString)payloadDict.objectForKey("UserDefinedName")).toString();
		// A branch runs only when the VPNType string matches and, except for IPSecXauthPSK, its
		// sub-dictionary exists; for example PPTP without a PPP dictionary falls through to the
		// error log and leaves mVPNType at its default 0.
		String vpnType = ((NSString)payloadDict.objectForKey("VPNType")).toString();
		if(vpnType.equals("PPTP") && vpnInfo_pptp!=null){
			mVPNType = VPNType.PPTP.ordinal();
			// In this branch CCPEnabled, CommRemoteAddress and AuthName must all be present, since
			// casting a missing value gives null and the following call throws
			// NullPointerException.
			mEncryption = ((NSNumber)vpnInfo_pptp.objectForKey("CCPEnabled")).boolValue();;
			mServer = ((NSString)vpnInfo_pptp.objectForKey("CommRemoteAddress")).toString();
			mUserName = ((NSString)vpnInfo_pptp.objectForKey("AuthName")).toString();
		}else if(vpnType.equals("L2TPIPSecPSK") && vpnInfo_l2tpIPsecPsk!=null){
			// Both L2TP branches take the server from the top-level CommRemoteAddress, whereas
			// IPSec and AnyConnect read RemoteAddress inside their sub-dictionary.
			mServer = ((NSString)payloadDict.objectForKey("CommRemoteAddress")).toString();
            mVPNType = VPNType.L2TPIPSecPSK.ordinal();
            // Every L2TP field is optional; an absent key leaves the field as it was, null unless
            // set earlier.
            if(vpnInfo_l2tpIPsecPsk.objectForKey("L2TPSecret") != null){
            	secret = ((NSString)vpnInfo_l2tpIPsecPsk.objectForKey("L2TPSecret")).toString();
            }
            if(vpnInfo_l2tpIPsecPsk.objectForKey("IPSecPreSharedKey") != null){
            	mPreSharedKey = ((NSString)vpnInfo_l2tpIPsecPsk.objectForKey("IPSecPreSharedKey")).toString();       
            }
        
            if(vpnInfo_l2tpIPsecPsk.objectForKey("AuthName") != null){
            	mUserName = ((NSString)vpnInfo_l2tpIPsecPsk.objectForKey("AuthName")).toString();
            }
            if(vpnInfo_l2tpIPsecPsk.objectForKey("AuthPassword") != null){
            	mPassword = ((NSString)vpnInfo_l2tpIPsecPsk.objectForKey("AuthPassword")).toString();
            }
      
            if(vpnInfo_l2tpIPsecPsk.objectForKey("IPSecIdentifier") != null){
            	mIPSecIdentifier = ((NSString)vpnInfo_l2tpIPsecPsk.objectForKey("IPSecIdentifier")).toString();
            }
		}
		else if (vpnType.equals("L2TPIPSecRSA") && vpnInfo_l2tpIPsecRsa!=null){
			mServer = ((NSString)payloadDict.objectForKey("CommRemoteAddress")).toString();
            // The RSA variant maps to L2TPIPSec and, unlike the PSK variant, reads VerifyVpnServer
            // but no pre-shared key or identifier.
            mVPNType = VPNType.L2TPIPSec.ordinal();
            if (vpnInfo_l2tpIPsecRsa.objectForKey("L2TPSecret") != null){
            	secret = ((NSString)vpnInfo_l2tpIPsecRsa.objectForKey("L2TPSecret")).toString();
            }
            
            if (vpnInfo_l2tpIPsecRsa.objectForKey("VerifyVpnServer") != null){
            	mVerifyVpnServer = ((NSNumber)vpnInfo_l2tpIPsecRsa.objectForKey("VerifyVpnServer")).boolValue();
            }
            
            if (vpnInfo_l2tpIPsecRsa.objectForKey("AuthName") != null){
            	mUserName = ((NSString)vpnInfo_l2tpIPsecRsa.objectForKey("AuthName")).toString();
            }
            if (vpnInfo_l2tpIPsecRsa.objectForKey("AuthPassword") != null){
            	mPassword = ((NSString)vpnInfo_l2tpIPsecRsa.objectForKey("AuthPassword")).toString();
            }
		}
		else if(vpnType.equals("IPSec") && vpnInfo_ipsec != null){
			mVPNType = VPNType.IPSec.ordinal();
			mServer = ((NSString)vpnInfo_ipsec.objectForKey("RemoteAddress")).toString();
			mUserName = ((NSString)vpnInfo_ipsec.objectForKey("XAuthName")).toString();
			// VerifyVpnServer is required here and must be an NSNumber, as are RemoteAddress and
			// XAuthName as strings.
			mVerifyVpnServer = ((NSNumber)vpnInfo_ipsec.objectForKey("VerifyVpnServer")).boolValue();
		}else if(vpnType.equals("AnyConnect") && vpnInfo_anyconnect != null){
			mVPNType = VPNType.AnyConnect.ordinal();
			mServer = ((NSString)vpnInfo_anyconnect.objectForKey("RemoteAddress")).toString();
			// CertAuthMode is required, while CertCommonName is optional and leaves the field
			// untouched when absent.
			mCertAuthMode = ((NSString)vpnInfo_anyconnect.objectForKey("CertAuthMode")).toString();
			NSString certCommonName = ((NSString)vpnInfo_anyconnect.objectForKey("CertCommonName"));
			if (certCommonName != null)
			{
				mCertCommonName = certCommonName.toString();
			}
		}
		else if(vpnType.equals("IPSecXauthPSK")){
			// Unlike the other branches this one does not require its sub-dictionary; without it
			// only the type and server are set.
			mVPNType = VPNType.IPSecPSK.ordinal();
			mServer = ((NSString)payloadDict.objectForKey("CommRemoteAddress")).toString();
			NSDictionary vpnInfo_ipsecXauthPSK = (NSDictionary)payloadDict.objectForKey("IPSecXauthPSK");
			if(vpnInfo_ipsecXauthPSK != null){
				// No cast is applied, so any plist value type is turned into text with toString,
				// but each of the three keys must be present once the sub-dictionary exists.
				mIPSecIdentifier = vpnInfo_ipsecXauthPSK.objectForKey("IPSecIdentifier").toString();
				mPreSharedKey = vpnInfo_ipsecXauthPSK.objectForKey("IPSecPreSharedKey").toString();
				mUserName = vpnInfo_ipsecXauthPSK.objectForKey("XAuthName").toString();
			}
		}else{
			LogUtil.error(TAG, "vpnType is unkonw: " + vpnType);
		}

		// 2. the following parameters are read for every VPN type.
		NSString clientCertPassword = ((NSString)payloadDict.objectForKey(CLIENT_CERT_PASSWORD_KEY));
		if (clientCertPassword != null)
		{
			mClientCertPassword = clientCertPassword.toString();
		}
		
        // The domain is cleared whatever the payload says, and a missing user name becomes an
        // empty string so the stored username is never null after this method.
        mDomain = "";
        if(mUserName == null)
        	mUserName = "";
        mState = State.STATE_UNKNOWN;
        
        // 3. optional DNS and routing settings
        NSObject dnsServers = payloadDict.objectForKey("DnsServers");
        if (dnsServers != null){
        	// Plist text is split on CRLF; each list is replaced only when its key is present and
        	// otherwise stays null.
        	mDNSServers = VPNManagerUltility.convertStringToArray(dnsServers.toString(), "\r\n");
        }
        
        NSObject dnsDomains = payloadDict.objectForKey("DnsDomains");
        if (dnsDomains != null){
        	mDNSDomains = VPNManagerUltility.convertStringToArray(dnsDomains.toString(), "\r\n");
        }
        
        NSObject forwardRoutes = payloadDict.objectForKey("ForwardRoutes");
        if (forwardRoutes != null){
        	mForwardRoutes = VPNManagerUltility.convertStringToArray(forwardRoutes.toString(), "\r\n");
        }
	}
	
	/**
	 * Handle user certificate of VPN if available.
	 * 
	 * @param payload : The payload object of user certificate
	 */
    private void handleClientCertificate(NSObject payload){
    	LogUtil.debug(TAG, "handleClientCertificate-begin");
    	NSDictionary payloadDict = (NSDictionary)payload;
    	
    	NSString certificatePassword = ((NSString)payloadDict.objectForKey("Password"));
    	if(certificatePassword != null){
    		mClientCertPassword = certificatePassword.toString();
    		LogUtil.debug(TAG, "mClientCertPassword is not null");
    	}
    	
    	// The certificate text must be a string under content; it stays in memory only.
    	mClientCertData = ((NSString)payloadDict.objectForKey("content")).toString(); 
    	
    	// The install name is the prefix plus the display name, e.g. Office/HQ gives
    	// user_cert_device_vpn_Office/HQ, while the file name drops separators to
    	// user_cert_device_vpn_OfficeHQ.pfx so it stays a single path component; a null display
    	// name puts the text null into both.
    	mUserCertName = DEVICE_VPN_USER_CERT_PREFIX + mDisplayName;
    	mUserCertFileName = mUserCertName + ".pfx";
        if(mUserCertFileName.contains(File.separator))
        {
            mUserCertFileName = mUserCertFileName.replaceAll(File.separator, "");
        }
    	LogUtil.debug(TAG, "handleClientCertificate-end");
    }
    
    /**
     * Handle root certificate of VPN if available.
     * 
     * @param payload : The payload object of root certificate
     */
    private void handleCACertificate(NSObject payload){
    	LogUtil.debug(TAG, "handleCACertificate-begin");
    	NSDictionary payloadDict = (NSDictionary)payload;
    	// The CA certificate text sits under the same content key the pkcs12 entry uses.
    	mRootCertData = ((NSString)payloadDict.objectForKey("content")).toString();
        // one VPNName has one certificate, so refer to it by VPNName.
    	mRootCertName = DEVICE_VPN_ROOT_CERT_PREFIX + mDisplayName;
        // Same naming scheme as the client certificate with a .cer extension, e.g. Office/HQ gives
        // ca_cert_device_vpn_OfficeHQ.cer.
        mRootCertFileName = mRootCertName + ".cer";
        if(mRootCertFileName.contains(File.separator))
        {
            mRootCertFileName = mRootCertFileName.replaceAll(File.separator, "");
        }
        LogUtil.debug(TAG, "handleCACertificate-end");
    }
}
