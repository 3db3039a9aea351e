package com.telravio.directcontrol.appstore.clipboard;

import android.content.Context;
import android.text.ClipboardManager;

import com.telravio.directcontrol.TelravioApplication;

/**
 * The class manage system Clipboard.
 * This class is only for pre HONEYCOMB devices, since from Android 3.0, the
 * class of ClipBoardManager of android.text package is deprecated, and
 * android.content package ClipboardManager is introduced to control clipboard.
 *
 */
public final class ClipboardImplPreHoneyComb implements Clipboard {

    private ClipboardManager mClipboardManager;

    public ClipboardImplPreHoneyComb() {
        // Cast to the android.text ClipboardManager. ClipboardWrapper picks this class only below
        // Honeycomb.
        mClipboardManager = (ClipboardManager) TelravioApplication.getAppInstance().
                getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public void setPrimaryClip(CharSequence lable, CharSequence text) {
        // The old text clipboard has no labels, so the label is dropped and only the text is
        // stored.
        mClipboardManager.setText(text);
    }
}
