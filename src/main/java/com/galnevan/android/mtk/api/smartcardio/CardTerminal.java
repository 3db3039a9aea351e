package com.galnevan.android.mtk.api.smartcardio;

/**
 * A card reader (terminal).
 */
public abstract class CardTerminal {

    protected CardTerminal() {
    }

    /**
     * @return the unique name of this terminal
     */
    public abstract String getName();

    /**
     * Connects to the card in this terminal.
     *
     * @param protocol "T=0", "T=1" or "*" for either
     */
    public abstract Card connect(String protocol) throws CardException;

    public abstract boolean isCardPresent() throws CardException;

    /**
     * Waits until a card is present or the timeout (milliseconds, 0 = no timeout) expires.
     *
     * @return false if the timeout expired
     */
    public abstract boolean waitForCardPresent(long timeout) throws CardException;

    /**
     * Waits until no card is present or the timeout (milliseconds, 0 = no timeout) expires.
     *
     * @return false if the timeout expired
     */
    public abstract boolean waitForCardAbsent(long timeout) throws CardException;
}
