package com.telravio.agent.samsung.knox.vpn;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicy;

import java.util.List;

/**
 * Abstract KNOX vpn policy
 * 
 * @param <T> the VPN policy item class
 */
public abstract class AbstractVpnPolicy<T> extends AbstractKnoxPolicy
{
	private List<T> mVpnProfiles;
	
	/**
	 * The list is stored as passed, so the caller and this policy share it.
	 */
	protected AbstractVpnPolicy(List<T> vpnProfiles) {
		mVpnProfiles = vpnProfiles;
	}

	public List<T> getVpnProfiles() {
		return mVpnProfiles;
	}
}
