package com.galnevan.android.mtk.api.smartcardio;

/**
 * A smart card with which a connection has been established, obtained through
 * {@link CardTerminal#connect(String)}.
 */
public abstract class Card {

    protected Card() {
    }

    /**
     * @return the ATR of this card
     */
    public abstract ATR getATR();

    /**
     * @return the protocol in use: "T=0" or "T=1"
     */
    public abstract String getProtocol();

    /**
     * @return the basic logical channel (channel 0)
     */
    public abstract CardChannel getBasicChannel();

    /**
     * Opens a new logical channel to the card.
     */
    public abstract CardChannel openLogicalChannel() throws CardException;

    /**
     * Requests exclusive access to this card.
     */
    public abstract void beginExclusive() throws CardException;

    /**
     * Releases the exclusive access started with {@link #beginExclusive()}.
     */
    public abstract void endExclusive() throws CardException;

    /**
     * Transmits a control command to the reader.
     */
    public abstract byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException;

    /**
     * Disconnects the connection with this card.
     *
     * @param reset whether to reset the card after disconnecting
     */
    public abstract void disconnect(boolean reset) throws CardException;
}
