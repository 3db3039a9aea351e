/*
 * Shows notification items in a dialog pinned to the top-right of the screen and passes the user's
 * actions on each item to the shared NotificationController, which supplies the item list and the
 * counts. The list is loaded from the controller on resume and refreshed from local broadcasts
 * while the fragment is resumed. Adapter callbacks either change an item in place and save it on a
 * pool thread, or call the controller and then remove the item from the adapter. One progress
 * dialog covers the slower calls until a completion or failure arrives. Arguments are handled
 * once, on the first window focus, to scroll to an item and act on it.
 */
package com.telravio.directcontrol.activity.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.TelravioSettings;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.adapter.NotificationAdapter;
import com.telravio.directcontrol.activity.view.TelravioRecyclerView;
import com.telravio.directcontrol.command.notification.NotificationController;
import com.telravio.directcontrol.notification.AdminLocationOptIn;
import com.telravio.directcontrol.notification.AnnouncementMessage;
import com.telravio.directcontrol.notification.GenericNotification;
import com.telravio.directcontrol.notification.MfaNotification;
import com.telravio.directcontrol.notification.NotificationItem;
import com.telravio.directcontrol.notification.generic.BaseWorkflowRequest;
import com.telravio.directcontrol.notification.generic.WorkflowGrantRequest;
import com.telravio.directcontrol.notification.generic.WorkflowReasonRequest;
import com.telravio.directcontrol.utilities.AppUtils;
import com.daimajia.swipe.util.Attributes;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * One instance serves as listener for the adapter's buttons, for preference changes and for the
 * two workflow child dialogs, so all of those callbacks land on this fragment's fields.
 */
