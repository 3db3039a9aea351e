/*
 * Lists the derived credential certificates that DerivedCredentialManager reports, or a "none
 * configured" message when there are none. The views and the message text are set up once in
 * onCreateView. The certificate list is read again and the adapter rebuilt on every onResume, so
 * the screen reflects the manager's state each time it returns to the foreground.
 */
package com.telravio.directcontrol.activity.fragment;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telravio.directcontrol.R;
import com.telravio.directcontrol.certauth.DcCertAuthInfo;
import com.telravio.directcontrol.certauth.DcCertListAdapter;
import com.telravio.directcontrol.certauth.DerivedCredentialManager;

import java.util.List;

/**
 *Fragment to show the list of the Derived Credential certficate details for the configured certificates
 */
public class DerivedCredentialInfoFragment extends PreferenceFragment{

	private static final String TAG = DerivedCredentialInfoFragment.class.getSimpleName();
	
	private TextView mNoDCConfigured;
	private ListView mDCList;
	private LinearLayout mDCLayout;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mideria_fragment, container, false);
		mNoDCConfigured = (TextView)view.findViewById(R.id.mideria_no_dc);
		mDCList = (ListView)view.findViewById(R.id.mideria_dc);
		mDCLayout = (LinearLayout)view.findViewById(R.id.mideria_list_layout);
		// Only the text is set here; whether the message or the list is visible is decided in
		// onResume.
		mNoDCConfigured.setText(R.string.no_derived_creds_configured);
		return view;
	}

    @Override
    public void onResume() {
        super.onResume();
		List<DcCertAuthInfo> certs = DerivedCredentialManager.getInstance().getCertAuthInfoLst();
        // A null list and an empty list both count as none configured and hide the whole list
        // layout.
        if(certs == null || certs.size() == 0){
            mNoDCConfigured.setVisibility(View.VISIBLE);
            mDCLayout.setVisibility(View.GONE);
        }else{
            mNoDCConfigured.setVisibility(View.GONE);
            mDCLayout.setVisibility(View.VISIBLE);
            //Show list of the Derived Credential Configured with the details of the certificates.
            DcCertListAdapter mCertListAdapater = new DcCertListAdapter(getActivity(),certs);
            mDCList.setAdapter(mCertListAdapater);
        }
    }
	
}
