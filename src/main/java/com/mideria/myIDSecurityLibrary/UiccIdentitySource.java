/*
 * Exposes a device secure element as an IdentitySource, reached through Android's OMAPI objects
 * held in a SecureElementAPI. The constructor opens the reader when one is supplied and reports an
 * inserted card if the element is present. establishSourceConnection opens a session lazily.
 * sendAPDU then turns SELECT-by-AID commands into a new logical channel and sends every other
 * command over that channel. closeReader tears down the channels, session, reader and SE service,
 * after which the methods return empty or null results.
 */
package com.mideria.myIDSecurityLibrary;

import android.se.omapi.Channel;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;

class UiccIdentitySource extends IdentitySource
{
	/**
	 * Logical channel opened by the latest SELECT by AID. It is null before that and after
	 * closing, and then non-SELECT commands return null.
	 */
	Channel _channel;
	private SecureElementAPI _api;

	private String bytesToHexString (byte bytes[])
	{
		StringBuffer hexStringBuffer = new StringBuffer();
		// Example: byte -1 becomes 0x1FF, giving "FF"; byte 5 becomes 0x105, giving "05". A null
		// array yields an empty string.
		if (bytes != null)
			for (byte b : bytes)
			{
				// Mask to unsigned and add 0x100 so there are always three hex digits,
				// then keep the last two.
				hexStringBuffer.append (Integer.toHexString((b & 0xff) | 0x0100).substring (1, 3).toUpperCase (Locale.US));
			}
		return hexStringBuffer.toString ();
	}

	/**
	 * All close steps share one try block, so a RuntimeException skips the remaining steps, yet
	 * the session and reader references are still dropped afterwards. With a null _api, the first
	 * access throws and is absorbed in the same way.
	 */
	private void closeChannelsAndSession ()
	{
		MyIDSecurityLibraryPrivate.log (Log.DEBUG, "Closing channels and session");
		this._channel = null;
		// Close session and release its resources
		try
		{
			if (this._api._session != null)
			{
				this._api._session.closeChannels ();
				this._api._session.close ();
			}
			if (this._api._reader != null)
				this._api._reader.closeSessions ();
		}
		catch (RuntimeException e)
		{
			MyIDSecurityLibraryPrivate.log (Log.DEBUG, "Caught RuntimeException: " + e.getMessage ());
		}
		if (this._api != null)
		{
			this._api._session = null;
			this._api._reader = null;
		}
	}

	public UiccIdentitySource(SecureElementAPI api)
	{
		this._api = api;
		if ((this._api != null) && (this._api._reader != null))
			openReader ();
	}

	@Override
	public void closeReader()
	{
		MyIDSecurityLibraryPrivate.log (Log.DEBUG, "Entering UICC closeReader");

		// The channel and session are released before the removal and close are reported. The SE
		// service is shut down last, after its reader and session references are gone.
		closeChannelsAndSession ();
		// May be no SmartCard
		detectedCardRemoval ();

		registerClosedReader ();
		if (this._api != null)
		{
			this._api._seService.shutdown ();
			this._api._seService = null;
		}
		this._api = null;

		MyIDSecurityLibraryPrivate.log (Log.DEBUG, "Exiting UICC closeReader");
	}

	@Override
	public int establishSourceConnection ()
	{
		// Results: 3 when a reader exists and a session is or becomes open, 2 with no reader, and
		// 0 when openSession returns null or throws IOException.
		int retVal = 0;

		try
		{
			if ((this._api != null) && (this._api._reader != null))
			{
				// Only recreate if the session had gone away
				if (this._api._session == null)
				{
					this._api._session = this._api._reader.openSession ();	// May throw IOException
					if (this._api._session == null)
					{
						MyIDSecurityLibraryPrivate.log (Log.DEBUG, "Session is null - bad reader");
						return retVal;
					}
					else
						MyIDSecurityLibraryPrivate.log (Log.DEBUG, "Opened session OK");
				}
				retVal = 3;
			}
			else
			{
				MyIDSecurityLibraryPrivate.log (Log.DEBUG, "No reader established");
				retVal = 2;
			}
		}
		catch (IOException e)
		{
			// Cleared so that the next call tries to open the session again.
			this._api._session = null;
			MyIDSecurityLibraryPrivate.log (Log.DEBUG, "Open session fail: " + e.getMessage ());
		}

		return retVal;
	}

	@Override
	public byte[] getATR ()
	{
		// Empty array, never null, when no session is open.
		byte retVal[] = new byte[0];
		if ((this._api != null) && (this._api._session != null))
			retVal = this._api._session.getATR ();

		return retVal;
	}

