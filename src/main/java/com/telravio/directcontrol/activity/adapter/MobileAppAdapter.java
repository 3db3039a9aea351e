/*
 * Shows mobile apps in a sectioned RecyclerView list. Header rows read "recommended" or
 * "optional". Each content row shows the app's icon and name, a status button and a download
 * progress bar. Row data comes from the mData list of the SectionedAdapter base class. Install and
 * download state is read from the shared AppDownloadManager singleton each time a row is bound, so
 * calling notify on a row refreshes its button and progress. Button clicks are passed, with the
 * bound MobileApp, to the AppStatusButtonListener given to the constructor.
 */
package com.telravio.directcontrol.activity.adapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.view.WebImageView;
import com.telravio.directcontrol.applicationpolicy.AppDownloadManager;
import com.telravio.directcontrol.appstore.MobileApp;
import com.telravio.directcontrol.utilities.AppUtils;

/**
 * The bind methods cast each row's mValue by row kind: a MobileApp for content rows and a Boolean
 * for header rows. Every entry placed in mData must therefore carry the matching type, or binding
 * throws ClassCastException.
 */
public class MobileAppAdapter extends SectionedAdapter<SectionedAdapter.SectionData> {
    private final static String TAG = MobileAppAdapter.class.getSimpleName();

    public MobileAppAdapter(Context context, AppStatusButtonListener mAppStatusButtonListener) {
        super(context);
        this.mAppStatusButtonListener = mAppStatusButtonListener;
    }

    /**
     * One listener is shared by all content rows; each click hands it the app bound to that row.
     */
    private AppStatusButtonListener mAppStatusButtonListener;

    @Override
    protected RecyclerView.ViewHolder getContentViewHolder(ViewGroup parent) {
        return new ContentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mobileapp_list_item, parent, false));
    }

    @Override
    protected RecyclerView.ViewHolder getHeaderViewHolder(ViewGroup parent) {
        return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.applabel_list_item, parent, false));
    }

    @Override
    protected void onBindContentView(RecyclerView.ViewHolder viewHolder, int position) {
        MobileApp mobileApp = (MobileApp) mData.get(position).mValue;
        ContentViewHolder holder = (ContentViewHolder) viewHolder;
        holder.bindView(mobileApp, mAppStatusButtonListener);
    }

    @Override
    protected void onBindHeaderView(RecyclerView.ViewHolder viewHolder, int position) {
        // A null mValue here would throw on booleanValue(); true selects the recommended label,
        // false the optional one.
        Boolean isRequire = (Boolean) mData.get(position).mValue;
        HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
        holder.mTextView.setText(isRequire.booleanValue() ? R.string.mobileapp_recommended : R.string.mobileapp_optional);
    }

    private static class ContentViewHolder extends RecyclerView.ViewHolder {
        WebImageView iconImage;
        TextView nameText;
        TextView statusButton;
        ProgressBar downloadProgress;
        Context context;
        CardView cardView;

        ContentViewHolder(View view) {
            super(view);
            iconImage = (WebImageView) view.findViewById(R.id.app_icon);
            nameText = (TextView) view.findViewById(R.id.app_name_text);
            statusButton = (TextView) view.findViewById(R.id.app_status_button);
            downloadProgress = (ProgressBar) view.findViewById(R.id.download_progressbar);
            cardView = (CardView) view.findViewById(R.id.cardView);
            context = view.getContext();
        }

        /**
         * Maps status 0 to Install (blue) and 1 to Installed (grey). Status 2 maps to Update
         * (green).
         */
        private void updateStatusButton(MobileApp mobileApp) {
            switch (mobileApp.status) {
                case 0:
                    // While AppDownloadManager reports a running download, statuses 0 and 2 both
                    // show Installing on light blue instead of their action label.
                    if (AppDownloadManager.getInstance().isAppDownloading(mobileApp)) {
                        statusButton.setText(context.getString(R.string.mobileapp_status_installing));
                        cardView.setCardBackgroundColor(context.getResources().getColor(R.color.mobileapp_btn_bg_blue_light));
                    } else {
                        statusButton.setText(context.getString(R.string.mobileapp_status_install));
                        cardView.setCardBackgroundColor(context.getResources().getColor(R.color.mobileapp_btn_bg_blue));
                    }
                    break;
                case 1:
                    statusButton.setText(context.getString(R.string.mobileapp_status_installed));
                    cardView.setCardBackgroundColor(context.getResources().getColor(R.color.mobileapp_btn_bg_grey));
                    break;
                case 2:
                    if (AppDownloadManager.getInstance().isAppDownloading(mobileApp)) {
                        statusButton.setText(context.getString(R.string.mobileapp_status_installing));
                        cardView.setCardBackgroundColor(context.getResources().getColor(R.color.mobileapp_btn_bg_blue_light));
                    } else {
                        statusButton.setText(context.getString(R.string.mobileapp_status_update));
                        cardView.setCardBackgroundColor(context.getResources().getColor(R.color.mobileapp_btn_bg_green));
                    }
                    break;
            }
        }

        /**
         * Kept per holder so a re-bind of a recycled row can stop the progress animation it
         * started earlier.
         */
        private Animator animator;

        void bindView(MobileApp mobileApp, AppStatusButtonListener appStatusButtonListener) {
            iconImage.setData(mobileApp.icon);
            nameText.setText(mobileApp.name);
            // The lambda is replaced on every bind, so a click always reports the app currently
            // bound, not the one this holder first showed.
            statusButton.setOnClickListener(v -> {
                appStatusButtonListener.onAppStatusButtonClicked(mobileApp);
            });
            updateStatusButton(mobileApp);
            // In kiosk mode the whole status card is removed from the layout.
            cardView.setVisibility(AppUtils.isMdmInKioskMode() ? View.GONE : View.VISIBLE);
            //check download progress
            if (AppDownloadManager.getInstance().isAppDownloading(mobileApp)) {
                downloadProgress.setVisibility(View.VISIBLE);
                int progress = AppDownloadManager.getInstance().getAppDownloadedProgress(mobileApp);
                LogUtil.debug(TAG, "checkAppIsDownloading->" + progress);
                // A reported progress of 0 or less gives no amount to draw, so the bar spins
                // indeterminately instead.
                if (progress > 0) {
                    downloadProgress.setIndeterminate(false);
                    if (animator != null) {
                        // end() jumps the earlier animation to its final value, so two animators
                        // never drive the same bar at once.
                        animator.end();
                        animator = null;
                    }
                    // With only one value given, the animator reads the bar's current progress as
                    // its start and animates up to the new value.
                    animator = ObjectAnimator.ofInt(downloadProgress, "progress", progress);
                    animator.start();
                } else {
                    downloadProgress.setIndeterminate(true);
                }
            } else {
                // INVISIBLE rather than GONE keeps the bar's space, so row height does not change
                // when a download starts or stops.
                downloadProgress.setVisibility(View.INVISIBLE);
            }
        }
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView mTextView;

        HeaderViewHolder(View view) {
            super(view);
            mTextView = (TextView) view.findViewById(R.id.applabel_text);
        }
    }

    public interface AppStatusButtonListener {
        void onAppStatusButtonClicked(MobileApp mobileApp);
    }
}
