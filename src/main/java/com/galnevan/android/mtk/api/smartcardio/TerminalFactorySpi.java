package com.galnevan.android.mtk.api.smartcardio;

/**
 * Implementation side of a {@link TerminalFactory}.
 */
public abstract class TerminalFactorySpi {

    protected TerminalFactorySpi() {
    }

    /**
     * @return the terminals of this factory
     */
    protected abstract CardTerminals engineTerminals();
}
