package com.telravio.directcontrol.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Network helper functions.
 *
 */
public final class NetworkUtils {

	private static final String TAG = "NetworkUtils";

	private NetworkUtils() {}

    /**
     * Check if WiFi connection is available.
     * 
     * @return true if WiFi connection is available, otherwise return false.
     */
    public static boolean isWifiNetworkAvailable() {
		boolean isConnected = false;
		
		ConnectivityManager cm = (ConnectivityManager)
				TelravioApplication.getAppInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    	// On a device without WiFi this lookup gives null, which is reported as not connected.
    	NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	if(wifiNetInfo != null) {
			isConnected = wifiNetInfo.isConnected();
		} else {
			LogUtil.debug(TAG, "Wifi is not suppported in this device");
		}

        return isConnected;
    }
    
    /**
     * Check if network connection is available.
     * 
     * @param context
     *            - The context.
     * @return true if there is an active network, otherwise return false.
     */
    public static boolean isNetworkAvailable(Context context) {
    	boolean isAvailable = false;
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // If the connectivity service is unavailable, the result stays false.
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            // Any active network counts, and its connected state is not checked.
            isAvailable = info != null;
        }
 
        return isAvailable;
    }
    
    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order. Returns null if
     * there is none or the enumeration failed.
     */
    public static String getLocalIpAddress() {
    	ArrayList<InetAddress> addrs = getInetAddresses();	
    	return getIPAddress(addrs);		
	}
	/**
	 * Get the local Ip address based on addrs.
	 * @param addrs
	 * 		- The addresses to search; loopback and non-IPv4 addresses are skipped.
	 * @return  the first matching local Ip address, or null if none
	 */
	public static String getIPAddress(ArrayList<InetAddress> addrs){
		String ip = null;
		if(null != addrs) {
			for (InetAddress inetAddress : addrs) {
				if (null != inetAddress && !inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
					ip = inetAddress.getHostAddress();
					break;
				}
			}
		}
		return ip;
	}

	private static ArrayList<InetAddress> getInetAddresses() {
		ArrayList<InetAddress> addrs = null;
		try {
			ArrayList<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			addrs = new ArrayList<InetAddress>();
			for (NetworkInterface intf : interfaces) {
				addrs.addAll(Collections.list(intf.getInetAddresses()));
			}
		} catch (SocketException ex) {
			LogUtil.error(TAG, ex.getMessage());
		}
		return addrs;
	}

	/**
	 * Verify if server is a valid cloud host.
	 * @param ctx - android context.
	 * @param serverUri - http request Uri.
	 * @return
	 * 	  true: if the host matches the configured host pattern
	 *    false: otherwise
	 */
	public static boolean isValidCloudHost(Context ctx, Uri serverUri) {
		// the host must match the configured host pattern
		return null != serverUri && Uri.EMPTY != serverUri && !StringUtils.isEmpty(serverUri.getHost()) &&
				Pattern.matches(ctx.getString(R.string.host_pattern), serverUri.getHost());
	}

}
