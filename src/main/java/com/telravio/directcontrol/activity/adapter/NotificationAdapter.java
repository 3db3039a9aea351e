/*
 * Shows notifications in a sectioned RecyclerView list whose rows can be swiped open. Each
 * NotificationItem is wrapped in a NotificationWrapper before it is stored in mData, so callers
 * work with items while the base class works with wrappers. Binding fills the body, the expandable
 * "more" area, the positive and negative buttons and, for GenericNotification items, a grid of
 * buttons built at runtime. Every click goes through one listener per holder, which looks up the
 * row's current position and forwards to ActionButtonListener. Swipe state (which rows are open)
 * is held by a SwipeItemRecyclerMangerImpl; the swipe interface methods delegate to it.
 */
package com.telravio.directcontrol.activity.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.view.CounterTextView;
import com.telravio.directcontrol.activity.view.ImageTextButton;
import com.telravio.directcontrol.activity.view.InfoText;
import com.telravio.directcontrol.activity.view.WebImageView;
import com.telravio.directcontrol.notification.GenericNotification;
import com.telravio.directcontrol.notification.GenericNotificationElement;
import com.telravio.directcontrol.notification.NotificationItem;
import com.telravio.directcontrol.utilities.AppUtils;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;
import com.daimajia.swipe.interfaces.SwipeItemMangerInterface;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements both swipe interfaces so the swipe library can query and change open rows through the
 * adapter itself.
 */
public class NotificationAdapter extends SectionedAdapter<NotificationWrapper> implements SwipeItemMangerInterface, SwipeAdapterInterface {
    private static final String TAG = "NotificationAdapter";
    /**
     * Records which row positions have their swipe layout open; bindView restores that state when
     * a row is re-bound.
     */
    private SwipeItemRecyclerMangerImpl mItemManger;
    private Context mContext;

    private ActionButtonListener mListener;

    public NotificationAdapter(Context context, ActionButtonListener listener) {
        super(context);
        mContext = context;
        mItemManger = new SwipeItemRecyclerMangerImpl(this);
        mListener = listener;
    }

    /**
     * Builds a new wrapper and looks it up in mData; a negative result means not found, which is
     * how update decides whether to replace.
     */
    public int getPosition(NotificationItem notificationItem) {
        NotificationWrapper wrapperItem = new NotificationWrapper(notificationItem);
        return getPosition(wrapperItem);
    }

    /**
     * Returns false and leaves mData unchanged when the item is not found; it never inserts a
     * missing item.
     */
    public boolean update(NotificationItem notificationItem) {
        boolean result = false;
        NotificationWrapper wrapperItem = new NotificationWrapper(notificationItem);
        int position = getPosition(wrapperItem);
        if (position >= 0) {
            set(position, wrapperItem);
            result = true;
        }
        return result;
    }

    public void add(int position, NotificationItem notificationItem) {
        NotificationWrapper wrapperItem = new NotificationWrapper(notificationItem);
        add(position, wrapperItem);
    }

    public boolean remove(NotificationItem notificationItem) {
        NotificationWrapper wrapperItem = new NotificationWrapper(notificationItem);
        return remove(wrapperItem);
    }

    /**
     * Replaces the whole list and redraws every row; an empty list leaves the adapter empty.
     */
    public void setDataList(@NonNull List<NotificationItem> dataList) {
        mData.clear();
        for (NotificationItem tmp : dataList) {
            NotificationWrapper wrapperItem = new NotificationWrapper(tmp);
            mData.add(wrapperItem);
        }
        notifyDataSetChanged();
    }

