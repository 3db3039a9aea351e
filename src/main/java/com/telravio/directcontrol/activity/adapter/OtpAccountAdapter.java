/*
 * Shows the third-party OTP accounts from OtpAccountManager in a RecyclerView, optionally narrowed
 * by a case-insensitive match on issuer or account name. Each bind computes the account's current
 * code with OTPUtil.setOtpCodeAndRound and sets the progress bar from OTPUtil.getCountDown. A
 * self-reposting Runnable on mHandler calls notifyDataSetChanged about once a second, so every
 * visible row is rebound and codes and progress stay current. The loop runs until stopCountdown
 * removes it. Taps on the code and menu choices are forwarded to the OtpAccountAction set by the
 * caller and are ignored while none is set.
 */
package com.telravio.directcontrol.activity.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.view.WarningProgressBar;
import com.telravio.directcontrol.appstore.Filter;
import com.telravio.directcontrol.appstore.FilterUtil;
import com.telravio.directcontrol.otp.OTPUtil;
import com.telravio.directcontrol.otp.OtpAccount;
import com.telravio.directcontrol.otp.OtpAccountManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class OtpAccountAdapter extends RecyclerView.Adapter<OtpAccountAdapter.ViewHolder> {
	private static final String TAG = "OtpAccountAdapter";
	/**
	 * Delay between countdown ticks. It matches the one-second resolution of the progress bar.
	 */
	private static final int ONE_SECOND_IN_MILLISECOND = 1000;

	private Context mContext;
	private List<OtpAccount> mAccountList;
	private String mFilter;
	private OtpAccountAction mAction;

	private OtpAccountManager mOtpAccountManager;
	// This runnable will be posted every seconds to update the progress and refresh the otp code
	private Runnable mRunnable;
	/**
	 * Created in the constructor, so the countdown runs on the looper of the thread that
	 * constructed the adapter.
	 */
	private Handler mHandler;

	public OtpAccountAdapter(Context context) {
		mContext = context;
		mOtpAccountManager = TelravioApplication.getAppInstance().getOtpAccountManager();
		// Starts unfiltered. mFilter is still null here, so a later notifyAccountChanged also
		// reloads the full list.
		mAccountList = mOtpAccountManager.getThirdPartyAccounts();
		mHandler = new Handler();
	}

	public void setAccountAction(OtpAccountAction action) {
		this.mAction = action;
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from the account's hashCode, so two equal accounts share an id.
		return mAccountList.get(position).hashCode();
	}

	@Override
	public OtpAccountAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.otp_account_item, parent, false);
		final ViewHolder vh = new ViewHolder(v);
		vh.issuerText = (TextView) v.findViewById(R.id.issuer_text);
		vh.accountNameText = (TextView) v.findViewById(R.id.account_name_text);
		vh.codeText = (TextView) v.findViewById(R.id.code_text);
		vh.progressBar = (WarningProgressBar)v.findViewById(R.id.expired_progress);
		vh.moreMenuImage = (ImageView)v.findViewById(R.id.more_menu_image);
		return vh;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		final OtpAccount account = mAccountList.get(position);
		// Recomputes the code on every bind. This is how the one-second notifyDataSetChanged
		// refresh turns into new codes.
		OTPUtil.setOtpCodeAndRound(account);

		String issuer;
		if (StringUtils.isBlank(account.getIssuer())) {
			issuer = mContext.getString(R.string.unknown_issuer);
		} else {
			issuer = account.getIssuer();
		}
		holder.issuerText.setText(issuer);
		holder.accountNameText.setText(account.getAccountName());
		
		// With no code yet, a refresh prompt is shown at a smaller text size (30) in place of the
		// 48-size code.
		if (StringUtils.isBlank(account.getOtpCode())) {
			holder.codeText.setText(mContext.getString(R.string.otp_refresh_to_get_code2));
			holder.codeText.setTextSize(30);
		} else {
			holder.codeText.setText(account.getOtpCode());
			holder.codeText.setTextSize(48);
		}
		// Listeners are replaced on every bind because holders are recycled. Each listener
		// captures the account bound this time, not one from an earlier position.
		holder.codeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap does nothing until a code exists. Submitting is preferred where OTPUtil
				// supports it, and copying is the fallback.
				if (mAction != null && StringUtils.isNoneBlank(account.getOtpCode())) {
					if (OTPUtil.isSubmitCodeSupported(account)) {
						mAction.onSubmitCode(account);
					} else {
						mAction.onCopyCode(account);
					}
				}
			}
		});
		
		holder.progressBar.setOnWarningChangedListener(new WarningProgressBar.WarningChangedListener() {
			@Override
			public void onWarningChanged(boolean isWarning) {
				if (isWarning) {
					holder.codeText.setTextColor(ContextCompat.getColor(mContext, R.color.otp_code_warning_color));
				} else {
					holder.codeText.setTextColor(ContextCompat.getColor(mContext, R.color.otp_code_default_color));
				}
			}
		});

		// The bar's range is the account's period, and its value is the time left in the current
		// period. This lets WarningProgressBar report the warning state that recolours the code.
		holder.progressBar.setMax(account.getPeriod());
		holder.progressBar.setProgress(OTPUtil.getCountDown(account));

		holder.moreMenuImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(mContext, holder.moreMenuImage);
				popup.getMenuInflater().inflate(R.menu.otp_account_item_menu, popup.getMenu());
				MenuItem deleteMenuItem = popup.getMenu().findItem(R.id.delete_account_menu);
				SpannableString s = new SpannableString(deleteMenuItem.getTitle());
				// Colours only the delete item's title, spanning from index 0 to the full title
				// length.
				s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.otp_account_menu_delete_color)), 0, s.length(), 0);
				deleteMenuItem.setTitle(s);

				LogUtil.info(TAG, "IsCMA: " + account.getOtpAccountCma());
				// Accounts whose getOtpAccountCma() is 1 lose the settings entry, so onEditAccount
				// cannot be reached for them from this menu.
				if (account.getOtpAccountCma() == 1) {
					popup.getMenu().removeItem(R.id.account_settings_menu);
				}

				// Keeps the menu in step with the code tap: the submit entry appears only when
				// submitting is supported.
				if (!OTPUtil.isSubmitCodeSupported(account)) {
					popup.getMenu().removeItem(R.id.submit_code_menu);
				}

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if (mAction != null) {
							switch (item.getItemId()) {
								case R.id.account_settings_menu:
									mAction.onEditAccount(account);
									break;
								case R.id.copy_code_menu:
									mAction.onCopyCode(account);
									break;
								case R.id.submit_code_menu:
									mAction.onSubmitCode(account);
									break;
								case R.id.delete_account_menu:
									mAction.onDeleteAccount(account);
									break;
								default:
									LogUtil.error(TAG, "Unknown id: " + item.getItemId());
									break;
							}
						}
						// Always reports the click as handled, even when no action listener is
						// set.
						return true;
					}
				});
				popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
					@Override
					public void onDismiss(PopupMenu menu) {
						holder.moreMenuImage.setSelected(false);
					}
				});
				popup.show();
				// The icon stays selected while the popup is open, and the dismiss listener above
				// clears it however the popup closes.
				holder.moreMenuImage.setSelected(true);
			}
		});
	}

	@Override
	public int getItemCount() {
		return mAccountList.size();
	}
	
	public List<OtpAccount> getItems() {
		return mAccountList;
	}
	
	public void notifyAccountChanged() {
		// Reapplies the last filter against fresh data from the manager, then runs the countdown
		// only while at least one account is listed.
		filterOtpAccounts(mFilter);
		if (mAccountList.size() > 0) {
			startCoutdownIfNeeded();
		} else {
			stopCountdown();
		}
	}
	
	public void startCoutdownIfNeeded() {
		// The mRunnable null check stops a second loop from starting. An empty list starts
		// nothing.
		if (mRunnable == null && mAccountList.size() > 0) {
			mRunnable = new Runnable() {
				public void run() {
					updateProgressAndOtpCode();
					// Reposts itself after each tick, so the loop continues until stopCountdown
					// removes it.
					mHandler.postDelayed(this, ONE_SECOND_IN_MILLISECOND);
				}
			};
			// The first tick runs at once instead of after a one-second delay.
			mHandler.post(mRunnable);
		}
	}
	
	public void stopCountdown() {
		if (mRunnable != null) {
			mHandler.removeCallbacks(mRunnable);
			// Clearing the field lets a later startCoutdownIfNeeded build a new loop.
			mRunnable = null;
		}
	}

	public void filterOtpAccounts(String filter) {
		// Stored so that notifyAccountChanged can reapply the same filter after the account data
		// changes.
		mFilter = filter;
		List<Filter<OtpAccount>> filterList = new ArrayList<>();
		// A null or empty filter shows every account. Otherwise only accounts whose issuer or name
		// contains the text pass: "git" matches issuer "GitHub".
		if (!TextUtils.isEmpty(filter)) {
			filterList.add(new NameFilter(filter));
			mAccountList =  FilterUtil.filterList(filterList, mOtpAccountManager.getThirdPartyAccounts());
		} else {
			mAccountList = mOtpAccountManager.getThirdPartyAccounts();
		}
		notifyDataSetChanged();
	}

	private void updateProgressAndOtpCode() {
		// A full data-set refresh rebinds every visible row. That rebinding is what recomputes
		// each code and progress value.
		notifyDataSetChanged();
	}

	public interface OtpAccountAction {
		void onCopyCode(OtpAccount account);
		void onSubmitCode(OtpAccount account);
		void onEditAccount(OtpAccount account);
		void onDeleteAccount(OtpAccount account);
	}

	class NameFilter implements Filter<OtpAccount> {
		private String mFilter;

		NameFilter(String filter) {
			this.mFilter = filter;
		}

		@Override
		public boolean apply(OtpAccount account) {
			// containsIgnoreCase returns false for a null issuer or account name, so accounts
			// missing both never pass a non-empty filter.
			return StringUtils.containsIgnoreCase(account.getIssuer(), mFilter)
					|| StringUtils.containsIgnoreCase(account.getAccountName(), mFilter);
		}
	}

	// Provide a reference to the views for each data item
	public static class ViewHolder extends RecyclerView.ViewHolder {
		/**
		 * These views are filled in onCreateViewHolder, and the constructor leaves them null.
		 */
		public TextView issuerText;
		public TextView accountNameText;
		public TextView codeText;
		public WarningProgressBar progressBar;
		public ImageView moreMenuImage;

		public ViewHolder(View itemView) {
			super(itemView);
		}
	}
}
