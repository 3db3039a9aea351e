/*
 * Lists the device's derived-credential certificates from MideriaManager and lets the user add or
 * delete them from the options menu. Each resume reads the provisioned flag from preferences. When
 * the flag is unset, a "none configured" message is shown; when it is set, the manager's
 * certificate list goes through displayCerts. mHideAdd, set on those paths, decides in
 * onPrepareOptionsMenu whether add or delete is offered, and invalidateOptionsMenu re-runs that
 * check. The fragment passes itself as the callback to provisioning and to MideriaCertTask, and
 * provision and mideriaCerts route results back into the same display logic.
 */
package com.telravio.directcontrol.activity.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.certauth.DcCertAuthInfo;
import com.telravio.directcontrol.certauth.DcCertListAdapter;
import com.telravio.directcontrol.certauth.MideriaCertTask;
import com.telravio.directcontrol.certauth.MideriaManager;
import com.mideria.ProvisionResponseCallback;

import java.util.List;

public class MideriaFragment extends PreferenceFragment implements MideriaManager.MideriaFramework {

    private static final String TAG = MideriaFragment.class.getSimpleName();

    private MideriaManager mideriaManager;
    private DcCertListAdapter mideriaCertListAdapater;
    private TextView mNoDCConfigured;
    private ListView mMideriaDCList;
    private LinearLayout mMideriaDCLayout;
    private ProgressBar mProgressBar;
    private MenuItem mDeleteItem;
    private MenuItem mAddItem;
    /**
     * True while certificates are displayed, so the menu then offers delete instead of add.
     */
    private boolean mHideAdd;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
        // fragment.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.mideria_fragment, container, false);

        mNoDCConfigured = (TextView)view.findViewById(R.id.mideria_no_dc);
        mMideriaDCList = (ListView) view.findViewById(R.id.mideria_dc);
        mMideriaDCLayout = (LinearLayout) view.findViewById(R.id.mideria_list_layout);
        mProgressBar = (ProgressBar) view.findViewById(R.id.mideria_progressBar);


        // The same manager instance serves the refresh, add and delete paths.
        mideriaManager = MideriaManager.getInstance();

        mNoDCConfigured.setText(R.string.no_mideria_derived_creds_configured);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mideria_menu, menu);
        // Kept as fields so onPrepareOptionsMenu can toggle them after each invalidateOptionsMenu.
        mDeleteItem = menu.findItem(R.id.menu_mideria_delete);
        mAddItem = menu.findItem(R.id.menu_mideria_add);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Exactly one of the two items is visible at a time.
        if(mHideAdd) {
            mDeleteItem.setVisible(true);
            mAddItem.setVisible(false);
        }
        else {
            mDeleteItem.setVisible(false);
            mAddItem.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            case R.id.menu_mideria_add:
                addMideria();
                break;
            case R.id.menu_mideria_delete:
                deleteMideria();
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Refreshes each time the fragment resumes, so the display follows the currently stored
        // provisioned flag.
        showMideriaDCInfo();
    }

    private void showMideriaDCInfo(){
        boolean isMideriaProvisioned = TelravioPreferenceUtils.getBoolean("pref_is_mideria_provisioned", false);
        List<DcCertAuthInfo> certs;
        // When not provisioned, the spinner and list are hidden, the message is shown and add is
        // offered.
        if(!isMideriaProvisioned) {
            mProgressBar.setVisibility(View.GONE);
            mNoDCConfigured.setVisibility(View.VISIBLE);
            mMideriaDCLayout.setVisibility(View.GONE);
            mHideAdd = false;
            getActivity().invalidateOptionsMenu();
        }
        else {
            // The spinner is shown first and is hidden by displayCerts only when the list is
            // non-empty.
            mProgressBar.setVisibility(View.VISIBLE);
            certs = mideriaManager.getMideriaCertList();
            displayCerts(certs);
        }
    }

    private void displayCerts(List<DcCertAuthInfo> certs) {
        // On a null or empty list nothing changes, so the spinner stays visible and the menu keeps
        // its previous state.
        if (certs != null && certs.size() != 0) {
            mProgressBar.setVisibility(View.GONE);
            mNoDCConfigured.setVisibility(View.GONE);
            mMideriaDCLayout.setVisibility(View.VISIBLE);
            mHideAdd = true;
            getActivity().invalidateOptionsMenu();
            // A new adapter is built on each call instead of updating the old one.
            mideriaCertListAdapater = new DcCertListAdapter(getActivity(), certs);
            mMideriaDCList.setAdapter(mideriaCertListAdapater);
        }
    }

    private void addMideria() {
        // Passes this fragment as the MideriaFramework callback, so the manager can report back
        // through provision and mideriaCerts.
        mideriaManager.provisionMideria(getActivity(), this);
    }

    private void deleteMideria() {
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(getString(R.string.delete_mideria));
        alertDialog.setMessage(getString(R.string.delete_mideria_message));
        // Yes deletes the certificate, confirms with a long toast and re-runs showMideriaDCInfo,
        // which picks its branch from the stored provisioned flag.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), (dialog, which) -> {
            mideriaManager.deleteMideriaCert(getActivity());

            Toast.makeText(getActivity(), getString(R.string.delete_mideria_success), Toast.LENGTH_LONG)
                    .show();
            showMideriaDCInfo();
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), (dialog, which) -> {
            dialog.dismiss();
        });
        alertDialog.show();
    }

    @Override
    public void mideriaCerts(List<DcCertAuthInfo> certs) {
        // Lists delivered through the MideriaFramework interface use the same display path as a
        // refresh, including its null and empty handling.
        displayCerts(certs);
    }

    @Override
    public void provision(ProvisionResponseCallback.ResponseStatus responseStatus) {
        // Only Success is acted on, and any other status leaves the screen unchanged.
        if(responseStatus == ProvisionResponseCallback.ResponseStatus.Success){
            mProgressBar.setVisibility(View.VISIBLE);
            mNoDCConfigured.setVisibility(View.GONE);
            // Storing the flag makes later calls of showMideriaDCInfo take the provisioned branch.
            TelravioPreferenceUtils.putBoolean("pref_is_mideria_provisioned", true);
            // The task receives this fragment as its callback.
            MideriaCertTask certAuthTask = new MideriaCertTask(getActivity(), this);
            if(!certAuthTask.isExecuting()) {
                certAuthTask.run();
            }
        }
    }
}
