/*
 * Lists vault accounts, with optional server header rows, for a ListView, and watches checkout
 * deadlines while a view is attached. add filters the incoming objects, refreshes the views and
 * reschedules a single timer on the main looper. The timer fires about a second after the earliest
 * due date among checked-out rows, and the check hands the first row whose checkout has lapsed to
 * the listener. Registering and unregistering observers keeps a count, so the timer runs only
 * while something shows the adapter. Each account row's buttons are rebound to its current item
 * and position on every getView.
 */
package com.telravio.directcontrol.activity.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telravio.directcontrol.R;
import com.telravio.directcontrol.cps.AccountItem;
import com.telravio.directcontrol.cps.ResourceItem;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of vault accounts, each with the check-out, check-in and extend actions that apply to it.
 * ResourceItem entries in the list are server headers, shown only with setShowServerInfo(true).
 * The listener hears when a shown checkout runs out.
 */
public class CPSAccountAdapter extends BaseAdapter {
    /**
     * getViewTypeCount returns 2 to match these types, so header and account rows are recycled
     * separately and a convertView always comes from the layout of the type being bound.
     */
    private static final int TYPE_ACCOUNT = 0;
    private static final int TYPE_SERVER = 1;

    /**
     * Receives the actions tapped on a row, and the end of a checkout.
     */
    public interface AccountActionListener {
        void onCheckIn(AccountItem item, int position);

        void onCheckOut(AccountItem item, int position);

        void onExtend(AccountItem item, int position);

        void onExpired(AccountItem item, int position);
    }

    private final Context mContext;
    private final AccountActionListener mListener;
    private final List<Object> mItems = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Set<String> mShowPasswordList = new HashSet<>();
    private boolean mShowServerInfo;
    private boolean mShowCardViewBackground;
    /**
     * Number of DataSetObservers now registered; the expiry timer is posted only while this is
     * above zero.
     */
    private int mObserverCount;

