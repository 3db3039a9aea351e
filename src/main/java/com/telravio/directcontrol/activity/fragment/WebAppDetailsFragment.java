/*
 * Shows one web app's icon, name and description, and for apps that take a user name and password,
 * an editor whose Save menu item stores them. newInstance puts the app into the fragment
 * arguments. onCreate reads it back and decides whether the credential editor applies, and
 * onCreateView, which runs after onCreate, fills the views and marks the app visited. After a
 * save, the cached app list is updated and the host activity is finished.
 */
package com.telravio.directcontrol.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioLruCache;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.view.WebImageView;
import com.telravio.directcontrol.appstore.UserPassWrdAuth;
import com.telravio.directcontrol.appstore.WebApp;
import com.telravio.directcontrol.appstore.WebAppUpdater;
import com.telravio.directcontrol.appstore.WebApps;

public class WebAppDetailsFragment extends Fragment {
    private static final String TAG = "WebAppDetailsFragment";
    /**
     * Argument key written by newInstance and read back in onCreate.
     */
    private static final String BUNDLE_STRING_KEY = "app";
    
    public static final String EXTRA_WEBAPP = "extra_webapp";
    
    private WebImageView mIconImage;
    private TextView mNameText;
    private TextView mDescText;
    private WebApp mApp;
    
    private View mUserPwdLayout;
    private UserPassWrdAuth mUserPwdViewManager;
    
    /**
     * Set in onCreate; it controls both the credential layout and the visibility of the Save menu
     * item.
     */
    private boolean mIsShowUserPwdLayout;
    
    public static WebAppDetailsFragment newInstance(WebApp app) {
        WebAppDetailsFragment fragment = new WebAppDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_STRING_KEY, app);
        fragment.setArguments(bundle);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webapp_details_fragment, container, false);
        mIconImage = (WebImageView) view.findViewById(R.id.app_icon_image);
        mNameText = (TextView) view.findViewById(R.id.app_name_text);
        mDescText = (TextView) view.findViewById(R.id.app_desc_text);
        mUserPwdLayout = view.findViewById(R.id.user_pwd_layout);
        
        // With no app, the text views stay empty and the credential layout keeps the visibility
        // set in its XML.
        if(mApp == null) {
            LogUtil.warning(TAG, "Web app is null");
        } else {
            // Runs on every view creation, so a recreated view marks the app visited again.
            WebAppUpdater updater = new WebAppUpdater(mApp);
            updater.markAppAsVisitedandSyncWithCloud();
            
            mIconImage.setData(mApp.icon);
            mNameText.setText(mApp.name);
            mDescText.setText(mApp.description);
            
            if(mIsShowUserPwdLayout) {
                mUserPwdLayout.setVisibility(View.VISIBLE);
                mUserPwdViewManager = new UserPassWrdAuth(getActivity());
                mUserPwdViewManager.setupView(mUserPwdLayout, mApp);
                // On save, the cached WebApps entry is updated before the host activity closes.
                mUserPwdViewManager.setOnSavedListener(new UserPassWrdAuth.OnSavedListener() {
                    @Override
                    public void onSaved() {
                        updateUserNameAndPassword();
                        getActivity().finish();
                    }
                });
            } else {
                mUserPwdLayout.setVisibility(View.GONE);
            }
        }
        return view;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this
        // fragment.
        setHasOptionsMenu(true);
        
        if(getArguments() != null) {
            mApp = getArguments().getParcelable(BUNDLE_STRING_KEY);
            if(mApp != null) {
                // True only when webUPAppType equals USER_AUTH_WEB_APP, needMobileBrowerPlugin is
                // false and showState is not SHOWSTATE_LOCKED. For example, an app that needs the
                // plugin gets no editor.
                mIsShowUserPwdLayout = !(mApp.webUPAppType != WebApp.USER_AUTH_WEB_APP || mApp.needMobileBrowerPlugin || mApp.showState == WebApp.SHOWSTATE_LOCKED);
            }
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to the credential editor built in onCreateView.
        mUserPwdViewManager.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.webapp_details_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        updateMenu(menu);
        super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        
        int itemId = item.getItemId();
        if(itemId == R.id.save_menuitem) {
            saveUserAndPassword();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        
        return ret;
    }
    
    private void saveUserAndPassword() {
        // Save does nothing unless the credential editor was built in onCreateView.
        if(mIsShowUserPwdLayout && mUserPwdViewManager != null) {
            mUserPwdViewManager.save();
        }
    }
    
    private void updateUserNameAndPassword() {
        // Only a WebApps object held in the shared cache is updated; a missing entry or one of
        // another type is left untouched.
        Object obj = TelravioLruCache.getInstance().get(TelravioLruCache.KEY_WEB_APP_CACHE);
        if(obj != null && obj instanceof WebApps) {
            WebApps webApps = (WebApps)obj;
            webApps.updateUserNameAndPassword(mApp);
        }
    }
    
    private void updateMenu(Menu menu) {
        if(menu != null) {
            MenuItem item = menu.findItem(R.id.save_menuitem);
            // Hides Save for apps that have no credential editor; the menu XML must contain
            // save_menuitem.
            item.setVisible(mIsShowUserPwdLayout);
        }
    }
}
