/*
 * Handles a click on a Wi-Fi profile preference by showing a dialog for that profile. For a TLS
 * profile that still needs configuring, it first runs a credential-storage check and opens the
 * dialog from that check's callback. If Wi-Fi is off, it shows a prompt that opens system Wi-Fi
 * settings instead. Otherwise it builds the dialog in code: security type, anonymous identity,
 * username, a password field for non-TLS EAP, and a Configure or Update button that starts
 * WifiAsyncTask. The inherited mAlertDialog field acts as a guard: while it is non-null, clicks
 * are ignored, and every button that closes a dialog sets it back to null.
 */
package com.telravio.directcontrol.wifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.preference.Preference;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.SAFEConfigManager;
import com.telravio.directcontrol.profile.ui.AbstractDialogPreference;
import com.telravio.directcontrol.wifi.samsung.WifiPolicyManagerUltility;

import org.apache.commons.lang3.StringUtils;

public class WifiViewClickLsntr extends AbstractDialogPreference {
	
	private static final String TAG = "WifiViewClickLsntr";
	/**
	 * The password field is created only for non-TLS EAP profiles; it stays null otherwise, and
	 * the positive-button listener checks for that.
	 */
	private EditText mPasswordVal;
	private WifiConfigObj mObject;
	private Context mContext;
	private Resources mResources;
	
	public WifiViewClickLsntr(WifiConfigObj object, Context context) {
		mObject = object;
		mContext = context;
		mResources = context.getResources();
		mPasswordVal = null;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// A non-null mAlertDialog means a dialog is already showing, so repeated clicks do not
		// stack dialogs.
		if(mAlertDialog == null)
		{
			// TLS profiles that still need configuring require credential storage first
			if(((mObject.mSecurityType & 0x40) > 0) && mObject.getErrorInConfig() == 1) {
				// The dialog is opened from the callback, after the credential-storage check, and
				// not directly from this click.
				SAFEConfigManager.getInstance(mContext).checkCredentialStorageStatus(new SAFEConfigManager.Callback() {

					@Override
					public void callback() {
						doOnClick(mObject);
					}
					
				});
			} else {
				doOnClick(mObject);
			}
		}
		
		return false;
	}
	
