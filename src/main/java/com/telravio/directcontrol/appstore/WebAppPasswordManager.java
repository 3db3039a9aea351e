/*
 * Caches web app passwords by rowKey in one process-wide instance and fetches missing ones from
 * the REST service. A fetch runs on a background thread and posts exactly one of three outcomes
 * back through ThreadModule: the password, a challenge id that needs MFA, or an error message. A
 * caller handles a challenge by fetching again with the returned id. A received password is
 * cached, so later reads and clipboard copies can use it without a network call.
 */
package com.telravio.directcontrol.appstore;

import android.content.Context;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.rest.data.WebAppUserCredential;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.RunOnUIThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.appstore.clipboard.Clipboard;
import com.telravio.directcontrol.appstore.clipboard.ClipboardWrapper;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public final class WebAppPasswordManager {

    private static final String TAG = "WebAppPasswordManager";

    private static WebAppPasswordManager sInstance;

    private TelravioRestService mService;

    private Map<String, String> mPasswords;

    private Clipboard mClipboard;

    /**
     * Created lazily on first call and reused afterwards.
     */
    public static WebAppPasswordManager getInstance() {
        if (sInstance == null) {
            sInstance = new WebAppPasswordManager();
        }
        return sInstance;
    }

    private WebAppPasswordManager() {
        // Wrapped as synchronized because the background fetch writes to the map while UI code
        // reads and clears it.
        mPasswords = Collections.synchronizedMap(new HashMap<String, String>());
        Context context = TelravioApplication.getAppInstance();
        mService = RestServiceFactory.createRestService(context);
        mClipboard = ClipboardWrapper.getClipboard();
    }

    public String getWebAppPassword(String rowKey) {
        return mPasswords.get(rowKey);
    }

    public void clearWebAppPassword() {
        mPasswords.clear();
    }

    /**
     * Only overwrites an entry already cached: with an empty cache, updateWebAppPassword("a", "x")
     * does nothing and getWebAppPassword("a") stays null.
     */
    public void updateWebAppPassword(String rowKey, String password){
        if(mPasswords.containsKey(rowKey)){
            mPasswords.put(rowKey, password);
        }
    }
    public void requestWebAppPassword(final Context context, final String challengeId,
            final String rowKey, final PasswordRequestCallback callback) {
        ThreadModule.getInstance().enqueueTask(new Runnable() {

            @Override
            @RunOnBackgroundThread
            public void run() {
                String message;
                try {
                    final WebAppUserCredential result = mService.getWebAppUserCredential(
                            challengeId, rowKey);
                    // A failed result that carries a non-blank challenge id means the server wants
                    // MFA; the caller should retry with that id.
                    if (result != null && !result.success
                            && StringUtils.isNoneBlank(result.mChallengeId)) {
                        ThreadModule.getInstance().enqueueTask(context, new Runnable() {
                            @Override
                            @RunOnUIThread
                            public void run() {
                                callback.onChallengeReceived(result.mChallengeId);
                            }
                        });
                        return;
                    } else if (result != null && result.success) {
                        // Cached before the callback is posted, so a read from the callback
                        // already finds it.
                        mPasswords.put(rowKey, result.password);
                        ThreadModule.getInstance().enqueueTask(context, new Runnable() {
                            @Override
                            @RunOnUIThread
                            public void run() {
                                callback.onReceivedPassword(rowKey, result.password);
                            }
                        });
                        return;
                    } else {
                        // A null result, or a failure without a challenge id, becomes an error
                        // with the server message or null.
                        message = result != null ? result.message : null;
                    }
                } catch (TelravioHttpException e) {
                    LogUtil.warning(TAG, e);
                    message = e.getMessage();
                } catch (IOException e) {
                    LogUtil.warning(TAG, e);
                    message = e.getMessage();
                } catch (JSONException e) {
                    LogUtil.warning(TAG, e);
                    message = e.getMessage();
                }
                // Checked exceptions also end as an error callback, with the exception message,
                // which may be null.
                final String fmsg = message;
                ThreadModule.getInstance().enqueueTask(context, new Runnable() {

                    @Override
                    @RunOnUIThread
                    public void run() {
                        callback.onReceivedError(rowKey, fmsg);

                    }
                });
            }
        });
    }

    public void copyPasswordToClipboard(String rowKey, String pwd) {
        // With no password given, falls back to the cache; if that is empty too, the clipboard is
        // left unchanged.
        if (pwd == null) {
            pwd = getWebAppPassword(rowKey);
        }
        if (pwd != null) {
            mClipboard.setPrimaryClip(rowKey, pwd);
        }
    }

    /**
     * Exactly one method is called per request, on the UI thread via the context passed to
     * requestWebAppPassword.
     */
    interface PasswordRequestCallback {

        void onReceivedPassword(String rowKey, String password);

        void onChallengeReceived(String challengeId);

        void onReceivedError(String rowKey, String message);
    }

}
