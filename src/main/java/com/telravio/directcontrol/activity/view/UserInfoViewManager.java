package com.telravio.directcontrol.activity.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.R;

import org.apache.commons.lang3.StringUtils;

/**
 * UserInfo UI manager
 * This is used to manage the user information display, when the data changed, will
 * auto update the ui.
 */
public class UserInfoViewManager {
    private static final String TAG = "UserInfoViewManager";
    private TextView mDisplayNameText;
    private TextView mCompanyText;
    private CircleImageView mAvatarImage;

    private Context mContext;

    /**
     * Views are looked up immediately, so the parent must already contain username_text,
     * company_text and avatar_image.
     */
    public UserInfoViewManager(Context context, View parent) {
        this.mContext = context;
        initView(parent);
    }

    /**
     * Looks up the user info views inside the given parent view.
     */
    private void initView(View parent) {
        mDisplayNameText = (TextView) parent.findViewById(R.id.username_text);
        mCompanyText = (TextView) parent.findViewById(R.id.company_text);
        mAvatarImage = (CircleImageView) parent.findViewById(R.id.avatar_image);
    }

    /**
     * When activity paused, this method should be called, with the activity's onPause method
     */
    public void onActivityPaused() {
        TelravioPreferenceUtils.unregisterOnSharedPreferenceChangeListener(mListener);
    }

    /**
     * When activity resumed, this method should be called, with activity's onResume method
     */
    public void onActivityResumed() {
        // Paired with the unregister in onActivityPaused; preference changes made while paused are
        // not seen here.
        TelravioPreferenceUtils.registerOnSharedPreferenceChangeListener(mListener);
        // Avoid reload every time, so check the data for avatar
        Drawable d = mAvatarImage.getDrawable();
        // Reloads only when a drawable is set but holds no bitmap; with no drawable at all,
        // nothing is reloaded.
        if(mAvatarImage.getDrawable() != null && ((BitmapDrawable)d).getBitmap() == null) {
            loadAvatarInfo();
        }
    }

    /**
     * When activity created, call this method to load the user information
     */
    public void loadUserInfo() {
        loadDisplayName();
        loadCompanyInfo();
        loadAvatarInfo();
    }

    /**
     * Set the preference listener to listen data change, if the data changed,
     * auto load the data.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mListener = (sharedPreference, key) -> {
        // Reload User Information if info changed
        if(key.equals("LI_DISPLAY_NAME")) {
            loadDisplayName();
        } else if(key.equals("LI_CUSTOMER")) {
            loadCompanyInfo();
        } else if(key.equals("LI_CUSTOMER_PICTURE")) {
            loadAvatarInfo();
        }
    };

    private void loadDisplayName() {
        // Falls back to the enrolled user name without its domain when no display name is stored.
        mDisplayNameText.setText(TelravioPreferenceUtils.getString("LI_DISPLAY_NAME", getUserName()));
    }

    private void loadCompanyInfo() {
        mCompanyText.setText(TelravioPreferenceUtils.getString("LI_CUSTOMER", ""));
    }

    private void loadAvatarInfo() {
        String avatar = TelravioPreferenceUtils.getString("LI_CUSTOMER_PICTURE", "");
        // An empty value or the literal "null" in any case means no picture, and the current
        // avatar stays.
        if(!TextUtils.isEmpty(avatar) && !StringUtils.equalsIgnoreCase(avatar, "null")) {
            LogUtil.debug(TAG, "Load user avatar: " + avatar);
            // The stored value is appended to the device url as is; forced update so the image is
            // fetched again.
            mAvatarImage.setData(ADevice.getInstance(mContext).url + avatar, true);
        }
    }

    /**
     * Returns the enrolled user name without the domain part after '@'.
     */
    private String getUserName() {
        String userName = TelravioPreferenceUtils.getString("telravio_user", "");
        int atIndex = userName.indexOf('@');
        if (atIndex != -1) {
            userName = userName.substring(0, atIndex);
        }
        return userName;
    }
}
