/*
 * Represents one connection to a card in an MTKTerminal, opened in the constructor through the
 * factory-default PCSC instance and identified by cardId. Every operation fetches and validates
 * that PCSC instance again and passes cardId, rethrowing PCSCException as CardException with the
 * PCSC code. The constructor negotiates the protocol, reads the ATR with status and builds channel
 * 0 as the basic channel. openLogicalChannel sends a MANAGE CHANNEL command and wraps the returned
 * number in another MTKChannel.
 */
package com.galnevan.android.mtk.api.mtksmartcardio;

import com.galnevan.android.mtk.PBLog;
import com.galnevan.android.mtk.api.smartcardio.ATR;
import com.galnevan.android.mtk.api.smartcardio.Card;
import com.galnevan.android.mtk.api.smartcardio.CardChannel;
import com.galnevan.android.mtk.api.smartcardio.CardException;

/**
 * A class representing a card connection. Instances of this class encapsulate a long
 * <code>cardId</code> that identifies the connection to the smart card controller software and
 * can be used in calls to that software.
 */
final class MTKCard extends Card {
    
    /**
     * Stays empty unless connect reports T=0 or T=1; getProtocol returns this value.
     */
    private String protocolString = "";

    MTKTerminal terminal;
    /**
     * Handle returned by pcsc.connect and passed to every later PCSC call for this card.
     */
    long cardId;    
    protected int protocol;

    private ATR atr;

    private MTKChannel defaultChannel;
	
	/**
     * Creates a representation of a card instance
     * 
     * @param terminal The terminal instance on which the card is reachable
     * @param protocol_name the requested protocol: "T=0", "T=1" or "*" for either
     * @throws PCSCException
     * @throws CardException
     */

    MTKCard(MTKTerminal terminal, String protocol_name) 
    		throws PCSCException, CardException
    {
        this.terminal = terminal;
        // One-element array so that connect can write back the negotiated protocol.
        int[] protocol = new int[1];

        // The requested protocols form a bitmask: T=0 is 1, T=1 is 2, and "*" is 1|2 = 3, which
        // allows either.
        if (protocol_name.equals("T=0"))
        {
			protocol[0] = 1;
		}
        else if (protocol_name.equals("T=1"))
        {
			protocol[0] = 2;
		}
        else if (protocol_name.equals("*"))
        {
			protocol[0] = 1 | 2;        	
		}
        else if(protocol_name.equals("T=CL"))
        {
        	// this is not supported in MTK
        	throw new PCSCException(-2146435068);
		}
		else
		{
			// Any other name, such as "T=2", is rejected with the same PCSC code as T=CL.
			throw new PCSCException(-2146435068);
		}
        final PCSC pcsc = MTKTerminals.getFactoryDefaultPcsc();
        PCSC.validatePCSC(pcsc);
        
        this.cardId = pcsc.connect(terminal.getName(), 2, protocol);

        // When connect writes back neither 1 nor 2, protocolString stays empty and this.protocol
        // stays 0.
        if (protocol[0] == 1)
        {
            protocolString = "T=0";
            this.protocol = 1;
        }
        else if (protocol[0] == 2)
        {
            protocolString = "T=1";
            this.protocol = 2;
        }
        
        byte[] atrBytes;
        try
        {
            // If status fails, the connection is disconnected before rethrowing; a failed
            // disconnect is ignored so the original status error surfaces.
            atrBytes = pcsc.status(cardId);
        }
        catch (PCSCException e)
        {
            try
            {
                pcsc.disconnect(cardId, 0);
            }
            catch (PCSCException ignored)
            {
            }
            throw e;
        }
        atr = new ATR(atrBytes);
        // The basic channel is channel number 0.
        defaultChannel = new MTKChannel(this,0);
    }
    
    public void beginExclusive() throws CardException
    {
    	final PCSC pcsc = MTKTerminals.getFactoryDefaultPcsc();
    	PCSC.validatePCSC(pcsc);
        
        try
        {
            pcsc.beginTransaction(cardId);
        }
        catch (PCSCException e)
        {
			throw new CardException("beginTransaction failed", e, e.code);
		}
    }

