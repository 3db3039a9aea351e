package com.galnevan.android.mtk.api.smartcardio;

import java.util.List;

/**
 * The set of terminals supported by a {@link TerminalFactory}.
 */
public abstract class CardTerminals {

    /**
     * Terminal states used to filter {@link #list(State)}.
     */
    public enum State {
        ALL,
        CARD_PRESENT,
        CARD_ABSENT,
        CARD_INSERTION,
        CARD_REMOVAL
    }

    protected CardTerminals() {
    }

    /**
     * @return all terminals
     */
    public List<CardTerminal> list() throws CardException {
        return list(State.ALL);
    }

    /**
     * @return the terminals in the given state
     */
    public abstract List<CardTerminal> list(State state) throws CardException;

    /**
     * Waits for a card insertion or removal in any of the terminals, or until the timeout
     * (milliseconds, 0 = no timeout) expires.
     *
     * @return false if the timeout expired
     */
    public abstract boolean waitForChange(long timeout) throws CardException;
}
