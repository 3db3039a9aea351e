/*
 * Shows devices from DeviceListController in a TelravioRecyclerView, as a single-column list on
 * phones or a 2- or 3-column grid on tablets. The controller reports back through the
 * DeviceListPresenter methods onDevicesLoaded, showDevicesLoadFailed and showProgress, each of
 * which does nothing once isFragmentAlive is false. Devices are loaded when the view is created
 * and on swipe-refresh, and while resumed a local "ACTION_FILTER_APP" broadcast starts a device
 * search. Only one failure dialog is kept and shown at a time, and it is dismissed when the
 * fragment detaches.
 */
package com.telravio.directcontrol.activity.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.rest.data.Device;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.DeviceOverviewActivity;
import com.telravio.directcontrol.activity.adapter.DeviceAdapter;
import com.telravio.directcontrol.activity.adapter.SectionedAdapter;
import com.telravio.directcontrol.activity.view.TelravioRecyclerView;
import com.telravio.directcontrol.device.DeviceListController;
import com.telravio.directcontrol.device.DeviceListPresenter;
import com.telravio.directcontrol.utilities.AppUtils;

import java.util.List;

public class DeviceListFragment extends BaseFragment implements DeviceListPresenter,
        SwipeRefreshLayout.OnRefreshListener, SectionedAdapter.OnItemClickListener {
    private static final String TAG = DeviceListFragment.class.getSimpleName();
    private TelravioRecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private DeviceListController mDeviceListController;
    private DeviceAdapter mAdapter;
    /**
     * Holds the most recent failure dialog, so that a new error and onDetach can dismiss it.
     */
    private Dialog mActionFailedDialog;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.devices_fragment, container, false);
        initRecyclerViewComponents(view);
        // The Handler is tied to the looper of the thread running onCreateView, which is the main
        // thread, so the controller's callbacks can touch views.
        mDeviceListController = new DeviceListController(new Handler(), this);
        // The first load passes true, while swipe-refresh passes false.
        mDeviceListController.loadDevices(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The search receiver is live only between onResume and onPause.
        registerReceiver(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        registerReceiver(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only tablets switch grids on rotation, for example to 3 columns in landscape; phones
        // keep their linear layout.
        if (AppUtils.isTablet(getContext())) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), calculateRecyclerColumnCount());
            mRecyclerView.setLayoutManager(gridLayoutManager);
        }
    }

    private void initRecyclerViewComponents(View view) {
        // The adapter must exist before setAdapter below, or the recycler view would get null.
        initLAPMEndpointAdapter();
        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeContainer);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        mRecyclerView = (TelravioRecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setEmptyView(view.findViewById(R.id.empty_view));
        mRecyclerView.setLoadingView(view.findViewById(R.id.loading_view));
        mRecyclerView.setLayoutManager(getLayoutManager());
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onRefresh() {
        // The spinner is set here and cleared in onDevicesLoaded or showDevicesLoadFailed.
        mSwipeRefreshLayout.setRefreshing(true);
        mDeviceListController.loadDevices(false);
    }

    @Override
    public void onItemClick(SectionedAdapter.SectionData data) {
        // Only rows whose value is a Device open the overview; any other value type is ignored.
        if (null != data && data.mValue instanceof Device) {
            Intent intent = new Intent(getContext(), DeviceOverviewActivity.class);
            intent.putExtra("extra_device_id", ((Device)data.mValue).getDeviceId());
            startActivity(intent);
        }
    }

    private RecyclerView.LayoutManager getLayoutManager() {
        return AppUtils.isTablet(getContext()) ?
                new GridLayoutManager(getContext(), calculateRecyclerColumnCount()) :
                new LinearLayoutManager(getContext());
    }

    private int calculateRecyclerColumnCount() {
        // Landscape gives 3 columns, and every other orientation gives 2.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
    }

    private void initLAPMEndpointAdapter() {
        // Created only once, so a recreated view reuses the same adapter and its data; stable ids
        // are set before the adapter is attached, which RecyclerView requires.
        if (null == mAdapter) {
            mAdapter = new DeviceAdapter(getContext());
            mAdapter.setHasStableIds(true);
            mAdapter.setOnItemClickListener(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The dialog is dismissed and the reference cleared so that no dialog is left tied to the
        // departed activity.
        if (mActionFailedDialog != null && mActionFailedDialog.isShowing()) {
            mActionFailedDialog.dismiss();
        }
        mActionFailedDialog = null;
    }

    private void showErrorDialog(String message) {
        if (mActionFailedDialog != null && mActionFailedDialog.isShowing()) {
            mActionFailedDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_failed_to_update);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, (d, i) -> d.dismiss());
        // The dialog cannot be cancelled, so it closes only through OK.
        builder.setCancelable(false);
        mActionFailedDialog = builder.create();
        mActionFailedDialog.show();
    }

    private void registerReceiver(boolean register) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        if (register) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_FILTER_APP");
            lbm.registerReceiver(mSearchReceiver, filter);
        } else {
            lbm.unregisterReceiver(mSearchReceiver);
        }
    }

    private BroadcastReceiver mSearchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.debug(TAG, "received action: " + action);
            // The loading view is shown before the controller's search starts; the broadcast
            // carries no data that is read here.
            if ("ACTION_FILTER_APP".equalsIgnoreCase(action)) {
                mRecyclerView.showLoadingView();
                mDeviceListController.searchDevices();
            }
        }
    };

    @Override
    public void onDevicesLoaded(List<Device> devices) {
        if (isFragmentAlive()) {
            // A null list changes nothing, so the refresh spinner and loading view stay as they
            // were.
            if (null == devices) {
                LogUtil.debug(TAG, "onDevicesLoaded, null");
            } else {
                LogUtil.debug(TAG, "onDevicesLoaded, size: " + devices.size());
                mAdapter.setDataList(devices);
                mSwipeRefreshLayout.setRefreshing(false);
                mRecyclerView.hideLoadingView();
                mRecyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void showDevicesLoadFailed(String errorMessage) {
        if (isFragmentAlive()) {
            LogUtil.debug(TAG, "showDevicesLoadFailed, errorMessage: " + errorMessage);
            mSwipeRefreshLayout.setRefreshing(false);
            mRecyclerView.hideLoadingView();
            // The adapter keeps its previous devices, and only the error dialog and the cleared
            // spinners change.
            showErrorDialog(errorMessage);
        }
    }

    @Override
    public void showProgress() {
        if (isFragmentAlive()) {
            mRecyclerView.showLoadingView();
        }
    }
}