	private void doOnClick(final WifiConfigObj wifiObj) {
		// Check service status
		if (!WifiPolicyManagerUltility.isWifiEnabled()) {
			remindUserTurnOnWifi();
		} else {
			// isSupported decides between showing a "not supported" message and showing the EAP
			// fields, and it also decides whether any positive button is added.
			final boolean isSupported = WifiProfileManager.checkSecurityType(wifiObj);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					mContext).setTitle(mObject.name);
			// The dialog cannot be cancelled, so it closes only through its buttons, and each of
			// them clears mAlertDialog; otherwise the guard in onPreferenceClick could stay set.
			builder.setCancelable(false);
			
			LinearLayout layout = new LinearLayout(mContext);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

			TextView securityTitleTxt = new TextView(mContext);
			securityTitleTxt.setText(mResources.getString(R.string.security_type));
			securityTitleTxt.setPadding(20, 20, 0, 0);
			securityTitleTxt.setTextSize(15);
			layout.addView(securityTitleTxt);

			TextView securityValTxt = new TextView(mContext);
			String type = getTypes(wifiObj.mSecurityType);
			securityValTxt.setText(type);
			layout.addView(securityValTxt);
			securityValTxt.setPadding(20, 0, 0, 20);
			securityValTxt.setTypeface(null, Typeface.BOLD);
			securityValTxt.setTextSize(20);

			addNegativeButton(builder, android.R.string.cancel);

			if (!isSupported) {
				TextView usrIdentityVal = new TextView(mContext);
				usrIdentityVal.setText(mContext.getString(R.string.wifi_is_not_supported));
				usrIdentityVal.setPadding(20, 20, 0, 0);
				usrIdentityVal.setTextSize(22);
				layout.addView(usrIdentityVal);
			} else if ((wifiObj.mSecurityType & 0x80) > 0
						|| (wifiObj.mSecurityType & 0x10) > 0
							|| (wifiObj.mSecurityType & 0x40) > 0) {
				if(!StringUtils.isEmpty(wifiObj.getOuterIdentity())) {
					TextView usrTitleTxt = new TextView(mContext);
					TextView usrAnonymousIdentityVal = new TextView(mContext);
	
					usrTitleTxt.setText(mResources.getString(R.string.wifi_anonymous_identity));
					usrTitleTxt.setPadding(20, 20, 0, 0);
					usrTitleTxt.setTextSize(15);
	
					usrAnonymousIdentityVal.setText(wifiObj.getOuterIdentity());
					usrAnonymousIdentityVal.setPadding(20, 0, 0, 10);
					usrAnonymousIdentityVal.setTypeface(null, Typeface.BOLD);
	
					usrAnonymousIdentityVal.setTextSize(20);
					layout.addView(usrTitleTxt);
					layout.addView(usrAnonymousIdentityVal);
				}
				
				if(!StringUtils.isEmpty(wifiObj.getUsername())) {
					TextView usrNameTitleTxt = new TextView(mContext);
					TextView userName = new TextView(mContext);
					
					usrNameTitleTxt.setText(mResources.getString(R.string.wifi_user_name_eap));
					usrNameTitleTxt.setPadding(20, 20, 0, 0);
					usrNameTitleTxt.setTextSize(15);

					userName.setText(wifiObj.getUsername());
					userName.setPadding(20, 0, 0, 10);
					userName.setTypeface(null, Typeface.BOLD);

					userName.setTextSize(20);
					layout.addView(usrNameTitleTxt);
					layout.addView(userName);
				}
				
				// TLS profiles get no password field, so a TLS update has no password to copy into
				// the profile.
				if((wifiObj.mSecurityType & 0x40) <= 0) {
					TextView passwordTxt = new TextView(mContext);
					mPasswordVal = new EditText(mContext);
					// Set EditText layout width as match_parent, set left margin as 20px
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(20, 0, 0, 0);
					mPasswordVal.setLayoutParams(params);
					mPasswordVal.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					mPasswordVal.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
						}

						@Override
						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
							// The positive button is enabled only while the field holds at least
							// one character.
							String password = mPasswordVal.getText().toString();
							if (password == null || password.length() <= 0) {
								mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
							} else {
								mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
							}
						}
					});
					passwordTxt.setText(mResources.getString(R.string.password));
					passwordTxt.setPadding(20, 20, 0, 0);
					passwordTxt.setTextSize(15);
					layout.addView(passwordTxt);
					layout.addView(mPasswordVal);
				}

			}
			
			if(isSupported) {
				// A profile marked with a configuration error always gets Configure. Otherwise &&
				// binds tighter than ||, so the test reads PEAP or (TTLS without TLS); for example
				// 0x50 with no error still gets Update.
				if (wifiObj.getErrorInConfig() == 1) {
					builder.setPositiveButton(mResources.getString(R.string.configure),
							mPkiWifiClickLstnr);
				} else if ((wifiObj.mSecurityType & 0x10) > 0 
							|| (wifiObj.mSecurityType & 0x80) > 0
								&& (wifiObj.mSecurityType & 0x40) <= 0) {
					builder.setPositiveButton(mResources.getString(R.string.update),
							mPkiWifiClickLstnr);
				}
			}
			builder.setView(layout);
			mAlertDialog = builder.create();
			// The context must be an Activity for this cast; showing a dialog for a finishing
			// Activity is skipped.
			boolean isFinishing = ((Activity)mContext).isFinishing();
			LogUtil.debug(TAG, "Activity.isFinishing(): " + isFinishing);
			if (!isFinishing) {
				mAlertDialog.show();
				// For PEAP or TTLS, the positive button starts disabled after show until the
				// TextWatcher sees a typed password.
				if (((wifiObj.mSecurityType & 0x10) > 0)
						|| (wifiObj.mSecurityType & 0x80) > 0) {
					mAlertDialog
						.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
							false);
				}
			} else {
				// Clearing the field lets a later click try to build the dialog again.
				mAlertDialog = null;
				LogUtil.warning(TAG,"Activity is finished, cannot show the dialog!");
			}
		}
	}

	/**
	 * Returns the display name for the first set bit in this fixed order, so a value carrying
	 * several bits shows only the earliest; 0x50 shows the TLS name. A value with none of these
	 * bits, such as 0, shows the "unknown" text.
	 */
	private String getTypes(int securityType) {

		String typesStr = mResources.getString(R.string.unknown);

		if ((securityType & 0x2) > 0) {
			typesStr = mResources.getString(R.string.none_security_dispname);
		} else if ((securityType & 0x4) > 0) {
			typesStr = mResources.getString(R.string.wep_security_dispname);
		} else if ((securityType & 0x8) > 0) {
			typesStr = mResources.getString(R.string.wpa_security_dispname);
		} else if ((securityType & 0x40) > 0) {
			typesStr = mResources.getString(
					R.string.eap_enterprise_security_dispname,
					mResources.getString(R.string.eap_enterprise_security_dispname_tls));
		} else if ((securityType & 0x10) > 0) {
			typesStr = mResources.getString(
					R.string.eap_enterprise_security_dispname,
					mResources.getString(R.string.eap_enterprise_security_dispname_peap));
		} else if ((securityType & 0x100) > 0) {
			typesStr = mResources.getString(
					R.string.eap_enterprise_security_dispname,
					mResources.getString(R.string.eap_enterprise_security_dispname_fast));
		} else if ((securityType & 0x80) > 0) {
			typesStr = mResources.getString(
					R.string.eap_enterprise_security_dispname,
					mResources.getString(R.string.eap_enterprise_security_dispname_ttls));
		} else if ((securityType & 0x20) > 0) {
			typesStr = mResources.getString(
					R.string.eap_enterprise_security_dispname,
					mResources.getString(R.string.eap_enterprise_security_dispname_leap));
		}else if((securityType & 0x400) > 0) {
			typesStr = mResources.getString(
					R.string.eap_enterprise_security_dispname,
					mResources.getString(R.string.eap_enterprise_security_dispname_sim));
		} else if((securityType & 0x200) > 0) {
			typesStr = mResources.getString(
					R.string.eap_enterprise_security_dispname,
					mResources.getString(R.string.eap_enterprise_security_dispname_aka));
		}
		
		return typesStr;
	}
	
	private void addNegativeButton(AlertDialog.Builder builder,
			int negativeButton) {
		builder.setNegativeButton(
				mResources.getString(negativeButton),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// Clearing the field reopens the click guard in onPreferenceClick.
						mAlertDialog = null;
					}
				});
	}
	
	private android.content.DialogInterface.OnClickListener mPkiWifiClickLstnr = new android.content.DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The task starts only if the access point exists; a typed password is copied into the
			// profile before WifiAsyncTask reads it. mAlertDialog is cleared on both paths.
			if (WifiProfileManager.isWifiExist(mObject)) {
				if (mPasswordVal != null) {
					String password = mPasswordVal.getText().toString();
					mObject.password = password;
				}
				LogUtil.info(TAG, "configure wifi" + mObject.name);
				new WifiAsyncTask(mObject, mContext).execute();
			} else {
				Toast
						.makeText(
								mContext,
								R.string.selected_wifi_access_point_is_not_found,
								Toast.LENGTH_LONG)
						.show();
			}
			mAlertDialog = null;
		}
	};
	
	/**
	 * This prompt is also stored in mAlertDialog, so further preference clicks are ignored until
	 * OK is pressed.
	 */
	private void remindUserTurnOnWifi() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mObject.name).setMessage(
				R.string.please_turn_on_wifi).setPositiveButton(
				android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent in = new Intent(Settings.ACTION_WIFI_SETTINGS);
						// FLAG_ACTIVITY_NEW_TASK lets startActivity work even if mContext is not
						// an Activity context.
						in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(in);
						// The prompt is dismissed and the guard cleared, so the next click builds
						// the profile dialog once Wi-Fi is on.
						mAlertDialog.dismiss();
						mAlertDialog = null;
					}
				});
	
		builder.setCancelable(false);
		mAlertDialog = builder.create();
		mAlertDialog.show();
	}
}
