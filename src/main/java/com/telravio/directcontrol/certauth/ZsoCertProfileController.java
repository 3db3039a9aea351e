/*
 * Applies a certificate policy payload. savePolicy writes each certificate from the payload's
 * content array to a file and the database. loadPolicy installs every stored certificate through
 * helpers chosen by an integer type and records a per-type status on each cert before saving it
 * back. resetPolicy uninstalls and deletes all stored certs. Compliance rests on two flags:
 * savePolicy and loadPolicy set the enabled flag, and checkPolicyCompliance sets the installed
 * flag. getNonCompliantPolicyNumber combines them.
 */
package com.telravio.directcontrol.certauth;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.certauth.zso.BaseCertTimaInstallationHelper;
import com.telravio.directcontrol.certauth.zso.CertInstallationHelperFactory;
import com.telravio.directcontrol.certauth.zso.ICertInstallationHelper;
import com.telravio.directcontrol.certauth.zso.ZsoCert;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.utilities.FileUltility;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PListUtils;
import com.samsung.android.knox.container.KnoxContainerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZsoCertProfileController extends AbstractPolicyController {
	private static final String TAG = ZsoCertProfileController.class.getSimpleName();
	private boolean isZSoCertPolicyEnabled;
	private boolean isZsoCertsInstalled;

	@Override
	public boolean savePolicy(NSDictionary payloadDict) {
		boolean result = true;
		// A missing content array disables the policy and returns false; an empty array still
		// enables it and returns true.
		NSObject[] payloadObjectArray = PListUtils.getArray(payloadDict, "content");
		if (payloadObjectArray == null) {
			LogUtil.debug(TAG, "savePolicy, no content found");
			isZSoCertPolicyEnabled = false;
			result = false;

		} else {
			for (NSObject payloadObject : payloadObjectArray) {
				// Each element is cast directly, so an entry that is not a dictionary throws
				// ClassCastException.
				NSDictionary zsoCertPayloadDict = (NSDictionary) payloadObject;
				ZsoCert newZsoCert = new ZsoCert(zsoCertPayloadDict);
				LogUtil.debug(TAG, "newZsoCert: " + newZsoCert.toString());
				// Stored certs are looked up by their isCaCert flag, so a changed payload cert
				// replaces the stored cert that has the same flag, removing its row and file
				// first.
				ZsoCert oldZsoCert = getZsoCert(newZsoCert.isCaCert);
				if (!newZsoCert.equals(oldZsoCert)) {
					if (oldZsoCert != null) {
						LogUtil.debug(TAG, "oldZsoCert: " + oldZsoCert.toString());
						deleteZsoCertOnDevice(oldZsoCert);
					}
					saveZsoCert(newZsoCert);
					LogUtil.debug(TAG, "savePolicy, saveZsoCert.");
				} else {
					LogUtil.debug(TAG, "savePolicy, same cert received. Name: " + newZsoCert.name + " is skipped.");
				}
			}

			isZSoCertPolicyEnabled = true;
		}


		return result;
	}

	@Override
	public void loadPolicy() {
		// Installs every stored cert, whatever the last payload held. With no stored certs the
		// policy still counts as enabled. Because an empty list counts as not installed, the next
		// compliance check then leads getNonCompliantPolicyNumber to return 1.
		List<ZsoCert> zsoCertList = getZsoCerts();
		isZSoCertPolicyEnabled = true;
		for (ZsoCert zsoCert : zsoCertList) {
			if (zsoCert != null) {
				installCertificate(zsoCert);
			}
		}
		// Runs after all installs, because it acts only on certs already marked installed for type
		// 2.
		applyCertDialogSuppress();
	}

	@Override
	public void resetPolicy(String payloadID) {
		uninstallCertificates();
		isZsoCertsInstalled = false;
		isZSoCertPolicyEnabled = false;
	}

	@Override
	public void resetAll() {
		resetPolicy(null);
	}

	@Override
	public JSONObject getProfileToReport(NSObject profile, String messageId) throws JSONException {
		return null;
	}

	@Override
	public void checkPolicyCompliance() {
		final List<ZsoCert> zsoCertList = DBAdapter.getDBInstance().getZsoCerts();
		isZsoCertsInstalled = isZsoCertsInstalled(zsoCertList);
	}

	@Override
	public boolean doesPolicyExist() {
		return false;
	}

	@Override
	public int getNonCompliantPolicyNumber() {
		// Example: enabled, with one of two stored certs not applied, gives 1; a disabled policy
		// always gives 0.
		if (isZSoCertPolicyEnabled) {
			return isZsoCertsInstalled ? 0 : 1;
		} else {
			return 0;
		}
	}

	@Override
	protected JSONObject getPayloadsReport(NSObject[] contents) {
		return null;
	}

	private ZsoCert getZsoCert(boolean isCaCert) {
		return DBAdapter.getDBInstance().getZsoCert(isCaCert);
	}

	private List<ZsoCert> getZsoCerts() {
		return DBAdapter.getDBInstance().getZsoCerts();
	}

	@Override
	protected boolean checkPrecondition(NSDictionary profile) {
		return true;
	}

	private void deleteZsoCertOnDevice(ZsoCert oldZsoCert) {
		DBAdapter.getDBInstance().deleteZsoCert(oldZsoCert.isCaCert);
		FileUltility.deleteFile(oldZsoCert.name);
	}

	/**
	 * Type 3 is attempted first. Non-CA certs then take the type 4/5 path when both keystore
	 * checks hold, and every other cert takes the type 1/2 path. The statuses recorded on the cert
	 * are persisted at the end.
	 */
	private void installCertificate(ZsoCert zsoCert) {
		installCertificate(3, zsoCert);
		if (!zsoCert.isCaCert && isSupportTimaKeyStore()) {
			handleCertificateInTimaKeyStore(zsoCert);
		} else {
			handleCertificateInKeyChain(zsoCert);
		}
		DBAdapter.getDBInstance().insertOrUpdateZsoCert(zsoCert);
	}

	/**
	 * Records status 4 when the helper does not support the cert, and leaves the status alone when
	 * the cert is already installed for this type. Otherwise it sets status 0. If the cert is
	 * ready, it removes any existing copy and stores the helper's install result. If it is not
	 * ready, the status stays 0.
	 */
	private void installCertificate(int type, ZsoCert zsoCert) {
		ICertInstallationHelper helper = CertInstallationHelperFactory.get(type);
		if (!helper.isSupport(zsoCert)) {
			zsoCert.setPolicyStatus(type, 4);
		} else if (!zsoCert.isInstalled(type)) {
			zsoCert.setPolicyStatus(type, 0);
			LogUtil.info(TAG, "installCertificate, type: " + (type) + ", name: " + zsoCert.name);
			if (helper.isReadyToInstall(zsoCert)) {
				if (helper.isCertInstalled(zsoCert)) {
					LogUtil.debug(TAG, "installCertificate, type: " + (type) + ", cert is installed");
					boolean uninstallResult = helper.uninstallCert(zsoCert);
					LogUtil.info(TAG, "installCertificate, type: " + (type) + ", uninstallCert: " + uninstallResult);
				}

				int state = helper.installCert(zsoCert);
				LogUtil.info(TAG, "installCertificate, type: " + (type) + ", installCert: " + state);
				zsoCert.setPolicyStatus(type, state);
			}
		}
	}

	private void handleCertificateInTimaKeyStore(ZsoCert zsoCert) {
		// The type 1 status is saved before type 4 is tried. If type 4 installs and the saved
		// status was 1, the type 1 copy is uninstalled. If type 4 fails, the saved status is
		// written back. Types 5 and 2 follow the same pattern when a container exists.
		final int originalSafeState = zsoCert.getPolicyStatus(1);
		installCertificate(4, zsoCert);
		if (zsoCert.isInstalled(4)
				&& 1 == originalSafeState) {
			uninstallCertificate(1, zsoCert);
		} else if (!zsoCert.isInstalled(4)) {
			zsoCert.setPolicyStatus(1, originalSafeState);
		}

		if (isContainerExist()) {
			final int originalContainerState = zsoCert.getPolicyStatus(2);
			installCertificate(5, zsoCert);
			if (zsoCert.isInstalled(5)
					&& 1 == originalContainerState) {
				uninstallCertificate(2, zsoCert);
			} else if (!zsoCert.isInstalled(5)) {
				zsoCert.setPolicyStatus(2, originalContainerState);
			}
		} else {
			// Without a container, type 5 is recorded with status 4.
			zsoCert.setPolicyStatus(5, 4);
		}
	}

	private void handleCertificateInKeyChain(ZsoCert zsoCert) {
		// For non-CA certs, a copy under type 4 is removed before installing under type 1, and a
		// copy under type 5 before type 2.
		if (!zsoCert.isCaCert && zsoCert.isInstalled(4)) {
			uninstallCertificate(4, zsoCert);
		}
		installCertificate(1, zsoCert);

		if (isContainerExist()) {
			if (!zsoCert.isCaCert && zsoCert.isInstalled(5)) {
				uninstallCertificate(5, zsoCert);
			}
			installCertificate(2, zsoCert);
		} else {
			zsoCert.setPolicyStatus(2, 4);
		}
	}

	private void uninstallCertificates() {
		List<ZsoCert> zsoCerts = getZsoCerts();
		for (ZsoCert zsoCert : zsoCerts) {
			// In AFW mode only type 3 is removed. Otherwise, when KnoxVersionUtil.isSafeOrPlus()
			// is true, types 1 and 4 are removed, plus types 2 and 5 if a container exists. The
			// stored row and file are deleted in every case.
			if (AfwUtils.isInAfwMode(TelravioApplication.getAppInstance())) {
				uninstallCertificate(3, zsoCert);
			} else {
				if (KnoxVersionUtil.isSafeOrPlus()) {
					uninstallCertificate(1, zsoCert);
					uninstallCertificate(4, zsoCert);
					if (isContainerExist()) {
						uninstallCertificate(2, zsoCert);
						uninstallCertificate(5, zsoCert);

						if (!zsoCert.isCaCert) {
							// Only non-CA certs still marked installed for type 2 get their dialog
							// suppression cleared.
							removeCertDialogSuppress(2, zsoCert);
						}
					}
				}
			}
			deleteZsoCertOnDevice(zsoCert);
		}

	}

	private void uninstallCertificate(int type,  ZsoCert zsoCert) {
		ICertInstallationHelper helper = CertInstallationHelperFactory.get(type);
		// Unsupported types are skipped, and the cert's recorded status is not updated here.
		if(helper.isSupport(zsoCert)) {
			boolean uninstallResult = helper.uninstallCert(zsoCert);
			LogUtil.info(TAG, "uninstallCertificates, type: " + (type) + ", result: " + uninstallResult);
		}
	}

	public void applyCertDialogSuppress() {
		List<ZsoCert> zsoCertList = getZsoCerts();
		for (ZsoCert zsoCert : zsoCertList) {
			if (!zsoCert.isCaCert) {
				applyCertDialogSuppress(2, zsoCert);
			}
		}
	}

	private void applyCertDialogSuppress(int type, ZsoCert zsoCert) {
		if (zsoCert.isInstalled(type)) {
			ICertInstallationHelper helper = CertInstallationHelperFactory.get(type);
			LogUtil.info(TAG, "applyCertDialogSuppress, type: " + type);
			// Requests suppression for each package installed in the container, using the cert's
			// host, port and alias. Each result is only logged.
			for (String packageName : getCertSuppressDialogPkgList()) {
				boolean isSuppressApplied = helper.applyCertDialogSuppress(zsoCert.zsoHostName, zsoCert.zsoPort, zsoCert.alias, packageName);
				LogUtil.debug(TAG, "applyCertDialogSuppress, type: " + type + ", pkgName: " + packageName + ", result: " + isSuppressApplied);
			}

		}
	}

	private void removeCertDialogSuppress(int type, ZsoCert zsoCert) {
		if (zsoCert.isInstalled(type)) {
			ICertInstallationHelper helper = CertInstallationHelperFactory.get(type);
			boolean isSuppressRemoved = helper.clearCertDialogSuppress();
			LogUtil.info(TAG, "clearCertDialogSuppress, type: " + type + ", result: " + isSuppressRemoved);
		}
	}

	private void saveZsoCert(ZsoCert newZsoCert) {
		// The file is written before the database row.
		FileUltility.saveFile(newZsoCert.content, newZsoCert.getCertFileName());
		DBAdapter.getDBInstance().insertOrUpdateZsoCert(newZsoCert);
	}

	private boolean isContainerExist() {
		// False when the preference has never been set.
		return TelravioPreferenceUtils.getBoolean("KnoxContainerExisted", false);
	}

	private boolean isZsoCertsInstalled(List<ZsoCert> zsoCertList) {
		// An empty list counts as not installed; otherwise every cert must report applied.
		boolean hasInstalled = !zsoCertList.isEmpty();
		if (hasInstalled) {
			for (ZsoCert zsoCert : zsoCertList) {
				if (!zsoCert.isApplied()) {
					hasInstalled = false;
					break;
				}
			}
		}
		return hasInstalled;
	}

	private List<String> getCertSuppressDialogPkgList() {
		// The cast requires the Knox manager to be an AbstractNewKnoxManager. A null installed-ID
		// list yields an empty list, so no suppression is requested.
		KnoxContainerManager knoxContainerManager = ((AbstractNewKnoxManager)SamsungAgentManager.getInstance().getKnoxManager()).getKnoxContainerManager();
		List<String> containerPkgList;
		if (knoxContainerManager.getApplicationPolicy().getInstalledApplicationsIDList() != null) {
			containerPkgList = Arrays.asList(knoxContainerManager.getApplicationPolicy().getInstalledApplicationsIDList());
			LogUtil.info(TAG, "getCertSuppressDialogPkgList, pkg list size: " + containerPkgList.size());
		} else {
			containerPkgList = new ArrayList<>();
		}
		return containerPkgList;
	}

	private boolean isSupportTimaKeyStore() {
		// Both keystore checks must hold.
		return BaseCertTimaInstallationHelper.isTimaKeyStorePolicyEnabled()
				&& BaseCertTimaInstallationHelper.isTimaKeyStoreApplied();
	}
}
