package com.mideria.myIDSecurityLibrary;

import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;

/**
 * The secure element service connection, the UICC reader and the open session used by
 * UiccIdentitySource.
 */
class SecureElementAPI
{
	SEService _seService;
	Reader _reader;
	Session _session;

	SecureElementAPI(SEService seService, Reader reader)
	{
		this._seService = seService;
		this._reader = reader;
		this._session = null;
	}
}
