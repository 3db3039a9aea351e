/*
 * Exchange manager whose overrides are all empty. It configures nothing, reports no policy, a
 * compliance count of 0 and null reports, and returns false from every boolean operation except
 * checkPrecondition, which returns true. It also overrides the compliance methods, so the
 * cache-based counting in AbstractExchangeManager is not used here.
 */
package com.telravio.directcontrol.exchange.samsung;

import android.content.Context;

import com.telravio.directcontrol.exchange.ExchangeAccount;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExchangeManagerGeneral extends AbstractExchangeManager {

	private ExchangeManagerGeneral() {
	}
	
	private static ExchangeManagerGeneral mInstance = null;
	
	@SuppressWarnings("unused")
	private static Context mContext = null;

	/**
	 * Static method to get ExchangeManager instance.
	 * @param context any Android context
	 * @return An instance of ExchangeManager
	 */
	public static AbstractExchangeManager getInstance(Context context) {
		// Lazily created singleton. The context is stored only on the first call, and contexts
		// passed later are ignored.
		if (mInstance == null) {
			mInstance = new ExchangeManagerGeneral();
			mContext = context;
		}
		return mInstance;
	}
	
	@Override
	public void startConfigureAgent(ExchangeAccount account) {

	}

	@Override
	public int checkExchangeAccountCompliance() {
		return 0;
	}

	@Override
	public boolean removeExchangeClientCertificate() {
		return false;
	}

	@Override
	public boolean removeExchangeClientCertificateFile() {
		return false;
	}

	@Override
	public String getEASID() {
		return null;
	}

	@Override
	public void reconfigeFailureExchangeProfiles() {

	}

	@Override
	public void agentIsAvaiable() {

	}

	@Override
	public void agentIsNotAvaiable() {

	}

	/**
	 * Accepts every profile, although savePolicy then stores nothing.
	 */
	@Override
	protected boolean checkPrecondition(NSDictionary profile) {
		return true;
	}

	@Override
	public boolean savePolicy(NSDictionary payloadDict) {
		return false;
	}

	@Override
	public void loadPolicy() {
	}

	@Override
	public void resetPolicy(String payloadIdentifier) {
	}

	@Override
	public void resetAll() {
	}

	@Override
	protected JSONObject getPayloadsReport(NSObject[] arrayPayload) throws JSONException {
		return null;
	}

	@Override
	public JSONObject getProfileToReport(NSObject profileObj, String timestamp) {
		return null;
	}

	/**
	 * Intentionally left empty, so the cached accounts are never counted.
	 */
	@Override
	public void checkPolicyCompliance() {
	}

	@Override
	public boolean doesPolicyExist() {
		return false;
	}

	@Override
	public int getNonCompliantPolicyNumber() {
		return 0;
	}

}
