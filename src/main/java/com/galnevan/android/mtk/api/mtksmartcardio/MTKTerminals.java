package com.galnevan.android.mtk.api.mtksmartcardio;

import android.content.Context;

import com.galnevan.android.mtk.api.PBInitializedCallback;
import com.galnevan.android.mtk.api.smartcardio.CardException;
import com.galnevan.android.mtk.api.smartcardio.CardTerminal;
import com.galnevan.android.mtk.api.smartcardio.CardTerminals;
import com.galnevan.android.mtk.api.smartcardio.TerminalFactorySpi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A subclass implementing the CardTerminals class for communication with the smart card service.<br/>
 * The JavaDoc of the parent class contains low level details about the API.
 *
 * @precondition
 *      <ul>
 *      <li>The smart card service must be installed on the current platform.
 *      </ul>
 * @see CardTerminals
 */
public final class MTKTerminals extends CardTerminals {

	/**
	 * Per-instance connection; only list() and waitForChange() use it.
	 */
	private PCSC pcsc = null;
	List<CardTerminal> terminals = new ArrayList<>();

	private MTKTerminals(PCSC intendedPcsc) {
		pcsc = intendedPcsc;
	}

	/**
	 * Shared connection set by initialize(). MTKTerminal status queries and the factory both read
	 * it.
	 */
	private static PCSC factoryDefaultPcsc = null;

	static PCSC getFactoryDefaultPcsc() throws CardException {
		if (factoryDefaultPcsc == null) {
			throw new CardException("MTKTerminals not properly initialized / service handler object is null");
		} else {
			return factoryDefaultPcsc;
		}
	}

	/**
	 * Closes the connection to the smart card service.
	 */
	public static void close() {
		// Only the shared connection is closed; connections made by the public constructor stay
		// open.
		if (factoryDefaultPcsc != null) {
			factoryDefaultPcsc.close();
		}
	}

	static public TerminalFactorySpi getFactory() {
		return factory;
	}

	/**
	 * This method implements the MTK API initialization.<br>
	 *
	 * @param appContext The Android application context.
	 * @param callback The callback that contains the initialization callbacks to the caller using this method.
	 */
	static public void initialize(Context appContext, PBInitializedCallback callback) {
		if (factoryDefaultPcsc != null) {
			factoryDefaultPcsc.close();
		}
		factoryDefaultPcsc = new PCSC(appContext, PCSC.SCOPE_SYSTEM, callback);
	}

	static final TerminalFactorySpi factory = new TerminalFactorySpi() {
		@Override
		protected CardTerminals engineTerminals() {
			// Reads the field at call time, so terminals made before initialize() get null and
			// fail in validatePCSC.
			return new MTKTerminals(factoryDefaultPcsc);
		}
	};

	/**
	 * Creates a terminals object with its own connection to the smart card service.
	 *
	 * @param applicationContext The Android application context.
	 * @param callback The callback that contains the initialization callbacks to the caller using this method.
	 */
	public MTKTerminals(Context applicationContext, PBInitializedCallback callback) {
		pcsc = new PCSC(applicationContext, PCSC.SCOPE_SYSTEM, callback);
	}

	@Override
	public List<CardTerminal> list(State state) throws CardException {

		List<CardTerminal> rc = null;

		// Blocks while the service is still connecting, so this must not run on the main thread at
		// that point.
		PCSC.validatePCSC(pcsc);

		// The list is rebuilt on every call, and waitForChange() uses whatever the last call
		// found.
		terminals.clear();
		String[] nfcs = null;
		try {
			nfcs = pcsc.listReaders();
		} catch (PCSCException e) {
			// This reader-list error yields an empty list instead of an exception.
			if (e.code == 0x8010002e) {
				return Collections.emptyList();
			} else {
				throw new CardException("listReaders failed", e, e.code);
			}
		}

		for (String nfcName : nfcs) {
			terminals.add(new MTKTerminal(nfcName));
		}

		// Insertion and removal are treated as a snapshot of present and absent; no waiting
		// happens here.
		if (state == State.CARD_INSERTION) {
			state = State.CARD_PRESENT;
		} else if (state == State.CARD_REMOVAL) {
			state = State.CARD_ABSENT;
		}

		if (state == State.CARD_ABSENT || state == State.CARD_PRESENT) {
			List<CardTerminal> filteredTerminals = new ArrayList<>();
			for (CardTerminal terminal : terminals) {
				if (terminal.isCardPresent() && state == State.CARD_PRESENT) {
					filteredTerminals.add(terminal);
				} else if (!terminal.isCardPresent() && state == State.CARD_ABSENT) {
					filteredTerminals.add(terminal);
				}
			}
			if (filteredTerminals.size() == 0) {
				rc = Collections.emptyList();
			} else {
				rc = Collections.unmodifiableList(filteredTerminals);
			}
		} else {
			rc = Collections.unmodifiableList(terminals);
		}

		return rc;
	}

	@Override
	public boolean waitForChange(long timeout) throws CardException {

		PCSC.validatePCSC(pcsc);

		// Requires a prior list() that found readers; only the first terminal is watched.
		if (0 == terminals.size()) {
			throw new CardException("No Terminals Available");
		}

		if (terminals.get(0).isCardPresent()) {
			return terminals.get(0).waitForCardAbsent(timeout);
		} else {
			return terminals.get(0).waitForCardPresent(timeout);
		}

	}

}
