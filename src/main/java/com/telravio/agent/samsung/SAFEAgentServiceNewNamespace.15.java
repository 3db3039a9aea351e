package com.telravio.agent.samsung;

import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.EmailAccount;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

/**
 * Email account and Knox license operations. Each method checks caller
 * permission and then calls into the Knox policy objects.
 */
public class SAFEAgentServiceNewNamespace extends SAFEAgentServiceBase
{

	/**
	 * Every email and Exchange method asks this manager for its policy object on each call instead
	 * of caching the policy.
	 */
	private EnterpriseDeviceManager mEDM;

	@Override
	public long addNewEmailAccount(String emailAddress, String inComingProtocol, String inComingServerAddress, int inComingServerPort, String inComingServerLogin, 
			String inComingServerPassword, String outGoingProtocol, String outGoingServerAddress, int outGoingServerPort, String outGoingServerLogin, 
			String outGoingServerPassword, boolean outGoingServerUseSSL, boolean outGoingServerUseTLS, boolean outGoingServerAcceptAllCertificates, 
			boolean inComingServerUseSSL, boolean inComingServerUseTLS, boolean inComingServerAcceptAllCertificates, String signature, boolean isNotify)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "addNewEmailAccount-->begin");
		// Each public method checks the caller first and makes no Knox call when the check fails.
		// Boolean methods then return that false result directly, and long methods return -1.
		boolean success = ensureCallerPermission();
		LogUtil.debug("SAFEAgentServiceNewNamespace", "success="+success);
		long accId = -1;
		if(success)
		{
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					// Both passwords and all SSL, TLS and certificate flags are kept out of this
					// log line. Logins and addresses are logged in full.
					LogUtil.debug("SAFEAgentServiceNewNamespace", "emailAddress="+emailAddress+",  inComingProtocol="+inComingProtocol +", inComingServerAddress="+inComingServerAddress+
									", inComingServerPort="+inComingServerPort+", inComingServerLogin="+inComingServerLogin+", outGoingProtocol="+outGoingProtocol+
									", outGoingServerAddress="+outGoingServerAddress+", outGoingServerPort="+outGoingServerPort+", outGoingServerLogin="+
									outGoingServerLogin);
					EmailAccount account = new EmailAccount(emailAddress, inComingProtocol, inComingServerAddress, inComingServerPort, inComingServerLogin,
			                inComingServerPassword, outGoingProtocol, outGoingServerAddress,
			                outGoingServerPort, outGoingServerLogin, outGoingServerPassword);
					// The constructor takes only addresses, ports, logins and passwords. The
					// security flags, signature and notify setting must be set on the object
					// before addNewAccount reads it.
					account.incomingServerUseSSL = inComingServerUseSSL;
					account.incomingServerUseTLS = inComingServerUseTLS;
					account.incomingServerAcceptAllCertificates = inComingServerAcceptAllCertificates;
					account.outgoingServerUseSSL = outGoingServerUseSSL;
					account.outgoingServerUseTLS = outGoingServerUseTLS;
					account.outgoingServerAcceptAllCertificates = outGoingServerAcceptAllCertificates;
					account.signature = signature;
					account.isNotify = isNotify;
					// The id from addNewAccount is returned as-is. The -1 set above remains when
					// permission fails, the policy is null or a SecurityException is thrown.
					accId = emailAccountPolicy.addNewAccount(account);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "addNewEmailAccount-->end,  accId="+accId);
		return accId;
	}

	@Override
	public boolean deleteEmailAccount(long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "deleteEmailAccount--->begin, accid="+accId);
		boolean success = ensureCallerPermission();
		if(success)
		{
			// success is reset after the permission check so that true can only come from the
			// policy call itself. A null policy or a SecurityException leaves it false.
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					// The boolean from deleteAccount is passed through, so false may come from the
					// policy as well as from the checks above.
					success = emailAccountPolicy.deleteAccount(accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}	
		LogUtil.debug("SAFEAgentServiceNewNamespace", "deleteEmailAccount--->end, success="+success);
		return success;
	}

	@Override
	public long getEmailAccountId(String login, String serverAddress, String protocol)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "getEmailAccountId--->begin");
		boolean success = ensureCallerPermission();
		// The -1 default is returned for permission denial, a null policy and SecurityException. A
		// successful lookup returns whatever getAccountId reports, unchanged.
		long accId = -1;
		if(success)
		{
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					accId = emailAccountPolicy.getAccountId(login, serverAddress, protocol);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "getEmailAccountId--->end, success="+success+", accId="+accId);
		return accId;
	}

	@Override
	public boolean removePendingAccount(String emailAddress, String incomingProtocol, String incomingServerAddress)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePendingAccount--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					// removePendingAccount returns nothing, so success only means the call
					// returned without SecurityException. It does not mean a pending account was
					// found and removed.
					emailAccountPolicy.removePendingAccount(emailAddress, incomingProtocol, incomingServerAddress);	
					success = true;
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePendingAccount--->end, success="+success);
		return success;
	}

	@Override
	public boolean sendAccountsChangedBroadcast()
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "sendAccountsChangedBroadcast--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					// The broadcast call returns nothing, so true only means it was sent without a
					// SecurityException.
					emailAccountPolicy.sendAccountsChangedBroadcast();	
					success = true;
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "sendAccountsChangedBroadcast--->end, success="+success);
		return success;
	}

	@Override
	public boolean setEmailAccountName(String accountName, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setAccountName--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					// The policy's own boolean is the result. The name is sent as given, with no
					// null or empty check here.
					success = emailAccountPolicy.setAccountName(accountName, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setAccountName--->end, success="+success);
		return success;
	}

	@Override
	public boolean setEmailAlwaysVibrateOnEmailNotification(boolean enable, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setEmailAlwaysVibrateOnEmailNotification--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					success = emailAccountPolicy.setAlwaysVibrateOnEmailNotification(enable, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setEmailAlwaysVibrateOnEmailNotification--->end, success="+success);
		return success;
	}

	@Override
	public boolean setAsDefaultAccount(long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setAsDefaultAccount--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					// The result of setAsDefaultAccount is returned unchanged. Callers cannot tell
					// a refused call apart from a missing policy object, since both give false.
					success = emailAccountPolicy.setAsDefaultAccount(accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setAsDefaultAccount--->end, success="+success);
		return success;
	}

	@Override
	public boolean setInComingProtocol(String protocol, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingProtocol--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					success = emailAccountPolicy.setInComingProtocol(protocol, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingProtocol--->end, success="+success);
		return success;
	}

	@Override
	public boolean setInComingServerAcceptAllCertificates(boolean acceptAllCertificates, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingServerAcceptAllCertificates--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					// Setters of this shape return the policy's boolean directly. The flag and
					// accId are forwarded without validation.
					success = emailAccountPolicy.setInComingServerAcceptAllCertificates(acceptAllCertificates, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingServerAcceptAllCertificates--->end, success="+success);
		return success;
	}

	@Override
	public long setInComingServerAddress(String serverAddress, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingServerAddress--->begin");
		boolean success = ensureCallerPermission();
		long newAccountId = -1;
		if(success)
		{
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					newAccountId = emailAccountPolicy.setInComingServerAddress(serverAddress, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingServerAddress--->end, success="+success + ",  newAccountId="+newAccountId);
		return newAccountId;
	}

	@Override
	public boolean setInComingServerPassword(String password, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingServerPassword--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					// The password is forwarded without being logged. Only the success flag
					// appears in the end log line.
					success = emailAccountPolicy.setInComingServerPassword(password, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingServerPassword--->end, success="+success);
		return success;
	}

	@Override
	public boolean setInComingServerPort(int port, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingServerPort--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					// The port is forwarded without a range check. Any limit on its value is left
					// to the policy.
					success = emailAccountPolicy.setInComingServerPort(port, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingServerPort--->end, success="+success);
		return success;
	}

	@Override
	public boolean setInComingServerSSL(boolean enableSSL, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingServerSSL--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					success = emailAccountPolicy.setInComingServerSSL(enableSSL, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingServerSSL--->end, success="+success);
		return success;
	}

	@Override
	public boolean setOutGoingServerAcceptAllCertificates(boolean acceptAllCertificates, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setOutGoingServerAcceptAllCertificates--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					success = emailAccountPolicy.setOutGoingServerAcceptAllCertificates(acceptAllCertificates, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setOutGoingServerAcceptAllCertificates--->end, success="+success);
		return success;
	}

	@Override
	public long setOutGoingServerAddress(String serverAddress, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setOutGoingServerAddress--->begin");
		boolean success = ensureCallerPermission();
		long newAccountId = -1;
		if(success)
		{
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					newAccountId = emailAccountPolicy.setOutGoingServerAddress(serverAddress, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setOutGoingServerAddress--->end, success="+success + ",  newAccountId="+newAccountId);
		return newAccountId;
	}

	@Override
	public boolean setOutGoingServerPassword(String password, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setOutGoingServerPassword--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					// The password is forwarded as given and kept out of every log line in this
					// method.
					success = emailAccountPolicy.setOutGoingServerPassword(password, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setOutGoingServerPassword--->end, success="+success);
		return success;
	}

	@Override
	public boolean setOutGoingServerPort(int port, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setOutGoingServerPort--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					// The port is not range-checked here. The policy's boolean is returned as the
					// result.
					success = emailAccountPolicy.setOutGoingServerPort(port, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setOutGoingServerPort--->end, success="+success);
		return success;
	}

	@Override
	public boolean setOutGoingServerSSL(boolean enableSSL, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setOutGoingServerSSL--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					success = emailAccountPolicy.setOutGoingServerSSL(enableSSL, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setOutGoingServerSSL--->end, success="+success);
		return success;
	}

	@Override
	public boolean setEmailSenderName(String senderName, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setEmailSenderName--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					success = emailAccountPolicy.setSenderName(senderName, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setEmailSenderName--->end, success="+success);
		return success;
	}

	@Override
	public boolean setEmailSignature(String signature, long accId)
	{
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setEmailSignature--->begin");
		boolean success = ensureCallerPermission();
		if(success)
		{
			success = false;
			try
			{
				EmailAccountPolicy emailAccountPolicy = mEDM.getEmailAccountPolicy();
				if (emailAccountPolicy != null)
				{
					success = emailAccountPolicy.setSignature(signature, accId);
				}
			}
			catch (SecurityException e)
			{
				LogUtil.warning("SAFEAgentServiceNewNamespace","SecurityException: "+e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setEmailSignature--->end, success="+success);
		return success;
	}

	@Override
	public boolean activateKnoxLicense(String licenseKey)
	{
		boolean result = ensureCallerPermission();
		if (result) {
			result = false;
			try {
				KnoxEnterpriseLicenseManager licenseManager = KnoxEnterpriseLicenseManager.getInstance(mContext);
				// The outcome of activateLicense is not read here. True only means the call
				// returned without SecurityException, not that the license is now active.
				licenseManager.activateLicense(licenseKey);
				result = true;
			} catch (SecurityException e) {
				// Here the license methods log a SecurityException at debug level, while the email
				// methods use warning. Only SecurityException is caught, so any other runtime
				// exception reaches the caller.
				LogUtil.debug("SAFEAgentServiceNewNamespace",e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace","activateKnoxLicense: "+result);
		return result;
	}

	@Override
	public boolean deActivateKnoxLicense(String licenseKey)
	{
		boolean result = ensureCallerPermission();
		if (result) {
			result = false;
			try {
				KnoxEnterpriseLicenseManager licenseManager = KnoxEnterpriseLicenseManager.getInstance(mContext);
				// As in activation, true only means the call returned without SecurityException.
				// The license state itself is not checked.
				licenseManager.deActivateLicense(licenseKey);
				result = true;
			} catch (SecurityException e) {
				LogUtil.debug("SAFEAgentServiceNewNamespace",e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace","deActivateKnoxLicense: "+result);
		return result;
	}

	@Override
	public boolean removeExchangePendingAccount(String emailAddress, String easUser, String easDomain, String serverAddress) {
		boolean result = ensureCallerPermission();
		if (result) {
			result = false;
			try {
				ExchangeAccountPolicy exchangeAccountPolicy = mEDM.getExchangeAccountPolicy();
				// Unlike the email methods, the policy object is used without a null check. The
				// true result only reflects that removePendingAccount returned normally.
				exchangeAccountPolicy.removePendingAccount(emailAddress, easUser, easDomain, serverAddress);
				result = true;
			} catch (SecurityException e) {
				LogUtil.debug("SAFEAgentServiceNewNamespace",e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace","removeExchangePendingAccount: "+result);
		return result;
	}
}
