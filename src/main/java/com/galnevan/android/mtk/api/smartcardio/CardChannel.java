package com.galnevan.android.mtk.api.smartcardio;

import java.nio.ByteBuffer;

/**
 * A logical channel connection to a smart card, used to exchange APDUs.
 */
public abstract class CardChannel {

    protected CardChannel() {
    }

    /**
     * @return the card this channel is associated with
     */
    public abstract Card getCard();

    /**
     * @return the channel number, 0 for the basic channel
     */
    public abstract int getChannelNumber();

    /**
     * Transmits the command APDU and returns the response APDU.
     */
    public abstract ResponseAPDU transmit(CommandAPDU command) throws CardException;

    /**
     * Transmits the command APDU held between position and limit of <code>command</code> and puts
     * the response into <code>response</code> at its position.
     *
     * @return the number of bytes written into <code>response</code>
     */
    public abstract int transmit(ByteBuffer command, ByteBuffer response) throws CardException;

    /**
     * Closes this channel.
     */
    public abstract void close() throws CardException;
}
