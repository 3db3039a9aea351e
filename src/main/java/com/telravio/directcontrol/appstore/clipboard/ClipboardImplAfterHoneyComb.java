package com.telravio.directcontrol.appstore.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.telravio.directcontrol.TelravioApplication;

/**
 * The class manage system Clipboard.
 * This class is only for post HONEYCOMB devices, since from Android 3.0, the
 * class of ClipBoardManager of android.text package is deprecated, and
 * android.content package ClipboardManager is introduced to control clipboard.
 *
 */
public final class ClipboardImplAfterHoneyComb implements Clipboard {

    private ClipboardManager mClipboardManager;

    public ClipboardImplAfterHoneyComb() {
        // The system service is looked up once, from the application context, when this object is
        // built.
        mClipboardManager = (ClipboardManager) TelravioApplication.getAppInstance().
                getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public void setPrimaryClip(CharSequence lable, CharSequence text) {
        // Wraps text in a plain-text ClipData carrying the label, replacing the current primary
        // clip.
        mClipboardManager.setPrimaryClip(ClipData.newPlainText(lable, text));
    }
}
