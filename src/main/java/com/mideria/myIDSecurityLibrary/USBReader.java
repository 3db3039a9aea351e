/*
 * Base for identity sources behind USB card readers: subclasses open a given UsbDevice and power
 * the reader down, while this class keeps the context, reader id, display name, reader state and
 * T=0 flag that getName and isT0 report.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.util.Locale;

/**
 * Identity source behind a USB card reader.
 */
abstract class USBReader extends IdentitySource
{
	enum ReaderStates
	{
		UNINITIALISED,
		AVAILABLE,
		UNAVAILABLE
	}

	protected Context _context;
	protected String _readerID;
	protected String _name = "";
	protected ReaderStates _readerState = ReaderStates.UNINITIALISED;
	protected boolean _isT0 = false;

	USBReader(Context context, String readerID)
	{
		_context = context;
		_readerID = readerID;
	}

	protected abstract void openReader(UsbDevice usbDevice);

	protected abstract void powerDownReader();

	@Override
	public String getName()
	{
		return _name;
	}

	@Override
	public boolean isT0()
	{
		return _isT0;
	}

	protected static String toHexString(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		// Null input gives an empty string; each byte is masked to 0..255 and printed as two
		// uppercase hex digits, so {0x0A, -1} gives "0AFF".
		if (bytes != null)
			for (byte b : bytes)
				sb.append(String.format(Locale.US, "%02X", b & 0xff));
		return sb.toString();
	}
}
