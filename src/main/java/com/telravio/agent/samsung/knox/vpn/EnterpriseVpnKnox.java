/*
 * Extends the Knox premium VPN connection with certificate paths and passwords and a status, and
 * can be filled from one database row. The Cursor constructor reads each column by name and turns
 * integer flags into booleans through SqliteUtils.intToBool. It also decrypts the stored secrets
 * through CipherController and parses the forward routes text into a list. The cursor must already
 * be positioned on the wanted row.
 */
package com.telravio.agent.samsung.knox.vpn;

import android.database.Cursor;

import com.telravio.agent.samsung.utils.SqliteUtils;
import com.telravio.android.cipher.CipherController;
import com.sec.enterprise.knox.EnterprisePremiumVpnConnection;

import java.util.Arrays;
import java.util.List;

/**
 * Enterprise VPN for KNOX 
 */
public class EnterpriseVpnKnox extends EnterprisePremiumVpnConnection
{
	// Status for the vpn profile
	public static final int STATUS_NEW = 0;
	public static final int STATUS_COMPLETED = 1;
	public static final int STATUS_DELETED = 2;

	// VPN auth method
	public static final int AUTH_MODE_CERTIFICATE = 1;
	public static final int AUTH_MODE_PSK = 2;	
	public static final int AUTH_MODE_HYBRID_RSA = 3;	
	public static final int AUTH_MODE_EAP_MD5 = 4;	
	public static final int AUTH_MODE_EAP_MSCHAPV2 = 5;
	
	// Certificates for the certificate auth mode
	public String userCertPath;
	public String userCertPwd;
	public String caCertPath;
	public String caCertPwd;
	
	// The status of the vpn policy
	public int status; 	// 0: new vpn policy, 1: applied vpn policy, 2: obsoleted vpn policy
	
	public EnterpriseVpnKnox() {		
	}
	
	/**
	 * Every field is looked up by column name, so the column order of the query does not matter.
	 * However, each name used here, spelled exactly as written, must exist in the result set.
	 */
	public EnterpriseVpnKnox(Cursor cursor) {		
		this.host =  cursor.getString(cursor.getColumnIndex("host"));	
		this.name =  cursor.getString(cursor.getColumnIndex("name"));
		this.type =  cursor.getString(cursor.getColumnIndex("type"));
		this.authMethod = cursor.getInt(cursor.getColumnIndex("auth_method"));
		this.backupServerEnabled = SqliteUtils.intToBool(cursor.getInt(cursor.getColumnIndex("backup_server_enabled")));
		this.backupVPNServer =  cursor.getString(cursor.getColumnIndex("backup_vpn_server"));
		this.deadPeerDetect = SqliteUtils.intToBool(cursor.getInt(cursor.getColumnIndex("dead_peer_detect")));
		this.forwardRoutes = getForwardRoutesList(cursor.getString(cursor.getColumnIndex("forward_routes")));
		this.groupname =  cursor.getString(cursor.getColumnIndex("group_name"));
		this.ikeVersion = cursor.getInt(cursor.getColumnIndex("ike_version"));
		this.iPSecIDType =  cursor.getInt(cursor.getColumnIndex("ipsec_id_type"));
		this.isDefaultrouteEnabled = SqliteUtils.intToBool(cursor.getInt(cursor.getColumnIndex("is_default_troute_enabled")));
		this.isUserAuthEnabled = SqliteUtils.intToBool(cursor.getInt(cursor.getColumnIndex("is_user_auth_enabled")));
		this.mobikeEnabled = SqliteUtils.intToBool(cursor.getInt(cursor.getColumnIndex("mobike_enabled")));
		this.p1DHGroup = cursor.getInt(cursor.getColumnIndex("p1dh_group"));
		this.p1Mode = cursor.getInt(cursor.getColumnIndex("p1mode"));
		// The password, the pre-shared key and both certificate passwords are read in encrypted
		// form and decrypted here, so these fields hold plain text once the object is built.
		this.password =  CipherController.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("password")));
		this.pfs = SqliteUtils.intToBool(cursor.getInt(cursor.getColumnIndex("pfs")));		
		this.psk =  CipherController.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("psk")));
		this.splitTunnelType = cursor.getInt(cursor.getColumnIndex("split_tunnel_type"));
		this.suiteBType = cursor.getInt(cursor.getColumnIndex("suite_b_type"));
		this.username =  cursor.getString(cursor.getColumnIndex("user_name"));
		
		// status belongs to this class, not to the inherited connection settings read above.
		this.status = cursor.getInt(cursor.getColumnIndex("status"));	
		
		this.userCertPath = cursor.getString(cursor.getColumnIndex("user_cert_path"));	
		this.userCertPwd = CipherController.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("user_cert_pwd")));	
		this.caCertPath = cursor.getString(cursor.getColumnIndex("ca_cert_path"));	
		this.caCertPwd = CipherController.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("ca_cert_pwd")));		
	}	

	private List<String> getForwardRoutesList(String routes) {
		List<String> list = null;
		
		if (routes != null) {
			// Each single comma, space or newline acts as a separator, so "a,b c" gives a, b and
			// c, while "a, b" also yields an empty entry between a and b. Arrays.asList returns a
			// fixed-size list, and a null column gives a null list.
			String[] data = routes.split(",| |\n"); // support , or space or new line			
			list = Arrays.asList(data);
		}	

		return list;
	}	
}
