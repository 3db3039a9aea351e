/*
 * Holds one HTTP response's status, URL and body, with headers added one at a time after
 * construction. Header names are lowercased, each name keeps a list of values, and a Content-Type
 * header also sets the MIME type.
 */
package com.mideria.myIDSecurityLibrary.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HttpResponse
{
	private String _url = null;
	private int _status = 0;
	private byte[] _body = null;
	private String _mimeType = "";
	private HashMap<String, ArrayList<String>> _headers = new HashMap<>();

	public HttpResponse(int status, String url, byte[] body)
	{
		_status = status;
		_url = url;
		_body = body;
	}

	/**
	 * Drops parameters after the first ';', so "text/html; charset=utf-8" gives "text/html";
	 * spaces are not trimmed.
	 */
	private void SetMimeTypeWithoutCharset(String headerValue)
	{
		int pos;

		if ((pos = headerValue.indexOf(';')) != -1)
			_mimeType = headerValue.substring(0, pos);
		else
			_mimeType = headerValue;
	}

	/**
	 * 304 counts as success here and IsRedirect excludes it, so 301 is a redirect and 304 is OK.
	 */
	public boolean IsOK()
	{
		return (_status >= 200 && _status < 300) || _status == 304;
	}
	public boolean IsRedirect() { return (_status >= 300 && _status < 400) && _status != 304; }

	public void addHeader(String name, String value)
	{
		String lowerName = name.toLowerCase();

		if (_headers.get(lowerName) == null)
			_headers.put(lowerName, new ArrayList<String>());
		_headers.get(lowerName).add(value);

		if (lowerName.equalsIgnoreCase("Content-Type"))
		{
			SetMimeTypeWithoutCharset(value);
		}
	}
	public byte[] getBody() { return _body; }
	public HashMap<String, ArrayList<String>> getHeaders() { return _headers; }
	public String getMimeType() { return _mimeType; }
	/**
	 * Returns the first location value, or "" when none was added.
	 */
	public String getRedirectLocation()
	{
		List<String> headers = this._headers.get("location");
		return (headers == null || headers.size() == 0) ? "" : headers.get(0);
	}
	public int getStatus() { return _status; }
	public String getUrl()
	{
		return _url;
	}
	public void setBody(byte[] body) { _body = body; }
}
