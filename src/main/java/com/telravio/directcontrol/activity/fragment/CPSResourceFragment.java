/*
 * Shows a paged list of resources loaded through CPSResourceLoadController, which calls back
 * resourceUpdated with a Bundle whose "RESULT" list holds the item list as its first element. Page
 * 1 is requested when the view is built and again on swipe-refresh. Later pages are requested when
 * the list comes to rest on its last row after a downward scroll, with the page number worked out
 * from the adapter's item count. While resumed, a local "ACTION_FILTER_APP" broadcast filters the
 * shared ResourceItemList at once, and after 2000 ms with no further filter broadcast the
 * controller is asked for more matching results. A check-out counter panel is driven from the same
 * shared list unless an outside listener takes that job.
 */
package com.telravio.directcontrol.activity.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.CPSAccountActivity;
import com.telravio.directcontrol.activity.adapter.CPSResourceAdapter;
import com.telravio.directcontrol.cps.CPSResourceLoadController;
import com.telravio.directcontrol.cps.CPSUtils;
import com.telravio.directcontrol.cps.OnCheckOutNumChangedListener;
import com.telravio.directcontrol.cps.ResourceItem;
import com.telravio.directcontrol.cps.ResourceItemList;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CPSResourceFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
		AbsListView.OnScrollListener, CPSResourceLoadController.UpdateResourceObserver,
		AdapterView.OnItemClickListener {
	private static final String TAG = "CPSResourceFragment";
	/**
	 * Pages are numbered from 1, and this is also the fallback page when no adapter exists yet.
	 */
	private static final int FIRST_PAGE = 1;
	/**
	 * Milliseconds of quiet after the last non-empty filter broadcast before a server search
	 * starts; it is also passed as the tick interval, so the timer does nothing until onFinish.
	 */
	private final static int SEARCH_TIMEOUT = 2000;

	/**
	 * Optional listener; when it is set and its onChanged returns true, this fragment leaves its
	 * own check-out panel untouched.
	 */
	private OnCheckOutNumChangedListener mCheckOutNumChangedListener;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private CPSResourceAdapter mAdapter;
	private SearchCountDown mSearchCountDown;
	
	private View mCheckOutLayout;
	private TextView mCheckoutNumText;
	private AbsListView mList;
	private TextView mEmptyText;
	private ProgressBar mEmptyProgressBar;
	private ProgressBar mProgressBar;
	/**
	 * Pixel top of the first visible child, recorded at the previous idle-at-bottom check, and
	 * compared against the current top in isScrollingDown.
	 */
	private int mLastTopPosition;

	private CPSResourceLoadController mCPSResourceLoadController;

	@Override
	public void resourceUpdated(Bundle result) {
		// The callback can arrive after the fragment has left its activity; the views and the
		// error dialog need that activity, so the whole update is skipped then.
		if (getActivity() != null) {
			mProgressBar.setVisibility(View.GONE);
			mSwipeRefreshLayout.setRefreshing(false);
			// The item list is the first element of the "RESULT" list, reached through raw casts;
			// a missing key or an empty list would throw here.
			ArrayList list = result.getParcelableArrayList("RESULT");
			List<ResourceItem> resultList = (List) list.get(0);
			updateAdapter(resultList);
			updateMyCheckOut();
			updateEmptyText();
			String errorMessage = result.getString("ERROR_MESSAGE");
			mProgressBar.setVisibility(View.GONE);
			// The dialog comes after the list update, so any items returned still show; a blank or
			// null message shows no dialog.
			if (StringUtils.isNotBlank(errorMessage)) {
				showErrorDialog(errorMessage);
			}
		}
	}

	private void updateAdapter(List<ResourceItem> list) {
		// A null list keeps whatever the adapter already shows.
		if (list != null) {
			setAdapter(list);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.cps_resource_page_fragment, container, false);
		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);
		
		mList = (AbsListView) view.findViewById(android.R.id.list);
		mList.setOnItemClickListener(this);
		mList.setEmptyView(view.findViewById(android.R.id.empty));

		mCheckOutLayout = view.findViewById(R.id.cps_res_mycheckout_layout);
		mCheckOutLayout.setOnClickListener(this);
		mCheckoutNumText = (TextView) view.findViewById(R.id.cps_res_mycheckout_number);
		mEmptyProgressBar = (ProgressBar) view.findViewById(R.id.cps_empty_progress_bar);
		mEmptyText = (TextView) view.findViewById(R.id.cps_empty_text);

		mProgressBar = (ProgressBar) view.findViewById(R.id.cps_page_loading);
		
		// Created once per view; onFilterResourceList cancels and restarts it on each non-empty
		// filter.
		mSearchCountDown = new SearchCountDown(SEARCH_TIMEOUT, SEARCH_TIMEOUT);
		mCPSResourceLoadController = new CPSResourceLoadController(this);
		// Page 1 is requested as soon as the view exists, with true as the second argument, unlike
		// refresh, paging and search, which pass false.
		mCPSResourceLoadController.getResource(FIRST_PAGE, true);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Paging through onScrollStateChanged can only start once this listener is attached.
		mList.setOnScrollListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is live only between onResume and onPause, so filter broadcasts sent while
		// paused are not handled.
		registerReceiver(true);
		// The check-out count is re-read from the shared ResourceItemList on every resume.
		updateMyCheckOut();
	}

	@Override
	public void onPause() {
		super.onPause();
		registerReceiver(false);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener#onRefresh()
	 */
	@Override
	public void onRefresh() {
		// Swipe refresh always reloads page 1; resourceUpdated clears the refresh spinner.
		mCPSResourceLoadController.getResource(FIRST_PAGE, false);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		int vid = v.getId();
		switch (vid) {
		case R.id.cps_res_mycheckout_layout:
			startMyCheckOut();
			break;
		default:
			LogUtil.debug(TAG, "Click detected but not handled, view id: " + vid);
			break;
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked row's item id is passed as "serverId"; a null item opens nothing.
		ResourceItem item = mAdapter.getItem(position);
		if (item != null) {
			Intent i = new Intent(getActivity(), CPSAccountActivity.class);
			i.putExtra("serverId", item.id);
			startActivity(i);
		}
	}

	private void registerReceiver(boolean register) {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
		if (register) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("ACTION_FILTER_APP");
			lbm.registerReceiver(mUpdateReceiver, filter);
		} else {
			lbm.unregisterReceiver(mUpdateReceiver);
		}
	}

	/**
	 * The broadcast is only a signal: the filter text is read from the "PREF_APP_FILTER_KEY"
	 * preference, not from the intent.
	 */
	private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.debug(TAG, "received action: " + action);
			if ("ACTION_FILTER_APP".equalsIgnoreCase(action)) {
				String filter = TelravioPreferenceUtils.getString("PREF_APP_FILTER_KEY", null);
				onFilterResourceList(filter);
			}
		}
	};

	/**
	 * A null or empty filter shows the full cached list and starts no timer. A non-empty filter
	 * shows local matches at once and restarts the timer, so each broadcast within 2000 ms pushes
	 * the server search back; broadcasts at 0 ms and 1500 ms give one search at about 3500 ms.
	 */
	private void onFilterResourceList(String filter) {
		// Filter the resource list with the input.
		ResourceItemList resList = ResourceItemList.getInstance();
		List<ResourceItem> resourceItemList;
		if (StringUtils.isNotEmpty(filter)) {
			resourceItemList = resList.getResourceListByFilter(filter);
		} else {
			resourceItemList = resList.getResourceList();
		}
		mEmptyProgressBar.setVisibility(View.GONE);
		updateAdapter(resourceItemList);
		updateEmptyText();
		mSwipeRefreshLayout.setRefreshing(false);

		// If user is still in the middle of typing, restart SEARCH_TIMEOUT timer.
		if (StringUtils.isNotEmpty(filter)) {
			mSearchCountDown.cancel();
			mSearchCountDown.start();
		}
	}
	
	/**
	 * An inner class, so that onFinish can reach the fragment's progress bar and controller.
	 */
	class SearchCountDown extends CountDownTimer {
		SearchCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Do nothing, nothing to refresh.
		}

		@Override
		public void onFinish() {
			// Fire up a REST call to search resources with the filter string.
			String filter = TelravioPreferenceUtils.getString("PREF_APP_FILTER_KEY", null);
			if (StringUtils.isNotEmpty(filter)) {
				mProgressBar.setVisibility(View.VISIBLE);
				mCPSResourceLoadController.getResource(getPageToRefresh(), false);
			}
		}
	}
	
	/**
	 * With no listener, or when the listener's onChanged returns false, the fragment updates its
	 * own panel; nothing happens while detached from the activity.
	 */
	private void updateMyCheckOut() {
		int numberOfCheckOut = ResourceItemList.getInstance().getCheckOutNum();
		LogUtil.debug(TAG, "Number of CheckOut: " + numberOfCheckOut);
		if (getActivity() != null &&
			 (mCheckOutNumChangedListener == null ||
					 ! mCheckOutNumChangedListener.onChanged(numberOfCheckOut))) {
			updateMyCheckoutPanel(numberOfCheckOut);
		}
	}
	
	private void updateMyCheckoutPanel(int numberOfCheckOut) {
		if (mCheckOutLayout != null) {
			// Zero or a negative count hides the panel, and any positive count shows it with the
			// number.
			if (numberOfCheckOut > 0) {
				mCheckOutLayout.setVisibility(View.VISIBLE);
				mCheckoutNumText.setText(String.valueOf(numberOfCheckOut));
			} else {
				mCheckOutLayout.setVisibility(View.GONE);
			}
		}	
	}
	
	/**
	 * Swaps only the horizontal padding between two dimension resources and keeps the current top
	 * and bottom; before onCreateView it does nothing.
	 */
	public void updateListPadding(boolean extraPadding) {
		if (mList != null) {
			int pTop = mList.getPaddingTop();
			int pBottom = mList.getPaddingBottom();
			int pHorizontal = getResources().getDimensionPixelSize(
					extraPadding ? R.dimen.cps_gridview_checkout_padding_horizontal :
							R.dimen.cps_gridview_padding_horizontal);
			mList.setPadding(pHorizontal, pTop, pHorizontal, pBottom);
		}			
	}

	/**
	 * The first call creates the adapter and attaches it to the list, and later calls replace its
	 * contents with set. mAdapter therefore stays non-null from then on, which getPageToRefresh
	 * and updateEmptyText rely on.
	 */
	private void setAdapter(List<ResourceItem> list) {
		if (mAdapter == null) {
			mAdapter = new CPSResourceAdapter(getActivity());
			mAdapter.add(list);
			mList.setAdapter(mAdapter);
		} else {
			mAdapter.set(list);
		}
	}
	
	private void startMyCheckOut() {
		// Opens the account screen with "showMyCheckout" set instead of a server id.
		Intent i = new Intent(getActivity(), CPSAccountActivity.class);
		i.putExtra("showMyCheckout", true);
		startActivity(i);
	}

	private void updateEmptyText() {
		mEmptyProgressBar.setVisibility(View.GONE);
		// The text is only set when there are no items; the list's empty view is what hides or
		// shows it.
		if (mAdapter == null || mAdapter.isEmpty()) {
			mEmptyText.setText(R.string.cps_no_resource);
		}
	}

	private void showErrorDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_title_failed_to_update);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, (d, i) -> d.dismiss());
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/* (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
	 */
	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			// getLastVisiblePosition is zero-based, hence the +1: with 40 rows, a last visible
			// position of 39 gives 40, which equals the count, meaning the bottom is reached.
			int lastVisiblePosition = absListView.getLastVisiblePosition() + 1;
			if (lastVisiblePosition == absListView.getCount()) {
				//Check if need to load next page data
				if (isScrollingDown(absListView)) {
					mProgressBar.setVisibility(View.VISIBLE);
					mCPSResourceLoadController.getResource(getPageToRefresh(), false);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
	
	/**
	 * Compares the first child's top with the value from the last check and then stores the new
	 * top, so each call changes state and should happen once per check. If the list has no child,
	 * 0 is used. An equal top counts as scrolling down, and a top that went from 0 to -120 also
	 * gives true.
	 */
	private boolean isScrollingDown(AbsListView absListView) {
		boolean isScrollingDown = false;
		View view = absListView.getChildAt(0);
		int top = view == null ? 0 : view.getTop();
		isScrollingDown = mLastTopPosition >= top;
		mLastTopPosition = top;
		return isScrollingDown;
	}
	
	/**
	 * Divides the adapter count by CPSUtils.PAGE_SIZE using integer division and adds one. With a
	 * page size of 20, 40 items give page 3 and 45 items also give page 3. Before any adapter
	 * exists, page 1 is used.
	 */
	private int getPageToRefresh() {
		int pageNumber = FIRST_PAGE;
		if (mAdapter != null) {
			int currentPage =  mAdapter.getCount() / CPSUtils.PAGE_SIZE;
			pageNumber = currentPage + 1;
		}
		return pageNumber;
	}
	
	/**
	 * The listener is read on every updateMyCheckOut call, so it may be set or replaced at any
	 * time.
	 */
	public void setCheckOutNumChangedListener(OnCheckOutNumChangedListener l) {
		mCheckOutNumChangedListener = l;
	}
}