public class NotificationFragment extends DialogFragment
		implements NotificationAdapter.ActionButtonListener, SharedPreferences.OnSharedPreferenceChangeListener,
		WorkflowGrantFragment.WorkflowGrantListener, WorkflowReasonFragment.WorkflowReasonListener {
	TelravioRecyclerView mRecyclerView;
	NotificationAdapter mAdapter;
	/**
	 * Holds the current alert; onDeleteAll and onNotificationFailed dismiss the previous alert
	 * before storing a new one here.
	 */
	AlertDialog mDialog;
	/**
	 * Created in onCreateView and shared by every background task and broadcast handler; whichever
	 * caller shows it last sets its message.
	 */
	ProgressDialog mLoadingDialog;
	/**
	 * Set only when the layout has a toolbar; otherwise it stays null, updateMenu(mMenu) does
	 * nothing, and the menu is refreshed through onPrepareOptionsMenu instead.
	 */
	Menu mMenu;
	/**
	 * Kept as a field so onDestroyView can remove the same listener instance that onCreateView
	 * added.
	 */
	ViewTreeObserver.OnWindowFocusChangeListener mFocusListener;
	NotificationController mNotificationController = NotificationController.getInstance();
	static final String TAG = "NotificationFragment";

	@SuppressLint("RtlHardcoded")
	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		Window window = dialog.getWindow();
		if (window != null) {
			window.setGravity(Gravity.TOP | Gravity.RIGHT); // position notification
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // no dim background, always show
			// requestFeature must run before the dialog's content is set, which DialogFragment
			// does after onCreateDialog returns.
			window.requestFeature(Window.FEATURE_NO_TITLE);
		}
		return dialog;
	}

	@TargetApi(18)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.notification_fragment, container, false);

		// Passing this as the listener routes the adapter's button presses to onDelete,
		// onPositive, onNegative and the toggle callbacks below.
		mAdapter = new NotificationAdapter(getContext(), this);
		mAdapter.setMode(Attributes.Mode.Single);

		mRecyclerView = (TelravioRecyclerView) view.findViewById(R.id.notification_recycler_view);
		mRecyclerView.setEmptyView(view.findViewById(R.id.notification_empty_view));
		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

		mLoadingDialog = new ProgressDialog(getContext());
		mLoadingDialog.setIndeterminate(true);
		// Not cancelable and indeterminate, so it stays up until code calls dismissLoadingDialog,
		// for example from a REMOVED or FAILED broadcast.
		mLoadingDialog.setCancelable(false);

		Toolbar toolbar = (Toolbar) view.findViewById(R.id.notification_toolbar);
		// With a toolbar in the layout, its menu clicks go to the same onOptionsItemSelected used
		// by the host's options menu; without one, setHasOptionsMenu makes the host call
		// onCreateOptionsMenu and onPrepareOptionsMenu.
		if (toolbar != null) {
			toolbar.inflateMenu(R.menu.notification_menu);
			//noinspection Convert2MethodRef
			toolbar.setOnMenuItemClickListener(item -> onOptionsItemSelected(item));
			mMenu = toolbar.getMenu();
		} else {
			setHasOptionsMenu(true);
		}

		// Once the window gets focus, handle the notification action request passed in the arguments.
        view.getViewTreeObserver().addOnWindowFocusChangeListener(mFocusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                if (hasFocus) {
					// Removing itself on the first focus gain, and clearing the bundle afterwards,
					// make the argument action run once; a view recreated with the same fragment
					// then finds an empty bundle and does nothing.
					getView().getViewTreeObserver().removeOnWindowFocusChangeListener(this);
					Bundle bundle = NotificationFragment.this.getArguments();
					if (bundle != null && !bundle.isEmpty()) {
						handelArguments(bundle);
						bundle.clear();
					}
                }
            }
        });

		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Reached only on the path without a toolbar, where setHasOptionsMenu was requested.
		inflater.inflate(R.menu.notification_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Runs each time before the menu is shown, so the enabled items always reflect the
		// controller's current counts.
		updateMenu(menu);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		int id = item.getItemId();
		// Returns true for the five menu ids handled here; any other id is logged and passed to
		// the superclass, whose result is returned.
		switch (id) {
			case R.id.menu_all_show_less:
				onMarkAllShowMoreLess(false);
				break;
			case R.id.menu_all_show_more:
				onMarkAllShowMoreLess(true);
				break;
			case R.id.menu_all_as_read:
				onMarkAllReadUnread(true);
				break;
			case R.id.menu_all_as_unread:
				onMarkAllReadUnread(false);
				break;
			case R.id.menu_delete_all:
				onDeleteAll();
				break;
			default:
				LogUtil.warning(TAG, "Unknown genericNotification id : " + id);
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	/**
	 * Handle passed arguments
	 *
	 * @param bundle which contains arguments.
	 */
	public void handelArguments(Bundle bundle) {
		// Example: a bundle with a NOTIFICATION item and action 1 scrolls to that item and then
		// calls onPositive with position 0, which onPositive ignores. A missing action reads as 0
		// from getInt and only scrolls.
		if (bundle != null ) {
			NotificationItem item = bundle.getParcelable("NOTIFICATION");
			if (item != null) {
				scrollToItem(item);
				// process notification action
				int action = bundle.getInt("com.telravio.directcontrol.notification.extra.EXTRA_ACTION");
				switch (action) {
					case 1:
						onPositive(item, 0);
						break;
					case 2:
						onNegative(item, 0);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Scroll notification list to selected notification item.
	 *
	 * @param item item to be scrolled to.
	 */
	private void scrollToItem(NotificationItem item) {
		// A negative position means the item is not in the adapter, so no scroll happens.
		int position = mAdapter.getPosition(item);
		if (position >= 0) {
			mRecyclerView.scrollToPosition(position);
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is reloaded before the receiver is registered, so the adapter starts from the
		// controller's current state.
		getNotifications();
		updateMenu(mMenu);
		registerObserver(true);
		// Broadcasts sent while paused are not received, so a loading dialog left over from an
		// operation that has since finished is closed here unless the controller reports one still
		// ongoing.
		if (!mNotificationController.isNotificationOngoing()) {
			dismissLoadingDialog();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so list updates and preference changes reach
		// this fragment only while it is resumed.
		registerObserver(false);
	}

	@Override
	public void onDestroyView() {
		// A page opened in a window that already has focus never gets a focus gain: its listener
		// goes with its view, not to fire on the detached fragment.
		getView().getViewTreeObserver().removeOnWindowFocusChangeListener(mFocusListener);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both dialogs belong to this fragment's context, so they are closed here and not left on
		// screen after it is destroyed.
		dismissDialog();
		dismissLoadingDialog();
	}

	@Override
	public void onDelete(NotificationItem item, int position) {
		// Deleting takes the same path as accepting an announcement: removal in the background,
		// then from the adapter.
		removeItemAsync(item);
	}

	@Override
	public void onPositive(NotificationItem item, int position) {
		// Positive Action: submit OTP for two factor notification and accept the announcement for announcement notification
		if (item instanceof AnnouncementMessage) {
			removeItemAsync(item);
		} else if (item instanceof MfaNotification) {
			// No loading dialog here; the approving message appears when the controller sends
			// ACTION_LOADING_DIALOG for this MFA item, handled in onDisplayDialog.
			mNotificationController.submitOtp(getActivity(), (MfaNotification) item, true);
		}
        else if (item instanceof AdminLocationOptIn) {
            // The tracking setting changes at once; the item itself is removed only when one of
            // the dialog's buttons is pressed.
            AppUtils.enableAdminLocationTracking(true);
            showAdminLocationDialog(item, true);
        }
	}

	@Override
	public void onNegative(NotificationItem item, int position) {
		// Negative Action: deny OTP for two factor notification and unenroll for announcement notification
		if (item instanceof AnnouncementMessage) {
			// The loading dialog stays up until a REMOVED or FAILED broadcast dismisses it.
			showLoadingDialog(R.string.notification_announcement_unenrolling);
			mNotificationController.performUnenrollAction((AnnouncementMessage) item);
		} else if (item instanceof MfaNotification) {
			showLoadingDialog(R.string.notification_mfa_denying);
			mNotificationController.submitOtp(getActivity(), (MfaNotification) item, false);
		}
        else if (item instanceof AdminLocationOptIn) {
            AppUtils.enableAdminLocationTracking(false);
            showAdminLocationDialog(item, false);
        }
	}

	@Override
	public void onToggleShowMoreLess(NotificationItem item, int position) {
		if (item != null) {
			// always mark the message as read when it's expanded or collapsed
			item.setResult(NotificationItem.Result.READ);
			// Example: an expanded unread item becomes READ and COLLAPSE. The object is changed on
			// the UI thread before the task starts, so the background update saves the new state.
			item.setShowStatus(item.isExpanded() ? NotificationItem.ShowStatus.COLLAPSE : NotificationItem.ShowStatus.EXPANDED);

			@SuppressLint("StaticFieldLeak")
			AsyncTask<NotificationItem, Void, NotificationItem> task =  new AsyncTask<NotificationItem, Void, NotificationItem>() {
				@Override
				protected NotificationItem doInBackground(NotificationItem... params) {
					mNotificationController.updateNotification(params[0]);
					return params[0];
				}
			};
			// The task has no onPostExecute, so nothing runs on the UI thread after the save.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
		}
	}

	@Override
	public void onToggleReadUnRead(NotificationItem item, int position) {
		if (item != null) {
			// Flips between NEW and READ: a read item becomes NEW, any other becomes READ, then it
			// is saved on a pool thread as in onToggleShowMoreLess.
			item.setResult(item.isRead() ? NotificationItem.Result.NEW : NotificationItem.Result.READ);
			@SuppressLint("StaticFieldLeak")
			AsyncTask<NotificationItem, Void, NotificationItem> task = new AsyncTask<NotificationItem, Void, NotificationItem>() {
				@Override
				protected NotificationItem doInBackground(NotificationItem... params) {
					mNotificationController.updateNotification(params[0]);
					return params[0];
				}
			};
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
		}
	}

    @Override
    public void onGenericNotificationButtonClicked(GenericNotification genericNotification, String buttonIdentifier) {
        // The confirmation dialog type of the pressed button's element picks the path: a reason
        // dialog, a checkout login grant dialog, or a direct background submission.
        switch (genericNotification.getElement(buttonIdentifier).getConfirmationDialogType()) {
            case WorkFlowJobDialogReason:
                showWorkflowReasonDialog(genericNotification, buttonIdentifier);
				break;
			case WorkFlowJobDialogCheckoutLoginGrant:
				showWorkflowCheckoutLoginGrantDialog(genericNotification, buttonIdentifier);
				break;
			default:
				// Submits the button's response without any confirmation dialog; the task shows
				// the loading dialog and removes the item only on success.
				handleGenericNotificationActionAsync task = new handleGenericNotificationActionAsync(
						genericNotification,
						genericNotification.getNotificationId(),
						buttonIdentifier);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				break;
		}
	}

	private void onMarkAllShowMoreLess(boolean allShowMore) {
		List<NotificationItem> items = mNotificationController.getItemList();
		// Every item in the controller's list is changed in place, then all are saved in one
		// updateNotifications call. Example: three items with allShowMore false all become
		// COLLAPSE.
		for (NotificationItem item : items) {
			item.setShowStatus(allShowMore? NotificationItem.ShowStatus.EXPANDED : NotificationItem.ShowStatus.COLLAPSE);
		}
		updateAsync(items);
	}

	private void onMarkAllReadUnread(boolean allRead) {
		List<NotificationItem> items = mNotificationController.getItemList();
		// Same pattern as onMarkAllShowMoreLess: a false allRead marks every item NEW.
		for (NotificationItem item : items) {
			item.setResult(allRead ? NotificationItem.Result.READ : NotificationItem.Result.NEW);
		}
		updateAsync(items);
	}

	private void updateAsync(@NonNull List<NotificationItem> items) {
		@SuppressLint("StaticFieldLeak")
		AsyncTask<List<NotificationItem>, Void, List<NotificationItem>> task = new AsyncTask<List<NotificationItem>, Void, List<NotificationItem>>() {
			@Override
			protected List<NotificationItem> doInBackground(List<NotificationItem>... params) {
				// Returns null because nothing runs after the save.
				mNotificationController.updateNotifications(params[0]);
				return null;
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, items);
	}

	private void onDeleteAll() {
		// Closes any alert still showing before mDialog is replaced, so the old one is not left
		// without a reference.
		dismissDialog();
		mDialog = new AlertDialog.Builder(getContext())
				.setTitle(R.string.notification_dialog_clear_all_title)
				.setMessage(R.string.notification_dialog_clear_all_message)
				//noinspection Convert2MethodRef
				.setPositiveButton(R.string.delete, (dialog, which) -> removeAllAsync())
				.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
				.create();
		mDialog.show();
	}

	private void dismissDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	private void showLoadingDialog(@StringRes int resId) {
		// Uses getContext, so it needs the fragment to be attached when called.
		String message = getContext().getString(resId);
		mLoadingDialog.setMessage(message);
		mLoadingDialog.show();
	}

	private void dismissLoadingDialog() {
		// The null check covers onDestroy running before onCreateView created the dialog.
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
		}
	}

	@SuppressLint("StaticFieldLeak")
	private void removeItemAsync(NotificationItem item) {
		AsyncTask<NotificationItem, Void, NotificationItem> task = new AsyncTask<NotificationItem, Void, NotificationItem>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoadingDialog(R.string.notification_removing);
			}

			@Override
			protected NotificationItem doInBackground(NotificationItem... params) {
				if (params[0] instanceof GenericNotification) {
					String notificationId = ((GenericNotification) params[0]).getNotificationId();
					mNotificationController.handleGenericMobileNotificationUserResponse(true, notificationId, null);
				}
				mNotificationController.removeNotification(params[0]);
				return params[0];
			}

			@Override
			protected void onPostExecute(NotificationItem item) {
				mAdapter.remove(item);
				mRecyclerView.updateView();
				dismissLoadingDialog();
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
	}

	@SuppressLint("StaticFieldLeak")
	private void removeAllAsync() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoadingDialog(R.string.notification_removing);
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Generic notifications are handled by their own delete-all call before the
				// controller clears its whole list.
				mNotificationController.handleGenericNotificationDeleteAll();
				mNotificationController.removeAll();
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// Runs on the UI thread after both controller calls finish, so the adapter is
				// cleared only after the controller's list.
				mAdapter.removeAll();
				mRecyclerView.updateView();
				dismissLoadingDialog();
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void getNotifications() {
		List<NotificationItem> items = mNotificationController.getItemList();
		// The list is sorted by NotificationItem's natural ordering before it goes to the adapter.
		Collections.sort(items);
		mAdapter.setDataList(items);
	}

	private void registerObserver(boolean register) {
		// Subscribes to the six controller actions that mReceiver dispatches, and to preference
		// changes used for the admin location key.
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		if (register) {
			IntentFilter filter = new IntentFilter("com.telravio.directcontrol.command.notification.ACTION_NOTIFICATION_LOADED");
			filter.addAction("com.telravio.directcontrol.command.notification.ACTION_NOTIFICATION_ADDED");
			filter.addAction("com.telravio.directcontrol.command.notification.ACTION_NOTIFICATION_REMOVED");
			filter.addAction("com.telravio.directcontrol.command.notification.ACTION_NOTIFICATION_FAILED");
			filter.addAction("com.telravio.directcontrol.command.notification.ACTION_LOADING_DIALOG");
			filter.addAction("com.telravio.directcontrol.command.notification.ACTION_NOTIFICATION_UPDATED");
			localBroadcastManager.registerReceiver(mReceiver, filter);
			TelravioPreferenceUtils.registerOnSharedPreferenceChangeListener(this);
		} else {
			localBroadcastManager.unregisterReceiver(mReceiver);
			TelravioPreferenceUtils.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	private void onNotificationLoaded() {
		// A full load replaces the adapter's data and refreshes the menu enabled state.
		getNotifications();
		updateMenu(mMenu);
	}

	private void onNotificationAdded(Intent intent) {
		NotificationItem item = intent.getParcelableExtra("NOTIFICATION");
		if (item != null) {
			// Add the newly added notification to the top.
			mAdapter.add(0, item);
			mRecyclerView.updateView();
			updateMenu(mMenu);
		}
	}

	private void onNotificationUpdated(Intent intent) {
		NotificationItem item = intent.getParcelableExtra("NOTIFICATION");
		if (item != null) {
			// An intent that carries an item updates just that entry; one without an item reloads
			// the whole list.
			mAdapter.update(item);
		}
		else {
			getNotifications();
		}
		updateMenu(mMenu);
	}

	private void onNotificationRemoved(Intent intent) {
		NotificationItem item = intent.getParcelableExtra("NOTIFICATION");
		mAdapter.remove(item);
		mRecyclerView.updateView();
		// A removal also ends the unenroll and deny flows started in onNegative, so their loading
		// dialog is closed here.
		dismissLoadingDialog();
		updateMenu(mMenu);
	}

	void updateMenu(Menu menu) {
		if (menu != null) {
			int itemSize = mNotificationController.getItemSize();
			int unReadSize = mNotificationController.getUnReadNotificationSize();
			int expandedSize = mNotificationController.getExpandedNotificationSize();
			// Example: with 4 items, 0 unread and 4 expanded, show less, mark as unread and delete
			// all are enabled, while show more and mark as read are disabled. With no items, all
			// five are disabled.
			menu.findItem(R.id.menu_all_show_less).setEnabled(itemSize != 0 && expandedSize != 0);
			menu.findItem(R.id.menu_all_show_more).setEnabled(itemSize != 0 && expandedSize != itemSize);
			menu.findItem(R.id.menu_all_as_read).setEnabled(itemSize != 0 && unReadSize != 0);
			menu.findItem(R.id.menu_all_as_unread).setEnabled(itemSize != 0 && unReadSize != itemSize);
			menu.findItem(R.id.menu_delete_all).setEnabled(itemSize != 0);
		}
	}

	private void onNotificationFailed(Intent intent) {
		// The loading dialog is closed for any failure, but only an announcement failure gets an
		// alert; its retry repeats the unenroll with the loading dialog shown again.
		dismissLoadingDialog();
		NotificationItem item = intent.getParcelableExtra("NOTIFICATION");
		if (item instanceof AnnouncementMessage) {
			final AnnouncementMessage announcementMessage = ((AnnouncementMessage) item);
			dismissDialog();
            //noinspection Convert2MethodRef
            mDialog = new AlertDialog.Builder(getContext())
					.setTitle(R.string.notification_unenrollment_failed)
					.setMessage(getString(R.string.notification_unenrollment_failed_message, (announcementMessage).getDeviceName()))
					.setPositiveButton(R.string.retry, (dialog, which) -> {
						showLoadingDialog(R.string.notification_announcement_unenrolling);
						mNotificationController.performUnenrollAction(announcementMessage);
					})
					.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
					.create();
			mDialog.show();
		}
	}

	private void onDisplayDialog(Intent intent) {
		final NotificationItem item = intent.getParcelableExtra("NOTIFICATION");
		// Only MFA items show the approving message; this is the loading step of onPositive's MFA
		// path.
		if (item instanceof MfaNotification) {
			showLoadingDialog(R.string.notification_mfa_approving);
		}
	}

	private void showAdminLocationDialog(final NotificationItem item, boolean enabled) {
        // Keep the loading dialog from overlapping the admin location dialog
        dismissLoadingDialog();
		mDialog = new AlertDialog.Builder(getContext())
				.setTitle(enabled?  R.string.notification_admin_location_enabled_title : R.string.notification_admin_location_disabled_title )
				.setMessage(enabled? R.string.notification_admin_location_enabled : R.string.notification_admin_location_disabled)
				//noinspection Convert2MethodRef
				.setPositiveButton(android.R.string.ok, (dialog, id_) -> {
					mNotificationController.removeNotification(item);
					dialog.dismiss();
				})
				.setNegativeButton(R.string.activityname_settings, (dialog, id_) -> {
					mNotificationController.removeNotification(item);
					//Start Settings Activity & Scroll to the Settings option
					startActivity(new Intent(getContext(), TelravioSettings.class).putExtra("scrollToSettingsBottom", true));
				})
				.setCancelable(false)
				.create();
		mDialog.show();

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The key match ignores case, and a null key never matches. Every admin location item is
		// redrawn so its view shows the new tracking setting.
		if (StringUtils.equalsIgnoreCase(key, "AdminLocationTrackingEnabled")) {
			List<NotificationItem> allItems = mNotificationController.getItemList();
			for (NotificationItem item: allItems) {
				if (item instanceof AdminLocationOptIn) {
					mAdapter.update(item);
				}
			}
		}
	}

	@Override
	public void onWorkflowGrantSubmitClicked(final WorkflowGrantRequest mWorkflowGrantRequest) {
		// Grant and reason submissions share one task and differ only in the loading message:
		// approve for a grant, reject for a reason.
		SubmitWorkflowRequestTask task = new SubmitWorkflowRequestTask(mWorkflowGrantRequest, R.string.workflow_approve_in_progress);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onWorkflowReasonSubmit(final WorkflowReasonRequest mWorkflowReasonRequest) {
		SubmitWorkflowRequestTask task = new SubmitWorkflowRequestTask(mWorkflowReasonRequest, R.string.workflow_reject_in_progress);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

    private void showWorkflowCheckoutLoginGrantDialog(final GenericNotification item, final String buttonIdentifier) {
        WorkflowGrantFragment workflowGrantFragment = WorkflowGrantFragment.newInstance(item, buttonIdentifier);
        // Shown with the child fragment manager, so the dialog's lifetime is tied to this
        // fragment.
        workflowGrantFragment.show(getChildFragmentManager(), WorkflowGrantFragment.TAG);
    }

    private void showWorkflowReasonDialog(final GenericNotification item, final String buttonIdentifier) {
		WorkflowReasonFragment workflowReasonFragment = WorkflowReasonFragment.newInstance(item, buttonIdentifier);
		workflowReasonFragment.show(getChildFragmentManager(),WorkflowReasonFragment.TAG);
    }

    /**
     * An inner class, so it can use the fragment's controller, adapter and dialogs. It stores the
     * item, its id and the pressed button.
     */
    public class handleGenericNotificationActionAsync extends AsyncTask<Void, Void, Boolean> {
        private NotificationItem item;
        private String notificationId;
        private String buttonIdentifier;

        handleGenericNotificationActionAsync(NotificationItem notificationItem, String id, String identifier) {
            item = notificationItem;
            notificationId = id;
            buttonIdentifier = identifier;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog(R.string.submitting_response);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Passes false and the button id, unlike the delete path in removeItemAsync, which
            // passes true and null. The item is removed from the controller only when the call
            // succeeds.
            boolean ret = mNotificationController.handleGenericMobileNotificationUserResponse(false, notificationId, buttonIdentifier);
            if (ret) {
                mNotificationController.removeNotification(item);
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dismissLoadingDialog();
            // On failure a toast appears and the item stays in the list, so the user can press the
            // button again.
            if (result) {
                mAdapter.remove(item);
                mRecyclerView.updateView();
            } else {
                Toast.makeText(getActivity(), getString(R.string.generic_notification_failure), Toast.LENGTH_SHORT).show();
            }
        }
    }

	/**
	 * Submits a grant or reason request built by a workflow child dialog. Like the generic action
	 * task, it removes the request's notification only on success.
	 */
	public class SubmitWorkflowRequestTask extends AsyncTask<Void, Void, Boolean> {
		private final BaseWorkflowRequest mWorkflowGrantRequest;
		private final int mLoadingMessage;

		SubmitWorkflowRequestTask(BaseWorkflowRequest baseWorkflowRequest, @StringRes int loadingMessageId) {
			mWorkflowGrantRequest = baseWorkflowRequest;
			mLoadingMessage = loadingMessageId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog(mLoadingMessage);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The request's own generic notification is the item removed, both here and from the
			// adapter in onPostExecute.
			boolean ret = mNotificationController.submitWorkflowRequest(false, mWorkflowGrantRequest);
			if (ret) {
				mNotificationController.removeNotification(mWorkflowGrantRequest.getGenericNotification());
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dismissLoadingDialog();
			if (result) {
				mAdapter.remove(mWorkflowGrantRequest.getGenericNotification());
				mRecyclerView.updateView();
			} else {
				Toast.makeText(getActivity(), getString(R.string.generic_notification_failure), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Registered only between onResume and onPause, so these handlers run on the UI thread while
	 * the fragment is resumed; actions not listed here are ignored.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// update list
			String action = intent.getAction();
			if ("com.telravio.directcontrol.command.notification.ACTION_NOTIFICATION_LOADED".equals(action)) {
				onNotificationLoaded();
			} else if ("com.telravio.directcontrol.command.notification.ACTION_NOTIFICATION_ADDED".equals(action)) {
				onNotificationAdded(intent);
			} else if ("com.telravio.directcontrol.command.notification.ACTION_NOTIFICATION_UPDATED".equals(action)) {
				onNotificationUpdated(intent);
			}
			else if ("com.telravio.directcontrol.command.notification.ACTION_NOTIFICATION_REMOVED".equals(action)) {
				onNotificationRemoved(intent);
			} else if ("com.telravio.directcontrol.command.notification.ACTION_NOTIFICATION_FAILED".equals(action)) {
				onNotificationFailed(intent);
			} else if ("com.telravio.directcontrol.command.notification.ACTION_LOADING_DIALOG".equals(action)) {
				onDisplayDialog(intent);
			}
		}
	};
}