    /**
     * Scans rows in order for an account with activeCheckouts above zero that isCheckout no longer
     * reports as checked out, and reports only the first one; the position passed is its index in
     * mItems, which counts header rows too.
     */
    private final Runnable mExpiryCheck = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < mItems.size(); i++) {
                Object item = mItems.get(i);
                if (item instanceof AccountItem && ((AccountItem) item).activeCheckouts > 0
                        && !((AccountItem) item).isCheckout()) {
                    // The listener reloads the list, which schedules the next check.
                    mListener.onExpired((AccountItem) item, i);
                    // Returning leaves no check posted until add or an observer registration
                    // schedules one.
                    return;
                }
            }
            // Nothing has lapsed yet, so the next check is posted from the current deadlines.
            scheduleExpiryCheck();
        }
    };

    public CPSAccountAdapter(Context context, AccountActionListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void setShowServerInfo(boolean showServerInfo) {
        mShowServerInfo = showServerInfo;
    }

    public void setShowCardViewBackground(boolean showCardViewBackground) {
        mShowCardViewBackground = showCardViewBackground;
    }

    /**
     * vaultAccountIDs whose password row is open.
     */
    public void setShowPasswordList(Set<String> showPasswordList) {
        mShowPasswordList = showPasswordList;
    }

    /**
     * Appends to the current rows. Keeps only AccountItem entries, plus ResourceItem headers if
     * setShowServerInfo(true) was called before this; any other object is dropped.
     */
    public void add(List<Object> list) {
        for (Object item : list) {
            if (item instanceof AccountItem || (mShowServerInfo && item instanceof ResourceItem)) {
                mItems.add(item);
            }
        }
        notifyDataSetChanged();
        scheduleExpiryCheck();
    }

    public void set(List<Object> list) {
        mItems.clear();
        add(list);
    }

    /**
     * Runs the expiry check when the earliest shown checkout is due.
     */
    private void scheduleExpiryCheck() {
        // Any pending check is cancelled first, so at most one is ever queued.
        mHandler.removeCallbacks(mExpiryCheck);
        if (mObserverCount == 0) {
            return;
        }
        // Example: due dates 10:05:00 and 10:02:00 with the clock at 10:00:00 give a delay of
        // 120000 + 1000 ms; a due date already passed gives 0 + 1000 ms, so the check runs after
        // the deadline rather than on it.
        long nextDue = Long.MAX_VALUE;
        for (Object item : mItems) {
            if (item instanceof AccountItem && ((AccountItem) item).isCheckout()) {
                nextDue = Math.min(nextDue, ((AccountItem) item).dueDate);
            }
        }
        // With no checked-out row the value stays at Long.MAX_VALUE and no timer is posted.
        if (nextDue != Long.MAX_VALUE) {
            mHandler.postDelayed(mExpiryCheck, Math.max(0, nextDue - System.currentTimeMillis()) + 1000);
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        // Each attach reschedules, since the timer is not posted while the count is zero.
        mObserverCount++;
        scheduleExpiryCheck();
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        mObserverCount--;
        // The last detach stops the timer, so no check runs while nothing shows the list.
        if (mObserverCount == 0) {
            mHandler.removeCallbacks(mExpiryCheck);
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when set or add changes the rows.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position) instanceof ResourceItem ? TYPE_SERVER : TYPE_ACCOUNT;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are disabled, so the list does not treat them as clickable.
        return getItemViewType(position) == TYPE_ACCOUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == TYPE_SERVER) {
            return getServerView((ResourceItem) mItems.get(position), convertView, parent);
        }
        return getAccountView((AccountItem) mItems.get(position), position, convertView, parent);
    }

    private View getServerView(ResourceItem server, View convertView, ViewGroup parent) {
        // The host line shows fqdn when it is not blank, otherwise ipAddress.
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.cps_server_header_item, parent, false);
        ((TextView) view.findViewById(R.id.cps_server_name)).setText(server.name);
        ((TextView) view.findViewById(R.id.cps_server_host)).setText(
                StringUtils.isNotBlank(server.fqdn) ? server.fqdn : server.ipAddress);
        return view;
    }

    private View getAccountView(final AccountItem item, final int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.cps_account_list_item, parent, false);
        if (mShowCardViewBackground) {
            view.setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
        }
        boolean checkedOut = item.isCheckout();
        ((TextView) view.findViewById(R.id.cps_act_name)).setText(item.vaultAccountUser);

        TextView statusText = (TextView) view.findViewById(R.id.cps_act_status);
        if (checkedOut) {
            // Whole minutes left, rounded down and never below 1: 150000 ms left gives 2, while
            // 30000 ms or a due date already passed gives 1.
            long minutesLeft = Math.max(1, (item.dueDate - System.currentTimeMillis()) / 60000);
            statusText.setText(mContext.getString(R.string.cps_checked_out_remaining, (int) minutesLeft));
            statusText.setVisibility(View.VISIBLE);
        } else {
            statusText.setVisibility(View.GONE);
        }

        // The password shows only for a checked-out account with a non-blank password whose
        // vaultAccountID is in the set from setShowPasswordList.
        boolean showPassword = checkedOut && StringUtils.isNotBlank(item.password)
                && mShowPasswordList.contains(item.vaultAccountID);
        // The text is cleared when hidden, so a recycled row does not keep another account's
        // password.
        view.findViewById(R.id.cps_act_list_pass_layout).setVisibility(showPassword ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(R.id.cps_act_password)).setText(showPassword ? item.password : null);

        View checkout = view.findViewById(R.id.cps_act_checkout);
        // Check-out shows only when the account is not checked out and allows it; check-in and
        // extend show only when it is checked out.
        checkout.setVisibility(!checkedOut && item.isCheckoutAllowed() ? View.VISIBLE : View.GONE);
        // Click listeners are set again on each bind, so a recycled row reports its current item
        // and position.
        checkout.setOnClickListener(v -> mListener.onCheckOut(item, position));
        View checkin = view.findViewById(R.id.cps_act_checkin);
        checkin.setVisibility(checkedOut ? View.VISIBLE : View.GONE);
        checkin.setOnClickListener(v -> mListener.onCheckIn(item, position));
        View extend = view.findViewById(R.id.cps_act_extend);
        extend.setVisibility(checkedOut ? View.VISIBLE : View.GONE);
        extend.setOnClickListener(v -> mListener.onExtend(item, position));
        return view;
    }
}
