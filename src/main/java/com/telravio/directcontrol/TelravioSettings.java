/*
 * Settings screen that hosts TelravioSettingsFragment in fragment_container and forwards the
 * launching intent's extras to it as arguments. Sub-screens opened from preferences or from the
 * OPEN_SECURITY_OPTION and OPEN_DERIVED_CREDENTIAL extras replace that fragment on the back stack,
 * and onBackPressed pops them. The activity also receives password-change results and shows them
 * in a Snackbar, and hands permission results to the PermissionHelper given to checkPermissions
 * last. When an app PIN is set, the lock extra sends the user to MainDrawerActivity with a forced
 * lock.
 */
package com.telravio.directcontrol;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.Permissions.PermissionHelper;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.activity.fragment.TelravioSettingsFragment;
import com.telravio.directcontrol.activity.fragment.DerivedCredentialInfoFragment;
import com.telravio.directcontrol.activity.fragment.PasswordDialogFragment;
import com.telravio.directcontrol.activity.fragment.SecurityOptionsFragment;
import com.telravio.directcontrol.app.activity.TelravioFragmentActivity;
import com.telravio.directcontrol.utilities.AppUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * The activity to show and modify the settings for membermanager.
 */
public class TelravioSettings extends TelravioFragmentActivity implements
		PreferenceFragment.OnPreferenceStartFragmentCallback, TelravioSettingsFragment.SettingDialogListener,
        PasswordDialogFragment.PasswordChangeListener {

    private static final String TAG = "TelravioSettings";
    public final static int  SETTINGS_URL_CHANGE_REQ_CODE = 1;
    public final static String EXTRA_URL_MODIFIED = "EXTRA_URL_MODIFIED";
    public  static final String SCROLL_TO_SETTINGS_BOTTOM = "scrollToSettingsBottom";
    /**
     * Of these extra keys, only OPEN_SECURITY_OPTION, OPEN_DERIVED_CREDENTIAL and
     * OPEN_SECURITY_OPTION_WITH_LOCK are read in this class. The rest reach the root fragment
     * inside the forwarded extras bundle.
     */
    public static final String OPEN_CHANGE_PASSWORD = "showChangePassword";
    public static final String OPEN_DERIVED_CREDENTIAL = "showDerivedCredential";
    public static final String OPEN_SETTINGS = "showSettings";
    public static final String OPEN_SECURITY_OPTION = "SecurityOption";
    public static final String OPEN_SECURITY_OPTION_WITH_LOCK = "SecurityOptionWithLock";
    public static final String ALLOW_ADMIN_LOCATION_TRACKING = "allowAdminLocationTracking";
    /**
     * The helper of the last permission request, so the result can be handed back to it.
     */
    private PermissionHelper mPermissionHelper;
	public TelravioSettings() {
		addBehavior(2);
        addBehavior(3);
        removeBehavior(7);
	}

	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);
        boolean isShowSecurityOption = false;
        boolean isShowDC = false;
		setContentView(R.layout.centrifysettings_activity);
        initToolBar();
        // force show Home as up button
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        if (intent != null) {
            isShowSecurityOption = intent.getBooleanExtra(
                    OPEN_SECURITY_OPTION, false);
            isShowDC = intent.getBooleanExtra(
                    OPEN_DERIVED_CREDENTIAL, false);
            // getExtras returns null when the intent has no extras, so the root fragment may
            // receive null arguments.
            bundle = intent.getExtras();
        }
        // Only on first creation. After recreation the fragment manager restores the fragment and
        // back stack itself, and adding them again would stack duplicates.
        if (instanceState == null) {
            TelravioSettingsFragment f = new TelravioSettingsFragment();
            f.setArguments(bundle);
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, f).commit();
            // If both extras are true, security options win and the DC screen is not opened.
            if(isShowSecurityOption) {
                loadSecurityOptions();
            } else if(isShowDC) {
                loadDCFragment();
            }
        }
	}
	
	@Override
    protected void onResume() {
	    super.onResume();
        Intent intent = getIntent();
        // Runs on every resume while the intent still carries the lock extra. It sets
        // pref_app_force_lock and starts MainDrawerActivity with FLAG_ACTIVITY_CLEAR_TOP, which
        // clears activities above an existing instance in the task.
        if(AppUtils.isAppPinSet()) {
            if (intent.getBooleanExtra(OPEN_SECURITY_OPTION_WITH_LOCK,false)) {
                TelravioPreferenceUtils.putBoolean("pref_app_force_lock", true);
                Intent in = new Intent(this, MainDrawerActivity.class);
                in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(in);
            }
        }
    }

    @Override
	public void onBackPressed() {
		// Sub-screens live on the fragment back stack, so back first pops them and then resets the
		// toolbar to the activity title. Only with an empty stack does the activity itself go
		// back.
		if (getFragmentManager().getBackStackEntryCount() == 0) {
			super.onBackPressed();
		} else {
			getFragmentManager().popBackStack();
			setToolBarTitle((String) getTitle());
		}
	}

    @Override
	public boolean onPreferenceStartFragment(PreferenceFragment caller,
			Preference pref) {
		// instantiate the new Fragment
        LogUtil.debug(TAG, "onPreferenceStartFragment");
		// Returning true tells the framework the click is handled, so it does not open the
		// fragment itself.
		shownSubPreference(pref.getFragment(), pref.getTitleRes(), pref.getExtras());
		return true;
	}

    private void loadDCFragment(){
        shownSubPreference(DerivedCredentialInfoFragment.class.getName(),
                R.string.derived_credential_preference_title,null);
    }
    private void loadSecurityOptions() {
        shownSubPreference(SecurityOptionsFragment.class.getName(),
                R.string.security_options,null);
    }
    /**
     * Replaces the current screen with a fragment built from the class name and extras, tags it
     * and its back-stack entry Back, and sets the toolbar title from resId. Both callers above
     * pass null extras.
     */
    private void shownSubPreference(String fName,int resId, Bundle extra){
        Fragment	f	=	Fragment.instantiate(this, fName, extra);
        FragmentTransaction transaction	=getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.fragment_container,f,"Back")
                .addToBackStack("Back").commit();
        setToolBarTitle(getString(resId));
    }

    @Override
    public boolean onChangePasswordClick() {
    	return updateChangePasswordDialog(true);
    }
    
    /**
     * Reuses a dialog already shown under passwordFragmentTag. If none exists, it shows a new one
     * when shownIfNotExist is true and otherwise returns false. onChangePasswordClick passes true,
     * so it always gets true.
     */
    public boolean updateChangePasswordDialog(boolean shownIfNotExist){
    	boolean result	=	true;
    	FragmentManager	localFragmentManager = getFragmentManager();
    	Fragment f = localFragmentManager.findFragmentByTag("passwordFragmentTag");
    	if(f	instanceof PasswordDialogFragment) {  /* Reuse the dialog that is already shown. */
    		((PasswordDialogFragment)f).updateChangePasswordDialog();
    	} else if(shownIfNotExist) {
    		PasswordDialogFragment	newFragment	=	new PasswordDialogFragment();
    		newFragment.show(localFragmentManager, "passwordFragmentTag");
    	} else {
    		result	=	false;
    	}
    	return result;
    }
    
	@Override
	public void onPasswordChangeListener(boolean success, String errorMessage) {
		if (success) {
            View rootView = findViewById(R.id.settings_layout);
            Snackbar.make(rootView, R.string.your_password_has_been_changed,
                    Snackbar.LENGTH_LONG).show();
		} else {    //when failed with a blank message, show nothing.
            // A failure with a blank or null message shows nothing. Only success or a non-blank
            // message produces a Snackbar.
            if (StringUtils.isNoneBlank(errorMessage)) {
                View rootView = findViewById(R.id.settings_layout);
                Snackbar.make(rootView, errorMessage,
                        Snackbar.LENGTH_LONG).show();
            }
		}
	}


    /**
     * Requests the helper's permissions from this activity. Its listener hears at once when they
     * are already granted, otherwise from onRequestPermissionsResult.
     */
    public void checkPermissions(PermissionHelper helper) {
        mPermissionHelper = helper;
        helper.requestPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Each checkPermissions call replaces the stored helper. A result is routed to it only
        // when the request code matches, and any other code goes to the default handling.
        if (mPermissionHelper != null && requestCode == mPermissionHelper.getRequestCode()) {
            mPermissionHelper.onRequestPermissionsResult(permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
