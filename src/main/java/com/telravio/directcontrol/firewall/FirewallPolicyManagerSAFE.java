/*
 * Forwards each firewall policy call to the agent service taken from SamsungAgentManager, with one
 * remote call per method. The service handle is a static field that is refreshed each time
 * getInstance runs, so every caller shares it and it reflects the service as of the latest
 * getInstance call. Each method logs begin and end markers, skips the call when no service is
 * held, and catches RemoteException, logging its message. In both of those cases the method
 * returns its preset default (false, null or -1), so callers cannot tell a failed call from a
 * negative answer.
 */
package com.telravio.directcontrol.firewall;

import android.os.RemoteException;

import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.SamsungAgentManager;

import java.util.List;

public final class FirewallPolicyManagerSAFE implements FirewallPolicyManager {
    /**
     * Static, so whichever handle the constructor or the latest getInstance call stored is the one
     * all methods read. Every method checks it for null before calling through it.
     */
    private static ISAFEAgentService mAgentService = null;
    private static final String TAG = "FirewallPolicyManagerSAFE";
    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static FirewallPolicyManagerSAFE mInstance = null;

    /**
     * Private, so instances come only from getInstance. It fetches the service handle just as
     * getInstance does.
     */
    private FirewallPolicyManagerSAFE() {
        // Init the mAgentService with a valid instance.
        mAgentService = SamsungAgentManager.getInstance().getAgentService();
    }

    /**
     * Returns the single instance and re-reads the agent service on every call. If the handle in
     * SamsungAgentManager has changed since the last call, it replaces the stored one for all
     * users.
     */
    public static FirewallPolicyManagerSAFE getInstance() {
        if (mInstance == null) {
            mInstance = new FirewallPolicyManagerSAFE();
        }
        // Init the mAgentService with a valid instance.
        mAgentService = SamsungAgentManager.getInstance().getAgentService();
        return mInstance;
    }
    
