/*
 * Shows web apps in a sectioned RecyclerView: header entries carry an AppTag, content entries a
 * WebApp, and each kind is bound through the SectionedAdapter hooks. A content row shows the app's
 * icon and name, a popup menu for settings and shortcut creation, and badges for new, locked,
 * shared and unsupported apps. Locked or unsupported rows are dimmed. openAppSettings starts the
 * details screen for a web app and is also what the settings menu item calls.
 */
package com.telravio.directcontrol.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.WebAppDetailsActivity;
import com.telravio.directcontrol.activity.view.WebImageView;
import com.telravio.directcontrol.appmgmt.appshortcut.AppShortcutFactory;
import com.telravio.directcontrol.appstore.AppTag;
import com.telravio.directcontrol.appstore.WebApp;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link RecyclerView.Adapter} that can display a {@link SectionedAdapter.SectionData}.
 */
public class WebAppAdapter extends SectionedAdapter<SectionedAdapter.SectionData> {

    public WebAppAdapter(Context context) {
        super(context);
    }

    @Override
    protected RecyclerView.ViewHolder getHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.app_web_list_header, parent, false);
        return new HeaderViewHolder(view);
    }

    @Override
    protected void onBindHeaderView(RecyclerView.ViewHolder viewHolder, int position) {
        // Header entries must hold an AppTag; the display name is used unless it is null, empty or
        // whitespace, in which case the tag name is shown.
        AppTag appTag = (AppTag) mData.get(position).mValue;
        HeaderViewHolder holder = ((HeaderViewHolder) viewHolder);
        holder.mTextView.setText(StringUtils.isBlank(appTag.tagDisplayName) ? appTag
                .tagName : appTag.tagDisplayName);
    }

    @Override
    protected RecyclerView.ViewHolder getContentViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.app_web_list_item, parent, false);
        return new ContentViewHolder(view);
    }

    @Override
    protected void onBindContentView(final RecyclerView.ViewHolder viewHolder, int position) {
        // Content entries must hold a WebApp, captured here for the menu callbacks.
        final WebApp app = (WebApp) mData.get(position).mValue;

        final ContentViewHolder holder = (ContentViewHolder) viewHolder;
        holder.iconImage.setData(app.icon);
        holder.nameText.setText(app.name);

        // The listener is set again on every bind, so a reused holder's menu always acts on the
        // app it currently shows.
        holder.moreMenuImage.setOnClickListener(
                v -> {
                    final PopupMenu popup = new PopupMenu(mContext, holder.moreMenuImage);
                    popup.getMenuInflater().inflate(R.menu.webapp_item_menu, popup.getMenu());

                    // No shortcut menu when the client is the profile owner
                    if (AfwUtils.isClientProfileOwner(mContext)) {
                        popup.getMenu().removeItem(R.id.app_shortcut_menu);
                    }

                    popup.setOnMenuItemClickListener(
                            item -> {
                                if (item.getItemId() == R.id.app_settings_menu) {
                                    openAppSettings(mContext, app);
                                } else if (item.getItemId() == R.id.app_shortcut_menu) {
                                    AppShortcutFactory.getInstance().createWebAppShortcut(app);
                                }
                                // Every menu click is reported as handled, including items that
                                // match neither branch.
                                return true;
                            });

                    popup.setOnDismissListener(menu -> {
                        holder.moreMenuImage.setSelected(false);
                    });
                    popup.show();
                    // Marks the button selected while the popup is open; the dismiss listener
                    // above clears it.
                    holder.moreMenuImage.setSelected(true);
                });

        boolean enableItem = true;
        boolean notSupported = false;
        // An app is flagged unsupported when it needs the mobile browser plugin, or needs the
        // browser extension with an unsupported version, and only while PREF_SHOW_ALL_WEBAPP is
        // true (default true). Example: needMobileBrowerPlugin true with the preference false
        // gives notSupported false and enableItem true, so there is no badge and full opacity.
        if (app.needMobileBrowerPlugin) {
            notSupported = TelravioPreferenceUtils.getBoolean("PREF_SHOW_ALL_WEBAPP", true);
            enableItem = !notSupported;
        } else if (app.needBrowserExtension && app.isUnsupportedCBEVersion) {
            notSupported = TelravioPreferenceUtils.getBoolean("PREF_SHOW_ALL_WEBAPP", true);
            enableItem = !notSupported;
        }
        holder.notSupportedImage.setVisibility(notSupported ? View.VISIBLE : View.GONE);

        // A locked app is disabled whatever the support checks decided.
        if (app.showState == WebApp.SHOWSTATE_LOCKED) {
            holder.lockedImage.setVisibility(View.VISIBLE);
            enableItem = false;
        } else {
            holder.lockedImage.setVisibility(View.GONE);
        }

        if (app.isUsernameShared) {
            holder.sharedImage.setVisibility(View.VISIBLE);
        } else {
            holder.sharedImage.setVisibility(View.GONE);
        }

        // enableItem only sets the dimming; the row's click handling is unchanged. Example: a
        // locked app gets opacity 0.4 on its icon and name.
        final float opacity = enableItem ? 1.0f : 0.4f;
        holder.iconImage.setAlpha(opacity);
        holder.nameText.setAlpha(opacity);
        holder.newAppImage.setVisibility(app.isNewApp ? View.VISIBLE : View.GONE);
    }

    public static void openAppSettings(Context context, WebApp webApp) {
        Intent intent = new Intent(context, WebAppDetailsActivity.class);
        // The app goes to WebAppDetailsActivity under the extra key "extra_webapp".
        intent.putExtra("extra_webapp", webApp);
        context.startActivity(intent);
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView mTextView;

        HeaderViewHolder(View view) {
            super(view);
            mTextView = (TextView) view.findViewById(R.id.webapp_header_text);
        }
    }

    /**
     * Looks up each child view once, when the holder is created, so binding does not search the
     * layout again.
     */
    private static class ContentViewHolder extends RecyclerView.ViewHolder {
        ImageView newAppImage;
        WebImageView iconImage;
        TextView nameText;
        ImageView moreMenuImage;
        ImageView lockedImage;
        ImageView notSupportedImage;
        ImageView sharedImage;

        ContentViewHolder(View view) {
            super(view);

            newAppImage = (ImageView) view.findViewById(R.id.newapp_image);
            iconImage = (WebImageView) view.findViewById(R.id.app_icon);
            nameText = (TextView) view.findViewById(R.id.app_name_text);
            moreMenuImage = (ImageView) view.findViewById(R.id.more_menu_image);
            lockedImage = (ImageView) view.findViewById(R.id.locked_image);
            notSupportedImage = (ImageView) view.findViewById(R.id.notsupportted_image);
            sharedImage = (ImageView) view.findViewById(R.id.shared_image);
        }
    }
}