	@Override
	public String getName()
	{
		String retVal = "";
		if ((this._api != null) && (this._api._reader != null))
			retVal = this._api._reader.getName ();

		return retVal;
	}

	@Override
	public boolean isT0 ()
	{
		// Always false, so callers treat the secure element as not using the T=0 protocol.
		return false;
	}

	protected void openReader()
	{
		boolean secureElementPresent = false;

		MyIDSecurityLibraryPrivate.log (Log.DEBUG, "Entering UICC openReader");

		try
		{
			// If this throws, the reader is dropped and secureElementPresent stays false. The source is
			// still registered as opened, so establishSourceConnection later returns 2.
			secureElementPresent = this._api._reader.isSecureElementPresent ();
		}
		catch (RuntimeException e)
		{
			this._api._reader = null;
			MyIDSecurityLibraryPrivate.log (Log.DEBUG, "Caught exception in UICC openReader: " + e.getMessage ());
		}

		// Called whether or not the element is present; only the insertion report depends on the
		// check.
		registerOpenedReader (0);

		if (secureElementPresent)
			detectedCardInsertion ();
		else
			MyIDSecurityLibraryPrivate.log (Log.DEBUG, "Secure element not present in reader");
		MyIDSecurityLibraryPrivate.log (Log.DEBUG, "Exiting UICC openReader");
	}

	@Override
	public byte[] sendAPDU(byte data[])
	{
		byte retVal[] = null;

		if ((this._api != null) && (this._api._session != null) && !this._api._session.isClosed ())
		{
			// -112 is 0x90 as a signed byte, so the default reply is the status word 90 00.
			byte responseBytes[] = new byte[2];
			// Do this so if we do not know how to respond to the APDU command then we don't fail
			responseBytes[0] = -112;
			responseBytes[1] = 0;
			try
			{
				MyIDSecurityLibraryPrivate.log (Log.DEBUG, "::TX APDU::");
				MyIDSecurityLibraryPrivate.log (Log.VERBOSE, bytesToHexString (data));
				MyIDSecurityLibraryPrivate.log (Log.DEBUG, "::END::" + 0);
				// Needs at least three bytes; a shorter or null command throws here, and the catch
				// turns that into a null result.
				byte ins = data[1];
				byte p1 = data[2];
				// lc is a signed byte, so only lengths 1 to 127 take the AID path. Zero, or a
				// length of 128 or more, yields a null response.
				byte lc = 0;
				if (data.length > 4)
					lc = data[4];

				if ((ins == (byte)0xA4) && (p1 == (byte)0x04))	// SELECT by AID
				{
					// If there is lc data it is the AID
					if (lc > 0)
					{
						byte aidBytes[] = new byte[lc];
						System.arraycopy (data, 5, aidBytes, 0, lc);	// AID starts at index 5
						// Closing every channel first leaves at most one logical channel open per
						// session, the one just selected.
						this._api._session.closeChannels ();
						this._channel = this._api._session.openLogicalChannel (aidBytes);
						if (this._channel == null)
						{
							MyIDSecurityLibraryPrivate.log (Log.ERROR, "send APDU fail: no logical channel");
							return retVal;
						}
						responseBytes = this._channel.getSelectResponse ();

						if (responseBytes == null)
						{
							responseBytes = new byte[2];
							responseBytes[0] = -112;
							responseBytes[1] = 0;
							MyIDSecurityLibraryPrivate.log (Log.DEBUG, "select response is null: return 9000");
						}
					}
					else
						responseBytes = null;
				}
				else
				{
					if (this._channel == null)
					{
						MyIDSecurityLibraryPrivate.log (Log.ERROR, "No AID selected so no channel present");
						return retVal;
					}
					// Non-SELECT commands go to whichever AID was selected last.
					responseBytes = this._channel.transmit (data);
				}

				MyIDSecurityLibraryPrivate.log (Log.DEBUG, "::RX APDU::");
				MyIDSecurityLibraryPrivate.log (Log.VERBOSE, bytesToHexString (responseBytes));
				MyIDSecurityLibraryPrivate.log (Log.DEBUG, "::END::" + 0);
			}
			catch (Exception e)
			{
				// Any exception gives null, the same result as having no open session.
				responseBytes = null;
				MyIDSecurityLibraryPrivate.log(Log.ERROR, "send APDU exception: " + e.getMessage ());
			}
			retVal = responseBytes;
		}
		else
			MyIDSecurityLibraryPrivate.log (Log.DEBUG, "No session therefore not sending APDU sequence");

		return retVal;
	}
}
