package com.mideria.mcm;

import android.content.Context;

import com.mideria.util.Prefs;
import com.mideria.util.StringUtils2;

import java.util.UUID;

/**
 * Provides the identifier this installation reports as its mobile device identifier. It is
 * created once and kept in the preferences.
 */
public class CarrierIdProvider
{
	private static final String CARRIER_ID_KEY = "carrier_id";

	private final Context context;

	public CarrierIdProvider(Context context)
	{
		this.context = context;
	}

	public synchronized String getOrCreateCarrierId()
	{
		String carrierId = Prefs.getString(context, CARRIER_ID_KEY, "");

		if (StringUtils2.isBlank(carrierId))
		{
			carrierId = UUID.randomUUID().toString();
			Prefs.putString(context, CARRIER_ID_KEY, carrierId);
		}

		return carrierId;
	}
}
