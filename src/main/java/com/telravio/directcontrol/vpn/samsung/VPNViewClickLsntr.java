/*
 * Preference click handler that shows one VPN profile in a dialog and, on SAFE devices, lets the
 * user enter a password and push the profile to the agent. A click first waits for
 * SAFEConfigManager's credential storage check, whose callback builds the dialog in doOnClick.
 * What the dialog shows depends on the numeric VPN type and state: some types hide or prefill the
 * password, IPSec and L2TPIPSec get no configure button, and non-SAFE devices get only an
 * explanation. mAlertDialog, inherited from AbstractDialogPreference, marks an open dialog and is
 * cleared on cancel or when the configure task finishes.
 */
package com.telravio.directcontrol.vpn.samsung;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.preference.Preference;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.SAFEConfigManager;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.profile.ui.AbstractDialogPreference;

public class VPNViewClickLsntr extends AbstractDialogPreference {

    private static final String TAG = "VPNViewClickLsntr";

    private MyVPNConfiguration mVPN;
    private Context mContext;

    private Resources mResources;
    private VPNManagerSAFE mVPNManagerSAFE;

    public VPNViewClickLsntr(MyVPNConfiguration vpn, Context context) {
        mVPN = vpn;
        mContext = context;
        mResources = mContext.getResources();
        mVPNManagerSAFE = new VPNManagerSAFE();
    }

    public boolean onPreferenceClick(Preference preference) {
        // A non-null mAlertDialog means a dialog is already up, so repeat clicks are ignored.
        if (mAlertDialog != null) {
            return false;
        }

        // The dialog is built only from the callback, after the credential storage check; the
        // click itself always returns false.
        SAFEConfigManager.getInstance(mContext).checkCredentialStorageStatus(new SAFEConfigManager.Callback() {
            @Override
            public void callback() {
                LogUtil.debug(TAG, "callback-->Begin");
                doOnClick();
                LogUtil.debug(TAG, "callback-->End");
            }
        });
        return false;
    }

    private void doOnClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(mVPN.mDisplayName);
        builder.setCancelable(false);

        // set up the display view
        LayoutInflater factory = LayoutInflater.from(mContext);
        View view = factory.inflate(R.layout.vpnview, null);

        EditText userid = (EditText) view.findViewById(R.id.userid);
        userid.setText(mVPN.mUserName);

        EditText vpntype = (EditText) view.findViewById(R.id.vpntype);
        // mVPNType holds a VPNType ordinal, so reordering the enum's constants changes which label
        // each value gets; values matching none of the listed types show the unknown string.
        if (MyVPNConfiguration.VPNType.IPSec.ordinal() == mVPN.mVPNType) {
            vpntype.setText(mContext.getString(R.string.ipsec_xauth_rsa));
        } else if (MyVPNConfiguration.VPNType.IPSecPSK.ordinal() == mVPN.mVPNType) {
            vpntype.setText(mContext.getString(R.string.ipsec_xauth_psk));
        } else if (MyVPNConfiguration.VPNType.PPTP.ordinal() == mVPN.mVPNType) {
            vpntype.setText(mContext.getString(R.string.pptp));
        } else if (MyVPNConfiguration.VPNType.L2TPIPSecPSK.ordinal() == mVPN.mVPNType) {
            vpntype.setText(mContext.getString(R.string.l2tp_ipssec_psk));
        } else if (MyVPNConfiguration.VPNType.L2TPIPSec.ordinal() == mVPN.mVPNType) {
            vpntype.setText(mContext.getString(R.string.l2tp_ipssec_rsa));
        } else {
            vpntype.setText(mContext.getString(R.string.unknown));
        }