    @Override
    protected RecyclerView.ViewHolder getContentViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false);
        ContentViewHolder holder = new ContentViewHolder(v);
        // The same listener serves all five buttons of this holder and branches on the clicked
        // view's id.
        View.OnClickListener onClickListener = clickedView -> {
            if (mListener != null) {
                // The position is read at click time, not captured at creation, so moves and
                // removals since binding are reflected. NO_POSITION (row being removed) and stale
                // indexes past the end are ignored.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && pos < mData.size()) {
                    NotificationWrapper notificationWrapper = mData.get(pos);
                    NotificationItem item = notificationWrapper.mValue;
                    switch (clickedView.getId()) {
                        case R.id.notification_positive:
                            mListener.onPositive(item, pos);
                            break;
                        case R.id.notification_negative:
                            mListener.onNegative(item, pos);
                            break;
                        case R.id.notification_more_less:
                            mListener.onToggleShowMoreLess(item, pos);
                            break;
                        case R.id.notification_delete:
                            // The row's swipe layout is dropped from the open set before onDelete
                            // runs, so the manager does not keep a layout for a row that is going
                            // away.
                            mItemManger.removeShownLayouts(holder.swipeLayout);
                            mListener.onDelete(item, pos);
                            break;
                        case R.id.notification_read_unread:
                            mListener.onToggleReadUnRead(item, pos);
                            break;
                        default:
                            LogUtil.warning(TAG, "Unknown View ID: " + clickedView.getId());
                            break;
                    }
                }
            }
        };
        holder.positiveButton.setOnClickListener(onClickListener);
        holder.negativeButton.setOnClickListener(onClickListener);
        holder.showMoreLess.setOnClickListener(onClickListener);
        holder.deleteButton.setOnClickListener(onClickListener);
        holder.readUnreadButton.setOnClickListener(onClickListener);

        // When the countdown of the request-action text expires, the parts that depend on expiry
        // are redrawn: the type text, the action buttons and the generic buttons (expired ones
        // turn grey and disabled).
        holder.requestActionText.setTimeOutListener(() -> {
            NotificationWrapper wrapperItem = getItem(holder);
            if (wrapperItem != null) {
                showHideView(holder.requestActionText, wrapperItem.getTypeDescription());
                handleActionButtonView(holder, wrapperItem);
                handleGenericNotificationView(holder, wrapperItem);
            }
        });

        // LayDown keeps the hidden delete and read/unread actions fixed underneath while the top
        // layer slides over them.
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        return holder;
    }

    @Override
    protected void onBindContentView(RecyclerView.ViewHolder viewHolder, int position) {
        NotificationWrapper item = mData.get(position);
        ContentViewHolder holder = (ContentViewHolder) viewHolder;
        handleBodyView(holder, item);
        handleMoreView(holder, item);
        handleActionButtonView(holder, item);
        handleGenericNotificationView(holder, item);
        // Runs last so the swipe open or closed state for this position is applied after the
        // content is set.
        mItemManger.bindView(holder.itemView, position);
    }

    private void handleBodyView(ContentViewHolder holder, NotificationWrapper item) {
        showHideView(holder.emailText, item.getTitle());
        showHideView(holder.requestActionText, item.getTypeDescription());
        holder.requestActionText.setExpireTime(item.getExpiredDate());
        // A non-blank URL is loaded with default_web_app_icon as fallback; a blank one shows the
        // app icon resource directly.
        if (StringUtils.isNotBlank(item.getIconUrl())) {
            holder.iconImage.setData(item.getIconUrl(), false, R.drawable.default_web_app_icon);
        } else {
            holder.iconImage.setImageResource(R.drawable.icon);
        }
        showHideView(holder.timeText, item.getTime());
        showHideView(holder.locationText, item.getLocation());
        showHideView(holder.device, item.getDevice());
        showHideView(holder.descriptionText, item.getDescription());
        // The dot marks unread items, so it is shown only when getIsRead() is false.
        showHideView(holder.readDot, !item.getIsRead());
    }

    private void handleMoreView(ContentViewHolder holder, NotificationWrapper item) {
        showHideView(holder.moreLayout, item.getExpandView());
        holder.showMoreLess.setText(item.getShowMoreLessText());
    }

    private void handleActionButtonView(ContentViewHolder holder, NotificationWrapper item) {
        // Color and enabled state are set only for a button that has text; a hidden button keeps
        // whatever it had before.
        if (showHideView(holder.negativeButton, item.getNegativeButtonText())) {
            holder.negativeButton.setCardBackgroundColor(item.getNegativeButtonColor());
            holder.negativeButton.setEnabled(item.isButtonEnabled());
        }
        if (showHideView(holder.positiveButton, item.getPositiveButtonText())) {
            holder.positiveButton.setCardBackgroundColor(item.getPositiveButtonColor());
            holder.positiveButton.setEnabled(item.isButtonEnabled());
        }
        holder.readUnreadButton.setImage(item.getReadUnreadImage());
        holder.readUnreadButton.setText(item.getReadUnreadText());
    }

    private void handleGenericNotificationView(final ContentViewHolder holder, NotificationWrapper notificationWrapper) {
        // Cleared on every bind, because a recycled holder would otherwise still hold buttons from
        // the item it showed before.
        holder.notificationButtonLayout.removeAllViews();
        if (notificationWrapper.mValue instanceof GenericNotification) {
            final GenericNotification genericNotification = (GenericNotification) notificationWrapper.mValue;
            boolean newRow = true;
            LinearLayout mainLayout = new LinearLayout(mContext);
            LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mainLayout.setLayoutParams(mainLayoutParams);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            try {
                LinearLayout rowLayout = null;
                // A null or empty element list adds nothing, so the container stays empty.
                if (genericNotification.getElementList() != null && genericNotification.getElementList().size() > 0) {
                    // Collects only the Button elements up front so the loop can look ahead at the
                    // next button and know which one is last.
                    List<GenericNotificationElement> buttons = new ArrayList<>();
                    for (GenericNotificationElement element : genericNotification.getElementList()) {
                        if (element.getType() == GenericNotificationElement.ItemType.Button) {
                            buttons.add(element);
                        }
                    }
                    // Counts only Button elements, so i stays an index into buttons even when
                    // other element types are mixed in.
                    int i = 0;
                    for (final GenericNotificationElement item : genericNotification.getElementList()) {
                        if (item.getType() == GenericNotificationElement.ItemType.Button) {
                            boolean isCurrentButtonWithLongText = false;
                            boolean isLastItemOnlyElementInLastRow = false;
                            boolean isNextButtonWithLongText = false;

                            // A text longer than the limit (10 characters on phones, 14 on
                            // tablets) gives the button its own full-width row.
                            if (item.getText().length() > getGenericNotificationTextLimit())
                                isCurrentButtonWithLongText = true;

                            // The last button, when it would start a row, has no partner, so it is
                            // made full width.
                            if (i == buttons.size() - 1 && newRow)
                                isLastItemOnlyElementInLastRow = true;

                            // When the next button is long it will take its own row, so this one
                            // is also made full width rather than half.
                            if (i + 1 < buttons.size()
                                    && buttons.get(i + 1).getText().length() > getGenericNotificationTextLimit())
                                isNextButtonWithLongText = true;

                            // A long button never joins a row that already holds one button; it
                            // forces a new row.
                            if (!newRow && isCurrentButtonWithLongText) {
                                newRow = true;
                            }

                            ImageTextButton button = new ImageTextButton(mContext);

                            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            button.setLayoutParams(buttonLayoutParams);
                            button.setHeight(marginInDP(46));
                            button.setTextPadding(marginInDP(2), 0, 0, 0);

                            // Once expired, every generic button is grey, uses primary text color
                            // and cannot be clicked, whatever colors the element asks for.
                            if (notificationWrapper.isExpired()) {
                                button.setBackgroundColor(ContextCompat.getColor(mContext, R.color.notification_button_disable_color));
                                button.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text));
                                button.setEnabled(false);
                            } else {
                                // Element colors are trimmed and parsed; a string Color.parseColor
                                // rejects falls back to the given resource color.
                                button.setBackgroundColor(parseColor(item.getBackgroundColor().trim(), R.color.generic_notification_default_background_color));
                                button.setTextColor(parseColor(item.getTextColor().trim(), R.color.primary_text));
                                button.setEnabled(true);
                            }
                            button.setText(item.getText());

                            if (item.getButtonType() == GenericNotificationElement.ButtonType.Ok) {
                                button.setImage(ContextCompat.getDrawable(mContext, R.drawable.ic_tick));
                            } else if (item.getButtonType() == GenericNotificationElement.ButtonType.Cancel) {
                                button.setImage(ContextCompat.getDrawable(mContext, R.drawable.ic_close));
                            }

                            // A fresh horizontal row with weightSum 1 is built whenever this
                            // button starts a row, so two half-weight buttons fill it exactly.
                            if (newRow || isCurrentButtonWithLongText) {
                                rowLayout = new LinearLayout(mContext);
                                LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                rowLayout.setLayoutParams(rowLayoutParams);
                                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                                rowLayout.setWeightSum(1);
                            }

                            // Full width for the three single-button cases; otherwise width 0 with
                            // weight 0.5, so two such buttons split the row equally.
                            if (isCurrentButtonWithLongText || isLastItemOnlyElementInLastRow || isNextButtonWithLongText) {
                                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                param.setMargins(0, marginInDP(2), marginInDP(3), marginInDP(2));
                                button.setLayoutParams(param);
                            } else {
                                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);
                                param.setMargins(0, marginInDP(2), marginInDP(3), marginInDP(2));
                                button.setLayoutParams(param);
                            }

                            rowLayout.addView(button);

                            // A row is attached to mainLayout once, by its first button; a second
                            // button joins it through rowLayout only.
                            if (newRow) {
                                mainLayout.addView(rowLayout);
                            }
                            // After a long button or after the second button of a row, the next
                            // button starts a new row. Example with short texts A, B, C: A opens
                            // row 1 at half width, B joins it, then C is last and alone, so it
                            // gets row 2 at full width.
                            if (isCurrentButtonWithLongText || !newRow) {
                                newRow = true;
                            } else {
                                newRow = false;
                            }

                            i++;

                            // Reports the whole notification and the identifier of the element
                            // whose button was pressed.
                            button.setOnClickListener(view -> mListener.onGenericNotificationButtonClicked(genericNotification, item.getIdentifier()));
                        }
                    }
                    // Added only after the loop ends, so an exception part-way through leaves the
                    // container with no buttons at all.
                    holder.notificationButtonLayout.addView(mainLayout);
                }
            } catch (Exception e) {
                LogUtil.error(TAG, "Unable to add genreric notification: " + e);
            }
        }
    }

    /**
     * Shows the view only when the text is not blank and then sets the text in the form each view
     * type takes; returns whether it was shown.
     */
    private boolean showHideView(View v, String text) {
        boolean show = false;
        if (showHideView(v, StringUtils.isNoneBlank(text))) {
            if (v instanceof TextView) {
                ((TextView) v).setText(text);
            } else if (v instanceof InfoText) {
                ((InfoText) v).setContentText(text);
            } else if (v instanceof ImageTextButton) {
                ((ImageTextButton) v).setText(text);
            }
            show = true;
        }
        return show;
    }

    /**
     * GONE rather than INVISIBLE, so hidden fields take no space in the row.
     */
    private boolean showHideView(View v, boolean show) {
        v.setVisibility(show ? View.VISIBLE : View.GONE);
        return show;
    }

    @Override
    public void openItem(int position) {
        mItemManger.openItem(position);
    }

    @Override
    public void closeItem(int position) {
        mItemManger.closeItem(position);
    }

    @Override
    public void closeAllExcept(SwipeLayout layout) {
        mItemManger.closeAllExcept(layout);
    }

    @Override
    public void closeAllItems() {
        mItemManger.closeAllItems();
    }

    @Override
    public List<Integer> getOpenItems() {
        return mItemManger.getOpenItems();
    }

    @Override
    public List<SwipeLayout> getOpenLayouts() {
        return mItemManger.getOpenLayouts();
    }

    @Override
    public void removeShownLayouts(SwipeLayout layout) {
        mItemManger.removeShownLayouts(layout);
    }

    @Override
    public boolean isOpen(int position) {
        return mItemManger.isOpen(position);
    }

    @Override
    public Attributes.Mode getMode() {
        return mItemManger.getMode();
    }

    @Override
    public void setMode(Attributes.Mode mode) {
        mItemManger.setMode(mode);
    }

    /**
     * Every row uses the same swipe layout id, whatever its position.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.notification_swipe;
    }

    /**
     * Starts from the resource color and overwrites it only when parsing succeeds, so a bad string
     * never leaves the value unset.
     */
    private int parseColor(String color, @ColorRes int id) {
        int ret = ContextCompat.getColor(mContext, id);
        try {
            ret = Color.parseColor(color);
        } catch (Exception e) {
            LogUtil.warning(TAG, "Unknown Color passed: " + color + e);
        }
        return ret;
    }

    /**
     * Converts dp to pixels by display density and truncates: at density 1.5, 3 dp gives 4.5,
     * which becomes 4 px; at density 2.0, 46 dp gives 92 px.
     */
    private int marginInDP(int sizeInDP) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDP, mContext.getResources().getDisplayMetrics());
    }

    private static final int GENERIC_NOTIFICATION_TEXT_LIMIT_FOR_DEVICE = 10;
    private static final int GENERIC_NOTIFICATION_TEXT_LIMIT_FOR_TABLET = 14;

    /**
     * The comparison against this limit is strict, so a 10-character text on a phone is still
     * short.
     */
    private int getGenericNotificationTextLimit() {
        return AppUtils.isTablet(mContext) ?
                GENERIC_NOTIFICATION_TEXT_LIMIT_FOR_TABLET :
                GENERIC_NOTIFICATION_TEXT_LIMIT_FOR_DEVICE;
    }

    private static class ContentViewHolder extends RecyclerView.ViewHolder {
        View topLayout;
        SwipeLayout swipeLayout;
        TextView showMoreLess;
        TextView emailText;
        CounterTextView requestActionText;
        ImageTextButton positiveButton;
        ImageTextButton negativeButton;
        TextView timeText;
        TextView locationText;
        InfoText device;
        TextView descriptionText;
        ViewGroup moreLayout;
        View readDot;
        ImageTextButton deleteButton;
        ImageTextButton readUnreadButton;
        WebImageView iconImage;
        LinearLayout notificationButtonLayout;

        ContentViewHolder(View view) {
            super(view);
            topLayout = view.findViewById(R.id.notification_top_layout);
            swipeLayout = (SwipeLayout) view.findViewById(R.id.notification_swipe);
            showMoreLess = (TextView) view.findViewById(R.id.notification_more_less);
            emailText = (TextView) view.findViewById(R.id.notification_email);
            requestActionText = (CounterTextView) view.findViewById(R.id.notification_request_action);
            positiveButton = (ImageTextButton) view.findViewById(R.id.notification_positive);
            negativeButton = (ImageTextButton) view.findViewById(R.id.notification_negative);
            timeText = (TextView) view.findViewById(R.id.notification_time);
            locationText = (TextView) view.findViewById(R.id.notification_location);
            device = (InfoText) view.findViewById(R.id.notification_device);
            descriptionText = (TextView) view.findViewById(R.id.notification_description);
            moreLayout = (ViewGroup) view.findViewById(R.id.notification_more);
            readDot = view.findViewById(R.id.notification_read_dot);
            deleteButton = (ImageTextButton) view.findViewById(R.id.notification_delete);
            readUnreadButton = (ImageTextButton) view.findViewById(R.id.notification_read_unread);
            iconImage = (WebImageView) view.findViewById(R.id.notification_avatar);
            notificationButtonLayout = (LinearLayout) view.findViewById(R.id.generic_notification_button_container);
        }
    }

    /**
     * Every pos argument is the adapter position read at the moment of the click.
     */
    public interface ActionButtonListener {
        void onToggleShowMoreLess(NotificationItem item, int pos);

        void onPositive(NotificationItem item, int pos);

        void onNegative(NotificationItem item, int pos);

        void onDelete(NotificationItem item, int pos);

        void onToggleReadUnRead(NotificationItem item, int pos);

        void onGenericNotificationButtonClicked(GenericNotification genericNotification, String identifier);
    }
}