    public void disconnect(boolean reset) throws CardException
    {
    	final PCSC pcsc = MTKTerminals.getFactoryDefaultPcsc();
    	PCSC.validatePCSC(pcsc);
        
        try
        {
            if (reset)
            {
				// Passing reset as true gives disposition 1, and false gives 0, the same value the
				// constructor's cleanup uses.
				pcsc.disconnect(cardId, 1);
        	}
			else
			{
				pcsc.disconnect(cardId, 0);
			}
        }
        catch (PCSCException e)
        {
			throw new CardException("disconnect failed", e, e.code);
		}
    }
    
    public void endExclusive() throws CardException
    {
    	final PCSC pcsc = MTKTerminals.getFactoryDefaultPcsc();
    	PCSC.validatePCSC(pcsc);
        
        try
        {
            pcsc.endTransaction(cardId, 0);
        }
        catch (PCSCException e)
        {
			throw new CardException("endTransaction failed", e, e.code);
		}
    }

    public ATR getATR()
    {
        return atr;
    }

    public CardChannel getBasicChannel()
    {
        return defaultChannel;
    }

    public String getProtocol()
    {
        return new String(protocolString);
    }

    boolean isValid()
    {
		// Never throws: a missing PCSC instance or a failing status call both yield false, so
		// status serves as a liveness probe.
		boolean result = false;
		PCSC pcsc = null;
		
		try
		{
			pcsc = MTKTerminals.getFactoryDefaultPcsc();
			PCSC.validatePCSC(pcsc);
		}
		catch(CardException ce)
		{
			return result; // if no pcsc, card cant be valid
		}
		
		try
		{
			pcsc.status(cardId);
			result = true;
		}
		catch(PCSCException pe)
		{
			PBLog.logD("MTKA API", "pcsc.status failed", pe);
		}
		return result;
    }

    public CardChannel openLogicalChannel() throws CardException
    {
    	final PCSC pcsc = MTKTerminals.getFactoryDefaultPcsc();
    	PCSC.validatePCSC(pcsc);
        
        // ISO 7816-4 MANAGE CHANNEL: CLA 00, INS 70, P1 00 (open), P2 00, and Le 01, asking for
        // one byte holding the new channel number.
        byte[] command_apdu = new byte[] { 0x00, 0x70, 0x00, 0x00, 0x01 };
        byte[] result_apdu;
        try
        {
            result_apdu = pcsc.transmit(cardId, command_apdu);
        }
        catch (PCSCException e)
        {
            throw new CardException("Manage channel failed", e, e.code);
        }
        int len = result_apdu.length;
        // The reply must be exactly three bytes, the channel number followed by SW1 and SW2; for
        // example {0x01, 0x90, 0x00} yields channel 1.
        if (result_apdu == null || len != 3)
        {
            throw new CardException(String.format("Illegal response length from card after manage channel", len));
        }
        
        byte sw1 = result_apdu[len - 2];
        byte sw2 = result_apdu[len - 1];
        // The (byte) cast is needed because bytes are signed: SW1 0x90 is held as -112, while the
        // int literal 0x90 is 144.
        if (sw1 != (byte)0x90 || sw2 != 0x00)
        {
            throw new CardException(String.format("Card rejected manage channel SW=%02x%02x", sw1, sw2));
        }
        byte channel_number = result_apdu[0];
        
        return new MTKChannel(this, channel_number);
    }
    
    public byte[] transmitControlCommand(int command, byte[] data) throws CardException
    {
    	final PCSC pcsc = MTKTerminals.getFactoryDefaultPcsc();
    	PCSC.validatePCSC(pcsc);
        
        try
        {
            // Passes the command code and data directly to PCSC control and returns its raw reply
            // bytes.
            return pcsc.control(cardId, command, data);
        }
        catch (PCSCException e)
        {
			throw new CardException("control failed", e, e.code);
		}
    }
}
