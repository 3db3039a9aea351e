package com.galnevan.android.mtk.api.mtksmartcardio;

import com.galnevan.android.mtk.api.smartcardio.Card;
import com.galnevan.android.mtk.api.smartcardio.CardException;
import com.galnevan.android.mtk.api.smartcardio.CardNotPresentException;
import com.galnevan.android.mtk.api.smartcardio.CardTerminal;

/**
 * CardTerminal for a reader exposed by the smart card service
 */
final class MTKTerminal extends CardTerminal {

	MTKCard card = null;
	private String name = "N/A";

	long cardId = 0;

	/**
	 * Constructor used in MTKTerminals
	 *
	 * @param terminalName the name of the terminal to use
	 */
	MTKTerminal(String terminalName) {
		name = terminalName;
	}

	/**
	 * Queries the one reader named by this terminal and returns its new state. On the service's
	 * timeout code it returns lastState unchanged, and the wait loops read that as "timed out".
	 */
	private int statusChange(long timeout, int lastState) throws CardException {
		var newStates = new int[1];
		var lastStates = new int[1];
		var nfcNames = new String[1];

		// The service does not treat a timeout of zero (0) as infinite (-1),
		// so it is mapped here.
		if (timeout == 0)
			timeout = -1;

		nfcNames[0] = name;
		// Seeding with lastState means a timed-out call reports no change.
		newStates[0] = lastState;
		lastStates[0] = lastState;

		// Status always goes through the factory-default connection. initialize() must have run,
		// even for a terminal listed by an MTKTerminals with its own connection.
		PCSC nfc = MTKTerminals.getFactoryDefaultPcsc();
		PCSC.validatePCSC(nfc);

		try {
			newStates = nfc.getStatusChange(timeout, newStates, nfcNames);
		} catch (PCSCException e) {
			if (e.code == 0x8010000a) { // -2146435062
				// timeout hit - return same state as given
				newStates[0] = lastState;
			} else if (e.code == 0x80100017) {
				throw new CardException("Reader not available", e.code);
			} else {
				throw new CardException("getStatusChange", e, e.code);
			}
		}

		return newStates[0];
	}

	@Override
	public Card connect(String protocol) throws CardException {

		MTKCard rc;

		// A still-valid card is reused when the protocol is "*" or matches; a valid card with
		// another protocol is rejected below.
		if ((card != null) && card.isValid() && (protocol.equalsIgnoreCase("*") || protocol.equalsIgnoreCase(card.getProtocol()))) {
			rc = card;
		} else if ((card != null) && card.isValid() && !protocol.equalsIgnoreCase(card.getProtocol())) {
			throw new CardException("Card is already connected to using a different protocol", 0x8010000f);
		} else {
			// Cleared first so a failed construction leaves no stale card behind.
			card = null;
			try {
				card = new MTKCard(this, protocol);
			} catch (PCSCException e) {
				// Both codes surface as CardNotPresentException carrying 0x8010000c.
				if (e.code == 0x8010000c || e.code == 0x80100069) { // -2146435060 / -2146434967
					throw new CardNotPresentException("No smart card in the reader slot", e, 0x8010000c);
				} else {
					throw new CardException("MTKCard failed", e, e.code);
				}
			}
			rc = card;
		}
		return rc;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isCardPresent() throws CardException {

		int state = statusChange(1, 0); // statusChange doesn't deal well with '0' timeout..

		// State values of 32 or more count as present, and 0 means a dead reader.
		if (0 != state && 32 <= state) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean waitForCardAbsent(long timeout) throws CardException {

		// Ensure that the call obeys at least one thing - don't use -1 as a timeout!
		if (timeout < 0) {
			throw new IllegalArgumentException("Negative timeout not allowed");
		}

		int state = statusChange(0, 0);

		// Dead card reader, don't wait
		if (0 == state) {
			return false;
		}

		// States between 4 and 32 (exclusive) are treated as absent already
		if (32 > state && 4 < state) {
			return true;
		}

		loop:
		{
			long starttime = System.currentTimeMillis();
			long timeleft = timeout;
			while (timeleft >= 0) {
				int newState = statusChange(timeleft, state);

				// Timeout expired or other error occurred?
				if (newState == state) {
					return false;
				}

				// True end condition
				if (32 > newState) {
					break loop;
				}

				// Re-calc 'timeleft', if original timeout != 0 (which means infinity)
				if (0 != timeout) {

					// Example: timeout 500 with 200 ms spent gives timeleft 300. With timeout 0,
					// timeleft stays 0, which statusChange maps to an infinite wait.
					timeleft = timeout - (System.currentTimeMillis() - starttime);
					// Set it to -1 if 0 is hit, which ends the wait
					if (0 == timeleft) {
						timeleft = -1;
					}
				}

				state = newState;
			}
			return false;
		}

		return true;
	}

	@Override
	public boolean waitForCardPresent(long timeout) throws CardException {

		// Ensure that the call obeys at least one thing - don't use -1 as a timeout!
		if (timeout < 0) {
			throw new IllegalArgumentException("Negative timeout not allowed");
		}

		int state = statusChange(1, 0); // statusChange doesn't deal well with '0' timeout..

		// Dead card reader, don't wait
		if (0 == state) {
			return false;
		}

		if (32 <= state) {
			return true;
		}

		loop:
		{
			long starttime = System.currentTimeMillis();
			long timeleft = timeout;
			while (timeleft >= 0) {
				int newState = statusChange(timeleft, state);

				// Timeout expired or other error occurred?
				if (newState == state) {
					return false;
				}

				// True end condition
				if (32 <= newState) {
					break loop;
				}

				// Re-calc 'timeleft', if original timeout != 0 (which means infinity)
				if (0 != timeout) {

					timeleft = timeout - (System.currentTimeMillis() - starttime);
					// Set it to -1 if 0 is hit, which ends the wait
					if (0 == timeleft) {
						timeleft = -1;
					}
				}

				state = newState;
			}
			return false;
		}

		return true;
	}

}