        // For AnyConnect a read-only row with the certificate auth mode is appended to the layout
        // at runtime.
        if (MyVPNConfiguration.VPNType.AnyConnect.ordinal() == mVPN.mVPNType) {
            TextView certificateAuthModeLabel = new TextView(mContext);
            certificateAuthModeLabel.setEms(10);
            certificateAuthModeLabel.setText(R.string.cert_auth_mode);
            certificateAuthModeLabel.setVisibility(View.VISIBLE);
            EditText certificateAuthMode = new EditText(mContext);
            certificateAuthMode.setText(mVPN.mCertAuthMode);
            certificateAuthMode.setEms(10);
            certificateAuthMode.setEnabled(false);
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.vpnview);
            layout.addView(certificateAuthModeLabel);
            layout.addView(certificateAuthMode);
        }

        EditText host = (EditText) view.findViewById(R.id.host);
        host.setText(mVPN.mServer);

        final EditText passwordTxt = (EditText) view.findViewById(R.id.easpassword);
        EditText state = (EditText) view.findViewById(R.id.state);
        TextView statelbl = (TextView) view.findViewById(R.id.statelbl);
        statelbl.setVisibility(View.GONE);
        // The state row is always hidden.
        state.setVisibility(View.GONE);

        // IPSec takes no password, so its field is hidden; for the other types the field takes
        // focus.
        if (mVPN.mVPNType == MyVPNConfiguration.VPNType.IPSec.ordinal()) {
            TextView passwordlbl = (TextView) view.findViewById(R.id.passwordlbl);
            passwordlbl.setVisibility(View.GONE);
            passwordTxt.setVisibility(View.GONE);
        } else {
            passwordTxt.requestFocus();
        }

        if (mVPN.mVPNType == MyVPNConfiguration.VPNType.L2TPIPSecPSK.ordinal()
                || mVPN.mVPNType == MyVPNConfiguration.VPNType.L2TPIPSec.ordinal()) {
            // Only the L2TP types mask the field and prefill it with the stored password.
            passwordTxt.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordTxt.setText(mVPN.mPassword);
        }

        final boolean isSAFE = SamsungAgentManager.getInstance().isSAFEDevice();
        if (isSAFE) {
            builder.setNegativeButton(mResources.getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.cancel();
                            mAlertDialog = null;
                        }
                    });
            // IPSec and L2TPIPSec get only the cancel button; when their state is STATE_UNKNOWN, a
            // line reporting the PKI configuration failure is added.
            if (MyVPNConfiguration.VPNType.IPSec.ordinal() == mVPN.mVPNType
                    || MyVPNConfiguration.VPNType.L2TPIPSec.ordinal() == mVPN.mVPNType) {
                if (MyVPNConfiguration.State.STATE_UNKNOWN == mVPN.mState) {
                    // Cert for VPN is not ready
                    TextView info = new TextView(mContext);
                    info.setText(mContext.getString(R.string.vpn_pki_configuration_failed));
                    info.setTextSize(20);
                    ((LinearLayout) view.findViewById(R.id.vpnview)).addView(info);
                }
            } else {
                String buttonName = mResources.getString(R.string.configure_vpn);
                // The button reads Update once the profile is idle, otherwise Configure.
                if (MyVPNConfiguration.State.STATE_IDLE == mVPN.mState) {
                    buttonName = mResources.getString(R.string.update);
                }
                builder.setPositiveButton(buttonName, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The typed password is copied into mVPN on the UI thread before the task
                        // is queued, so the background task reads a value that no longer changes.
                        if (MyVPNConfiguration.VPNType.IPSec.ordinal() != mVPN.mVPNType) {
                            String password = passwordTxt.getText().toString();
                            mVPN.mPassword = password;
                        }
                        // Configuration runs off the UI thread. mAlertDialog is cleared whether or
                        // not startConfigureAgent throws.
                        ThreadModule.getInstance().enqueueTask(new Runnable() {
                            @RunOnBackgroundThread
                            public void run() {
                                try {
                                    LogUtil.info(TAG, "Configure vpn :" + mVPN.mDisplayName);
                                    mVPNManagerSAFE.startConfigureAgent(mVPN);
                                    mAlertDialog = null;
                                } catch (Exception e) {
                                    mAlertDialog = null;
                                    LogUtil.error(TAG, e.getMessage());
                                    // This runs on the background thread, so the failure toast
                                    // goes through showToast, which posts to the main looper.
                                    VPNManagerUltility.showToast(mContext.getString(R.string.vpn_configuration_failed));
                                }
                            }
                        });
                    }
                });
            }
        } else { // not SAFE
            // Without SAFE the dialog only informs: a single OK button, no password field, and a
            // message that VPN is supported in SAFE.
            builder.setNegativeButton(mResources.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.cancel();
                    mAlertDialog = null;
                }
            });

            // hide passwordTxt and passwordlbl
            TextView passwordlbl = (TextView) view.findViewById(R.id.passwordlbl);
            passwordlbl.setVisibility(View.GONE);
            passwordTxt.setVisibility(View.GONE);
            // Add message
            TextView info = new TextView(mContext);
            info.setText(mContext.getString(R.string.VPN_is_supported_in_SAFE));
            info.setTextSize(20);
            ((LinearLayout) view.findViewById(R.id.vpnview)).addView(info);
        }
        builder.setView(view);
        mAlertDialog = builder.create();
        // The keyboard stays hidden when the dialog opens, and the window resizes when the
        // keyboard appears.
        mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // mContext must be an Activity or the cast throws; a finishing Activity gets no dialog,
        // and mAlertDialog is reset so the next click can try again.
        boolean isFinishing = ((Activity) mContext).isFinishing();
        LogUtil.debug(TAG, "Activity.isFinishing(): " + isFinishing);
        if (!isFinishing) {
            mAlertDialog.show();

            // Dialog buttons exist only after show(), so the positive button is turned off here
            // and a text watcher turns it on while the password is non-empty, e.g. typing "a"
            // enables it and deleting it disables it again.
            if (mVPN.mVPNType != MyVPNConfiguration.VPNType.IPSec.ordinal()) {
                mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                passwordTxt.addTextChangedListener(new TextWatcher() {
                    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                    }

                    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                    }

                    public void afterTextChanged(final Editable s) {
                        String password = passwordTxt.getText().toString();
                        // Guards against edits that arrive after cancel or the configure task has
                        // cleared the dialog reference.
                        if (mAlertDialog != null) {
                            if (password != null && password.length() > 0) {
                                mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            } else {
                                mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            }
                        }
                    }
                });
            }
        } else {
            mAlertDialog = null;
            LogUtil.warning(TAG, "Activity is finished, cannot show the dialog!");
        }
    }
}
