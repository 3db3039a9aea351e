package com.mideria.myIDSecurityLibrary;

import org.a.a.b;
import org.a.a.c;
import org.a.a.d;

/**
 * The secure element service connection, the UICC reader and the open session used by
 * UiccIdentitySource.
 */
class SecureElementAPI
{
	d _seService;
	b _reader;
	c _session;

	SecureElementAPI(d seService, b reader)
	{
		this._seService = seService;
		this._reader = reader;
		this._session = null;
	}
}
