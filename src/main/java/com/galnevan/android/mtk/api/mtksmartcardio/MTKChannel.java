package com.galnevan.android.mtk.api.mtksmartcardio;

import com.galnevan.android.mtk.api.smartcardio.Card;
import com.galnevan.android.mtk.api.smartcardio.CardChannel;
import com.galnevan.android.mtk.api.smartcardio.CardException;
import com.galnevan.android.mtk.api.smartcardio.CommandAPDU;
import com.galnevan.android.mtk.api.smartcardio.ResponseAPDU;

import java.nio.ByteBuffer;

/**
 * A logical channel on an {@link MTKCard}. APDUs go through the smart card service; for channels
 * other than the basic one the channel number is encoded into the CLA byte.
 */
final class MTKChannel extends CardChannel {

    private final MTKCard card;
    private final int channel;
    private boolean closed = false;

    MTKChannel(MTKCard card, int channel) {
        this.card = card;
        this.channel = channel;
    }

    @Override
    public Card getCard() {
        return card;
    }

    @Override
    public int getChannelNumber() {
        return channel;
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU command) throws CardException {
        return new ResponseAPDU(doTransmit(command.getBytes()));
    }

    @Override
    public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
        byte[] commandBytes = new byte[command.remaining()];
        command.get(commandBytes);
        byte[] responseBytes = doTransmit(commandBytes);
        // Throws BufferOverflowException when the response does not fit
        response.put(responseBytes);
        return responseBytes.length;
    }

    @Override
    public void close() throws CardException {
        if (closed) {
            return;
        }
        // The basic channel stays open as long as the card connection does
        if (channel != 0) {
            // MANAGE CHANNEL close
            doTransmit(new byte[] { 0x00, 0x70, (byte) 0x80, (byte) channel });
        }
        closed = true;
    }

    private byte[] doTransmit(byte[] apdu) throws CardException {
        if (closed && channel != 0) {
            throw new IllegalStateException("Logical channel has been closed");
        }
        if (apdu.length < 4) {
            throw new IllegalArgumentException("Command APDU must be at least 4 bytes long");
        }

        final PCSC pcsc = MTKTerminals.getFactoryDefaultPcsc();
        PCSC.validatePCSC(pcsc);

        byte[] toSend = apdu.clone();
        toSend[0] = encodeChannel(toSend[0]);

        try {
            return pcsc.transmit(card.cardId, toSend);
        } catch (PCSCException e) {
            throw new CardException("transmit failed", e, e.code);
        }
    }

    /**
     * Puts the channel number into the class byte: channels 0-3 in bits 1-2, channels 4-19 in the
     * further interindustry form.
     */
    private byte encodeChannel(byte cla) {
        if (channel == 0) {
            return cla;
        }
        if (channel <= 3) {
            return (byte) ((cla & 0xBC) | channel);
        }
        return (byte) ((cla & 0xB0) | 0x40 | (channel - 4));
    }
}
