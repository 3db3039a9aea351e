/*
 * Keeps two integer library preferences in the app's default SharedPreferences and reads string
 * settings from the application manifest's meta-data. The constructor binds the context used by
 * both, and each getter logs the value it returns at debug level.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

public final class MyIDSecurityLibraryPreferences
{
	private static final String SOURCE_PREFERENCE_KEY = "MyIDSecurityLibraryIdentitySource";
	private static final String USER_AUTHENTICATION_PREFERENCE_KEY = "MyIDSecurityLibraryUserAuthenticationMechanism";
	
	/**
	 * Default shared preferences of the given context, opened once in the constructor.
	 */
	private SharedPreferences _sharedPreferences;
	
	private Context context;
	
	public MyIDSecurityLibraryPreferences ( Context context ) 
	{
		// Set the context of the preferences.
		setContext(context);
		
		_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
	}
	
	private void setContext(Context context)
	{
		this.context = context;
	}
	
	public int getIdentitySourcePreference()
	{
		// A missing key yields 0; the same default applies in
		// getUserAuthenticationMechanismPreference.
		int identitySourcePreference = _sharedPreferences.getInt(SOURCE_PREFERENCE_KEY, 0);
		MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Identity Source Preference: " + identitySourcePreference);
		return identitySourcePreference;
	}
	
	public int getUserAuthenticationMechanismPreference()
	{
		int userAuthenticationMechanism = _sharedPreferences.getInt(USER_AUTHENTICATION_PREFERENCE_KEY, 0);
		MyIDSecurityLibraryPrivate.log(Log.DEBUG, "User authentication preference: " + userAuthenticationMechanism);
		return userAuthenticationMechanism;
	}
	
	/**
	 * NameNotFoundException quietly leaves "". Other exceptions, such as an absent meta-data block
	 * or a non-String value failing the cast, are logged and also give "". A key missing from
	 * existing meta-data returns null, because a null passes the cast.
	 */
	public String namedSetting ( String name )
	{
		String result = "";
		try
		{
			// Read the value defined in the application's manifest.
			ApplicationInfo info = context.getPackageManager().getApplicationInfo ( context.getPackageName(), PackageManager.GET_META_DATA );
					
			result = (String)info.metaData.get(name);
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		catch (Exception e)
		{
			MyIDSecurityLibraryPrivate.log(Log.ERROR, "namedSetting " + name + " exception: " + e.toString());
			result = "";
		}
		
		return result;
	}

	public void setIdentitySourcePreference(int identitySourceValue)
	{
		// commit writes synchronously on the calling thread, and its success flag is ignored; the
		// same holds for the setter below.
		_sharedPreferences.edit().putInt(SOURCE_PREFERENCE_KEY, identitySourceValue).commit();
	}
	
	public void setUserAuthenticationMechanismPreference(int value)
	{
		_sharedPreferences.edit().putInt(USER_AUTHENTICATION_PREFERENCE_KEY, value).commit();
	}
}
