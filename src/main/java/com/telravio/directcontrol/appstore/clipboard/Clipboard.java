package com.telravio.directcontrol.appstore.clipboard;

/**
 * The interface to control android system clip board
 */
public interface Clipboard {

    /**
     * Replaces the system clipboard content with text. Implementations may drop the label.
     */
    void setPrimaryClip(CharSequence label, CharSequence text);
}