    /**
     * Sends the allow rules to the service unchanged and returns its answer. Returns false when no
     * service is held or the remote call throws.
     */
    @Override
    public boolean addIptablesAllowRules(List<String> rules) {
        LogUtil.debug(TAG, "addIptablesAllowRules-begin");
        boolean result = false;
        // With no service held, the remote call is skipped and the default false is returned.
        if (mAgentService != null) {
            try {
                result = mAgentService.addIptablesAllowRules(rules);
            } catch (RemoteException re) {
                // Only RemoteException is caught. Its message is logged and the default result
                // stands, so the caller sees the same false as a refusal.
                LogUtil.debug(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "addIptablesAllowRules-end");
        return result;
    }

    /**
     * Passes the deny rules through in one remote call. Returns false if the service is missing or
     * the call fails.
     */
    @Override
    public boolean addIptablesDenyRules(List<String> rules) {
        LogUtil.debug(TAG, "addIptablesDenyRules-begin");
        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.addIptablesDenyRules(rules);
            } catch (RemoteException re) {
                LogUtil.debug(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "addIptablesDenyRules-end");
        return result;
    }
    
    /**
     * Forwards the redirect-exception rule list as given and returns the service's reply, or false
     * on a missing service or a RemoteException.
     */
    @Override
    public boolean addIptablesRedirectExceptionsRules(List<String> RedirectExceptionsRules) {
        LogUtil.debug(TAG, "addIptablesRedirectExceptionsRules-begin");
        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.addIptablesRedirectExceptionsRules(RedirectExceptionsRules);
            } catch (RemoteException re) {
                LogUtil.debug(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "addIptablesRedirectExceptionsRules-end");
        return result;
    }
    
    /**
     * Forwards the reroute rule list in a single remote call and returns the service's success
     * flag, which defaults to false.
     */
    @Override
    public boolean addIptablesRerouteRules(List<String> rulesList) {
        LogUtil.debug(TAG, "addIptablesRerouteRules-begin");
        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.addIptablesRerouteRules(rulesList);
            } catch (RemoteException re) {
                LogUtil.debug(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "addIptablesRerouteRules-end");
        return result;
    }
    
    /**
     * Asks the service to clear the allow rules. A false result can mean either that the service
     * refused or that it was unreachable.
     */
    @Override
    public boolean cleanIptablesAllowRules() {
        LogUtil.debug(TAG, "cleanIptablesAllowRules-begin");
        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.cleanIptablesAllowRules();
            } catch (RemoteException re) {
                LogUtil.debug(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "cleanIptablesAllowRules-end");
        return result;
    }
    
    /**
     * Asks the service to clear the deny rules, with the same false default as the other clean
     * calls.
     */
    @Override
    public boolean cleanIptablesDenyRules() {
        LogUtil.debug(TAG, "cleanIptablesDenyRules-begin");
        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.cleanIptablesDenyRules();
            } catch (RemoteException re) {
                LogUtil.debug(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "cleanIptablesDenyRules-end");
        return result;
    }

    /**
     * Asks the service to clear the proxy rules and returns its reply, or false when unavailable.
     */
    @Override
    public boolean cleanIptablesProxyRules() {
        LogUtil.debug(TAG, "cleanIptablesProxyRules-begin");
        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.cleanIptablesProxyRules();
            } catch (RemoteException re) {
                LogUtil.debug(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "cleanIptablesProxyRules-end");
        return result;
    }
    
    /**
     * Clears the redirect-exception rules through the service. Returns false by default.
     */
    @Override
    public boolean cleanIptablesRedirectExceptionsRules() {
        LogUtil.debug(TAG, "cleanIptablesRedirectExceptionsRules-begin");
        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.cleanIptablesRedirectExceptionsRules();
            } catch (RemoteException re) {
                LogUtil.debug(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "cleanIptablesRedirectExceptionsRules-end");
        return result;
    }

    /**
     * Clears the reroute rules through the service. Returns false by default.
     */
    @Override
    public boolean cleanIptablesRerouteRules() {
        LogUtil.debug(TAG, "cleanIptablesRerouteRules-begin");
        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.cleanIptablesRerouteRules();
            } catch (RemoteException re) {
                LogUtil.debug(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "cleanIptablesRerouteRules-end");
        return result;
    }
    
    /**
     * Returns the allow rules as the service reports them, or null when no service is held or the
     * call throws, so callers must handle null.
     */
    @Override
    public List<String> getIptablesAllowRules() {
        LogUtil.debug(TAG, "getIptablesAllowRules-begin");
        List<String> result = null;
        if (mAgentService != null) {
            try {
                result = mAgentService.getIptablesAllowRules();
            } catch (RemoteException re) {
                LogUtil.debug(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "getIptablesAllowRules-end");
        return result;
    }

    /**
     * Returns the deny rules from the service, or null when there is no service or a
     * RemoteException occurs.
     */
    @Override
    public List<String> getIptablesDenyRules() {
        LogUtil.debug(TAG, "getIptablesDenyRules-begin");
        List<String> result = null;
        if (mAgentService != null) {
            try {
                result = mAgentService.getIptablesDenyRules();
            } catch (RemoteException re) {
                LogUtil.debug(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "getIptablesDenyRules-end");
        return result;
    }

    /**
     * Reads the iptables switch. False is returned both when the switch is off and when the
     * service cannot be reached.
     */
    @Override
    public boolean getIptablesOption() {
        LogUtil.debug(TAG, "getIptablesOption-begin");
        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.getIptablesOption();
            } catch (RemoteException re) {
                LogUtil.debug(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "getIptablesOption-end");
        return result;
    }

    /**
     * Returns the proxy rules from the service, or null when it is unavailable.
     */
    @Override
    public List<String> getIptablesProxyRules() {
        LogUtil.debug(TAG, "getIptablesProxyRules-begin");
        List<String> result = null;
        if (mAgentService != null) {
            try {
                result = mAgentService.getIptablesProxyRules();
            } catch (RemoteException re) {
                LogUtil.debug(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "getIptablesProxyRules-end");
        return result;
    }
    
    /**
     * Returns the redirect-exception rules from the service, or null when it is unavailable.
     */
    @Override
    public List<String> getIptablesRedirectExceptionsRules() {
        LogUtil.debug(TAG, "getIptablesRedirectExceptionsRules-begin");
        List<String> result = null;
        if (mAgentService != null) {
            try {
                result = mAgentService.getIptablesRedirectExceptionsRules();
            } catch (RemoteException re) {
                LogUtil.debug(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "getIptablesRedirectExceptionsRules-end");
        return result;
    }

    /**
     * Returns the reroute rules from the service, or null when it is unavailable.
     */
    @Override
    public List<String> getIptablesRerouteRules() {
        LogUtil.debug(TAG, "getIptablesRerouteRules-begin");
        List<String> result = null;
        if (mAgentService != null) {
            try {
                result = mAgentService.getIptablesRerouteRules();
            } catch (RemoteException re) {
                LogUtil.debug(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "getIptablesRerouteRules-end");
        return result;
    }
    
    @Override
    public int getNetworkForMarket() {
        LogUtil.debug(TAG, "getNetworkForMarket-begin");
        // -1 is kept as the result when no service is held or the remote call throws, so callers
        // must treat it as "no answer".
        int result = -1;
        if (mAgentService != null) {
            try {
                result = mAgentService.getNetworkForMarket();
            } catch (RemoteException re) {
                LogUtil.debug(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "getNetworkForMarket-end");
        return result;
    }
    
    /**
     * Asks the service to remove the given deny rules and returns its reply, or false when
     * unavailable.
     */
    @Override
    public boolean removeIptablesDenyRules(List<String> rules) {
        LogUtil.debug(TAG, "removeIptablesDenyRules-begin");
        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.removeIptablesDenyRules(rules);
            } catch (RemoteException re) {
                LogUtil.debug(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "removeIptablesDenyRules-end");
        return result;
    }
    
    /**
     * Sets the iptables switch and logs the requested status at the start. Returns false on a
     * missing service or a RemoteException.
     */
    @Override
    public boolean setIptablesOption(boolean status) {
        LogUtil.debug(TAG, "setIptablesOption-begin status: " + status);
        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.setIptablesOption(status);
            } catch (RemoteException re) {
                LogUtil.debug(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "setIptablesOption-end");
        return result;
    }
    
    /**
     * Sets the proxy switch and logs the requested status. Returns false on a missing service or a
     * RemoteException.
     */
    @Override
    public boolean setIptablesProxyOption(boolean status) {
        LogUtil.debug(TAG, "setIptablesProxyOption-begin status: " + status);
        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.setIptablesProxyOption(status);
            } catch (RemoteException re) {
                LogUtil.debug(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "setIptablesProxyOption-end");
        return result;
    }
    
    /**
     * Sends the proxy address and port exactly as received, as strings, and both appear in the
     * begin log line. Returns false when unavailable.
     */
    @Override
    public boolean setIptablesProxyRules(String ip, String port) {
        LogUtil.debug(TAG, "setIptablesProxyRules-begin ip: " + ip + " port:"  + port);
        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.setIptablesProxyRules(ip, port);
            } catch (RemoteException re) {
                LogUtil.debug(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "setIptablesProxyRules-end");
        return result;
    }
    
    /**
     * Sends the market network type unchanged and logs it. There is no range check here, so any
     * int reaches the service.
     */
    @Override
    public boolean setNetworkForMarket(int networkType) {
        LogUtil.debug(TAG, "setNetworkForMarket-begin networkType: " + networkType);
        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.setNetworkForMarket(networkType);
            } catch (RemoteException re) {
                LogUtil.debug(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "setNetworkForMarket-end");
        return result;
    }
    
    /**
     * Turns URL filtering on or off through the service. Returns false on a missing service or a
     * RemoteException.
     */
    @Override
    public boolean setURLFilterEnabled(boolean enabled) {
        LogUtil.debug(TAG, "setURLFilterEnabled-begin enable: " + enabled);
        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.setURLFilterEnabled(enabled);
            } catch (RemoteException re) {
                LogUtil.debug(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "setURLFilterEnabled-end");
        return result;
    }
    
    /**
     * Hands the URL list to the service as given. The begin log leaves the list out. Returns false
     * when unavailable.
     */
    @Override
    public boolean setURLFilterList(List<String> urlList) {
        LogUtil.debug(TAG, "setURLFilterList-begin");
        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.setURLFilterList(urlList);
            } catch (RemoteException re) {
                LogUtil.debug(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "setURLFilterList-end");
        return result;
    }
    
    /**
     * Turns URL filter reporting on or off through the service. Returns false when unavailable.
     */
    @Override
    public boolean setURLFilterReportEnabled(boolean enabled) {
        LogUtil.debug(TAG, "setURLFilterReportEnabled-begin enable: " + enabled);
        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.setURLFilterReportEnabled(enabled);
            } catch (RemoteException re) {
                LogUtil.debug(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "setURLFilterReportEnabled-end");
        return result;
    }

}
