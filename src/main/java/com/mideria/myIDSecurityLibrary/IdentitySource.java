package com.mideria.myIDSecurityLibrary;

import android.util.Log;

/**
 * A source of identities the native security library talks to: a card reader or secure element.
 * Implementations register themselves when opened and closed and report card insertion and
 * removal; each change is passed to the native library.
 */
abstract class IdentitySource
{
	private int _sourceType = -1;
	private boolean _opened = false;
	private boolean _cardPresent = false;

	/**
	 * Tells the native library about the state of an identity source.
	 */
	private static native void identitySourceStateChanged(IdentitySource source, int sourceType, boolean opened, boolean cardPresent);

	public abstract void closeReader();

	/**
	 * @return 0 no identity source present, 1 not initialised, 2 new or unavailable source,
	 * 3 connection open, 4 powering up failed
	 */
	public abstract int establishSourceConnection();

	public abstract byte[] getATR();

	public abstract String getName();

	public abstract boolean isT0();

	public abstract byte[] sendAPDU(byte[] data);

	/**
	 * @param sourceType 0 UICC, 2 ACR38 reader, 4 Tactivo reader
	 */
	protected void registerOpenedReader(int sourceType)
	{
		_sourceType = sourceType;
		_opened = true;
		notifyStateChanged();
	}

	protected void registerClosedReader()
	{
		_opened = false;
		notifyStateChanged();
	}

	protected void detectedCardInsertion()
	{
		_cardPresent = true;
		notifyStateChanged();
	}

	protected void detectedCardRemoval()
	{
		_cardPresent = false;
		notifyStateChanged();
	}

	private void notifyStateChanged()
	{
		try
		{
			identitySourceStateChanged(this, _sourceType, _opened, _cardPresent);
		}
		catch (UnsatisfiedLinkError e)
		{
			MyIDSecurityLibraryPrivate.log(Log.ERROR, "Native security library not available: " + e.getMessage());
		}
	}
}
