/*
 * Adapts one MTK CardTerminal to the USBReader base class. It connects to an inserted card, sends
 * APDUs over the card's basic channel and reports card insertion and removal. openReader marks the
 * reader available, reports a card that is already present and starts a task that alternately
 * waits for removal and insertion. establishSourceConnection must succeed before sendAPDU, because
 * it creates the Card and channel that sendAPDU needs. A failed transmission closes the card, so
 * the next connection attempt reconnects.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;
import android.util.Log;

import com.galnevan.android.mtk.api.smartcardio.Card;
import com.galnevan.android.mtk.api.smartcardio.CardChannel;
import com.galnevan.android.mtk.api.smartcardio.CardException;
import com.galnevan.android.mtk.api.smartcardio.CardTerminal;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class TactivoUSBReader extends USBReader
{
	/**
	 * A response longer than this overflows the reusable buffer in sendAPDU, which then closes the
	 * card and returns null.
	 */
	private static final int RESPONSE_BUFFER_SIZE = 512;
	private static final String TACTIVO_NAME = "Precise Tactivo";
	/**
	 * Upper bound on each wait in the watcher, so a cancelled task notices within about a second.
	 */
	private static final long CARD_STATE_CHANGE_TIMEOUT_MILLI_SECONDS = 1000;

	private Card _card;
	private CardChannel _cardChannel;
	private CardTerminal _cardTerminal;
	private ByteBuffer _responseBuffer;
	private boolean _useCardStateChangeTask;
	private CardStateChangeTask _cardStateChangeTask;

	/**
	 * Loops until cancelled, waiting for the opposite of the current card state and reporting the
	 * change. A wait that times out simply loops again. A CardException ends the task for good,
	 * after which changes are no longer reported.
	 */
	private class CardStateChangeTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			while (!isCancelled ())
			{
				if (isCardPresent ())
				{
					// May block
					boolean success;
					try
					{
						success = TactivoUSBReader.this._cardTerminal.waitForCardAbsent (CARD_STATE_CHANGE_TIMEOUT_MILLI_SECONDS);
						if (success && !isCancelled ())
							detectedCardRemoval ();
					}
					catch (CardException e)
					{
						MyIDSecurityLibraryPrivate.log (Log.DEBUG, "CardException whilst waiting for card removal");
						return null;
					}
				}
				else
				{
					// May block
					boolean success;
					try
					{
						success = TactivoUSBReader.this._cardTerminal.waitForCardPresent (CARD_STATE_CHANGE_TIMEOUT_MILLI_SECONDS);
						if (success && !isCancelled ())
							detectedCardInsertion ();
					}
					catch (CardException e)
					{
						MyIDSecurityLibraryPrivate.log (Log.DEBUG, "CardException whilst waiting for card insertion");
						return null;
					}
				}
			}

			return null;
		}
	}

	/**
	 * Exceptions are ignored and both fields are nulled regardless, so establishSourceConnection
	 * sees no card and reconnects on its next call.
	 */
	private void closeCard ()
	{
		if (this._cardChannel != null)
		{
			try
			{
				this._cardChannel.close ();
			}
			catch (CardException e)
			{
				// Don't care, just clean up so we can reset the connection
			}
			this._cardChannel = null;
		}

		if (this._card != null)
		{
			try
			{
				this._card.disconnect (true);	// Reset the card
			}
			catch (CardException e)
			{
				// Don't care, just clean up so we can reset the connection
			}
			this._card = null;
		}
	}

	/**
	 * Any exception, including one from a terminal nulled by closeReader, is reported as no card
	 * present.
	 */
	private boolean isCardPresent ()
	{
		boolean retVal =  false;

		try
		{
			retVal = this._cardTerminal.isCardPresent ();
		}
		catch (Exception e)
		{
		}

		return retVal;
	}

	@Override
	public void closeReader()
	{
		// Cleared before taking the same lock that openReader uses to start the watcher. If
		// openReader has not reached that block yet it starts no watcher, and if it already has,
		// the task is cancelled here.
		this._useCardStateChangeTask = false;
		synchronized (this)
		{
			if (this._cardStateChangeTask != null)
				this._cardStateChangeTask.cancel (false);
		}
		registerClosedReader ();
		this._readerState = ReaderStates.UNAVAILABLE;
		closeCard ();
		this._cardTerminal = null;
		this._responseBuffer = null;
	}

	@Override
	public int establishSourceConnection ()
	{
		// Results: 1 when uninitialised, 0 when no card is inserted, 4 when connecting fails, 3
		// when a card is or becomes connected, and 2 for any other reader state.
		int retVal = 1;

		switch (this._readerState)
		{
			case UNINITIALISED:
				break;
			case AVAILABLE:
				// Already have a valid Card object
				if (this._card != null)
				{
					retVal = 3;
					break;
				}
				else if (!isCardPresent ())
				{
					retVal = 0;
					break;
				}
				else
				{
					MyIDSecurityLibraryPrivate.log (Log.DEBUG, "Card is present but not yet open");
				}

				try
				{
					this._card = this._cardTerminal.connect ("*");
				}
				catch (CardException e)
				{
					MyIDSecurityLibraryPrivate.log (Log.WARN, "Failed to connect to card");
					this._card = null;
					retVal = 4;
					break;
				}

				// The protocol comparison ignores case, so "T=0" or "t=0" gives true and "T=1"
				// gives false.
				this._isT0 = (this._card.getProtocol () .compareToIgnoreCase ("T=0") == 0);
				MyIDSecurityLibraryPrivate.log(Log.DEBUG, "ATR: " + toHexString(this._card.getATR().getBytes()));

				retVal = 3;

				this._cardChannel = this._card.getBasicChannel ();

				break;
			default:
				MyIDSecurityLibraryPrivate.log (Log.DEBUG, "establishCardConnection: reader state is unavailable");
				retVal = 2;
		}

		return retVal;
	}

	@Override
	public byte[] getATR ()
	{
		// Requires a connected card; _card is null before establishSourceConnection succeeds and
		// after closeCard.
		return this._card.getATR().getBytes();
	}

	@Override
	protected void openReader(UsbDevice usbDevice)
	{
		this._card = null;
		this._cardChannel = null;
		this._readerState = ReaderStates.AVAILABLE;

		// Allocated once per open and reused by every sendAPDU call.
		this._responseBuffer = ByteBuffer.allocate (RESPONSE_BUFFER_SIZE);

		this._useCardStateChangeTask = true;
		registerOpenedReader (4);
		// Reports a card inserted before the watcher starts, because the watcher only reports
		// changes it waits for.
		if (isCardPresent ())
			detectedCardInsertion ();

		synchronized (this)
		{
			if (this._useCardStateChangeTask)
			{
				this._cardStateChangeTask = new CardStateChangeTask ();
				this._cardStateChangeTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
				this._cardStateChangeTask = null;
		}
	}

	@Override
	protected void powerDownReader ()
	{
		if (isCardPresent ())
			closeCard ();
	}

	public TactivoUSBReader(Context contextValue, CardTerminal cardTerminal, String readerID)
	{
		super (contextValue, readerID);
		this._name = TACTIVO_NAME;
		this._cardTerminal = cardTerminal;
	}

	@Override
	public byte[] sendAPDU(byte data[])
	{
		byte[] retVal = null;

		if (data.length == 0)
			MyIDSecurityLibraryPrivate.log(Log.ERROR, "Empty data to send");
		else if ((this._card == null) || (this._cardChannel == null))
			MyIDSecurityLibraryPrivate.log(Log.ERROR, "Failed to send APDU command because card is not opened");
		else
		{
			boolean noException = false;
			try
			{
				// Rewind for next transmit
				this._responseBuffer.rewind();
				this._cardChannel.transmit(ByteBuffer.wrap(data), this._responseBuffer);
			} catch (CardException e)
			{
				MyIDSecurityLibraryPrivate.log(Log.ERROR, "CardException on transmit: " + e.getMessage());
				noException = true;
			} catch (BufferOverflowException e)
			{
				MyIDSecurityLibraryPrivate.log(Log.ERROR, "Buffer has overflown " + RESPONSE_BUFFER_SIZE + " bytes");
				noException = true;
			}

			// A true value marks the failure path: the card is closed and null is returned, so the
			// caller must connect again.
			if (noException)
				closeCard ();
			else
			{
				// Position now equals the response length. A two-byte status word 90 00 leaves
				// position 2 and gives a two-byte copy, and the rewind makes the copy start at the
				// first byte.
				byte[] responseData = new byte[this._responseBuffer.position()];
				try
				{
					this._responseBuffer.rewind();
					this._responseBuffer.get(responseData);
					retVal = responseData;
				} catch (BufferUnderflowException e) {
					MyIDSecurityLibraryPrivate.log(Log.ERROR, "ByteBuffer has underflowed");
				}
			}
		}

		return retVal;
	}
}
