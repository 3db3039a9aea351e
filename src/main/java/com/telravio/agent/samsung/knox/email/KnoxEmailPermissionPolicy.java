package com.telravio.agent.samsung.knox.email;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicy;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Email permissions of the container: the accounts allowed to forward mail, the accounts allowed
 * to use HTML, and whether accounts may be added. The applied state is the provider's inverted
 * "changed" flag.
 */
public class KnoxEmailPermissionPolicy extends AbstractKnoxPolicy {
    private static final int TYPE_ALLOW_FORWARDING = 1;
    private static final int TYPE_ALLOW_HTML = 2;
    private static final int TYPE_ALLOW_ACCOUNT_ADDITION = 3;

    private List<String> mAllowedEmailForwardings = new ArrayList<String>();
    private List<String> mAllowedHtmlEmails = new ArrayList<String>();
    /**
     * Account addition stays allowed when the policy has no row for it.
     */
    private boolean mAllowAccountAddition = true;

    public KnoxEmailPermissionPolicy(List<KnoxEmailPermission> permissions) {
        for (KnoxEmailPermission permission : permissions) {
            switch (permission.type) {
                case TYPE_ALLOW_FORWARDING:
                    mAllowedEmailForwardings.add(permission.value);
                    break;
                case TYPE_ALLOW_HTML:
                    mAllowedHtmlEmails.add(permission.value);
                    break;
                case TYPE_ALLOW_ACCOUNT_ADDITION:
                    // The flag is stored either as "true"/"false" or as a SQLite 1/0.
                    mAllowAccountAddition = "1".equals(permission.value) || Boolean.parseBoolean(permission.value);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean isPolicyApplied() {
        return !KnoxProviderUtils.isEmailPermissionPolicyChanged();
    }

    @Override
    public void setPolicyApplied(boolean policyApplied) {
        KnoxProviderUtils.setEmailPermissionPolicyChanged(!policyApplied);
    }

    public List<String> getAllowedEmailForwardings() {
        return mAllowedEmailForwardings;
    }

    public List<String> getAllowedHtmlEmails() {
        return mAllowedHtmlEmails;
    }

    public boolean isAllowAccountAddition() {
        return mAllowAccountAddition;
    }
}
